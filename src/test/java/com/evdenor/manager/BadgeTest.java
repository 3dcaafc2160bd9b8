package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    private final List<String> synced = new ArrayList<>();
    /**
     * Records outcomes in the order the callbacks arrive; a failure keeps the server's response
     * text so tests can compare it exactly.
     */
    private final PIOBadgeSyncListener listener = new PIOBadgeSyncListener() {
        @Override
        public void onBadgeSyncedSuccess(String response) {
            synced.add("ok");
        }

        @Override
        public void onBadgeSyncedFailure(String response) {
            synced.add("failed:" + response);
        }
    };

    @Test
    public void setBadgeCountSyncsWithTheServerAndBadgesTheLauncher() {
        launcher();
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        manager.setBadgeCount(5, false, listener);
        // The sync finishes off the main thread, so the test polls until the first callback lands
        // instead of calling Host.run once.
        Host.runUntil(() -> !synced.isEmpty());

        assertEquals("[ok]", synced.toString());
        assertEquals(Integer.valueOf(5), server.badgeCounts().get(manager.getDeviceId()));
        // requests("badge") lists badge requests in send order, so index 0 is the one from
        // setBadgeCount.
        assertEquals("POST", server.requests("badge").get(0).method);
        assertEquals(5, manager.getBadgeCount());
        assertEquals(5, launcherBadge());

        // Resetting goes through the same sync path; waiting for size 2 means the reset's own
        // callback arrived, after which server, manager and launcher all read 0.
        manager.resetBadgeCount(false, listener);
        Host.runUntil(() -> synced.size() == 2);
        assertEquals(Integer.valueOf(0), server.badgeCounts().get(manager.getDeviceId()));
        assertEquals(0, manager.getBadgeCount());
        assertEquals(0, launcherBadge());
    }

    @Test
    public void failedSyncBadgesTheLauncherOnlyWithAutoCommit() {
        launcher();
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        server.failNext("badge", 500, 2);
        manager.setBadgeCount(3, false, listener);
        Host.runUntil(() -> !synced.isEmpty());

        // The listener receives the server's body unchanged, trailing newline included.
        assertEquals("[failed:{\"status\":\"forced failure\"}\n]", synced.toString());
        // -1 means no badge broadcast at all, so a failed sync with autoCommit false leaves the
        // launcher untouched.
        assertEquals(-1, launcherBadge());

        // With autoCommit true, 4 reaches both the launcher and the manager's count; exactly two
        // badge requests exist, one per call.
        manager.setBadgeCount(4, true, listener);
        Host.runUntil(() -> synced.size() == 2);
        assertEquals(2, server.requests("badge").size());
        assertEquals(4, launcherBadge());
        assertEquals(4, manager.getBadgeCount());
    }

    @Test
    public void disabledBadgingKeepsTheCountAndSendsNothing() {
        launcher();
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // Badging is turned off before any count is set, so both the direct call and the push
        // below are ignored.
        manager.setMessageCenterBadgingEnabled(false);
        manager.setBadgeCount(5, true, listener);
        push("6");

        // The count stays at its initial 0, the listener is never called and no request is made.
        assertEquals(0, manager.getBadgeCount());
        assertEquals(-1, launcherBadge());
        assertEquals(0, server.requests("badge").size());
        assertEquals("[]", synced.toString());
    }

    @Test
    public void pushKeyMcBadgeSetsTheCountLocally() {
        launcher();
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // A push carrying mc_badge sets the count and the launcher badge without any server
        // request being awaited.
        push("7");

        assertEquals(7, manager.getBadgeCount());
        assertEquals(7, launcherBadge());
    }

    /**
     * Starts the FCM service through Robolectric and feeds it a message whose data holds only
     * mc_badge; Host.run then drains any work the service handed off.
     */
    private static void push(String badge) {
        PIOFCMIntentService fcm = Robolectric.setupService(PIOFCMIntentService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .setData(Collections.singletonMap("mc_badge", badge)).build());
        Host.run();
    }

    // a launcher that takes ShortcutBadger's broadcast, and the app's launch activity it badges
    private static void launcher() {
        // app.Main gets a MAIN/LAUNCHER filter so the app has a launch activity to badge, and the
        // BADGE_COUNT_UPDATE resolve info gives that broadcast a receiving package.
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        ComponentName main = new ComponentName(Host.app(), "app.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = home.resolvePackageName = "launcher";
        pm.addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
    }

    /**
     * Scans every broadcast in send order and keeps the last badge count, so broadcasts of 5 then
     * 0 yield 0; with none it returns -1.
     */
    private static int launcherBadge() {
        int count = -1;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            // Matching on the action's suffix catches the badge broadcast whatever prefix its
            // action carries.
            if (intent.getAction().endsWith("BADGE_COUNT_UPDATE")) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }
}
