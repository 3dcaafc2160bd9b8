/*
 * Robolectric tests of in-app messages, which are event actions that carry a show_iam link with a
 * style (fullscreen or alert) and either inline html or a page url. Actions come from the
 * StandInServer's inapp feed, fetched when $ExplicitAppOpen is tracked, or from FCM data pushes
 * under p_event_action. Tracking a matching event while an app activity is in front starts
 * EvdeNorMessageViewActivity, which holds a fullscreen fragment or an alert popup. The helpers
 * build action JSON with times relative to now, deliver it by push and find views inside the shown
 * message. After each step that queues work, the tests call Host.run or Host.runUntil before
 * checking the result. InAppLinksTest reuses startWithAppInFront, showNextMessage, enc and find.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.evdenor.manager.iam.ui.EvdeNorMessageFullscreenFragment;
import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest {

    @Rule
    public final Host host = new Host();

    /**
     * One hour in milliseconds. Action windows are offsets from now in these units, so -HOUR to
     * HOUR is a window that is open now.
     */
    private static final long HOUR = 3600_000L;

    private final StandInServer server = StandInServer.get();

    @Test
    public void fetchOnAppOpenStoresTheFeedAndShowsItsMessages() throws Exception {
        EvdeNorManager manager = startWithAppInFront();
        String welcome = server.addPage("/iam/welcome.html", "<p>Welcome</p>");
        String offer = server.addPage("/iam/offer.html", "<p>Offer</p>");
        feed("$ExplicitAppOpen", "pio-ABC123_android://show_iam?style=fullscreen&url=" + enc(welcome));
        feed("Purchase", "pio-ABC123_android://show_iam?style=alert&url=" + enc(offer));
        // This action uses a different app id, and the test expects only the two pages of the
        // ABC123 actions to be fetched.
        feed("Other", "pio-XYZ789_android://show_iam?style=alert&url=" + enc(offer));

        manager.trackEvent("$ExplicitAppOpen");
        // The test waits until the fetched $ExplicitAppOpen action has started an activity.
        Host.runUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        assertEquals(manager.getDeviceId(), server.requests("inapp").get(0).params().get("deviceId"));
        // Both pages are expected to have been fetched already when the first message shows,
        // including the page of the Purchase action that has not been triggered yet.
        assertEquals(2, server.requests("page").size());
        EvdeNorMessageViewActivity activity = showNextMessage();
        View view = activity.getSupportFragmentManager().findFragmentByTag("EvdeNorMessageFullscreenFragment").getView();
        // The page is loaded with loadDataWithBaseURL, so the test compares the data that was
        // passed in, with the surrounding whitespace trimmed.
        assertEquals("<p>Welcome</p>", shadowOf(find(view, WebView.class)).getLastLoadDataWithBaseURL().data.trim());
        // The ImageButton is the close button of the message, and clicking it is expected to
        // finish the activity.
        find(view, ImageButton.class).performClick();
        assertTrue(activity.isFinishing());

        manager.trackEvent("Purchase");
        Host.run();
        showNextMessage();
        // The alert style shows its WebView in a PopupWindow instead of the fullscreen fragment.
        WebView web = find(shadowOf(Host.app()).getLatestPopupWindow().getContentView(), WebView.class);
        assertEquals("<p>Offer</p>", shadowOf(web).getLastLoadDataWithBaseURL().data.trim());
        // Purchase was served from the stored feed, so there is still only the one inapp request.
        assertEquals(1, server.requests("inapp").size());
    }

    @Test
    public void fetchAnswered429IsRetried() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // The first inapp request is answered with 429. The wait ends only when a second request
        // arrives, and each poll moves the main looper on by one second so that a delayed retry
        // can come due.
        server.failNext("inapp", 429, 1);
        manager.trackEvent("$ExplicitAppOpen");
        Host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return server.requests("inapp").size() == 2;
        });
    }

    @Test
    public void pushEventActionIsShownAsAlertWhenItsEventIsTracked() throws Exception {
        EvdeNorManager manager = startWithAppInFront();
        // a url that fails the check (a local host) does not win over the content
        push(action("Purchase", -HOUR, HOUR, "pio-ABC123://show_iam?style=alert&html=" + enc("<p>Thanks</p>") + "&url=" + enc("http://localhost/x")));

        manager.trackEvent("Purchase");
        Host.run();
        Activity activity = showNextMessage();

        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView web = find(popup.getContentView(), WebView.class);
        assertEquals("<p>Thanks</p>", shadowOf(web).getLastLoadDataWithBaseURL().data.trim());
        find(popup.getContentView(), ImageButton.class).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedPushWithAShowIamLinkOpensTheMessage() throws Exception {
        startWithAppInFront();
        // The p_dl deep link is itself a show_iam link. Its ftp url is expected to lose to the
        // inline html, as the WebView assertion below shows.
        Robolectric.setupService(PIOFCMIntentService.class).onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .setData(Map.of("alert", "Hello", "p_dl", "pio-ABC123://show_iam?style=fullscreen&html=" + enc("<p>Hello</p>") + "&url=" + enc("ftp://shop.example/x"))).build());
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(() -> shadowOf(notifications).size() == 1);
        PendingIntent tap = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        // Building the launcher with the notification's saved intent plays the user's tap on the
        // notification.
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, shadowOf(tap).getSavedIntent()).create();

        Host.run();
        EvdeNorMessageViewActivity activity = showNextMessage();
        EvdeNorMessageFullscreenFragment fragment = (EvdeNorMessageFullscreenFragment) activity
                .getSupportFragmentManager().findFragmentByTag("EvdeNorMessageFullscreenFragment");
        WebView web = find(fragment.getView(), WebView.class);
        assertEquals("<p>Hello</p>", shadowOf(web).getLastLoadDataWithBaseURL().data.trim());
        find(fragment.getView(), ImageButton.class).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionLinksWithoutAQueryOrWithABareParameterAreRead() throws Exception {
        EvdeNorManager manager = startWithAppInFront();
        // The bare "flag" parameter, which has no value, sits between style and url, and the url
        // must still be read.
        feed("Purchase", "pio-ABC123_android://show_iam?style=alert&flag&url=" + enc(server.addPage("/iam/flag.html", "<p>Flag</p>")));
        manager.trackEvent("$ExplicitAppOpen");
        // The page must be fetched before Purchase is tracked, or there would be no content to
        // show.
        Host.runUntil(() -> server.requests("page").size() == 1);
        manager.trackEvent("Purchase");
        Host.run();
        showNextMessage();
        assertEquals("<p>Flag</p>", shadowOf(find(shadowOf(Host.app()).getLatestPopupWindow().getContentView(), WebView.class)).getLastLoadDataWithBaseURL().data.trim());

        // A show_iam link that has no query at all is expected to start nothing.
        Robolectric.buildActivity(EvdeNorMessageViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pio-ABC123://show_iam"))).setup();
        Host.run();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        Robolectric.buildActivity(EvdeNorMessageViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pio-ABC123://show_iam?style=alert&flag&html=x"))).setup();
        Host.run();
        showNextMessage();
        // Inline html is passed as it is, so here it is compared without trimming.
        assertEquals("x", shadowOf(find(shadowOf(Host.app()).getLatestPopupWindow().getContentView(), WebView.class)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aClosedAppOpenMessageStaysClosedWhenTheAppComesBack() throws Exception {
        EvdeNorManager.getInstance(Host.app());
        push(action("$ExplicitAppOpen", -HOUR, HOUR, "pio-ABC123://show_iam?style=alert&html=" + enc("<p>Hi</p>")));
        // Host.openApp is expected to trigger the pushed $ExplicitAppOpen action.
        Host.openApp();
        Activity activity = showNextMessage();
        find(shadowOf(Host.app()).getLatestPopupWindow().getContentView(), ImageButton.class).performClick();
        assertTrue(activity.isFinishing());

        // Once the message has been closed, opening the app again shows nothing.
        Host.openApp();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void pushActionsOutsideTheirWindowOverlappingOrOfAnotherAppAreNotShown() throws Exception {
        EvdeNorManager manager = startWithAppInFront();
        // Later starts in the future, Gone has already expired, Other is for another app id, and
        // the three Buy actions give one window that is open now, one overlapping it from now on
        // and one in the future.
        push(action("Later", HOUR, 2 * HOUR, "pio-ABC123://show_iam?style=alert&html=x"));
        push(action("Gone", -2 * HOUR, -HOUR, "pio-ABC123://show_iam?style=alert&html=x"));
        push(action("Other", -HOUR, HOUR, "pio-XYZ789://show_iam?style=alert&html=x"));
        push(action("Buy", -HOUR, HOUR, "pio-ABC123://show_iam?style=alert&html=first"));
        push(action("Buy", 0, 2 * HOUR, "pio-ABC123://show_iam?style=alert&html=second"));
        push(action("Buy", 2 * HOUR, 4 * HOUR, "pio-ABC123://show_iam?style=alert&html=third"));

        manager.trackEvent("Later");
        manager.trackEvent("Gone");
        manager.trackEvent("Other");
        Host.run();
        // None of the first three events may start a message.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        manager.trackEvent("Buy");
        Host.run();
        showNextMessage();
        WebView web = find(shadowOf(Host.app()).getLatestPopupWindow().getContentView(), WebView.class);
        // Of the overlapping Buy actions, the one that was stored first is the one shown.
        assertEquals("first", shadowOf(web).getLastLoadDataWithBaseURL().data.trim());
    }

    @Test
    public void disablingTheFetchOrClearingRemovesStoredActions() throws Exception {
        EvdeNorManager manager = startWithAppInFront();
        push(action("Buy", -HOUR, HOUR, "pio-ABC123://show_iam?style=alert&html=x"));
        // Clearing drops the action that was just pushed, so tracking Buy afterwards shows
        // nothing.
        manager.clearInAppMessages();
        manager.trackEvent("Buy");
        Host.run();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        push(action("Buy", -HOUR, HOUR, "pio-ABC123://show_iam?style=alert&html=x"));
        // Turning the fetch off also removes the stored action and stops the $ExplicitAppOpen
        // fetch, so no inapp request is made.
        manager.setInAppFetchEnabled(false);
        manager.trackEvent("Buy");
        manager.trackEvent("$ExplicitAppOpen");
        Host.run();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(server.requests("inapp").isEmpty());
    }

    // starts the library with the app's own activity in front, so in-app messages show at once
    static EvdeNorManager startWithAppInFront() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        Robolectric.buildActivity(Activity.class).setup();
        return manager;
    }

    /**
     * This takes the next started intent from Robolectric's queue, checks that it targets the
     * message view, and builds that activity with it. It then runs the queued work and checks that
     * the message did not close at once. Each call consumes one started intent.
     */
    static EvdeNorMessageViewActivity showNextMessage() {
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(EvdeNorMessageViewActivity.class.getName(), started.getComponent().getClassName());
        EvdeNorMessageViewActivity activity = Robolectric.buildActivity(EvdeNorMessageViewActivity.class, started).setup().get();
        Host.run();
        assertFalse(activity.isFinishing());
        return activity;
    }

    private void feed(String type, String uri) throws Exception {
        // Each feed entry wraps its action under p_event_action with ei E1 and is open from one
        // hour ago to one hour ahead.
        server.addEventAction(new JSONObject().put("ei", "E1").put("p_event_action", action(type, -HOUR, HOUR, uri)));
    }

    private static void push(JSONObject eventAction) {
        // The action JSON travels as a string in the FCM data. Host.run afterwards lets it be
        // stored before the test's next step.
        PIOFCMIntentService fcm = Robolectric.setupService(PIOFCMIntentService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .setData(Collections.singletonMap("p_event_action", eventAction.toString())).build());
        Host.run();
    }

    /**
     * Start and expiry are millisecond offsets from now, turned into server timestamps by ts.
     */
    static JSONObject action(String type, long start, long expiry, String uri) throws Exception {
        return new JSONObject().put("event_type", type).put("start_ts", ts(start))
                .put("expiry_ts", ts(expiry)).put("action_uri", uri);
    }

    static String ts(long fromNow) {
        // For example, ts(-HOUR) is the time one hour before the call, written in the
        // StandInServer's timestamp format.
        return StandInServer.timestamp(new Date(System.currentTimeMillis() + fromNow));
    }

    /**
     * Form encoding, so spaces become '+' and characters such as '<', '\'' and '&' become
     * %-escapes.
     */
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Searches depth-first. The view itself is checked first, then its children in index order,
     * and the first match is returned, or null when the tree holds none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
