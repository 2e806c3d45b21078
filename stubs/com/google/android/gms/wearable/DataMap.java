// Stand-in for Google Play services (Wearable data layer): typed values kept in a Bundle.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class DataMap {
    final Bundle bundle;

    DataMap(Bundle bundle) {
        this.bundle = bundle;
    }

    DataMap copy() {
        return new DataMap(new Bundle(bundle));
    }

    public void putByteArray(String key, byte[] value) {
        bundle.putByteArray(key, value);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public byte[] getByteArray(String key) {
        return bundle.getByteArray(key);
    }

    public long getLong(String key) {
        return bundle.getLong(key);
    }
}
