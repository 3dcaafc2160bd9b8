package com.evdenor.manager;

import android.content.Intent;
import android.os.BatteryManager;

import com.oracle.omc.mobile.ORABaseDataCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FcmStandIn;
import standin.StandInServer;

/**
 * The README's example: what an app does with the library, under Robolectric, against the
 * stand-in server; it prints what the server received and what came back to the app. Run it with
 * mvn -B -q -ntp test -Dtest=ReadmeExample (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Rule
    public final Host host = new Host();

    @Test
    public void anAppUsesTheLibrary() throws Exception {
        StandInServer server = StandInServer.get();

        // The app starts the library, which reads the app's assets/evdenor_config.json.
        EvdeNorManager manager = EvdeNorManager.getInstance(Host.app());
        // FCM's part: it issues the app a device token and hands it over.
        FcmStandIn.issue("fcm-token-1");
        Robolectric.setupService(PIOFCMIntentService.class).onNewToken("fcm-token-1");
        manager.registerUserId("user-1");
        manager.registerApp();
        Host.runUntil(() -> !server.devices().isEmpty());
        print("server received a registration", server.requests("register").get(0).params());

        manager.trackEvent("ViewedProduct", Collections.singletonMap("sku", "A-1"));
        Host.runUntil(() -> !server.events().isEmpty());
        print("server received a batch of events", server.requests("events").get(0).body);

        // A message waits for this user; the user opens the app, which syncs the message center.
        server.addInboxMessage(new JSONObject().put("id", "m1").put("subject", "Welcome")
                .put("message", "Hello from the message center").put("message_center_name", "Primary")
                .put("device_id", manager.getDeviceId()).put("user_id", "user-1"));
        manager.setMessageCenterEnabled(true);
        Host.openApp();
        List<PIOMCMessage> messages = new ArrayList<>();
        manager.fetchMessagesForMessageCenter("Primary", new PIOMCMessageListener() {
            @Override
            public void onSuccess(String requestId, List<PIOMCMessage> fetched) {
                messages.addAll(fetched);
            }

            @Override
            public void onFailure(String requestId, PIOMCMessageError error) {
                print("message center failed", error);
            }
        });
        Host.runUntil(() -> !messages.isEmpty());
        print("server received a message-center sync", server.requests("inbox").get(0));
        print("app got its messages", messages);

        // The analytics collector reads the app's res/raw/oracle.xml (module TestModule).
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ORABaseDataCollector collector = ORABaseDataCollector.getInstance(Host.app(), "TestModule");
        collector.triggerEvent("/home", "Home", "view", "0", Collections.singletonMap("campaign", "winter"));
        collector.transmitEvents();
        server.await("collector", 1, 10_000);
        print("collector uploaded", server.collectorEvents());
        collector.pauseEventTransmission();
    }

    private static void print(String what, Object value) {
        System.out.println("== " + what + ":\n   " + value);
    }
}
