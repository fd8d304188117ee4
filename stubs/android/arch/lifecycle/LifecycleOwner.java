// Stand-in for android.arch.lifecycle's LifecycleOwner (the architecture components 1.1.1 that support 28
// names are not served): an empty type, so that the support fragments IntentIntegrator names load.
package android.arch.lifecycle;

public interface LifecycleOwner {
}
