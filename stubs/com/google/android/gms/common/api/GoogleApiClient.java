// Stand-in for Google Play services' GoogleApiClient (the games sign-in service is not rebuilt):
// only the connected state, set by the GameHelper stand-in.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
