/*
 * Robolectric tests of what happens when a link inside a shown in-app message is tapped, first
 * with the hyperlink listener off and then with one set through setExecuteRsysWebUrl. Every case
 * goes through tapAndGetOpened. It opens a show_iam link whose inline HTML holds one anchor, asks
 * the WebView's client to handle that anchor's URL, and returns the data of the next activity the
 * app started. Links added on the StandInServer under the pacc and pcc paths resolve to a deep
 * link and/or a web link, while other URLs are used as given. The listener test records each
 * callback in calls.
 */
package com.evdenor.manager;

import static com.evdenor.manager.InAppMessagesTest.enc;
import static com.evdenor.manager.InAppMessagesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evdenor.manager.iam.ui.EvdeNorMessageFullscreenFragment;
import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InAppLinksTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    /**
     * Each listener callback appends one line here, in call order, so the test can check both what
     * was reported and the sequence of the four taps.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void tappedLinksOpenWhileTheFlagIsOff() throws Exception {
        EvdeNorManager manager = InAppMessagesTest.startWithAppInFront();
        String pacc = server.addLink("/pub/pacc?_ri_=R1", new JSONObject()
                .put("mobileDeepLinkUrl", "myapp://deep/1").put("webLinkUrl", "https://shop.example/1"));
        String pcc = server.addLink("/pub/pcc?_ri_=R2", new JSONObject().put("webLinkUrl", "https://shop.example/2"));

        // With the flag off, a resolved pacc link opens its mobile deep link even though a web
        // link is also set, and a pcc link with only a web link opens that web link.
        assertEquals("myapp://deep/1", tapAndGetOpened(pacc));
        assertEquals("https://shop.example/2", tapAndGetOpened(pcc));
        // URLs that are not registered on the server open exactly as written.
        assertEquals("myapp://offer", tapAndGetOpened("myapp://offer"));
        assertEquals("https://shop.example/3", tapAndGetOpened("https://shop.example/3"));
    }

    @Test
    public void tappedLinksGoToTheListenerWhileTheFlagIsOn() throws Exception {
        EvdeNorManager manager = InAppMessagesTest.startWithAppInFront();
        manager.setExecuteRsysWebUrl(true, new PIORsysIAMHyperlinkListener() {
            @Override
            public void onSuccess(String requestUrl, String deeplink, String weblink) {
                calls.add(requestUrl + " " + deeplink + " " + weblink);
            }

            @Override
            public void onFailure(String requestUrl, String reason) {
                calls.add(requestUrl + " failed " + reason);
            }
        });
        String pacc = server.addLink("/pub/pacc?_ri_=R1", new JSONObject()
                .put("mobileDeepLinkUrl", "myapp://deep/1").put("webLinkUrl", "https://shop.example/1"));
        String pcc = server.addLink("/pub/pcc?_ri_=R2", new JSONObject().put("webLinkUrl", "https://shop.example/2"));

        // With the listener set, a tap starts nothing; each outcome goes only to the listener.
        assertNull(tapAndGetOpened(pacc));
        assertNull(tapAndGetOpened("myapp://offer"));
        // The next single "link" request is answered with 500, so the lookup of the pcc link fails
        // and reaches onFailure.
        server.failNext("link", 500, 1);
        assertNull(tapAndGetOpened(pcc));
        assertNull(tapAndGetOpened("https://shop.example/3"));

        assertEquals(4, calls.size());
        // A resolved link reports its request URL, deep link and web link, while a bare
        // custom-scheme URL is reported as its own deep link with a null web link.
        assertEquals(Arrays.asList(pacc + " myapp://deep/1 https://shop.example/1", "myapp://offer myapp://offer null"),
                calls.subList(0, 2));
        assertTrue(calls.get(2).startsWith(pcc + " failed "));
        // A plain https URL that is not on the server is reported as a failure with a null reason.
        assertEquals("https://shop.example/3 failed null", calls.get(3));
    }

    // shows a message, taps the link in it; the message closes; returns what the app opened
    private static String tapAndGetOpened(String url) throws Exception {
        // The HTML is URL-encoded so that the anchor's quotes and any '&' in the URL stay inside
        // the html parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pio-ABC123://show_iam?style=fullscreen&html="
                + enc("<a href='" + url + "'>go</a>")));
        Robolectric.buildActivity(EvdeNorMessageViewActivity.class, link).setup();
        // The activity built from the link is expected to start the message view as a new
        // activity, and showNextMessage then builds that started one.
        Host.run();
        EvdeNorMessageViewActivity activity = InAppMessagesTest.showNextMessage();
        WebView web = find(activity.getSupportFragmentManager()
                .findFragmentByTag(EvdeNorMessageFullscreenFragment.class.getSimpleName()).getView(), WebView.class);

        // A true result means the WebView does not load the URL itself, so the library's handling
        // decides what opens.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Host.run();
        // The message is expected to close after every tap, whether the link was opened, handed to
        // the listener or failed.
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        // This is null when nothing was started, which is the expected result while the listener
        // is set.
        return opened == null ? null : opened.getDataString();
    }
}
