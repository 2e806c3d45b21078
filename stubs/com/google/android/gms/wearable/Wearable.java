// Stand-in for Google Play services (Wearable data layer): see DataLayer.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {}

    public static DataClient getDataClient(Context context) {
        return new DataClient(DataLayer.of(context));
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(DataLayer.of(context));
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(DataLayer.of(context));
    }

    /**
     * Stand-in only, the host's part: pairs this device with the node nodeId. The node offers each
     * capability of the app's android_wear_capabilities array, announced as CAPABILITY_CHANGED.
     */
    public static void connectNode(Context context, String nodeId) {
        DataLayer.of(context).connect(nodeId);
    }
}
