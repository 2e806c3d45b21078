// Stand-in for Google Play services (Wearable data layer): the service that DataLayer starts hands
// its event to the matching callback.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null here, whereas Play services binds to this service to hand it events.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null) {
            switch (String.valueOf(intent.getAction())) {
                case DataLayer.ACTION_DATA_CHANGED:
                    Bundle map = intent.getBundleExtra(DataLayer.EXTRA_DATA_MAP);
                    DataItem item = new DataItem(uri, new DataMap(map == null ? new Bundle() : map));
                    // Each buffer here holds a single event, whereas Play services can pass
                    // several changes in one onDataChanged call.
                    onDataChanged(new DataEventBuffer(
                        Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                    break;
                case DataLayer.ACTION_MESSAGE_RECEIVED:
                    onMessageReceived(new MessageEvent(uri.getPath(),
                        intent.getByteArrayExtra(DataLayer.EXTRA_DATA),
                        intent.getStringExtra(DataLayer.EXTRA_SOURCE_NODE)));
                    break;
                case DataLayer.ACTION_CAPABILITY_CHANGED:
                    Set<Node> nodes = new LinkedHashSet<>();
                    ArrayList<String> ids = intent.getStringArrayListExtra(DataLayer.EXTRA_NODES);
                    if (ids != null) for (String id : ids) nodes.add(new Node(id));
                    onCapabilityChanged(new CapabilityInfo(uri.getPath().substring(1), nodes));
                    break;
                default:
                    break;
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {}

    public void onMessageReceived(MessageEvent messageEvent) {}

    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {}
}
