// Stand-in for Google Play services (Wearable data layer): data items stored by path.
package com.google.android.gms.wearable;

import android.net.Uri;
import com.google.android.gms.tasks.Task;

public class DataClient {
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;

    private final DataLayer layer;

    DataClient(DataLayer layer) {
        this.layer = layer;
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        // Stores the item and notifies listeners before returning, unlike Play services'
        // asynchronous write.
        return Task.forResult(layer.put(request.path, request.dataMap));
    }

    public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
        return Task.forResult(new DataItemBuffer(layer.items(uri, filterType == FILTER_PREFIX)));
    }
}
