// Stand-in for Google Play services: the status codes that this project reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_UPDATING = 18;

    private ConnectionResult() {}
}
