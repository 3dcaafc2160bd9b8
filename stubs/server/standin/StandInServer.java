/*
 * A stand-in for the two servers this library talks to, which can't be had here:
 *  - the product's API server, as com.evdenor.manager uses it: registration, engagements and
 *    conversions, custom events, regions, crash logs, badge, message center, in-app messages, the
 *    config fetch, link resolution, and the pages and images those point at;
 *  - the analytics collector's upload endpoint, as com.oracle.omc.mobile uses it: gzip JSON
 *    batches posted to {collection url base}/{account guid}.
 * It listens on 127.0.0.1:18443 over TLS (the test settings point there), records what it
 * receives, keeps the little state those requests change, and answers reads from data a test
 * seeds. It is written from what the library's own code sends and reads, for its tests and its
 * example only.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    public static final int PORT = 18443;

    /**
     * Each Robolectric sandbox loads its own copy of this class, but the port is the JVM's. The
     * running MockWebServer is kept here, as a Closeable, so a copy in another sandbox can stop it
     * before starting its own.
     */
    private static final String RUNNING_SERVER_PROPERTY = "standin.StandInServer.running";

    /** Legacy URLs: https://{apiHost}/v2/{accountToken}/{path}{apiKey}; the path segment's kind. */
    private static final Map<String, String> LEGACY_KINDS = Map.of(
            "r", "register", "d", "unregister", "e", "engagement", "fc", "config",
            "events", "events", "ce", "crash", "ub", "badge", "i", "inbox", "iam", "inapp");

    /** Global routing URLs: {globalRoutingUrl}/{accountToken}/{apiKey}/{segment}. */
    private static final Map<String, String> GLOBAL_ROUTING_KINDS = Map.ofEntries(
            Map.entry("reg", "register"), Map.entry("del", "unregister"),
            Map.entry("open", "engagement"), Map.entry("conv", "conversion"),
            Map.entry("ibox", "inbox"), Map.entry("rei", "events"), Map.entry("geo", "region"),
            Map.entry("clog", "crash"), Map.entry("inapp", "inapp"), Map.entry("bcnt", "badge"),
            Map.entry("rcont", "page"));

    private static final byte[] PNG = smallPng();

    private static StandInServer instance;

    private final MockWebServer server = new MockWebServer();

    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final Map<String, Integer> badgeCounts = new LinkedHashMap<>();
    private final List<Map<String, String>> engagements = new ArrayList<>();
    private final List<Map<String, String>> conversions = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> regionEvents = new ArrayList<>();
    private final List<JSONObject> crashLogs = new ArrayList<>();
    private final List<JSONObject> collectorEvents = new ArrayList<>();

    private final Map<String, JSONObject> configs = new HashMap<>();
    private final List<JSONObject> inboxMessages = new ArrayList<>();
    private final List<JSONObject> eventActions = new ArrayList<>();
    private final Map<String, String> pages = new HashMap<>();
    private final Map<String, JSONObject> links = new HashMap<>();
    private final Map<String, ArrayDeque<Integer>> forcedStatuses = new HashMap<>();

    /**
     * Starts the server once per JVM on 127.0.0.1:PORT, speaking TLS with a certificate made at
     * start (subject alternative names 127.0.0.1 and localhost), and makes the JVM trust it
     * (HttpsURLConnection's default socket factory trusts it and the platform's authorities).
     * Later calls return the same server. A test class that Robolectric runs in another sandbox
     * (e.g. another looper mode) has its own copy of this class: its first call stops the running
     * server and starts a fresh one, with nothing recorded or seeded.
     */
    public static synchronized StandInServer get() {
        Object running = System.getProperties().get(RUNNING_SERVER_PROPERTY);
        if (instance != null && running == instance.server) {
            return instance;
        }
        if (running instanceof Closeable) {
            try {
                ((Closeable) running).close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        try {
            instance = new StandInServer();
        } catch (IOException e) {
            throw new UncheckedIOException("could not start the stand-in server on 127.0.0.1:" + PORT, e);
        }
        System.getProperties().put(RUNNING_SERVER_PROPERTY, instance.server);
        return instance;
    }

    private StandInServer() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        server.useHttps(serverCertificates.sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest recorded) {
                return answer(recorded);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), PORT);

        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .addPlatformTrustedCertificates()
                .build();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + PORT;
    }

    /** Forgets all recorded requests, state, seeded data and forced statuses. */
    public synchronized void reset() {
        requests.clear();
        devices.clear();
        badgeCounts.clear();
        engagements.clear();
        conversions.clear();
        events.clear();
        regionEvents.clear();
        crashLogs.clear();
        collectorEvents.clear();
        configs.clear();
        inboxMessages.clear();
        eventActions.clear();
        pages.clear();
        links.clear();
        forcedStatuses.clear();
    }

    // ---- what the server received, in arrival order ----

    /** One request as received. */
    public static final class Request {
        /**
         * register, unregister, config, engagement, conversion, events, region, crash, badge,
         * inbox, inapp, link, page, image, collector or other.
         */
        public final String kind;
        public final String method;
        /** The path without the query. */
        public final String path;
        /** The raw query, or null. */
        public final String query;
        /** Header names lower-cased; repeated headers joined with ", ". */
        public final Map<String, String> headers;
        /** UTF-8 text; the collector's gzip body is decoded first. */
        public final String body;

        Request(String kind, String method, String path, String query, Map<String, String> headers, String body) {
            this.kind = kind;
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        /** Query parameters (URL-decoded); for a form body, the form fields merged over them. */
        public Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<>();
            putPairs(params, query);
            if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                putPairs(params, body);
            }
            return params;
        }

        /** The body parsed as a JSON object. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IllegalStateException("not a JSON object: " + body, e);
            }
        }

        @Override
        public String toString() {
            return kind + ": " + method + " " + path + (query == null ? "" : "?" + query);
        }

        private static void putPairs(Map<String, String> params, String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String kind) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.kind.equals(kind)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Waits (polling, up to timeoutMs) until at least count requests of that kind have arrived and
     * returns them; fails with an AssertionError on timeout.
     */
    public List<Request> await(String kind, int count, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Request> found = requests(kind);
            if (found.size() >= count) {
                return found;
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new AssertionError("expected " + count + " '" + kind + "' request(s) within "
                        + timeoutMs + " ms, got " + found.size() + "; received: " + requests());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted while waiting for '" + kind + "' requests", e);
            }
        }
    }

    // ---- state that requests change ----

    /** Registered devices by di, with the latest form fields; removed on unregister. */
    public synchronized Map<String, Map<String, String>> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Badge counts by di. */
    public synchronized Map<String, Integer> badgeCounts() {
        return new LinkedHashMap<>(badgeCounts);
    }

    /** The form fields of each engagement (m launch or active). */
    public synchronized List<Map<String, String>> engagements() {
        return new ArrayList<>(engagements);
    }

    /** The form fields of each conversion, and the query parameters of each email conversion. */
    public synchronized List<Map<String, String>> conversions() {
        return new ArrayList<>(conversions);
    }

    /** Each event object of each custom-event batch. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Each region event object. */
    public synchronized List<JSONObject> regionEvents() {
        return new ArrayList<>(regionEvents);
    }

    /** Each entry of crashLogs. */
    public synchronized List<JSONObject> crashLogs() {
        return new ArrayList<>(crashLogs);
    }

    /** Each collector event, with its batch's "static" keys merged in. */
    public synchronized List<JSONObject> collectorEvents() {
        return new ArrayList<>(collectorEvents);
    }

    // ---- data the server answers reads from ----

    /** The answer of the config fetch for that key and token (the shape of evdenor_config.json). */
    public synchronized void putConfig(String apiKey, String accountToken, JSONObject config) {
        configs.put(apiKey + "/" + (accountToken == null ? "" : accountToken), config);
    }

    /**
     * Adds a message-center message (id, subject, message, icon_url, richmessage_url,
     * richmessage_html, deeplink_url, message_center_name, device_id, user_id, form_link, sent_ts,
     * expiry_ts). A relative form_link (starting with "/") is made absolute under baseUrl().
     */
    public synchronized void addInboxMessage(JSONObject message) {
        JSONObject copy = copy(message);
        String formLink = copy.optString("form_link");
        if (formLink.startsWith("/")) {
            put(copy, "form_link", baseUrl() + formLink);
        }
        inboxMessages.add(copy);
    }

    /**
     * Adds an in-app feed entry:
     * {"ei", "p_event_action": {"event_type", "start_ts", "expiry_ts", "action_uri"}}.
     */
    public synchronized void addEventAction(JSONObject eventAction) {
        eventActions.add(copy(eventAction));
    }

    /** GET path answers this HTML (null: 404 with no body); returns baseUrl() + path. */
    public synchronized String addPage(String path, String html) {
        pages.put(path, html);
        return baseUrl() + path;
    }

    /**
     * A link to resolve (/pub/acc, /pub/pacc, /pub/pcc ...), answered with that JSON; matched on
     * path and query, else on the path alone. Returns the absolute URL.
     */
    public synchronized String addLink(String pathAndQuery, JSONObject answer) {
        links.put(pathAndQuery, answer);
        return baseUrl() + pathAndQuery;
    }

    /** The URL of a small valid PNG; the server serves it under any name below /img/. */
    public String imageUrl(String name) {
        return baseUrl() + "/img/" + name;
    }

    /**
     * The next `times` requests of that kind get `status`, with a JSON error body whose "status"
     * (what the code reads from an error) is "forced failure".
     */
    public synchronized void failNext(String kind, int status, int times) {
        ArrayDeque<Integer> statuses = forcedStatuses.computeIfAbsent(kind, k -> new ArrayDeque<>());
        for (int i = 0; i < times; i++) {
            statuses.add(status);
        }
    }

    // ---- timestamps as the code on this JVM writes and reads them ----
    // java.text.SimpleDateFormat writes the zone of 'ZZZZZ' as +0000 and reads only that form.

    /**
     * yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ (e.g. 2025-01-02T03:04:05.678+0000): what the code writes
     * for event times and sent_at, and tries first for in-app start_ts and expiry_ts.
     */
    public static String timestamp(Date time) {
        return format(time, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
    }

    /**
     * yyyy-MM-dd'T'HH:mm:ssZZZZZ (e.g. 2025-01-02T03:04:05+0000): what the code reads for
     * next_req_time (inbox and in-app), inbox sent_ts and expiry_ts, and in-app start_ts and
     * expiry_ts (second try); and what it sends as modifiedSince.
     */
    private static String timestampNoMillis(Date time) {
        return format(time, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    private static String format(Date time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    // ---- routing and answers ----

    private synchronized MockResponse answer(RecordedRequest recorded) {
        String target = recorded.getTarget();
        int questionMark = target.indexOf('?');
        String path = questionMark < 0 ? target : target.substring(0, questionMark);
        String query = questionMark < 0 ? null : target.substring(questionMark + 1);

        Map<String, String> headers = new LinkedHashMap<>();
        Headers received = recorded.getHeaders();
        for (int i = 0; i < received.size(); i++) {
            headers.merge(received.name(i).toLowerCase(Locale.ROOT), received.value(i), (a, b) -> a + ", " + b);
        }
        String contentType = headers.getOrDefault("content-type", "");
        ByteString bytes = recorded.getBody();
        String body = bytes == null ? ""
                : contentType.startsWith("application/gzip") ? gunzip(bytes.toByteArray())
                : bytes.utf8();

        String kind = kindOf(recorded.getMethod(), path, contentType, body);
        Request request = new Request(kind, recorded.getMethod(), path, query, headers, body);
        requests.add(request);

        ArrayDeque<Integer> forced = forcedStatuses.get(kind);
        if (forced != null && !forced.isEmpty()) {
            return text(forced.poll(), "{\"status\":\"forced failure\"}");
        }
        try {
            return handle(request, target);
        } catch (JSONException | RuntimeException e) {
            return text(400, "bad request: " + e.getMessage());
        }
    }

    private String kindOf(String method, String path, String contentType, String body) {
        if (method.equals("GET") && pages.containsKey(path)) {
            return "page";
        }
        if (path.startsWith("/pub/")) {
            return "link";
        }
        if (path.startsWith("/img/")) {
            return "image";
        }
        if (path.equals("/conversion")) {
            return "conversion";
        }
        if (method.equals("POST") && path.startsWith("/v") && contentType.startsWith("application/gzip")) {
            return "collector";
        }
        String[] segments = path.split("/");
        if (segments.length >= 3 && LEGACY_KINDS.containsKey(segments[segments.length - 2])) {
            String kind = LEGACY_KINDS.get(segments[segments.length - 2]);
            if (kind.equals("engagement")) {
                // e/ carries both: engagements send m=launch or active, conversions anything else.
                return isEngagement(method, body) ? "engagement" : "conversion";
            }
            if (kind.equals("events")) {
                // events/ carries both: a region event goes alone, as $GEOFENCE_* or $BEACON_*.
                return isRegionEvent(body) ? "region" : "events";
            }
            return kind;
        }
        if (segments.length >= 4 && GLOBAL_ROUTING_KINDS.containsKey(segments[segments.length - 1])) {
            return GLOBAL_ROUTING_KINDS.get(segments[segments.length - 1]);
        }
        return "other";
    }

    private static boolean isEngagement(String method, String body) {
        if (!method.equals("POST")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Request.putPairs(fields, body);
        String metric = fields.getOrDefault("m", "");
        return metric.equals("launch") || metric.equals("active");
    }

    private static boolean isRegionEvent(String body) {
        try {
            JSONArray batch = new JSONObject(body).getJSONArray("events");
            String type = batch.getJSONObject(0).optString("type");
            return batch.length() == 1 && (type.startsWith("$GEOFENCE_") || type.startsWith("$BEACON_"));
        } catch (JSONException e) {
            return false;
        }
    }

    private MockResponse handle(Request request, String target) throws JSONException {
        Map<String, String> params = request.params();
        switch (request.kind) {
            case "register":
                devices.put(params.get("di"), Collections.unmodifiableMap(params));
                return ok();
            case "unregister":
                devices.remove(params.get("di"));
                return ok();
            case "engagement":
                engagements.add(Collections.unmodifiableMap(params));
                return ok();
            case "conversion":
                conversions.add(Collections.unmodifiableMap(params));
                return ok();
            case "events":
                addEach(events, request.json().getJSONArray("events"));
                return ok();
            case "region":
                addEach(regionEvents, request.json().getJSONArray("events"));
                return ok();
            case "crash":
                addEach(crashLogs, request.json().getJSONArray("crashLogs"));
                return ok();
            case "badge":
                badgeCounts.put(params.get("di"), Integer.parseInt(params.get("badgeCount")));
                return ok();
            case "config":
                return config(request.path);
            case "inbox":
                return inbox(params);
            case "inapp":
                return json(200, object("next_req_time", dayAhead(), "event_actions", new JSONArray(eventActions)));
            case "link":
                JSONObject link = links.containsKey(target) ? links.get(target) : links.get(request.path);
                return link == null ? text(404, "no such link") : json(200, link);
            case "page":
                String html = pages.get(request.path);
                return html == null ? text(404, "") : answer(200, "text/html; charset=utf-8", html);
            case "image":
                return new MockResponse.Builder()
                        .code(200)
                        .setHeader("Content-Type", "image/png")
                        .body(new Buffer().write(PNG))
                        .build();
            case "collector":
                collector(request.json());
                return ok();
            default:
                return text(404, "not found");
        }
    }

    /** fc/: https://{apiHost}/v2/{accountToken}/fc/{apiKey}, or without v2/{accountToken}/. */
    private MockResponse config(String path) {
        String[] segments = path.split("/");
        int fc = segments.length - 2;
        String apiKey = segments[segments.length - 1];
        String accountToken = fc >= 2 && segments[fc - 2].equals("v2") ? segments[fc - 1] : "";
        JSONObject config = configs.get(apiKey + "/" + accountToken);
        return config == null ? text(404, "no config for this key and token") : json(200, config);
    }

    /** The seeded messages for this device (deviceId) or this user (userID). */
    private MockResponse inbox(Map<String, String> params) throws JSONException {
        String deviceId = params.getOrDefault("deviceId", "");
        String userId = params.getOrDefault("userID", "");
        JSONArray messages = new JSONArray();
        for (JSONObject message : inboxMessages) {
            String messageUserId = message.optString("user_id");
            if (message.optString("device_id").equals(deviceId)
                    || (!messageUserId.isEmpty() && messageUserId.equals(userId))) {
                messages.put(message);
            }
        }
        return json(200, object("next_req_time", dayAhead(), "messages", messages));
    }

    private void collector(JSONObject batch) throws JSONException {
        JSONObject statics = batch.optJSONObject("static");
        JSONArray batchEvents = batch.getJSONArray("events");
        for (int i = 0; i < batchEvents.length(); i++) {
            JSONObject event = new JSONObject();
            putAll(event, statics);
            putAll(event, batchEvents.getJSONObject(i));
            collectorEvents.add(event);
        }
    }

    /** A time a day ahead, as the code reads next_req_time; an earlier one makes it fetch again. */
    private static String dayAhead() {
        return timestampNoMillis(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
    }

    private static MockResponse ok() {
        return answer(200, "text/plain; charset=utf-8", "");
    }

    private static MockResponse text(int status, String text) {
        return answer(status, "text/plain; charset=utf-8", text);
    }

    private static MockResponse json(int status, JSONObject json) {
        return answer(status, "application/json; charset=utf-8", json.toString());
    }

    private static MockResponse answer(int status, String contentType, String body) {
        return new MockResponse.Builder()
                .code(status)
                .setHeader("Content-Type", contentType)
                .body(body)
                .build();
    }

    // ---- small helpers ----

    private static void addEach(List<JSONObject> into, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getJSONObject(i));
        }
    }

    private static JSONObject object(String name1, Object value1, String name2, Object value2) throws JSONException {
        return new JSONObject().put(name1, value1).put(name2, value2);
    }

    private static void putAll(JSONObject into, JSONObject from) throws JSONException {
        if (from == null) {
            return;
        }
        for (Iterator<String> names = from.keys(); names.hasNext(); ) {
            String name = names.next();
            into.put(name, from.get(name));
        }
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String gunzip(byte[] gzip) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("not gzip", e);
        }
    }

    private static byte[] smallPng() {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }
}
