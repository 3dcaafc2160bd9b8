/*
 * Checks that an install referrer broadcast before the collector starts is sent only with
 * conversion events, both as the raw string and split into its utm parameters. The collector is
 * torn down in finally, the same way ORAEventSenderTest does it.
 */
package com.oracle.omc.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.BatteryManager;

import com.evdenor.manager.Host;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ORAReferrerReceiverTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void theInstallReferrerGoesWithConversionEvents() throws Exception {
        // URL-encoded, this is utm_source=play&utm_campaign=spring. wt.fr carries it still
        // encoded, and utm_source and utm_campaign carry the decoded values.
        String referrer = "utm_source%3Dplay%26utm_campaign%3Dspring";
        Host.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Lets the receiver handle the broadcast before the collector is created.
        Host.run();
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ORABaseDataCollector collector = ORABaseDataCollector.getInstance(Host.app(), "TestModule");
        try {
            collector.triggerEvent("/home", "Home", "view", "0", null);
            // wt.conv set to 1 marks this event as a conversion. The plain /home view before it
            // must carry no referrer.
            collector.triggerEvent("/bought", "Bought", "view", "0", Collections.singletonMap("wt.conv", "1"));
            collector.transmitEvents();
            // Both events go in one post, so a single collector request holds them at indexes 0
            // and 1.
            StandInServer.get().await("collector", 1, 5000);
            List<JSONObject> events = StandInServer.get().collectorEvents();
            assertFalse(events.get(0).has("wt.fr") || events.get(0).has("utm_source"));
            JSONObject conversion = events.get(1);
            assertEquals(referrer, conversion.getString("wt.fr"));
            assertEquals("play", conversion.getString("utm_source"));
            assertEquals("spring", conversion.getString("utm_campaign"));
        } finally {
            collector.pauseEventTransmission();
            // Returns only after the collector's earlier tasks have run, so shutdown follows any
            // upload in progress.
            collector.appendSessionParamsToUrl("");
            collector.shutdown();
        }
    }
}
