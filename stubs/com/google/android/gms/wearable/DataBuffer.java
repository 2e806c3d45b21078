// Stand-in for Google Play services: a released-after-use list of results.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public abstract class DataBuffer<T> implements Iterable<T> {
    private final List<T> values;

    DataBuffer(List<T> values) {
        this.values = values;
    }

    public int getCount() {
        return values.size();
    }

    public T get(int index) {
        return values.get(index);
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }

    /**
     * Empty here; Play services frees the data on release.
     */
    public void release() {}
}
