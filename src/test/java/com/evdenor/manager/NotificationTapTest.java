/*
 * Robolectric tests of tapping a posted notification or one of its buttons. The show method
 * delivers an FCM data message and waits until the single notification shows its alert text. The
 * tap method builds EvdeNorActivityLauncher from a pending intent's saved intent, waits until the
 * StandInServer has recorded an engagement, and returns the activity that was started next. The
 * assertions check the reported engagement parameters and the intent of the opened activity.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();

    /**
     * The arguments are key, value pairs, so an odd count runs past the end of the array.
     */
    private static Notification show(String... keyValues) {
        EvdeNorManager.getInstance(Host.app());
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.setupService(PIOFCMIntentService.class)
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
        // The wait also compares the text so that, with stacking on, it waits for the single
        // notification to show the newest push. The data must contain an alert key.
        Host.runUntil(() -> shadowOf(Host.notifications()).size() == 1 && data.get("alert").equals(String.valueOf(
                shadowOf(Host.notifications()).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        return shadowOf(Host.notifications()).getAllNotifications().get(0);
    }

    /**
     * Taps: starts the activity the pending intent holds, then returns the activity it started.
     */
    private Intent tap(PendingIntent pendingIntent) {
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, shadowOf(pendingIntent).getSavedIntent()).create();
        // The launcher reports the engagement asynchronously, and the started activity is read
        // only after the first report has arrived.
        Host.runUntil(() -> !server.engagements().isEmpty());
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void tapReportsTheEngagementAndOpensTheApp() {
        Intent started = tap(show("alert", "Hello", "ei", "E1", "extra", "x").contentIntent);
        assertEquals("E1", server.engagements().get(0).get("ei"));
        // A plain tap is reported with m=launch and the push's ei.
        assertEquals("launch", server.engagements().get(0).get("m"));
        // Without a deep link, the app is opened with the package-prefixed NOTIFICATIONPRESSED
        // action, and the push's other data comes along as extras.
        assertEquals(Host.app().getPackageName() + ".NOTIFICATIONPRESSED", started.getAction());
        assertEquals("x", started.getStringExtra("extra"));
    }

    @Test
    public void tapOpensTheDeepLink() {
        Intent started = tap(show("alert", "Hello", "ei", "E1", "p_dl", "shop://item/7").contentIntent);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("shop://item/7", started.getDataString());
    }

    @Test
    public void buttonTapCancelsItsNotificationAndReportsTheButton() {
        Notification shown = show("alert", "Hello", "ei", "E1", "orcl_category", "ORCL_YES_NO",
                "orcl_btns", "[{\"id\":\"yes\",\"action\":\"shop://yes\"},{\"id\":\"no\",\"action\":\"BG\"}]");
        // The first action is the "yes" button, whose action is a deep link.
        Intent started = tap(shown.actions[0].actionIntent);
        // Tapping a button is expected to cancel its notification.
        assertEquals(0, shadowOf(Host.notifications()).size());
        // Button taps report the button id as bi and the category as ci.
        assertEquals("yes", server.engagements().get(0).get("bi"));
        assertEquals("ORCL_YES_NO", server.engagements().get(0).get("ci"));
        assertEquals("shop://yes", started.getDataString());
    }

    @Test
    public void buttonOfTheShownStackedPushCarriesThatPush() {
        EvdeNorManager.getInstance(Host.app()).setNotificationsStacked(true);
        show("alert", "One", "ei", "E201", "orcl_category", "ORCL_YES_NO", "orcl_btns", "[{\"id\":\"yes\",\"action\":\"shop://201\"}]");
        Notification shown = show("alert", "Two", "ei", "E202", "orcl_category", "ORCL_YES_NO", "orcl_btns", "[{\"id\":\"yes\",\"action\":\"shop://202\"}]");
        // With stacking on, the second push replaces the first in the one notification, so its
        // button must carry E202 and not E201.
        Intent started = tap(shown.actions[0].actionIntent);
        assertEquals("E202", server.engagements().get(0).get("ei"));
        assertEquals("shop://202", started.getDataString());
    }
}
