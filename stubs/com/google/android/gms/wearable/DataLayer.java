// Stand-in for Google Play services (Wearable data layer), which no registry here serves: one
// in-process data layer per application, shared by the watch app and the phone app. Events reach
// the listener service that the manifest declares for the action and wear://<node><path>, started
// as Android starts services.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

final class DataLayer {
    static final String LOCAL_NODE = "local";
    static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String ACTION_CAPABILITY_CHANGED = "com.google.android.gms.wearable.CAPABILITY_CHANGED";
    static final String EXTRA_DATA_MAP = "data_map";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_SOURCE_NODE = "source_node";
    static final String EXTRA_NODES = "nodes";

    private static final Map<Context, DataLayer> LAYERS = new WeakHashMap<>();

    private final Context app;
    private final Map<String, DataItem> items = new TreeMap<>();
    private final Map<String, Node> nodes = new LinkedHashMap<>();

    private DataLayer(Context app) {
        this.app = app;
    }

    static synchronized DataLayer of(Context context) {
        return LAYERS.computeIfAbsent(context.getApplicationContext(), DataLayer::new);
    }

    DataItem put(String path, DataMap dataMap) {
        // Every item takes the host LOCAL_NODE here, whereas Play services uses the id of the node
        // that wrote it.
        DataItem item = new DataItem(Uri.parse("wear://" + LOCAL_NODE + path), dataMap.copy());
        synchronized (this) {
            items.put(path, item);
        }
        Bundle extras = new Bundle();
        extras.putBundle(EXTRA_DATA_MAP, item.dataMap.bundle);
        deliver(ACTION_DATA_CHANGED, LOCAL_NODE, path, extras);
        return item;
    }

    synchronized List<DataItem> items(Uri uri, boolean prefix) {
        String host = uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        List<DataItem> found = new ArrayList<>();
        for (DataItem item : items.values()) {
            String itemPath = item.getUri().getPath();
            boolean pathMatches = prefix ? itemPath.startsWith(path) : itemPath.equals(path);
            if (pathMatches && ("*".equals(host) || item.getUri().getHost().equals(host))) found.add(item);
        }
        return found;
    }

    synchronized List<Node> nodes() {
        return new ArrayList<>(nodes.values());
    }

    synchronized boolean isConnected(String nodeId) {
        return nodes.containsKey(nodeId);
    }

    void connect(String nodeId) {
        ArrayList<String> ids;
        synchronized (this) {
            nodes.put(nodeId, new Node(nodeId));
            ids = new ArrayList<>(nodes.keySet());
        }
        int capabilities = app.getResources()
            .getIdentifier("android_wear_capabilities", "array", app.getPackageName());
        if (capabilities == 0) return;
        // Each announcement names every connected node as offering the capability, whereas Play
        // services lists only the nodes that declare it.
        for (String capability : app.getResources().getStringArray(capabilities)) {
            Bundle extras = new Bundle();
            extras.putStringArrayList(EXTRA_NODES, ids);
            deliver(ACTION_CAPABILITY_CHANGED, nodeId, "/" + capability, extras);
        }
    }

    void deliver(String action, String node, String path, Bundle extras) {
        Intent intent = new Intent(action, Uri.parse("wear://" + node + path)).putExtras(extras);
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            app.startService(new Intent(intent)
                .setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
    }
}
