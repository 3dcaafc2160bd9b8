package com.oracle.omc.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evdenor.manager.Host;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ORABaseDataCollectorTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void startsFromTheRawSettingsAndStoresATriggeredEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ORABaseDataCollector collector = ORABaseDataCollector.getInstance(context, "TestModule");
        assertEquals("abcde12345", collector.getConfigValue("ora_dc_account_guid"));

        collector.pauseEventTransmission();
        collector.triggerEvent("/home", "Home", "view", "0", Collections.singletonMap("k", "v"));
        long deadline = System.currentTimeMillis() + 5000;
        while (collector.getEventsCount() < 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, collector.getEventsCount());
    }
}
