/*
 * Checks that tracked events are queued and sent in batches of at most ten to the events endpoint.
 * Events tracked while offline are held until a connectivity broadcast after the network returns.
 * Batch sends are scheduled on the main looper, so settle advances its clock and drains the host
 * before the server's batches are read.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventBatchTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();

    @Test
    public void trackedEventsAreSentInBatchesOfAtMostTen() throws Exception {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        Map<String, Object> properties = new HashMap<>();
        properties.put("sku", "A1");
        properties.put("qty", 2);
        // The first event carries properties, and its attributes keep their types: qty arrives as
        // the number 2.
        manager.trackEvent("Purchase", properties);
        // Eleven more events make twelve in all, which go out as a batch of 10 and a batch of 2.
        for (int i = 2; i <= 12; i++) {
            manager.trackEvent("View" + i);
        }
        settle();

        List<StandInServer.Request> batches = server.requests("events");
        assertEquals(2, batches.size());
        assertEquals(10, batches.get(0).json().getJSONArray("events").length());
        // Each batch's global section carries the device id as client_id.
        assertEquals(manager.getDeviceId(), batches.get(0).json().getJSONObject("global").getString("client_id"));
        // events() flattens the batches in send order, so index 0 is Purchase and index 11 is
        // View12.
        List<JSONObject> events = server.events();
        assertEquals(12, events.size());
        assertEquals("Purchase", events.get(0).getString("type"));
        assertEquals("A1", events.get(0).getJSONObject("attributes").getString("sku"));
        assertEquals(2, events.get(0).getJSONObject("attributes").getInt("qty"));
        assertEquals("View12", events.get(11).getString("type"));
    }

    @Test
    public void eventsTrackedWithoutNetworkGoOutWhenItComesBack() throws Exception {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network and its info are saved before clearing so the same network can be restored
        // later.
        Network network = cm.getAllNetworks()[0];
        NetworkInfo info = cm.getNetworkInfo(network);
        shadowOf(cm).clearAllNetworks();
        manager.trackEvent("Offline");
        settle();
        // Offline, nothing is sent and the event is kept.
        assertEquals(0, server.requests("events").size());

        // the network comes back, and Android tells the app so
        shadowOf(cm).addNetwork(network, info);
        // Restoring the network alone isn't enough; the connectivity broadcast is what lets the
        // queued event go out.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals("Offline", server.events().get(0).getString("type"));
    }

    /** Lets the scheduled batch sends, their requests and the follow-ups run. */
    private static void settle() {
        // Four rounds of 10 s of looper time, each followed by a host run, leave room for a send
        // to schedule follow-ups that also complete.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Host.run();
        }
    }
}
