// Stand-in for Google Play services (Wearable data layer): a DataMap to put under a path.
package com.google.android.gms.wearable;

import android.os.Bundle;

public final class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap(new Bundle());

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.copy());
    }
}
