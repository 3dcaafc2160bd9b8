/*
 * Robolectric tests of receiving FCM pushes. The receive method passes data pairs to
 * PIOFCMIntentService, and posted waits for a given number of notifications. The tests cover the
 * title and icons, big pictures, stacking, interactive button categories, the carousel's arrows
 * and the app's own route through handleMessage. They also cover the push status the app can
 * return from the package's PUSHIOPUSH broadcast, and which token a later request sends.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReceivePushTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();

    /**
     * The arguments are key, value pairs, so an odd count runs past the end of the array.
     */
    private static RemoteMessage message(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build();
    }

    private void receive(String... keyValues) {
        EvdeNorManager.getInstance(Host.app());
        Robolectric.setupService(PIOFCMIntentService.class).onMessageReceived(message(keyValues));
    }

    /**
     * This waits until at least count notifications are posted and then returns them all.
     */
    private static List<Notification> posted(int count) {
        Host.runUntil(() -> shadowOf(Host.notifications()).size() >= count);
        return shadowOf(Host.notifications()).getAllNotifications();
    }

    /**
     * Returns null when the extra is missing, and otherwise its text as a String.
     */
    private static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void pushIsShownWithTitleAndIcons() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        manager.setDefaultSmallIcon(R.drawable.evdenor_nav_left);
        manager.setDefaultLargeIcon(R.drawable.evdenor_nav_right);
        receive("alert", "Hello", "ei", "E1");
        Notification first = posted(1).get(0);
        // A push without a title is shown with the app's package name as its title.
        assertEquals(Host.app().getPackageName(), text(first, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(first, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.evdenor_nav_left, first.getSmallIcon().getResId());
        assertNotNull(first.getLargeIcon());

        // badge names a drawable resource, which replaces the default small icon for this push.
        receive("alert", "Sale", "title", "Shop", "badge", "evdenor_ic_close");
        Notification second = posted(2).get(1);
        assertEquals("Shop", text(second, Notification.EXTRA_TITLE));
        assertEquals(R.drawable.evdenor_ic_close, second.getSmallIcon().getResId());
    }

    @Test
    public void appsOwnRouteShowsOnlyResponsysPushes() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        RemoteMessage other = message("alert", "Not ours");
        // Without rsys_src=orcl a message is not treated as one of the library's pushes, and
        // handleMessage posts nothing for it, as the final count of 1 shows.
        assertFalse(manager.isResponsysPush(other));
        manager.handleMessage(other);
        RemoteMessage ours = message("alert", "Ours", "rsys_src", "orcl");
        assertTrue(manager.isResponsysPush(ours));
        manager.handleMessage(ours);
        assertEquals("Ours", text(posted(1).get(0), Notification.EXTRA_TEXT));
        // The looper is run again so that a late notification for the first message would still
        // show up in the count.
        Host.run();
        assertEquals(1, shadowOf(Host.notifications()).size());
    }

    @Test
    public void bigPictureFromTheImageAndTextWhenTheDownloadFails() {
        receive("alert", "Look", "p_img", server.imageUrl("a.png"));
        assertNotNull(posted(1).get(0).extras.get(Notification.EXTRA_PICTURE));

        // The next image download fails, yet the push is still posted with its text and no
        // picture.
        server.failNext("image", 500, 1);
        receive("alert", "No picture", "p_img", server.imageUrl("b.png"));
        Notification second = posted(2).get(1);
        assertNull(second.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("No picture", text(second, Notification.EXTRA_TEXT));
    }

    @Test
    public void stackedPushesShareOneNotification() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        manager.setNotificationsStacked(true);
        receive("alert", "One");
        posted(1);
        receive("alert", "Two");
        // With stacking on, the second push updates the same notification, so the test waits for
        // its text to change and not for a second notification.
        Host.runUntil(() -> "Two".equals(text(shadowOf(Host.notifications()).getNotification(0), Notification.EXTRA_TEXT)));
        assertEquals(1, shadowOf(Host.notifications()).size());
    }

    @Test
    public void interactiveCategoriesGiveTheirButtons() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        PIOInteractiveNotificationCategory category = new PIOInteractiveNotificationCategory();
        category.setCategory("SHOP");
        category.addInteractiveNotificationButton(button("buy", "Buy", "BG"));
        category.addInteractiveNotificationButton(button("later", "Later", null));
        assertTrue(manager.addInteractiveNotificationCategory(category));
        // Buttons are kept in the order in which they were added.
        assertEquals("Later", manager.getInteractiveNotificationCategory("SHOP").getInteractiveNotificationButtons().get(1).getLabel());
        PIOInteractiveNotificationCategory twins = new PIOInteractiveNotificationCategory();
        twins.setCategory("TWINS");
        twins.addInteractiveNotificationButton(button("a", "A", null));
        twins.addInteractiveNotificationButton(button("a", "B", null));
        // Two buttons with the same id "a" make the category invalid, so it is not added.
        assertFalse(manager.addInteractiveNotificationCategory(twins));

        // a stored category, then one of the app's asset PIONotificationCategories.json
        receive("alert", "Stored", "orcl_category", "SHOP", "orcl_btns", "[{\"id\":\"buy\",\"action\":\"BG\"}]");
        Notification.Action[] stored = posted(1).get(0).actions;
        // The stored SHOP category supplies both of its buttons, even though the push's orcl_btns
        // lists only one.
        assertEquals(2, stored.length);
        assertEquals("Buy", stored[0].title.toString());
        receive("alert", "Asset", "orcl_category", "ORCL_YES_NO", "orcl_btns", "[{\"id\":\"yes\",\"action\":\"BG\"}]");
        // ORCL_YES_NO is not stored here. It comes from the app's asset, whose second button is
        // "No".
        assertEquals("No", posted(2).get(1).actions[1].title.toString());

        assertTrue(manager.deleteInteractiveNotificationCategory("SHOP"));
        assertNull(manager.getInteractiveNotificationCategory("SHOP"));
        assertTrue(manager.addInteractiveNotificationCategory(category));
        manager.clearInteractiveNotificationCategories();
        // Clearing removes every stored category, including the SHOP category that was added again
        // just before.
        assertNull(manager.getInteractiveNotificationCategory("SHOP"));
    }

    private static PIOInteractiveNotificationButton button(String id, String label, String action) {
        PIOInteractiveNotificationButton button = new PIOInteractiveNotificationButton();
        button.setId(id);
        button.setLabel(label);
        button.setAction(action);
        return button;
    }

    @Test
    public void carouselArrowsFlipItsImages() {
        String images = "{\"images\":[{\"url\":\"" + server.imageUrl("1.png") + "\",\"dl\":\"app://1\"},"
                + "{\"url\":\"" + server.imageUrl("2.png") + "\",\"dl\":\"app://2\"}]}";
        receive("alert", "Carousel", "rsys_acar", images);
        // The carousel starts on image 0. With two images, the left arrow from 0 goes to 1, and
        // the right arrow from 1 goes back to 0.
        assertEquals(0, click(posted(1).get(0), 0));
        assertEquals(1, click(posted(1).get(0), R.id.notification_nav_left));
        assertEquals(0, click(posted(1).get(0), R.id.notification_nav_right));
    }

    /**
     * Clicks the given arrow of the shown carousel (none for 0), then returns the image it shows.
     */
    private static int click(Notification notification, int arrow) {
        if (arrow != 0) {
            // Applying the RemoteViews gives real views, so clicking the arrow fires its pending
            // intent. The notification is then read again because it has been posted anew.
            notification.bigContentView.apply(Host.app(), new FrameLayout(Host.app())).findViewById(arrow).performClick();
            Host.run();
            notification = shadowOf(Host.notifications()).getAllNotifications().get(0);
        }
        View view = notification.bigContentView.apply(Host.app(), new FrameLayout(Host.app()));
        // The index shown is read from a fresh copy of the carousel's RemoteViews.
        return ((ViewFlipper) view.findViewById(R.id.carousel)).getDisplayedChild();
    }

    @Test
    public void pushStatusAnswersOfTheApp() {
        // A one-element array lets the receiver read whatever status the test sets later.
        int[] answer = {EvdeNorManager.PUSH_HANDLED_NOTIFICATION};
        // The receiver answers each broadcast by returning the current status in its result
        // extras.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = new Bundle();
                extras.putInt(EvdeNorManager.PUSH_STATUS, answer[0]);
                setResultExtras(extras);
            }
        }, new IntentFilter(Host.app().getPackageName() + ".PUSHIOPUSH"), Context.RECEIVER_NOT_EXPORTED);
        // With PUSH_HANDLED_NOTIFICATION, "Mine" is neither posted nor reported, as the later
        // checks show: the only notification is "Open", and there are just two engagements.
        receive("alert", "Mine", "ei", "E1");
        Host.run();
        answer[0] = EvdeNorManager.PUSH_HANDLED_IN_APP;
        receive("alert", "In app", "ei", "E2");
        // PUSH_HANDLED_IN_APP reports an engagement with m=active and posts no notification.
        assertEquals("active", engagement("E2").get("m"));
        assertEquals(0, shadowOf(Host.notifications()).size());

        answer[0] = EvdeNorManager.PUSH_UNHANDLED;
        // PUSH_UNHANDLED with an app activity in front still posts the notification, and its
        // engagement is also reported as active.
        Robolectric.buildActivity(Activity.class).setup();
        receive("alert", "Open", "ei", "E3");
        assertEquals("Open", text(posted(1).get(0), Notification.EXTRA_TEXT));
        assertEquals("active", engagement("E3").get("m"));
        // Only E2 and E3 were reported; E1 was not.
        assertEquals(2, server.engagements().size());
    }

    private Map<String, String> engagement(String ei) {
        // Engagements are reported asynchronously, so the test waits for the one with this ei
        // before reading it.
        Host.runUntil(() -> server.engagements().stream().anyMatch(e -> ei.equals(e.get("ei"))));
        return server.engagements().stream().filter(e -> ei.equals(e.get("ei"))).findFirst().get();
    }

    @Test
    public void noAlertOrABadgeOnlyPushShowsNothing() {
        // A push without an alert and one with mc_badge are both expected to post nothing, so
        // "Shown" is the only notification.
        receive("ei", "E1", "title", "No alert");
        receive("alert", "Badge", "mc_badge", "3");
        receive("alert", "Shown");
        assertEquals("Shown", text(posted(1).get(0), Notification.EXTRA_TEXT));
        Host.run();
        assertEquals(1, shadowOf(Host.notifications()).size());
    }

    @Test
    public void newTokenIsTheOneTheNextRequestSends() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        PIOFCMIntentService fcm = Robolectric.setupService(PIOFCMIntentService.class);
        fcm.onNewToken("token-1");
        // The empty token must not replace token-1, which the unregister request then sends as dt.
        fcm.onNewToken("");
        manager.unregisterDevice();
        Host.runUntil(() -> !server.requests("unregister").isEmpty());
        assertEquals("token-1", server.requests("unregister").get(0).params().get("dt"));
    }
}
