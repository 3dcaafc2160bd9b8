package com.oracle.omc.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.evdenor.manager.Host;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ORAEventSenderTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    private ORABaseDataCollector collector;

    @Before
    public void start() {
        battery(50);
        collector = ORABaseDataCollector.getInstance(Host.app(), "TestModule");
    }

    @After
    public void stop() {
        // Pausing first means settle() waits only for tasks already queued, and nothing new starts
        // before shutdown().
        collector.pauseEventTransmission();
        settle();
        collector.shutdown();
    }

    @Test
    public void transmitEventsSendsOneBatchAndTransmitAllEventsTheRest() throws Exception {
        // With at most 2 events per batch, five events give three posts: transmitEvents sends 2
        // and leaves 3, then transmitAllEvents sends 2 and 1.
        collector.setConfigSetting("ora_dc_event_send_maximum", "2", false);
        for (int i = 0; i < 5; i++) {
            collector.triggerEvent("/page" + i, "Page", "view", "0", null);
        }
        collector.transmitEvents();
        settle();
        List<StandInServer.Request> posts = server.requests("collector");
        assertEquals(1, posts.size());
        assertEquals(3, collector.getEventsCount());
        StandInServer.Request post = posts.get(0);
        assertEquals("POST", post.method);
        assertEquals("/v3/abcde12345", post.path);
        assertEquals("application/gzip", post.headers.get("content-type"));
        assertNotNull(post.headers.get("ora-client-time"));
        JSONObject body = post.json();
        assertEquals("Test App", body.getJSONObject("static").getString("wt.a_nm"));
        // The first batch holds the first two events in order, so index 1 is /page1.
        assertEquals("/page1", body.getJSONArray("events").getJSONObject(1).getString("dcsuri"));

        collector.transmitAllEvents();
        settle();
        assertEquals(3, server.requests("collector").size());
        assertEquals(0, collector.getEventsCount());
        // The server merges each batch's static keys into each event, so all five come back in the
        // order they were triggered.
        List<JSONObject> events = server.collectorEvents();
        assertEquals(5, events.size());
        assertEquals("/page4", events.get(4).getString("dcsuri"));
    }

    @Test
    public void aClientErrorDropsTheBatchAndAServerErrorIsTriedTwiceThenKept() {
        // A 400 answer is forced once: the single post fails and the event is dropped, so none
        // remain.
        server.failNext("collector", 400, 1);
        collector.triggerEvent("/bad", "Bad", "view", "0", null);
        collector.transmitEvents();
        settle();
        assertEquals(1, server.requests("collector").size());
        assertEquals(0, collector.getEventsCount());

        // A 503 answer is forced twice: both tries fail (1 + 2 = 3 posts) and the event stays
        // queued. The next transmitEvents finds the server answering 200 and sends it, making 4
        // posts.
        server.failNext("collector", 503, 2);
        collector.triggerEvent("/later", "Later", "view", "0", null);
        collector.transmitEvents();
        settle();
        assertEquals(3, server.requests("collector").size());
        assertEquals(1, collector.getEventsCount());

        collector.transmitEvents();
        settle();
        assertEquals(4, server.requests("collector").size());
        assertEquals(0, collector.getEventsCount());
    }

    @Test
    public void nothingIsSentBelowTheBatteryMinimumOrWithoutANetwork() {
        // A check interval of 1 ms makes the collector read the battery level again on almost
        // every transmit.
        collector.setConfigSetting("ora_dc_battery_check_millis", "1", false);
        battery(19);
        collector.triggerEvent("/home", "Home", "view", "0", null);
        collector.transmitEvents();
        settle();
        assertEquals(0, server.requests("collector").size());

        // at the minimum (20 %) it goes once the level is read again
        battery(20);
        // The level is read again only once the check interval has passed, so transmitting is
        // repeated until the single post arrives.
        Host.runUntil(() -> {
            collector.transmitEvents();
            settle();
            return server.requests("collector").size() == 1;
        });

        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the new /home event stays queued and the count stays at 1.
        // Restoring the saved network info lets it go.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        collector.triggerEvent("/home", "Home", "view", "0", null);
        collector.transmitEvents();
        settle();
        assertEquals(1, server.requests("collector").size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        collector.transmitEvents();
        settle();
        assertEquals(2, server.requests("collector").size());
    }

    @Test
    public void getReadsTheWholeBodyAndAnErrorWithoutOne() throws Exception {
        StringBuilder page = new StringBuilder();
        // 300 numbered lines make a body of about 2,590 characters, and the whole of it must come
        // back.
        for (int i = 0; i < 300; i++) {
            page.append("line ").append(i).append('\n');
        }
        ORAHttpClient client = new ORAHttpClient("TestModule");
        assertEquals(page.toString(), client.get(new URL(server.addPage("/long", page.toString()))).getBody());

        // A page seeded with null html gets a 404 with an empty body, which getBody reports as
        // null.
        ORAHttpClient.Response gone = client.get(new URL(server.addPage("/gone", null)));
        assertEquals(404, gone.getResponseCode());
        assertNull(gone.getBody());
    }

    private static void battery(int percent) {
        // With a scale of 100, the level equals the percent.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    // the collector runs its tasks one after another: once this returns, all earlier ones ran
    private void settle() {
        collector.appendSessionParamsToUrl("");
    }
}
