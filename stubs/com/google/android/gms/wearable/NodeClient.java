// Stand-in for Google Play services (Wearable data layer): the nodes connected so far.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import java.util.List;

public class NodeClient {
    private final DataLayer layer;

    NodeClient(DataLayer layer) {
        this.layer = layer;
    }

    public Task<List<Node>> getConnectedNodes() {
        return Task.forResult(layer.nodes());
    }
}
