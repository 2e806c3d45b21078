// Stand-in for Google Play services (Wearable data layer): delivery here is always immediate.
package com.google.android.gms.wearable;

public final class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        return this;
    }
}
