// Stand-in for Google Play services' OnSuccessListener: told when a Task ends.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
