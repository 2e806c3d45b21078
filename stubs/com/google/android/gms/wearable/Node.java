// Stand-in for Google Play services (Wearable data layer): a connected device.
package com.google.android.gms.wearable;

public final class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node && ((Node) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
