/*
 * Stand-in for Google Play services' GoogleApiClient (a device service, not rebuilt): connect()
 * reports onConnected when the services package is installed, else onConnectionFailed, on the main
 * thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    final Context context;
    final ConnectionCallbacks callbacks;
    final OnConnectionFailedListener failedListener;
    volatile boolean connected = false;

    GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                connected = code == ConnectionResult.SUCCESS;
                if (connected) {
                    // With no callbacks or failure listener added, this throws, whereas Play
                    // services just notifies whichever were registered.
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(code, null));
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        final Context context;
        ConnectionCallbacks callbacks = null;
        OnConnectionFailedListener failedListener = null;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The Api is ignored, and build() accepts a client with none, unlike Play services, which
         * requires at least one.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
