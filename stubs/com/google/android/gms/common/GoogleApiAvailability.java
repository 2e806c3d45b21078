// Stand-in for Google Play services: the stand-in in stubs/ is always present, so it reports SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_UPDATING:
                return "SERVICE_UPDATING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
