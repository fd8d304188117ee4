// Stand-in for Google Play services' GoogleApiClient. There is no Play services app to bind to:
// the location stand-ins hand their work to Android's LocationManager, so connect() is done at
// once, and the ConnectionCallbacks are told on the main looper afterwards, as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Nothing here can fail to connect, so the listener is never told. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return context;
    }

    /** Connects; a client already connected is left as it is and tells no one. */
    public synchronized void connect() {
        if (connected) return;
        connected = true;
        main.post(new Runnable() {
            public void run() {
                for (ConnectionCallbacks c : callbacks) {
                    if (connected) c.onConnected(null);
                }
            }
        });
    }

    /** Connects as connect() does, so the connection is made by the time it returns. */
    public ConnectionResult blockingConnect() {
        // Play services throws when this is called on the main thread, but here it may be called
        // on any thread.
        connect();
        return new ConnectionResult();
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
