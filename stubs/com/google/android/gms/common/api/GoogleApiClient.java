// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient: only the connection calls the app makes.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    public abstract void connect();
    public abstract void disconnect();
    public abstract boolean isConnected();
    public abstract boolean isConnecting();
}
