// Stand-in for Google Play services (Wearable data layer): messages to connected nodes.
package com.google.android.gms.wearable;

import android.os.Bundle;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    private final DataLayer layer;

    MessageClient(DataLayer layer) {
        this.layer = layer;
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!layer.isConnected(nodeId)) {
            return Task.forException(new ApiException(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED"));
        }
        Bundle extras = new Bundle();
        extras.putByteArray(DataLayer.EXTRA_DATA, data);
        extras.putString(DataLayer.EXTRA_SOURCE_NODE, DataLayer.LOCAL_NODE);
        // Goes to this app's own listener services, where Play services reaches the app on the
        // target node.
        layer.deliver(DataLayer.ACTION_MESSAGE_RECEIVED, nodeId, path, extras);
        return Task.forResult(REQUESTS.incrementAndGet());
    }
}
