/*
 * Drives EvdeNorManager's four region callbacks and checks two things: what each call reports to a
 * PIORegionCompletionListener, and which region events reach the server. Every call goes through
 * assertReported. It runs the call, idles the main looper a second at a time until the listener
 * has added a report, then checks the id, type and error of that one new report. Because the
 * listener lambda appends each callback to the shared reports list, the checks rely on reports
 * arriving in call order. Invalid input is checked through assertInvalid, which also reads the
 * description held by the shared ERROR_INVALID_DATA constant.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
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
public class RegionTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    /**
     * Each entry holds the id, event type and error of one callback, in that order, as
     * assertReported reads them at index 0, 1 and 2.
     */
    private final List<Object[]> reports = new ArrayList<>();
    private final PIORegionCompletionListener listener = (id, type, error) -> reports.add(new Object[]{id, type, error});

    @Test
    public void reportsGeofenceAndBeaconEntriesAndExits() throws Exception {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        PIOGeoRegion geo = geo("fence-1");
        geo.setZoneId("zone-1");
        // The dwell time is set here but checked only on the exit event, which carries it as the
        // string "60" under RSYS_GEX_DWELL_TIME.
        geo.setDwellTime(60);
        geo.setExtra(Collections.singletonMap("store", "north"));
        PIOBeaconRegion beacon = beacon("beacon-1");
        beacon.setBeaconProximity("near");

        assertReported(null, () -> manager.onGeoRegionEntered(geo, listener), "fence-1", PIORegionEventType.GEOFENCE_ENTRY);
        assertReported(null, () -> manager.onGeoRegionExited(geo, listener), "fence-1", PIORegionEventType.GEOFENCE_EXIT);
        assertReported(null, () -> manager.onBeaconRegionEntered(beacon, listener), "beacon-1", PIORegionEventType.BEACON_ENTRY);
        assertReported(null, () -> manager.onBeaconRegionExited(beacon, listener), "beacon-1", PIORegionEventType.BEACON_EXIT);

        // The four events are expected in the order of the four calls above: index 0 is the
        // geofence entry and index 3 the beacon exit.
        List<JSONObject> events = server.regionEvents();
        assertEquals(4, events.size());
        // The fence id, zone id and the extra "store" are checked on the entry event only; the
        // extra shows up as a plain attribute beside the RSYS_ ones.
        JSONObject entry = events.get(0).getJSONObject("attributes");
        assertEquals("$GEOFENCE_ENTRY", events.get(0).getString("type"));
        assertEquals("fence-1", entry.getString("RSYS_GEN_FENCE_ID"));
        assertEquals("zone-1", entry.getString("RSYS_GEN_ZONE_ID"));
        assertEquals("north", entry.getString("store"));
        assertEquals("$GEOFENCE_EXIT", events.get(1).getString("type"));
        assertEquals("60", events.get(1).getJSONObject("attributes").getString("RSYS_GEX_DWELL_TIME"));
        assertEquals("$BEACON_ENTRY", events.get(2).getString("type"));
        assertEquals("near", events.get(2).getJSONObject("attributes").getString("RSYS_BEN_PROXIMITY"));
        assertEquals("$BEACON_EXIT", events.get(3).getString("type"));
        assertEquals("beacon-1", events.get(3).getJSONObject("attributes").getString("RSYS_BEX_BEACON_ID"));
    }

    @Test
    public void invalidRegionsAreReportedWithoutSending() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        PIOGeoRegion noId = geo(null);
        PIOBeaconRegion tooManyExtras = beacon("beacon-1");
        Map<String, String> extras = new HashMap<>();
        // Six custom extras, more than the limit named in the expected message.
        for (int i = 0; i < 6; i++) {
            extras.put("k" + i, "v");
        }
        tooManyExtras.setExtra(extras);
        PIOGeoRegion longValue = geo("fence-1");
        // new char[256] starts as 256 NUL characters, and replace turns them into 256 'z's; a zone
        // name of this length draws the length message.
        longValue.setZoneName(new String(new char[256]).replace('\0', 'z'));

        // Each invalid case still reports once, with ERROR_INVALID_DATA and the region's id; a
        // null region or a null geofence id reports a null id.
        assertInvalid("Mandatory parameters are missing", () -> manager.onGeoRegionEntered(noId, listener), null, PIORegionEventType.GEOFENCE_ENTRY);
        assertInvalid("Custom Parameters should be less than 5", () -> manager.onBeaconRegionExited(tooManyExtras, listener), "beacon-1", PIORegionEventType.BEACON_EXIT);
        assertInvalid("Maximum String length allowed is 256", () -> manager.onGeoRegionExited(longValue, listener), "fence-1", PIORegionEventType.GEOFENCE_EXIT);
        assertInvalid("Region object should not be empty", () -> manager.onGeoRegionEntered(null, listener), null, PIORegionEventType.GEOFENCE_ENTRY);

        // Pending work runs first, so the check below would also catch a send queued by any of the
        // four invalid calls.
        Host.run();
        assertTrue(server.requests("region").isEmpty());
    }

    @Test
    public void retriesAfter429AndReportsOtherStatusesAsFailures() throws Exception {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        PIOBeaconRegion beacon = beacon("beacon-1");

        // the first of two requests in flight is answered 429; its retry resends its own event
        server.failNext("region", 429, 1);
        // A null listener is accepted: this geofence entry still goes to the server, but only the
        // beacon call below adds to reports.
        manager.onGeoRegionEntered(geo("fence-1"), null);
        assertReported(null, () -> manager.onBeaconRegionEntered(beacon, listener), "beacon-1", PIORegionEventType.BEACON_ENTRY);
        // Waits until both events have reached the server; the retried geofence entry lands
        // second, after the beacon entry.
        Host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return server.regionEvents().size() == 2;
        });
        assertEquals("$GEOFENCE_ENTRY", server.regionEvents().get(1).getString("type"));
        // the retries are counted in a row: a success starts the count again
        for (int i = 0; i < 4; i++) {
            // Four rounds of a single 429 each, each followed by a successful retry. Since every
            // success resets the count, no round gives up and each call reports no error.
            server.failNext("region", 429, 1);
            assertReported(null, () -> manager.onBeaconRegionEntered(beacon, listener), "beacon-1", PIORegionEventType.BEACON_ENTRY);
        }

        // A 500 is not retried: the listener gets ERROR_INVALID_RESPONSE_STATUS at once.
        server.failNext("region", 500, 1);
        assertReported(PIORegionException.ERROR_INVALID_RESPONSE_STATUS, () -> manager.onGeoRegionExited(geo("fence-1"), listener), "fence-1", PIORegionEventType.GEOFENCE_EXIT);
        // The total is 12 requests: 3 for the first pair (two sends and one retry), 2 for each of
        // the four 429 rounds (8), and 1 for the 500, so 3 + 8 + 1 = 12.
        assertEquals(12, server.requests("region").size());
    }

    /**
     * Fails if the call yields no report, more than one, or one whose id, type or error differ;
     * type and error are compared with assertSame as the same constant objects.
     */
    private void assertReported(PIORegionException error, Runnable call, String id, PIORegionEventType type) {
        int before = reports.size();
        call.run();
        // the 429 retry is posted with a delay on the main looper: let its clock move on
        Host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return reports.size() > before;
        });
        // Exactly one new report is required, so a doubled callback fails here.
        assertEquals(before + 1, reports.size());
        Object[] report = reports.get(before);
        assertEquals(id, report[0]);
        assertSame(type, report[1]);
        assertSame(error, report[2]);
    }

    private void assertInvalid(String description, Runnable call, String id, PIORegionEventType type) {
        assertReported(PIORegionException.ERROR_INVALID_DATA, call, id, type);
        // The description is read from the shared ERROR_INVALID_DATA constant right after the
        // report, so it reflects the latest invalid call, with the prefix "Error Response: ".
        assertEquals("Error Response: " + description, PIORegionException.ERROR_INVALID_DATA.getErrorDescription());
    }

    /**
     * Sets a name and a source, so in geo(null) the id is the only field left unset.
     */
    private static PIOGeoRegion geo(String id) {
        PIOGeoRegion geo = new PIOGeoRegion();
        geo.setGeofenceId(id);
        geo.setGeofenceName("Fence");
        geo.setSource("app");
        return geo;
    }

    /**
     * Sets only id and name; tests add proximity or extras where needed.
     */
    private static PIOBeaconRegion beacon(String id) {
        PIOBeaconRegion beacon = new PIOBeaconRegion();
        beacon.setBeaconId(id);
        beacon.setBeaconName("Beacon");
        return beacon;
    }
}
