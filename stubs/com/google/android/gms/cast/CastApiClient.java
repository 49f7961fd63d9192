/*
 * Plain stand-in for a Cast device: the Google Cast SDK (com.google.android.gms.cast) is not served
 * by a registry. In the SDK the connection to the device of a selected route is a GoogleApiClient
 * built with Cast.API; this one stands for it: connect() connects at once and tells its
 * ConnectionCallbacks, disconnect() ends the connection. The other members are only what the
 * abstract GoogleApiClient requires; the app does not call them.
 */
package com.google.android.gms.cast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class CastApiClient extends GoogleApiClient {
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    public CastApiClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void connect() {
        connected = true;
        callbacks.onConnected(null);
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public void reconnect() {
        disconnect();
        connect();
    }

    @Override
    public ConnectionResult blockingConnect() {
        connect();
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        return false;
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return listener == callbacks;
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return false;
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
