/*
 * Exercises ORABaseDataCollector: startup from a module's settings, storing and sending triggered
 * events, and pausing and resuming transmission. It also covers config validation and persistence,
 * session parameters carried on URLs and read from an activity's link, and debug events. Each
 * collector comes from start(), which first posts a sticky battery broadcast at level 50 of 100.
 * start() also records the collector so that stopCollectors can pause, settle and shut it down
 * after each test and check that it is suspended. settle() relies on the collector running its
 * tasks in turn, so a synchronous call marks the end of the earlier work. Sent events are read
 * back from the server's collector requests.
 */
package com.oracle.omc.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;

import com.evdenor.manager.Host;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ORABaseDataCollectorTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    /**
     * Collectors made by start(), kept so that each is stopped in stopCollectors even when a test
     * fails midway.
     */
    private final List<ORABaseDataCollector> started = new ArrayList<>();

    @After
    public void stopCollectors() {
        for (ORABaseDataCollector collector : started) {
            // Transmission is paused and queued work allowed to finish before shutdown, after
            // which isSuspended must hold.
            collector.pauseEventTransmission();
            settle(collector);
            collector.shutdown();
            assertTrue(collector.isSuspended());
        }
    }

    @Test
    public void startsFromTheRawSettingsAndStoresATriggeredEvent() throws Exception {
        ORABaseDataCollector collector = start("TestModule");
        // The account guid is read from the module's settings when the collector starts.
        assertEquals("abcde12345", collector.getConfigValue("ora_dc_account_guid"));

        // Triggering stores the event without sending it: after settling, the collector counts one
        // queued event.
        collector.triggerEvent("/home", "Home", "view", "0", Collections.singletonMap("k", "v"));
        settle(collector);
        assertEquals(1, collector.getEventsCount());

        // transmitEvents sends the queued event; await waits up to 5000 ms for one collector
        // request.
        collector.transmitEvents();
        server.await("collector", 1, 5000);
        JSONObject event = server.collectorEvents().get(0);
        assertEquals("/home", event.getString("dcsuri"));
        assertEquals("Home", event.getString("wt.ti"));
        assertEquals("v", event.getString("k"));
        // device fields, with the app name and version of the module's settings
        assertEquals("Test App", event.getString("wt.a_nm"));
        assertEquals("2.1", event.getString("wt.av"));
        assertEquals("6.40", event.getString("wt.sdk_v"));
        // session fields of a first visit
        String visitor = event.getString("wt.vtid");
        // The session id is the visitor id and the visit start joined by a dot, and vt_f is "1".
        assertEquals(visitor + "." + event.getString("wt.vtvs"), event.getString("wt.vt_sid"));
        assertEquals("1", event.getString("wt.vt_f"));
        // Once the send has settled, the sent event is no longer in the store.
        settle(collector);
        assertEquals(0, collector.getEventsCount());
    }

    @Test
    public void startReportsAMissingFileAndPausesOnAnInvalidGuidUntilAValidOneIsSet() throws Exception {
        // A context with another package name finds no settings for the module, so getInstance
        // throws Resources.NotFoundException.
        ContextWrapper noSettings = new ContextWrapper(Host.app()) {
            @Override
            public String getPackageName() {
                return "com.example.nosettings";
            }
        };
        assertThrows(Resources.NotFoundException.class, () -> ORABaseDataCollector.getInstance(noSettings, "TestModule"));

        ORABaseDataCollector collector = start("BadGuidModule");
        // BadGuidModule's settings give an empty guid, so events stay unsent and the collector
        // stops running.
        assertEquals("", collector.getConfigValue("ora_dc_account_guid"));
        collector.triggerEvent("/home", "Home", "view", "0", null);
        collector.transmitEvents();
        settle(collector);
        assertEquals(0, server.requests("collector").size());
        assertFalse(collector.isRunning());

        // The valid guid is accepted, and the held event goes out to a path of /v3/ and the new
        // guid, with no further transmit call.
        assertTrue(collector.setConfigSetting("ora_dc_account_guid", "fghij67890", false));
        assertEquals("/v3/fghij67890", server.await("collector", 1, 5000).get(0).path);
    }

    @Test
    public void pausedSendingKeepsEventsUntilResumed() {
        ORABaseDataCollector collector = start("TestModule");
        assertTrue(collector.isRunning());
        assertFalse(collector.isSuspended());

        // While paused, neither transmitEvents nor transmitAllEvents sends anything, and the event
        // stays counted.
        collector.pauseEventTransmission();
        assertFalse(collector.isRunning());
        collector.triggerEvent("/home", "Home", "view", "0", null);
        collector.transmitEvents();
        collector.transmitAllEvents();
        settle(collector);
        assertEquals(0, server.requests("collector").size());
        assertEquals(1, collector.getEventsCount());

        // Resuming sends the held event by itself; runUntil then waits for the store to empty.
        collector.resumeEventTransmission();
        assertTrue(collector.isRunning());
        server.await("collector", 1, 5000);
        Host.runUntil(() -> collector.getEventsCount() == 0);
    }

    @Test
    public void settingsAreValidatedPersistedAndApplied() {
        ORABaseDataCollector collector = start("TestModule");
        SharedPreferences store = Host.app().getSharedPreferences("ORACoreConfig", 0);

        // A non-numeric interval is rejected: the value stays at 60000 and nothing is written to
        // the ORACoreConfig preferences.
        assertFalse(collector.setConfigSetting("ora_dc_send_interval_millis", "soon", true));
        settle(collector);
        assertEquals("60000", collector.getConfigValue("ora_dc_send_interval_millis"));
        assertFalse(store.contains("TestModule_ora_dc_send_interval_millis"));

        // The last argument decides persistence. With false the value applies in memory only; with
        // true it is also stored under the module id, an underscore and the key.
        assertTrue(collector.setConfigSetting("ora_dc_event_send_maximum", "5", false));
        assertTrue(collector.setConfigSetting("ora_dc_send_interval_millis", "200", true));
        settle(collector);
        assertEquals("5", collector.getConfigValue("ora_dc_event_send_maximum"));
        assertFalse(store.contains("TestModule_ora_dc_event_send_maximum"));
        assertEquals("200", collector.getConfigValue("ora_dc_send_interval_millis"));
        assertEquals("200", store.getString("TestModule_ora_dc_send_interval_millis", null));

        // the periodic sender now runs every 200 ms: an event goes up without a transmit call
        collector.triggerEvent("/home", "Home", "view", "0", null);
        server.await("collector", 1, 5000);
    }

    @Test
    public void sessionParamsGoOntoUrlsAndComeFromTheActivitysLink() throws Exception {
        ORABaseDataCollector collector = start("TestModule");
        // Times in the link are in seconds; URLs and events carry them multiplied by 1000.
        long now = System.currentTimeMillis() / 1000;
        // A link carrying only a visitor id is not taken up: the URL shows no trace of it.
        collector.setSessionInfo(activity("app://open?ora_vtid=web-visitor"));
        String url = collector.appendSessionParamsToUrl("https://shop.example/p?a=1");
        assertFalse(url.contains("web-visitor"));

        // With vtvs 60 seconds back and vt_f_tlh at now, the link's session is taken up.
        collector.setSessionInfo(activity("app://open?ora_vtid=web-visitor&ora_vtvs=" + (now - 60)
                + "&ora_vt_f_tlh=" + now));
        url = collector.appendSessionParamsToUrl("https://shop.example/p?a=1");
        assertTrue(url, url.startsWith("https://shop.example/p?a=1&"));
        // Example: with now = 1700000000, the URL carries ora_vtvs=1699999940000 and
        // ora_vt_f_tlh=1700000000000 and ends with the fragment #web-visitor.
        assertTrue(url, url.contains("ora_vtid=web-visitor") && url.contains("ora_vtvs=" + (now - 60) * 1000)
                && url.contains("ora_vt_f_tlh=" + now * 1000) && url.endsWith("#web-visitor"));
        String asyncUrl = collector.appendSessionParamsToUrlAsync("https://shop.example/p").get();
        // A URL without a query gets "?" before the session parameters; the async variant returns
        // a future holding such a URL.
        assertTrue(asyncUrl, asyncUrl.startsWith("https://shop.example/p?ora_"));

        collector.triggerEvent("/home", "Home", "view", "0", null);
        collector.transmitEvents();
        server.await("collector", 1, 5000);
        JSONObject event = server.collectorEvents().get(0);
        // Events sent afterwards take the visitor id and the tlh time from the link.
        assertEquals("web-visitor", event.getString("wt.vtid"));
        assertEquals(String.valueOf(now * 1000), event.getString("wt.vt_f_tlh"));
    }

    @Test
    public void sessionParamsGoIntoTheQueryOfAUrlWithAFragmentAndReadBack() throws Exception {
        ORABaseDataCollector collector = start("TestModule");
        long now = System.currentTimeMillis() / 1000;
        // %20 in the link decodes to a space; the value is encoded again when added, so Uri reads
        // the space back.
        collector.setSessionInfo(activity("app://open?ora_vtid=Ayse%20K&ora_vtvs=" + (now - 60) + "&ora_vt_f_tlh=" + now));
        // The parameters go into the query ahead of the #returns fragment, which remains the
        // fragment.
        String url = collector.appendSessionParamsToUrl("https://shop.example/faq?a=1#returns");
        Uri page = Uri.parse(url);
        assertEquals("returns", page.getFragment());
        assertEquals("1", page.getQueryParameter("a"));
        assertEquals("Ayse K", page.getQueryParameter("ora_vtid"));

        // A different visitor is set first; the URL built above, then used as a link, brings back
        // the earlier visitor.
        collector.setSessionInfo(activity("app://open?ora_vtid=other&ora_vtvs=" + now + "&ora_vt_f_tlh=" + now));
        collector.setSessionInfo(activity(url));
        assertEquals("Ayse K", Uri.parse(collector.appendSessionParamsToUrl("https://shop.example/")).getQueryParameter("ora_vtid"));
    }

    @Test
    public void debugObserversReceiveTheDebugEventsWhileDebugIsOn() throws Exception {
        List<ORADebugHook.ORADebugEvent> seen = Collections.synchronizedList(new ArrayList<>());
        // The observer records each debug event the hook passes on.
        ORADebugHook.getInstance().addObserver((hook, event) -> seen.add((ORADebugHook.ORADebugEvent) event));
        ORABaseDataCollector collector = start("TestModule");
        collector.triggerEvent("/home", "Home", "view", "0", null);
        collector.transmitEvents();
        settle(collector);
        List<ORADebugHook.ORADebugEventType> types = new ArrayList<>();
        byte[] posted = null;
        for (ORADebugHook.ORADebugEvent event : seen) {
            types.add(event.getType());
            // The HTTP_POST event carries the posted body as gzip bytes; once unpacked they must
            // equal the body the server received.
            if (event.getType() == ORADebugHook.ORADebugEventType.HTTP_POST) {
                posted = (byte[]) event.getData();
            }
        }
        assertTrue(types.toString(), types.contains(ORADebugHook.ORADebugEventType.PROCESS_EVENT)
                && types.contains(ORADebugHook.ORADebugEventType.INITIATE_EVENT_SEND));
        String body = new String(new GZIPInputStream(new ByteArrayInputStream(posted)).readAllBytes(), "UTF-8");
        assertEquals(server.requests("collector").get(0).body, body);
        // With debug on, the request's query is dcsverbose=true.
        assertEquals("dcsverbose=true", server.requests("collector").get(0).query);

        // With ora_dc_debug off, the next send produces no debug events and its request has no
        // query.
        collector.setConfigSetting("ora_dc_debug", "false", false);
        settle(collector);
        seen.clear();
        collector.triggerEvent("/next", "Next", "view", "0", null);
        collector.transmitEvents();
        settle(collector);
        assertEquals(Collections.emptyList(), seen);
        assertEquals(null, server.requests("collector").get(1).query);
    }

    private ORABaseDataCollector start(String moduleId) {
        // The sticky broadcast is posted before getInstance, so it is already in place when the
        // collector starts.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ORABaseDataCollector collector = ORABaseDataCollector.getInstance(Host.app(), moduleId);
        started.add(collector);
        return collector;
    }

    // the collector runs its tasks one after another: once this returns, all earlier ones ran
    private static void settle(ORABaseDataCollector collector) {
        // The result for the empty URL is dropped; only the fact that the call has returned
        // matters.
        collector.appendSessionParamsToUrl("");
    }

    private static Activity activity(String link) {
        // Builds, without starting, an activity whose intent is a VIEW of the link, for
        // setSessionInfo to read.
        return Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }
}
