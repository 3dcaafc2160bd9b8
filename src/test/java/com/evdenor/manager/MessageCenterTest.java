/*
 * Robolectric tests of the message center. Messages added to the StandInServer's inbox are synced
 * when the app opens while the center is enabled, and are then read back through
 * fetchMessagesForMessageCenter. The tests cover filtering by center name, user id and expiry,
 * disabling and resetting, and loading a message's rich content from its form_link. The fetch and
 * richContent helpers collect listener results as "name:value" strings and return the list's
 * toString, so the assertions compare text such as "[Primary:m1]".
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.evdenor.manager.exception.PIOMCMessageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    @Rule
    public final Host host = new Host();

    private final StandInServer server = StandInServer.get();
    private final List<String> results = new ArrayList<>();
    /**
     * The manager is set in start before each test.
     */
    private EvdeNorManager manager;

    @Before
    public void start() {
        manager = EvdeNorManager.getInstance(Host.app());
    }

    @Test
    public void syncOnAppOpenStoresTheMessagesForFetch() throws Exception {
        server.addInboxMessage(message("m1", "Primary", "", "2099-01-01T00:00:00Z"));
        manager.setMessageCenterEnabled(true);
        Host.openApp();

        Map<String, String> query = server.requests("inbox").get(0).params();
        assertEquals(manager.getDeviceId(), query.get("deviceId"));
        // No user is registered yet, so an empty userID is sent, and the inbox parameter asks for
        // ORCL_RI_ALL.
        assertEquals("", query.get("userID"));
        assertEquals("ORCL_RI_ALL", query.get("inbox"));
        // A null center name still returns the Primary message, reported under its own center
        // name.
        assertEquals("[Primary:m1]", fetch(null));
        try {
            // A null listener is expected to be rejected with PIOMCMessageException.
            manager.fetchMessagesForMessageCenter("Primary", null);
            fail();
        } catch (PIOMCMessageException expected) {
        }
    }

    @Test
    public void fetchLeavesOutOtherUsersCentersAndExpiredMessages() throws Exception {
        server.addInboxMessage(message("mine", "Primary", "", null));
        server.addInboxMessage(message("other-center", "Offers", "", null));
        server.addInboxMessage(message("expired", "Primary", "", "2000-01-01T00:00:00Z"));
        server.addInboxMessage(message("bobs", "Primary", "bob", null));
        manager.setMessageCenterEnabled(true);
        Host.openApp();

        assertEquals("[Primary:mine]", fetch("Primary"));
        assertEquals("[Offers:other-center]", fetch("Offers"));
        manager.registerUserId("bob");
        // Once bob is registered, Primary returns only bob's message, and the message with an
        // empty user id no longer matches.
        assertEquals("[Primary:bobs]", fetch("Primary"));
    }

    @Test
    public void disablingClearsTheMessagesAndStopsTheSync() throws Exception {
        server.addInboxMessage(message("m1", "Primary", "", null));
        manager.setMessageCenterEnabled(true);
        Host.openApp();
        Host.openApp();
        assertEquals("the next request time holds the second sync back", 1, server.requests("inbox").size());

        manager.setMessageCenterEnabled(false);
        assertFalse(manager.isMessageCenterEnabled());
        // Disabling the center also empties the stored messages.
        assertEquals("[]", fetch("Primary"));
        Host.openApp();
        // While the center is disabled, opening the app makes no inbox request.
        assertEquals(1, server.requests("inbox").size());

        manager.setMessageCenterEnabled(true);
        Host.openApp();
        // After re-enabling, the next app open syncs again, and the message comes back.
        assertEquals(2, server.requests("inbox").size());
        assertEquals("[Primary:m1]", fetch("Primary"));
        // Resetting empties the stored messages while the center stays enabled.
        manager.resetMessageCenter();
        assertEquals("[]", fetch("Primary"));
    }

    @Test
    public void richContentOfAStoredMessage() throws Exception {
        server.addInboxMessage(message("m1", "Primary", "", null).put("form_link", server.addPage("/mc/m1", "<p>hi</p>")));
        manager.setMessageCenterEnabled(true);
        Host.openApp();

        // The content is the page body as served, including its trailing newline.
        assertEquals("[m1:<p>hi</p>\n]", richContent("m1"));
    }

    @Test
    public void failedRichContentFetchReportsTheServersError() throws Exception {
        server.addInboxMessage(message("m1", "Primary", "", null).put("form_link", server.addPage("/mc/m1", "<p>hi</p>")));
        manager.setMessageCenterEnabled(true);
        Host.openApp();
        // The failure is armed only after the sync, so only the rich-content page request fails.
        server.failNext("page", 500, 1);

        // The error prints as its name, followed by the description carrying the server's "forced
        // failure" text.
        assertEquals("[m1:ERROR_INVALID_RESPONSE_STATUS:forced failure]", richContent("m1"));
    }

    private JSONObject message(String id, String center, String userId, String expiry) throws Exception {
        // JSONObject.put with a null value removes the key, so a null expiry leaves the message
        // with no expiry_ts at all.
        return new JSONObject().put("id", id).put("subject", id).put("message_center_name", center)
                .put("device_id", manager.getDeviceId()).put("user_id", userId).put("expiry_ts", expiry);
    }

    /**
     * The list is read right after the call without running the looper, so the assertions expect
     * the listener to have been called before fetchMessagesForMessageCenter returns.
     */
    private String fetch(String center) throws Exception {
        results.clear();
        manager.fetchMessagesForMessageCenter(center, new PIOMCMessageListener() {
            @Override
            public void onSuccess(String name, List<PIOMCMessage> messages) {
                for (PIOMCMessage message : messages) {
                    results.add(name + ":" + message.getId());
                }
            }

            @Override
            public void onFailure(String name, PIOMCMessageError error) {
                results.add(name + ":" + error);
            }
        });
        return results.toString();
    }

    private String richContent(String id) throws Exception {
        results.clear();
        manager.fetchRichContentForMessage(id, new PIOMCRichContentListener() {
            @Override
            public void onSuccess(String messageId, String content) {
                results.add(messageId + ":" + content);
            }

            @Override
            public void onFailure(String messageId, PIOMCMessageError error) {
                results.add(messageId + ":" + error + ":" + error.getErrorDescription());
            }
        });
        // Rich content is fetched from the page asynchronously, so the test runs the looper until
        // a callback has arrived.
        Host.runUntil(() -> !results.isEmpty());
        return results.toString();
    }
}
