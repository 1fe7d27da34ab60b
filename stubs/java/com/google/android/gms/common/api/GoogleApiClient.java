/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/** Connects at once: connect() reports onConnected on the main thread. */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context _context;
    private final ConnectionCallbacks _callbacks;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        _context = context;
        _callbacks = callbacks;
    }

    public Context getContext() {
        return _context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_callbacks != null)
                    _callbacks.onConnected(null);
            }
        });
    }

    /**
     * Does nothing in this stub, unlike the real client, which closes its connection.
     */
    public void disconnect() {
    }

    public static final class Builder {
        private final Context _context;
        private ConnectionCallbacks _callbacks;

        public Builder(Context context) {
            _context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _callbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped in this stub, unlike the real client, which calls it when a
         * connection fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_context, _callbacks);
        }
    }
}
