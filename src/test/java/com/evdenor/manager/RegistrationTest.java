/*
 * Checks how EvdeNorManager registers a device with the server. This covers the parameters it
 * sends and how they follow changes, and what it reports to an EvdeNorListener when the token or
 * the network is missing. It also covers unregistering, the alarm retry while FCM is unreachable,
 * the location permission flow and the notification service discovery callback. Most tests begin
 * with start(), which creates the manager, has FCM issue a token and hands it to
 * PIOFCMIntentService.onNewToken. device() runs the app's pending work before reading the server's
 * record under getDeviceId(), so checks see the latest registration. The listener field adds "ok"
 * for each success and the message of each error to the shared heard list.
 */
package com.evdenor.manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;

import com.evdenor.manager.exception.ValidationException;
import com.evdenor.manager.preferences.EvdeNorPreference.Type;
import com.evdenor.manager.tasks.EvdeNorListener;
import com.evdenor.manager.tasks.EvdeNorNotificationServiceDiscoveryListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.FcmStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    private final List<String> heard = new ArrayList<>();
    private final EvdeNorListener listener = new EvdeNorListener() {
        @Override
        public void onEvdeNorSuccess() {
            heard.add("ok");
        }

        @Override
        public void onEvdeNorError(String message) {
            heard.add(message);
        }
    };

    /** Starts the library; FCM issues the app a token and hands it over. */
    private static EvdeNorManager start() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        FcmStandIn.issue("token-1");
        // The token reaches the library through the service's onNewToken, the callback FCM uses
        // for a new token.
        Robolectric.setupService(PIOFCMIntentService.class).onNewToken("token-1");
        return manager;
    }

    /** What the server holds for this device once the app's work has run. */
    private Map<String, String> device(EvdeNorManager manager) {
        // Without this run, registrations queued by the calls before might not have reached the
        // server yet.
        Host.run();
        return server.devices().get(manager.getDeviceId());
    }

    @Test
    public void registersTheDeviceWithWhatItCarries() throws Exception {
        EvdeNorManager manager = start();
        manager.registerUserId("user-1");
        manager.registerCategories(asList("news", "sports"), false);
        manager.declarePreference("age", "Age", Type.NUMBER);
        manager.setPreference("age", 30L);
        manager.setAdvertisingID("adid-1");
        manager.setExternalDeviceTrackingID("edti-1");

        Map<String, String> device = device(manager);
        // The server keeps the registration under short keys: dt for the token, di for the UUID,
        // usr for the user id, c for the categories and npref for the preferences as JSON.
        assertEquals("token-1", device.get("dt"));
        assertEquals(manager.getUUID(), device.get("di"));
        assertEquals("user-1", device.get("usr"));
        // Categories arrive as one comma-separated value in no fixed order, so both sides are
        // compared as sets.
        assertEquals(new HashSet<>(asList("news", "sports")), new HashSet<>(asList(device.get("c").split(","))));
        assertEquals(30, new JSONObject(device.get("npref")).getLong("age"));
        assertEquals("adid-1", device.get("adid"));
        assertEquals("edti-1", device.get("edti"));
        assertEquals("6.44", device.get("libv"));
    }

    @Test
    public void registrationDataFollowsItsChanges() throws Exception {
        EvdeNorManager manager = start();
        manager.declarePreference("name", "Name", Type.STRING);
        manager.declarePreference("age", "Age", Type.NUMBER);
        manager.declarePreference("score", "Score", Type.NUMBER);
        manager.declarePreference("vip", "VIP", Type.BOOLEAN);
        // setPreference returns true for each declared key given a value of its type, a double
        // included for a NUMBER preference, and false for an undeclared key.
        assertTrue(manager.setPreference("name", "Ada") && manager.setPreference("age", 36L)
                && manager.setPreference("score", 4.5) && manager.setPreference("vip", true));
        assertFalse(manager.setPreference("undeclared", "x"));
        // A text for a NUMBER preference throws ValidationException and leaves the stored 36 in
        // place.
        try {
            manager.setPreference("age", "old");
            fail("a text for a number preference");
        } catch (ValidationException expected) {
            assertEquals(36L, manager.getPreference("age").getValue());
        }
        assertEquals(4, manager.getPreferences().size());
        manager.registerUserId("user-1");
        // Separate calls add categories rather than replace them: once "news" is unregistered
        // below, c holds just "sports".
        manager.registerCategory("news");
        manager.registerCategory("sports");
        JSONObject npref = new JSONObject(device(manager).get("npref"));
        assertEquals(4, npref.length());
        assertEquals(4.5, npref.getDouble("score"), 0);

        // Each removal shows in the next registration: vip leaves npref, usr is dropped and c
        // keeps one category.
        manager.removePreference("vip");
        manager.unregisterUserId();
        manager.unregisterCategory("news");
        Map<String, String> device = device(manager);
        assertFalse(new JSONObject(device.get("npref")).has("vip"));
        assertNull(device.get("usr"));
        assertEquals("sports", device.get("c"));

        // After clearing all preferences and categories, the server record has no npref or c key
        // at all, rather than empty values.
        manager.clearAllPreferences();
        manager.unregisterAllCategories();
        device = device(manager);
        assertNull(device.get("npref"));
        assertNull(device.get("c"));
        assertTrue(manager.getPreferences().isEmpty() && manager.getRegisteredCategories().isEmpty());
    }

    @Test
    public void tellsOfNoTokenAndNoNetworkThenRegistersWhenBack() {
        // No token has been issued yet, so this first registerApp reports "Device Token
        // Unavailable".
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        manager.registerEvdeNorListener(listener);
        manager.registerApp();
        Host.run();

        // The network and its info are kept so the same network can be restored later.
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getAllNetworks()[0];
        NetworkInfo info = connectivity.getNetworkInfo(network);
        // With no network, the second attempt, now holding a token, reports "No internet
        // connection available".
        shadowOf(connectivity).clearAllNetworks();
        FcmStandIn.issue("token-1");
        manager.registerEvdeNorListener(listener);
        manager.registerApp();
        Host.run();

        // one retry receiver however often it registers; back online, the registration goes out
        assertEquals(1, shadowOf(Host.app()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("com.evdenor.manager.push.intent.RETRY")).count());
        shadowOf(connectivity).addNetwork(network, info);
        // The broadcast alone sends the registration; no registerApp call is made between it and
        // the check.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run();
        assertEquals("token-1", server.devices().get(manager.getDeviceId()).get("dt"));
        manager.registerEvdeNorListener(listener);
        // ensureRegistration on a device the server already holds leaves the same token in place.
        manager.ensureRegistration();
        assertEquals("token-1", device(manager).get("dt"));
        // There are three reports in order: one per failed attempt, then a single success for the
        // reconnect and ensureRegistration together.
        assertEquals(asList("Device Token Unavailable", "No internet connection available", "ok"), heard);
    }

    @Test
    public void unregistersAndRegistersAgain() {
        EvdeNorManager manager = start();
        manager.registerApp();
        Host.run();
        // unregisterDevice sends the token and device id to the unregister endpoint, and the
        // server drops the record.
        manager.unregisterDevice();
        Host.run();
        Map<String, String> unregister = server.requests("unregister").get(0).params();
        assertEquals("token-1", unregister.get("dt"));
        assertEquals(manager.getDeviceId(), unregister.get("di"));
        assertFalse(server.devices().containsKey(manager.getDeviceId()));

        // A plain registerApp after unregistering registers the device again with the same token.
        manager.registerApp();
        assertEquals("token-1", device(manager).get("dt"));
    }

    @Test
    public void whileFcmIsUnreachableTheRetryAlarmWaitsLongerThenRegisters() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // With FCM unreachable no token can be fetched, so each attempt schedules an alarm for the
        // next one.
        FcmStandIn.setReachable(false);
        manager.registerApp();
        Host.run();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        List<Long> delays = new ArrayList<>();
        // Three rounds: read how far ahead the next alarm is, fire it, then run the follow-up
        // work, which schedules the next alarm.
        for (int i = 0; i < 3; i++) {
            ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            delays.add(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
            alarms.fireAlarm(alarm);
            Host.run();
        }
        // The delay doubles after each failure: 1000, 2000, then 4000 ms.
        assertEquals(asList(1000L, 2000L, 4000L), delays);
        assertNull(server.devices().get(manager.getDeviceId()));

        FcmStandIn.setReachable(true);
        FcmStandIn.issue("token-1");
        // The fourth alarm, fired once FCM is back and has a token, completes the registration.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals("token-1", device(manager).get("dt"));
    }

    @Test
    public void asksForLocationAndSendsTheFix() {
        // the app declares the location permission in its manifest
        PackageInfo app = shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName());
        // requestedPermissions is grown by one slot and the new last slot is set, so the
        // permissions already listed are kept.
        app.requestedPermissions = Arrays.copyOf(app.requestedPermissions, app.requestedPermissions.length + 1);
        app.requestedPermissions[app.requestedPermissions.length - 1] = Manifest.permission.ACCESS_FINE_LOCATION;
        EvdeNorManager manager = start();
        // registerApp(true) starts the permission activity and still registers at once, with loc
        // "N" while the permission is not granted.
        manager.registerApp(true);
        assertEquals("N", device(manager).get("loc"));

        Intent ask = shadowOf(Host.app()).getNextStartedActivity();
        PIOPermissionsActivity activity = Robolectric.buildActivity(PIOPermissionsActivity.class, ask).setup().get();
        // The activity asks for the fine location permission and nothing else.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissions);
        shadowOf(Host.app()).grantPermissions(permissions);
        // the fix the device had before: only one provider knows it
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // After the grant reaches the activity, the next registration carries lat, lon and loc
        // "W".
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});

        manager.registerApp();
        Map<String, String> device = device(manager);
        assertEquals("52.52", device.get("lat"));
        assertEquals("13.405", device.get("lon"));
        assertEquals("W", device.get("loc"));
        // A fix from the network provider this time; the reported latitude follows it on the next
        // registration.
        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(48.137);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        manager.registerApp();
        assertEquals("48.137", device(manager).get("lat"));
    }

    @Test
    public void theDiscoveryListenerHearsTheNotificationService() {
        List<String> services = new ArrayList<>();
        // The callback comes during registration itself, since the check follows with no run in
        // between; here it names the single service "GCM". An unavailable service would add the
        // text of the reasons bundle instead.
        EvdeNorManager.getInstance(Host.app()).registerEvdeNorNotificationServiceDiscoveryListener(
                new EvdeNorNotificationServiceDiscoveryListener() {
                    @Override
                    public void onNotificationServiceAvailable(String service) {
                        services.add(service);
                    }

                    @Override
                    public void onNotificationServicesUnavailable(Bundle reasons) {
                        services.add(reasons.toString());
                    }
                });
        assertEquals(asList("GCM"), services);
    }
}
