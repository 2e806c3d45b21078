// Stand-in for Google Play services (Wearable data layer).
package com.google.android.gms.wearable;

import java.util.List;

public final class DataEventBuffer extends DataBuffer<DataEvent> {
    DataEventBuffer(List<DataEvent> events) {
        super(events);
    }
}
