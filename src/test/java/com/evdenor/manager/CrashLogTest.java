/*
 * Checks that exceptions swallowed by public manager methods are written as trace files under
 * evdenor_files and uploaded on the next app open. It also checks that turning crash logging off
 * deletes stored traces and stops new ones. fail provokes such an exception, and traces counts the
 * files in the folder.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();

    @Test
    public void anExceptionCaughtByAPublicMethodIsUploadedOnTheNextAppOpen() throws Exception {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // Crash logging is on for a fresh manager.
        assertTrue(manager.isCrashLoggingEnabled());
        fail(manager);
        assertEquals(1, traces());
        // a trace cut short is left out, and the others still go
        Files.write(new File(Host.app().getDir("evdenor_files", 0), "cut.piotrace").toPath(), "{\"crashId\":".getBytes());

        // The app open uploads the readable trace, skips the truncated one, and removes both,
        // leaving the folder empty.
        Host.openApp();
        // Each upload names the device, and the stored log holds the NullPointerException trace
        // and the library version.
        assertEquals(manager.getDeviceId(), server.requests("crash").get(0).json().getString("deviceId"));
        JSONObject crash = server.crashLogs().get(0);
        assertTrue(crash.getString("stackTrace").contains("NullPointerException"));
        assertEquals(EvdeNorManager.getLibVersion(), crash.getString("sdkVer"));
        assertEquals(0, traces());
    }

    @Test
    public void crashLoggingOffDropsTracesAndWritesNone() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        fail(manager);
        // Turning logging off removes the trace fail wrote just before, and the next fail writes
        // none.
        manager.setCrashLoggingEnabled(false);
        assertFalse(manager.isCrashLoggingEnabled());
        assertEquals(0, traces());
        fail(manager);
        assertEquals(0, traces());

        Host.openApp();
        assertEquals(0, server.requests("crash").size());
    }

    /** An app's mistake the public method catches: an extra without a name. */
    private static void fail(EvdeNorManager manager) {
        Map<String, Object> extra = new HashMap<>();
        // HashMap accepts a null key, so building the map succeeds and the failure happens inside
        // trackEvent.
        extra.put(null, 1);
        manager.trackEvent("Broken", extra);
    }

    private static int traces() {
        String[] files = Host.app().getDir("evdenor_files", 0).list();
        // list returns null when the folder doesn't exist yet; that counts as zero traces.
        return files == null ? 0 : files.length;
    }
}
