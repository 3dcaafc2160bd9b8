package com.evdenor.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvdeNorManagerStartTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void startsFromTheAppsConfigAsset() {
        EvdeNorManager manager = EvdeNorManager.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("ABC123_android", manager.getAPIKey());
        assertEquals("TOKEN1", manager.getAccountToken());
    }
}
