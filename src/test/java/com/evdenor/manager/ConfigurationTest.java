package com.evdenor.manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.FcmStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    private final List<String> heard = new ArrayList<>();
    /**
     * A null exception means the configuration succeeded.
     */
    private final PIOConfigurationListener listener = e -> heard.add(e == null ? "ok" : e.getMessage());

    @Test
    public void startsFromTheAssetFetchesItsConfigAndTakesOtherSettings() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // getInstance only queues the startup fetch; running the host first is what puts the
        // config request on the server.
        Host.run();
        StandInServer.Request fetch = server.requests("config").get(0);
        // The fetch path carries the account token and API key the manager started with, and asks
        // for JSON.
        assertEquals("GET /v2/TOKEN1/fc/ABC123_android", fetch.method + " " + fetch.path);
        assertEquals("application/json", fetch.headers.get("accept"));
        assertEquals("https://127.0.0.1:18443/conversion", manager.getConversionUrl());

        // The file form reports through the listener; its "ok" is checked as heard's first entry
        // at the end.
        manager.configure("evdenor_config.json", listener);
        // The argument form returns its success directly instead of calling a listener.
        assertTrue(manager.configure("ABC123_android", "TOKEN1", "123456789", null, null));

        // A push token is issued before configureAndRegister so the registration request can be
        // sent.
        FcmStandIn.issue("token-1");
        manager.configureAndRegister("ABC123_android", "TOKEN1", "123456789");
        Host.run();
        assertEquals("/v2/TOKEN1/r/ABC123_android", server.requests("register").get(0).path);
        // Overwritten credentials are used by later requests: the unregister path carries TOKEN9
        // and KEY9_android.
        manager.overwriteApiKey("KEY9_android");
        manager.overwriteAccountToken("TOKEN9");
        manager.unregisterApp();
        Host.run();
        assertEquals("/v2/TOKEN9/d/KEY9_android", server.requests("unregister").get(0).path);
        assertEquals("ok", heard.get(0));
    }

    @Test
    public void configureTellsWhyItFailedOrSwitchesTheAccount() {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        Host.run();
        // Each failing call reports its reason in call order: empty API key, empty account token,
        // unreadable file.
        manager.configure("", "TOKEN1", "123456789", null, null, null, listener);
        manager.configure("KEY2_android", "", "123456789", null, null, null, listener);
        manager.configure("missing.json", listener);
        assertEquals(asList(PIOConfigurationFailureReason.INVALID_APIKEY.getDescription(),
                PIOConfigurationFailureReason.INVALID_ACCOUNT_TOKEN.getDescription(),
                PIOConfigurationFailureReason.FILE_UNREADABLE.getDescription()), heard);

        // Switching to another account first unregisters from the old one, with reason "switch",
        // then adopts KEY2_android.
        manager.configure("evdenor_config_account2.json", listener);
        Host.run();
        StandInServer.Request unregister = server.requests("unregister").get(0);
        assertEquals("/v2/TOKEN1/d/ABC123_android", unregister.path);
        assertEquals("switch", unregister.params().get("reason"));
        assertEquals("KEY2_android", manager.getAPIKey());

        // account 2's host (a closed port) can't be reached, so switching back fails
        manager.configure("evdenor_config.json", listener);
        Host.run();
        // Entries 3 and 4 are the switch's "ok" and the failed switch back; the API key staying
        // KEY2_android shows a failed configure leaves the current account in place.
        assertEquals(asList("ok", "SDK configuration failed"), heard.subList(3, 5));
        assertEquals("KEY2_android", manager.getAPIKey());
    }

    @Test
    public void fetchesTheConfigOnAppOpenAndStoresIt() throws Exception {
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        Host.run();
        // Sets what the next config fetch returns, here with a riAppId the manager should store.
        server.putConfig("ABC123_android", "TOKEN1", new JSONObject("{evdenor:{apiKey:'ABC123_android',"
                + "accountToken:'TOKEN1',apiHost:'127.0.0.1:18443',riAppId:'RI7'},google:{projectId:'123456789'}}"));

        // Opening the app triggers a second fetch whose riAppId the manager keeps.
        Host.openApp();
        assertEquals(2, server.requests("config").size());
        assertEquals("RI7", manager.getRIAppId());
        // An immediate second open makes no new fetch, so the count stays at 2.
        Host.openApp();
        assertEquals(2, server.requests("config").size());
    }

    @Test
    public void logsAtTheLevelAskedUnlessTurnedOff() {
        // The level is set before getInstance so startup itself logs at VERBOSE under the
        // "evdenor" tag.
        EvdeNorManager.setLogLevel(Log.VERBOSE);
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        assertTrue(ShadowLog.getLogsForTag("evdenor").stream().anyMatch(log -> log.type == Log.VERBOSE));
        ShadowLog.clear();
        // With logging off even registration work writes nothing under the tag.
        EvdeNorManager.setLoggingEnabled(false);
        manager.registerApp();
        Host.run();
        assertTrue(ShadowLog.getLogsForTag("evdenor").isEmpty());
    }
}
