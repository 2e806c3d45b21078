// Stand-in for Google Play services (Wearable data layer).
package com.google.android.gms.wearable;

import java.util.List;

public final class DataItemBuffer extends DataBuffer<DataItem> {
    DataItemBuffer(List<DataItem> items) {
        super(items);
    }
}
