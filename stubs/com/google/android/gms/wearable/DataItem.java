// Stand-in for Google Play services (Wearable data layer): a stored item, wear://<node><path>.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
