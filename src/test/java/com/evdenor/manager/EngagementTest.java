/*
 * Checks engagement tracking. The session's engagement id comes from an intent's "ei" extra. Every
 * trackEngagement overload posts a metric name to the engagement endpoint, and listeners hear
 * success or failure. No engagement id means nothing is sent. An email link the server resolves
 * sends later conversions to the conversion URL until the context is reset. listener builds
 * callbacks that append "name ok" or "name error" to heard, and the server's request log is read
 * back after Host.run.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.evdenor.manager.tasks.EvdeNorEngagementListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EngagementTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    private final List<String> heard = new ArrayList<>();

    @Test
    public void engagementsAndConversionsReachTheServerAndTheListener() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // The "ei" extra becomes the session's engagement id E1 and stamps an engagement
        // timestamp.
        manager.setEngagementId(new Intent().putExtra("ei", "E1"));
        assertTrue(manager.isCurrentSessionAnEngagement());
        assertNotNull(manager.getEngagementTimestamp());
        // A listener registered here hears success too, which is why "old ok" shows up in heard.
        manager.registerEvdeNorEngagementListener(listener("old"));

        // As the asserted list shows, metric 1 is sent as launch, 2 active, 3 iap, 4 premium, 5
        // social, 7 other, and a custom engagement sends its own name.
        manager.trackEngagement(1, listener("launch"));
        // An id passed in the call is used only for that call; the next call is back to E1.
        manager.trackEngagement(2, "E2", listener("active"));
        // Properties go along: the server records this call as a conversion with its sku and the
        // manager's API key.
        manager.trackEngagement(3, Collections.singletonMap("sku", "A1"), listener("iap"));
        manager.trackEngagement(4, "E3", null, null);
        manager.trackEngagementSynchronous(5, null);
        manager.trackCustomEngagement("liked", listener("liked"));
        manager.trackEngagement(7);
        Host.run();

        List<String> metrics = new ArrayList<>();
        // Engagements and conversions alike post to the engagement path with the device id, in
        // call order.
        for (StandInServer.Request r : server.requests()) {
            if (r.kind.equals("engagement") || r.kind.equals("conversion")) {
                Map<String, String> p = r.params();
                assertEquals("POST /v2/TOKEN1/e/ABC123_android", r.method + " " + r.path);
                assertEquals(manager.getDeviceId(), p.get("di"));
                metrics.add(p.get("m") + ":" + p.get("ei"));
            }
        }
        assertEquals(Arrays.asList("launch:E1", "active:E2", "iap:E1", "premium:E3", "social:E1", "liked:E1", "other:E1"), metrics);
        assertTrue(heard.containsAll(Arrays.asList("old ok", "launch ok", "active ok", "iap ok", "liked ok")));
        assertEquals("A1", server.conversions().get(0).get("sku"));
        assertEquals("ABC123_android", server.conversions().get(0).get("evdenor_api_key"));
    }

    @Test
    public void failuresReachTheListenerAndNoEngagementIdSendsNothing() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        manager.setEngagementId(new Intent().putExtra("ei", "E1"));
        // The next engagement request gets status 500, which the listener hears as an error.
        server.failNext("engagement", 500, 1);
        manager.trackEngagement(1, listener("server"));
        Host.run();
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the error is reported at once: heard is asserted without running the
        // host.
        shadowOf(cm).clearAllNetworks();
        manager.trackEngagement(2, listener("offline"));
        assertEquals(Arrays.asList("server error", "offline error"), heard);

        // resetEID clears the id and timestamp; later engagement calls then send nothing, so the
        // request count is unchanged.
        manager.resetEID();
        assertFalse(manager.isCurrentSessionAnEngagement());
        assertNull(manager.getEngagementTimestamp());
        int before = server.requests().size();
        manager.trackEngagement(1, listener("none"));
        manager.trackEngagement(3, listener("none"));
        Host.run();
        assertEquals(before, server.requests().size());
    }

    @Test
    public void anEmailLinkIsResolvedAndLaterConversionsGoToTheConversionUrl() throws Exception {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        manager.setEngagementId(new Intent().putExtra("ei", "E1"));
        // The server's answer for the link: the ids to use for conversions, a max age, and the
        // deep and web links.
        JSONObject answer = new JSONObject().put("_ri_", "R1").put("_ei_", "EE1").put("max-age", 3600)
                .put("mobileDeepLinkUrl", "myapp://shoes").put("webLinkUrl", "https://shop.example/shoes");
        String link = server.addLink("/pub/acc?_ri_=R1&_ei_=EE1", answer);
        // the link receiver activity Android starts for the link opens the deep link, which the
        // app's screen tracks as a deep-link app open
        PIOEventManager.INSTANCE.registerEventListener(e -> heard.add(e.getEventName()));
        // Creating the receiver activity sends the link off for resolution; the host run lets it
        // finish and start the deep link.
        Robolectric.buildActivity(PIORsysLinkReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        Host.run();
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("myapp://shoes", opened.getDataString());
        // Setting up an activity with the deep-link intent raises $DeepLinkAppOpen.
        Robolectric.buildActivity(Activity.class, opened).setup();
        assertEquals(Arrays.asList("$DeepLinkAppOpen"), heard);
        heard.clear();
        // or hands it to the app's listener, once
        List<String> links = new ArrayList<>();
        // The listener gets the deep link and the web link from the server's answer.
        manager.trackEmailConversion(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), (deepLink, webLink) -> links.add(deepLink + " " + webLink));
        Host.run();
        assertEquals(Arrays.asList("myapp://shoes https://shop.example/shoes"), links);
        // Without a listener the manager starts the deep link itself.
        manager.trackEmailConversion(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Host.run();
        assertEquals("myapp://shoes", shadowOf(Host.app()).getNextStartedActivity().getDataString());
        // The answer's max-age of 3600 is kept, and the engagement timestamp is set again.
        assertEquals(3600, manager.getEngagementMaxAge());
        assertNotNull(manager.getEngagementTimestamp());

        // After the link, an engagement with properties goes as a GET to /conversion carrying the
        // link's _ri_ and _ei_, conversion_type "purchase", the sku and an _nt_ parameter.
        manager.trackEngagement(7, Collections.singletonMap("sku", "A1"), listener("purchase"));
        Host.run();
        StandInServer.Request conversion = server.requests("conversion").get(0);
        assertEquals("GET", conversion.method);
        assertEquals("/conversion", conversion.path);
        Map<String, String> p = conversion.params();
        assertEquals("R1", p.get("_ri_"));
        assertEquals("EE1", p.get("_ei_"));
        assertEquals("purchase", p.get("conversion_type"));
        assertEquals("A1", p.get("sku"));
        assertTrue(p.containsKey("_nt_"));
        assertEquals(Arrays.asList("purchase ok"), heard);

        // resetEngagementContext sets the max age back to -1, and later conversions return to the
        // engagement path.
        manager.resetEngagementContext();
        assertEquals(-1, manager.getEngagementMaxAge());
        manager.trackEngagement(3, "E4", null, null);
        Host.run();
        assertEquals("/v2/TOKEN1/e/ABC123_android", server.requests("conversion").get(1).path);
    }

    private EvdeNorEngagementListener listener(String name) {
        return new EvdeNorEngagementListener() {
            @Override
            public void onEngagementSuccess() {
                heard.add(name + " ok");
            }

            @Override
            public void onEngagementError(String reason) {
                heard.add(name + " error");
            }
        };
    }
}
