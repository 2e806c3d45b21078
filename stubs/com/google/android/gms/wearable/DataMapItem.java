// Stand-in for Google Play services (Wearable data layer): a data item read as a DataMap.
package com.google.android.gms.wearable;

public final class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
