/*
 * Holds the string keys, names, codes and numeric defaults used across the com.evdenor.manager
 * package. These cover registration and event payload keys, local database table and column names,
 * batching and retry defaults, HTTP header and content-type values, push payload keys and
 * preference keys. They also cover API path segments and keys for message center, in-app messages,
 * crash logs, geofences, beacons and notification carousels. The class has no methods and only
 * static fields. Most fields are compile-time constants, so javac copies their values into every
 * class that reads them, and changing one means recompiling those readers.
 */
package com.evdenor.manager;

/**
 * Constants
 */
public final class EvdeNorConstants {

    /**
     * The keys from here to EVDENOR_REG_METRIC are public, so code outside the package can read
     * them. All 26 values are distinct short literals, so none of these fields can stand in for
     * another.
     */
    public static final String EVDENOR_REG_DEVICETOKEN    = "dt";
    public static final String EVDENOR_REG_DEVICEID       = "di";
    public static final String EVDENOR_REG_WIDTH          = "w";
    public static final String EVDENOR_REG_HEIGHT         = "h";
    public static final String EVDENOR_REG_DENSITY        = "d";
    public static final String EVDENOR_REG_LIBV           = "libv";
    public static final String EVDENOR_REG_OSVER          = "osv";
    public static final String EVDENOR_REG_APPVER         = "appv";
    public static final String EVDENOR_REG_MANUFACTURE    = "mf";
    public static final String EVDENOR_REG_MODEL          = "mod";
    public static final String EVDENOR_REG_TIMEZONE       = "tz";
    public static final String EVDENOR_REG_UTC            = "utc";
    public static final String EVDENOR_REG_LOCALE         = "l";
    public static final String EVDENOR_REG_CATEGORY       = "c";
    public static final String EVDENOR_REG_PREF           = "npref";
    public static final String EVDENOR_REG_CARRIER        = "cr";
    public static final String EVDENOR_REG_LATITUDE       ="lat";
    public static final String EVDENOR_REG_LONGITUDE      ="lon";
    public static final String EVDENOR_REG_LOCTIMESTAMP   ="lt";
    public static final String EVDENOR_REG_ALTITUDE       ="alt";
    public static final String EVDENOR_REG_ACCURACY       ="acc";
    public static final String EVDENOR_REG_INSTALLEDTIME  ="ins";
    public static final String EVDENOR_REG_ADID           ="adid";
    public static final String EVDENOR_REG_EDTI           ="edti";
    public static final String EVDENOR_REG_USR            ="usr";
    public static final String EVDENOR_REG_METRIC         ="m";

    /**
     * Package-private, unlike the block above. These are reachable only from com.evdenor.manager.
     */
    static final String EVDENOR_REG_BADGE            = "bdg";
    static final String EVDENOR_REG_SOUND            = "snd";
    static final String EVDENOR_REG_LOCATION         = "loc";
    static final String EVDENOR_REG_AUTH             = "auth";
    static final String EVDENOR_REG_PERM             = "perm";
    /**
     * EVDENOR_REG_PERM_LOCKSCREEN holds "loc_screen", which starts with the same letters as
     * EVDENOR_REG_LOCATION "loc" but is a different whole string, so exact key lookups keep the
     * two apart.
     */
    static final String EVDENOR_REG_PERM_LOCKSCREEN  = "loc_screen";
    static final String EVDENOR_REG_PERM_ALERTS      = "alerts";
    /**
     * The six permission values are distinct single uppercase letters, so a one-character value
     * maps back to exactly one of EVDENOR_REG_PERMISSION_OPTIN through
     * EVDENOR_REG_PERMISSION_DENIED.
     */
    static final String EVDENOR_REG_PERMISSION_OPTIN             = "I";
    static final String EVDENOR_REG_PERMISSION_OPTOUT            = "O";
    static final String EVDENOR_REG_PERMISSION_ALWAYS            = "A";
    static final String EVDENOR_REG_PERMISSION_WHEN_IN_USE       = "W";
    static final String EVDENOR_REG_PERMISSION_NEVER             = "N";
    static final String EVDENOR_REG_PERMISSION_DENIED            = "D";

    /**
     * Same text as the Android platform permission name for background location; as a literal it
     * gives the name without depending on the platform's Manifest.permission field, which exists
     * only from API level 29.
     */
    static final String MANIFEST_PERMISSION_ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    //Piolib db
    public static final String DB_NAME                      = "EvdeNorManager.db";
    /**
     * Changing a value here changes only the name that code uses from now on; a table or column
     * already created under the old name keeps that old name.
     */
    public static final String TABLE_EVENTS                 = "events";
    public static final String TABLE_EVENTS_COLUMN_ID       = "eventID";
    public static final String TABLE_EVENTS_COLUMN_NAME     = "eventName";
    public static final String TABLE_EVENTS_COLUMN_EXTRA    = "extra";
    public static final String TABLE_EVENTS_COLUMN_SESSIONID= "sessionID";
    public static final String TABLE_EVENTS_COLUMN_TS       = "timestamp";

    public static final String TABLE_BATCHES                 = "batches";
    public static final String TABLE_BATCHES_COLUMN_ID       = "batchID";
    public static final String TABLE_BATCHES_COLUMN_RETRY_COUNT= "retryCount";
    public static final String TABLE_BATCHES_COLUMN_SEND_TS    = "sendTimestamp";
    public static final String TABLE_BATCHES_COLUMN_START_EVENT_ID = "startEventID";
    public static final String TABLE_BATCHES_COLUMN_END_EVENT_ID = "endEventID";

    public static final String PIOEventIDStorageKey = "PIOEventIDStorageKey";
    public static final String PIOBatchIDStorageKey = "PIOBatchIDStorageKey";

    public static final int kDefaultFirstEventID    = 10001;
    /**
     * 100+1 is a constant expression folded to 101 at compile time, so it behaves exactly like the
     * literal 101, including being inlined into readers.
     */
    public static final int kDefaultFirstBatchID    = 100+1;

    /**
     * The intervals are plain ints with no unit in the value; the interval after a successful
     * sync, 5, is five times the normal one, 1.
     */
    public static final int kDefaultSendBatchScheduleInterval                   = 1;
    public static final int kDefaultSendBatchScheduledIntervalAfterSyncSuccess  = 5;
    /**
     * The flush batch size of 100 is ten times the regular size of 10; for example, 250 events
     * split into 25 regular batches or into 3 flush batches of 100, 100 and 50.
     */
    public static final int kDefaultNumberOfEventsPerBatch                      = 10;
    public static final int kDefaultNumberOfEventsPerBatchForFlush              = 100;
    public static final int kDefaultMaxBatchSyncRetry                           = 2;
    public static final int kDefaultMaxMessageCenterRequestRetry                = 10;

    public static final int HTTP_REQUEST_TIMEOUT = 30000;
    public static final String PIO_HTTP_CONTENT_TYPE_FORM_DATA = "application/x-www-form-urlencoded";
    public static final String PIO_HTTP_CONTENT_TYPE_JSON = "application/json";

    public static final String ACTION_URI_SCHEME_PREFIX = "pio-";

    /**
     * Holds "p_event_action", the same text as JSON_KEY_IAM_P_EVENT_ACTION further down, so both
     * fields name the same key in any payload read with either.
     */
    public static final String PUSH_KEY_EVENT_ACTION = "p_event_action";
    public static final String PUSH_KEY_DL = "p_dl";
    public static final String PUSH_KEY_EVENT_TYPE = "evdenor_event_type";
    public static final String PUSH_KEY_URI = "evdenor_uri";

    /**
     * The separators compose query strings: "url" + SEPARATOR_QUESTION_MARK + "a" +
     * SEPARATOR_EQUALS + "1" + SEPARATOR_AMP + "b" + SEPARATOR_EQUALS + "2" gives "url?a=1&b=2".
     * Values placed between them must be URL-encoded so that a literal "&" or "=" inside a value
     * does not split the pair.
     */
    public static final String SEPARATOR_UNDERSCORE = "_";
    public static final String SEPARATOR_QUESTION_MARK = "?";
    public static final String SEPARATOR_AMP = "&";
    public static final String SEPARATOR_EQUALS = "=";

    public static final String LOG_TAG = "evdenor";

    public static final String PUSH_URL_PARAM_SHOWIAM = "show_iam";

    public static final String PUSH_KEY_ALERT = "alert";
    public static final String PUSH_KEY_IMG = "p_img";
    public static final String PUSH_KEY_BADGE = "badge";
    public static final String PUSH_KEY_SOUND = "sound";

    public static final String PUSH_KEY_MSG_CENTER_BADGE = "mc_badge";

    /**
     * In both patterns the quoted 'T' is written literally between date and time; the second
     * pattern adds ".SSS", three millisecond digits, so the same instant shows a part such as
     * ".123" before the zone only in the millis variant.
     */
    public static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    public static final String ISO8601_DATE_MILLIS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";


    //API
    public static final String PIO_API_PARAM_DEVICEID    = "deviceId";

    //客户透传来的用户id用户属性
    public static final String PIO_API_PARAM_USERID      = "userID";

    /**
     * PIO_API_PARAM_USERID ends in "ID" while this key ends in "Id"; keys are case-sensitive, so
     * each spelling must be kept exactly as written.
     */
    public static final String PIO_API_PARAM_VERIFIED_USERID      = "verifiedUserId";
    public static final String PIO_API_PARAM_INBOX       = "inbox";

    /**
     * These scheme strings include "://", unlike URL_SCHEME_HTTP and URL_SCHEME_HTTPS further
     * down, which hold only "http" and "https". A startsWith check on a full URL needs the forms
     * here, while a comparison with a scheme parsed by java.net.URI needs the bare ones.
     */
    public static final String SCHEME_HTTP = "http://";
    public static final String SCHEME_HTTPS = "https://";

    public static final String PIO_LAUNCH_SOURCE = "evdeNorLaunchSource";
    public static final String LAUNCH_SOURCE_PUSH = "pushNotification";
    public static final String LAUNCH_SOURCE_DEEPLINK = "deeplink";

    //Event names
    public static final String EVENT_EXPLICIT_APP_OPEN = "$ExplicitAppOpen";
    //通知点击事件
    public static final String EVENT_PUSH_APP_OPEN = "$PushAppOpen";
    //Deeplink事件
    public static final String EVENT_DL_APP_OPEN = "$DeepLinkAppOpen";


    public static final String ERROR_MAX_RETRY_COUNT_REACHED = "Request timeout due to max no. of retries reached.";
    public static final String ERROR_INVALID_PAYLOAD = "Invalid Response Payload";
    public static final String ERROR_INVALID_RESPONSE_STATUS = "Invalid Server Response";
    public static final String ERROR_EMPTY_RESPONSE = "Empty Response Payload";
    public static final String ERROR_INVALID_URL = "Invalid Url";

    /**
     * CHARSET_UTF_8 and ENCODING_UTF8 further down hold the same text, "UTF-8", the standard
     * charset name that Java's charset lookup accepts.
     */
    public static final String CHARSET_UTF_8 = "UTF-8";

    /**
     * 4 * 3600 * 1000 is computed in int arithmetic and gives 14,400,000. The product stays at or
     * below Integer.MAX_VALUE (2,147,483,647) only up to 596 hours; at 597 it reaches
     * 2,149,200,000 and wraps to a negative number.
     */
    public static final int MAX_BACKOFF_DURATION_MS = 4 * 3600 * 1000; // 4 hour.

    public static final String EXTRA_EVENT_TYPE = "PIOEventManagerEventUserInfoKey";

    public static final String EVENT_REGISTRATION = "registration";
    public static final String EVENT_ENGAGEMENT = "engagement";
    public static final String EVENT_UNREGISTER = "unregister";
    public static final String KEY_REG_TYPE = "registration_type";
    public static final String KEY_PAYLOAD = "payload";

    //请求事件类型
    public static final String KEY_HTTP_REQUEST_TYPE = "httpRequestType";

    public static final String KEY_HTTP_REQUEST_CONTENT_TYPE = "httpRequestContentType";

    //URL
    public static final String KEY_HTTP_REQUEST_URL = "httpRequestUrl";

    //Header Accept
    public static final String KEY_HTTP_HEADER_ACCEPT = "httpRequestHeaderAccept";

    public static final String KEY_HTTP_RESULT_DATA = "httpResultData";
    public static final String KEY_HTTP_RESPONSE_CONTENT_TYPE = "httpRequestContentType";
    public static final String KEY_HTTP_USERAGENT = "httpUserAgent";
    public static final String KEY_HTTP_REQUEST_EXTRA = "httpRequestExtraData";

    //Event Key

    public static final String KEY_EVENT_SENT_AT = "sent_at";
    /**
     * KEY_EVENT_USERID, USER_ID_KEY and ORCL_RSYS_KEY_MC_USER_ID all hold "user_id", while
     * PIO_API_PARAM_USERID holds "userID". Because keys are case-sensitive, the field chosen
     * decides the exact name written.
     */
    public static final String KEY_EVENT_USERID = "user_id"; //客户透传用户id
    public static final String KEY_EVENT_CLIENTID = "client_id"; //设备id
    public static final String KEY_EVENT_GLOBAL = "global";
    public static final String KEY_EVENT_EVENTS = "events";
    /**
     * "type" and "id" are generic names; ORCL_RSYS_KEY_MC_ID and ORCL_NOTIFICATION_BUTTON_ID also
     * hold "id", and KEY_EVENT_TIMESTAMP shares "timestamp" with TABLE_EVENTS_COLUMN_TS and
     * ORCL_RSYS_JSON_KEY_TS. Such keys stay unambiguous only while each is used inside its own
     * JSON object.
     */
    public static final String KEY_EVENT_TYPE = "type";
    public static final String KEY_EVENT_ID = "id";
    public static final String KEY_EVENT_TIMESTAMP = "timestamp";
    public static final String KEY_EVENT_SESSIONID = "session_id";
    public static final String KEY_EVENT_ATTRS = "attributes";
    public static final String KEY_EVENT_CUSTOM_PARAMS = "custom_params";
    public static final String KEY_PERMISSIONS = "permission";

    public static final String ENCODING_UTF8 = "UTF-8";
    /**
     * These are the standard HTTP field names; HTTP treats header names as case-insensitive, so
     * this spelling matches however the other side capitalizes them.
     */
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    public static final String HTTP_USER_AGENT = "User-Agent";

    /**
     * The five job IDs, 1000 to 5000, and ORCL_RSYS_NOTIFICATION_CAROUSEL_JOB_ID, 1001, are all
     * distinct. Android's JobScheduler treats two jobs with the same ID in one app as the same
     * job, so a new ID must avoid all of these values.
     */
    public static final int PIO_GCM_INTENT_SERVICE_JOB_ID = 1000;
    public static final int PIO_ENGAGEMENT_SERVICE_JOB_ID = 2000;
    public static final int PIO_APICONNECTOR_SERVICE_JOB_ID = 3000;
    public static final int PIO_URLHANDLER_SERVICE_JOB_ID = 4000;
    public static final int PIO_GCM_REG_INTENT_SERVICE_JOB_ID = 5000;

    public static final String PIO_DEFAULT_CHANNEL = "RSYS_Default_Channel";

    /**
     * In a final class, protected grants nothing beyond package access because no subclass can
     * exist, so these keys are readable only inside com.evdenor.manager, just like the
     * package-private fields.
     */
    protected static final String STACK_NOTIFICATIONS_KEY = "stack_notifications";
    protected static final String EID_KEY = "evdenor_eid";
    protected static final String USER_ID_KEY = "user_id";
    protected static final String VERIFIED_USER_ID_KEY = "pio_verified_user_id";
    protected static final String NOTIFICATION_SERVICE_KEY = "notification_service";
    protected static final String PROJECTID_KEY = "project_id";
    protected static final String UUID_KEY = "uuid";
    /**
     * CATEGORY_PREFIX_KEY and PUBLISHER_PREFIX_KEY end with a dot and serve as prefixes:
     * "category." + "news" gives "category.news", so keys for different categories or publishers
     * stay distinct from each other and from the fixed keys in this block.
     */
    protected static final String CATEGORY_PREFIX_KEY = "category.";
    protected static final String INSTALLED_AT_KEY = "installed_at";
    protected static final String REGISTRATION_KEY = "registration_key";
    protected static final String BACKOFF_TIME_KEY = "retry_backoff_time";
    protected static final String LAST_VERSION_KEY = "last_version";
    protected static final String DATA_MIGRATED_FLAG = "evdenor_data_migrated";
    protected static final String PUBLISHER_PREFIX_KEY = "publisher.";
    protected static final String BROADCAST_REGISTERED_KEY = "broadcast_registered_key";
    protected static final String LAST_UPDATE_TIME_KEY = "last_update";
    protected static final String DEFAULT_SMALL_ICON_KEY = "small_icon_res";
    protected static final String DEFAULT_LARGE_ICON_KEY = "large_icon_res";
    protected static final String NOTIFICATION_COUNT_KEY = "notification_count";
    protected static final String MSG_CENTER_BADGE_COUNT_KEY = "msg_center_badge_count";
    protected static final String ORCL_RSYS_MC_BADGING_ENABLED = "messageCenterBadgingEnabled";

    /**
     * Holds "ei", the same text as JSON_KEY_IAM_EI further down.
     */
    static final String EVDENOR_REG_ENGID         ="ei";

    //消息中心
    static final String TABLE_INBOX_MSG                 = "InboxMessage";
    static final String ORCL_RSYS_KEY_MC_ICONURL  = "icon_url";
    static final String ORCL_RSYS_KEY_MC_RICHMSGURL  = "richmessage_url";
    static final String ORCL_RSYS_KEY_MC_SUBJECT  = "subject";
    /**
     * ORCL_RSYS_KEY_MC_EXPIRY "expiry_ts" and ORCL_RSYS_KEY_MC_EXPIRY_DT "expiry_datetime" are
     * separate keys; JSON_KEY_IAM_EXPIRY_TS also holds "expiry_ts".
     */
    static final String ORCL_RSYS_KEY_MC_EXPIRY  = "expiry_ts";
    static final String ORCL_RSYS_KEY_MC_DEEPLINKURL  = "deeplink_url";
    static final String ORCL_RSYS_KEY_MC_RICHMSGHTML  = "richmessage_html";
    static final String ORCL_RSYS_KEY_MC_SENT  = "sent_ts";
    static final String ORCL_RSYS_KEY_MC_ID  = "id";
    static final String ORCL_RSYS_KEY_MC_MESSAGE  = "message";
    static final String ORCL_RSYS_KEY_MC_NAME  = "message_center_name";
    /**
     * This key, PIO_IAM_NEXT_REQ_TIME and JSON_KEY_IAM_NEXT_REQ_TIME all hold "next_req_time",
     * while ORCL_RSYS_KEY_IAM_NEXT_REQ_TIME adds an "iam_" prefix. In one key-value store, only
     * the prefixed form keeps the in-app value apart from the message center value.
     */
    static final String ORCL_RSYS_KEY_MC_NEXT_REQ_TIME  = "next_req_time";
    static final String ORCL_RSYS_KEY_MC_DEVICE_ID  = "device_id";
    static final String ORCL_RSYS_KEY_MC_USER_ID  = "user_id"; //用户透传验证用户id 字段
    static final String ORCL_RSYS_KEY_MC_EXPIRY_DT = "expiry_datetime";
    static final String ORCL_RSYS_KEY_MC_FORM_LINK = "form_link";
    static final String ORCL_RSYS_KEY_MC_FETCH_DT = "fetch_datetime";
    static final String TABLE_FORMLINK                 = "FormLink";
    static final String TABLE_FORMLINK_COLUMN_ID        = "messageID";
    /**
     * The form link column and expiry column names are the same text as ORCL_RSYS_KEY_MC_FORM_LINK
     * and ORCL_RSYS_KEY_MC_EXPIRY_DT, so a JSON key and its column share one name.
     */
    static final String TABLE_FORMLINK_COLUMN_URL       = "form_link";
    static final String TABLE_FORMLINK_COLUMN_EXPIRY_DT = "expiry_datetime";

    /**
     * Appended to a bare media type, it gives "application/json;charset=utf-8"; the leading
     * semicolon means it must follow the type directly, with nothing in between.
     */
    static final String PIO_HTTP_CONTENT_TYPE_SUFFIX_UTF8 = ";charset=utf-8";

    static final String PUSH_KEY_TITLE = "title";
    /**
     * Every path segment ends with '/', so segments concatenate without separators: EVDENOR_API_V2
     * + EVDENOR_API_PATH_REQUEST_TYPE_REGISTER gives "v2/r/". A new segment needs the trailing
     * slash as well.
     */
    static final String EVDENOR_API_V2                               = "v2/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_REGISTER       = "r/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_UNREGISTER     = "d/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_ENGAGEMENT     = "e/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_MESSAGE_CENTER = "i/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_BATCH          = "events/";
    /**
     * Holds "events/", the same segment as EVDENOR_API_PATH_REQUEST_TYPE_BATCH, so EVDENOR_API_V2
     * plus either one gives "v2/events/".
     */
    static final String EVDENOR_API_PATH_REQUEST_TYPE_GEOFENCE          = "events/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_CRASH_REPORT        = "ce/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_INAPP_MSG        = "iam/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_MESSAGE_CENTER_UPDATE_BADGE     = "ub/";
    static final String EVDENOR_API_PATH_REQUEST_TYPE_FETCH_CONFIG   = "fc/";

    //Message Center
    static final String ERROR_CALLBACK_MISSING = "Callback for Message Center is missing";
    static final String ERROR_RC_CALLBACK_MISSING = "Callback for Rich Content is missing";

    /**
     * These are uppercase method tokens; if passed to HttpURLConnection.setRequestMethod, they
     * must keep this exact casing, because that method accepts only the listed uppercase names.
     */
    static final String HTTP_REQUEST_TYPE_GET = "GET";
    static final String HTTP_REQUEST_TYPE_POST = "POST";

    //Execute Rsys web URL
    static final String EXECUTE_RSYS_WEB_URL = "executeRsysWebUrl";

    //Config Json Keys
    static final String JSON_KEY_API_HOST = "apiHost";
    static final String JSON_KEY_API_KEY = "apiKey";
    static final String JSON_KEY_ACCOUNT_TOKEN = "accountToken";
    static final String JSON_KEY_PROJECTID = "projectId";
    static final String JSON_KEY_GOOGLE = "google";
    static final String JSON_KEY_EVDENOR = "evdenor";

    static final String KEY_GLOBAL_ROUTING_URL = "globalRoutingUrl";
    /**
     * KEY_API_KEY and KEY_API_HOST are defined from the JSON keys, so they always equal them and
     * follow any change to them. KEY_ACCOUNT_TOKEN repeats "accountToken" as its own literal, so
     * it would not follow a change to JSON_KEY_ACCOUNT_TOKEN.
     */
    static final String KEY_API_KEY = JSON_KEY_API_KEY;
    static final String KEY_API_HOST = JSON_KEY_API_HOST;
    static final String KEY_ACCOUNT_TOKEN = "accountToken";
    static final String KEY_CONVERSION_URL = "conversionUrl";
    static final String KEY_RI_APP_ID = "riAppId";
    static final String KEY_ACCOUNT_NAME = "account";
    /**
     * The pubweb paths start with "/" and have no trailing slash, the opposite of the v2 segments,
     * so they join directly after a host, as in SCHEME_HTTPS + host + PUBWEB_URL_PATH_ACC.
     */
    static final String PUBWEB_URL_PATH_PACC = "/pub/pacc";
    static final String PUBWEB_URL_PATH_PCC = "/pub/pcc";
    static final String PUBWEB_JSON_KEY_DEEPLINK = "mobileDeepLinkUrl";
    static final String PUBWEB_JSON_KEY_WEBLINK = "webLinkUrl";
    static final String URL_SCHEME_HTTP = "http";
    static final String URL_SCHEME_HTTPS = "https";
    static final String PUBWEB_URL_PATH_ACC = "/pub/acc";
    /**
     * PIO_EMAIL_RI, PIO_EMAIL_EI, PIO_NT and PIO_ENGAGEMENT_TIMESTAMP are wrapped in underscores
     * on both sides. The purchase keys below them mix case, such as "OrderID" and "numItems", and
     * must keep that exact casing.
     */
    static final String PIO_EMAIL_RI = "_ri_";
    static final String PIO_EMAIL_EI = "_ei_";
    static final String PIO_NT = "_nt_";
    static final String PIO_ENGAGEMENT_TIMESTAMP = "_ets_";
    static final String PIO_ENGAGEMENT_MAX_AGE = "max-age";
    static final String PIO_EMAIL_ORDERID = "OrderID";
    static final String PIO_EMAIL_ORDERTOTAL = "OrderTotal";
    static final String PIO_EMAIL_NUMITEMS = "numItems";
    static final String PIO_EMAIL_CUSTOMERID = "customerID";
    static final String PIO_EMAIL_PURCHASE_TYPE = "Type";
    static final String PUBWEB_APP_NAME = "app_name";
    static final String PUBWEB_API_KEY = "evdenor_api_key";
    static final String PUBWEB_PLATFORM_TYPE = "platform_type";
    static final String PUBWEB_PLATFORM_TYPE_ANDROID = "Android";
    static final String PUBWEB_RI_APP_ID = "ri_app_id";
    static final String PUBWEB_DEVICE_ID = "device_id";
    static final String PUBWEB_CONVERSION_TYPE = "conversion_type";
    static final String KEY_USE_LOCATION = "useLocation";

    /**
     * Ends with an underscore, so a category name is appended directly: this prefix + "promo"
     * gives "evdenor_notification_category_promo".
     */
    static final String PIO_NOTIFICATION_CATEGORY_PREFIX = "evdenor_notification_category_";

    static final String ORCL_NOTIFICATION_ID = "notification_id";
    static final String ORCL_NOTIFICATION_CATEGORY = "orcl_category";
    static final String ORCL_NOTIFICATION_BUTTONS = "orcl_btns";
    static final String ORCL_NOTIFICATION_BUTTON_ID = "id";
    static final String ORCL_NOTIFICATION_BUTTON_ACTION = "action";
    static final String ORCL_NOTIFICATION_BUTTON_LABEL = "label";
    static final String ORCL_BUTTON_ID = "bi";
    static final String ORCL_CATEGORY_ID = "ci";
    static final String ORCL_BUTTON_NAME = "buttonName";
    static final String ORCL_BUTTON_ACTION_MODE = "buttonType";
    static final String ORCL_BUTTON_ACTION_URL = "buttonActionUrl";
    /**
     * A char rather than a String, so it compares with == against a single character and adds
     * exactly one character when concatenated.
     */
    static final char PIO_DEFAULT_MINUS_SIGN = '-';

    //Rsys Message Center
    static final String ORCL_RSYS_KEY_MC_ENABLED                        = "messageCenterEnabled";
    /**
     * ORCL_RSYS_KEY_MC_MODIFIED_SINCE and ORCL_RSYS_API_PARAM_MODIFIED_SINCE hold the same text,
     * "modifiedSince", but are separate literals, so changing one leaves the other as it is;
     * ORCL_RSYS_KEY_IAM_MODIFIED_SINCE adds an "iam_" prefix.
     */
    static final String ORCL_RSYS_KEY_MC_MODIFIED_SINCE = "modifiedSince";
    static final String ORCL_RSYS_API_PARAM_MODIFIED_SINCE = "modifiedSince";
    static final String ORCL_RSYS_MC_INBOX_ALL = "ORCL_RI_ALL";
    /**
     * The storage limit is in days and the query intervals are in hours. In milliseconds, 15 days
     * is 1,296,000,000 and 24 hours is 86,400,000, both within int range, but 25 days
     * (2,160,000,000 ms) would already pass Integer.MAX_VALUE in int arithmetic.
     */
    static final int ORCL_RSYS_MC_MAX_STORAGE_INTERVAL_DAYS = 15;
    static final int ORCL_RSYS_MC_MAX_API_QUERY_INTERVAL_HOURS = 24;
    static final int ORCL_RSYS_FC_MAX_API_QUERY_INTERVAL_HOURS = 24;
    /**
     * The error codes -1, -1000, -404 and -2000 are all negative and distinct, so none of them can
     * be mistaken for an HTTP status such as 200, 202 or 429, which are positive.
     */
    static final int ORCL_RSYS_API_ERROR_CODE_DEFAULT = -1;
    static final int ORCL_RSYS_API_ERROR_CODE_MC_NOT_SUPPORTED = -1000;
    static final int ORCL_RSYS_API_ERROR_CODE_MC_NO_INTERNET = -404;
    static final int ORCL_RSYS_API_ERROR_CODE_MC_INVALID_FORM_LINK = -2000;
    static final int ORCL_RSYS_HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    /**
     * The text of one query pair; joined after SEPARATOR_QUESTION_MARK or SEPARATOR_AMP, it
     * becomes "?ver=2" or "&ver=2".
     */
    static final String ORCL_MC_INBOX_API_V2 = "ver=2";
    static final String CONTENT_TYPE_HTML = "text/html";
    /**
     * Equals PIO_HTTP_CONTENT_TYPE_JSON. A received Content-Type header that carries a charset,
     * such as "application/json; charset=utf-8", fails an equals check against it and needs a
     * startsWith or media-type comparison.
     */
    static final String CONTENT_TYPE_JSON = "application/json";
    static final int PIO_HTTP_STATUS_ACCEPTED = 202;
    static final int PIO_HTTP_STATUS_OK = 200;

    // Crash Logging constants
    static final String ORCL_RSYS_FILE_EXT_CRASH_LOG = ".piotrace";
    static final String ORCL_RSYS_KEY_CL_ENABLED = "crashLoggingEnabled";
    static final String ORCL_RSYS_JSON_KEY_JBROOT = "jailbroken-rooted";
    static final String ORCL_RSYS_JSON_KEY_DEVICEID = "deviceId";
    static final String ORCL_RSYS_JSON_KEY_MODEL = "model";
    static final String ORCL_RSYS_JSON_KEY_CRASHLOGS = "crashLogs";
    static final String ORCL_RSYS_JSON_KEY_CRASHID = "crashId";
    static final String ORCL_RSYS_JSON_KEY_FREE_DISK_SPACE = "freeDiskSpace";
    static final String ORCL_RSYS_JSON_KEY_TOTAL_DISK_SPACE = "availableDiskSpace";
    static final String ORCL_RSYS_JSON_KEY_STACKTRACE = "stackTrace";
    static final String ORCL_RSYS_JSON_KEY_SDK_VER = "sdkVer";
    static final String ORCL_RSYS_JSON_KEY_APP_VER = "appVer";
    static final String ORCL_RSYS_JSON_KEY_OS_VER = "osVer";
    static final String ORCL_RSYS_JSON_KEY_TS = "timestamp";
    /**
     * ORCL_RSYS_FILE_EXT_CRASH_LOG already includes its leading dot, so a file name is formed as
     * name + extension, for example "abc" + ".piotrace" gives "abc.piotrace". The limit here is
     * the plain count 10.
     */
    static final int ORCL_RSYS_MAX_NUMBER_OF_CRASHFILES = 10;

    //FCM constants
    static final String ORCL_RSYS_FCM_APP = "RSYS_MOBILE_SDK";
    static final String ORCL_RSYS_FCM_APP_ID = "OMIT_ID";
    static final String ORCL_RSYS_FCM_API_KEY = "OMIT_KEY";
    /**
     * A fully qualified class name, the kind of string given to Class.forName to check whether a
     * class is present at run time without a compile-time dependency on it.
     */
    static final String ORCL_RSYS_IID_PACKAGE = "com.google.android.gms.iid.InstanceID";
    /**
     * Same text as INTENT_ACTION_GCM further down.
     */
    static final String ORCL_RSYS_INTENT_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    // IAM constants
    static final String ORCL_RSYS_KEY_IAM_FETCH_ENABLE_KEY = "inAppFetchEnabled";
    static final String PIO_IAM_NEXT_REQ_TIME = "next_req_time";
    static final String ORCL_RSYS_KEY_IAM_NEXT_REQ_TIME  = "iam_next_req_time";
    static final String ORCL_RSYS_KEY_IAM_MODIFIED_SINCE  = "iam_modifiedSince";
    /**
     * Each suffix starts with an underscore and is appended to an identifier: "42" +
     * NOTIF_ID_SUFFIX gives "42_notifid" and "42" + EXPIRY_TS_SUFFIX gives "42_endts", so all keys
     * for one message share its identifier.
     */
    static final String NOTIF_ID_SUFFIX = "_notifid";
    static final String START_TS_SUFFIX = "_startts";
    static final String EXPIRY_TS_SUFFIX = "_endts";
    static final String ACTION_URI_SUFFIX = "_actionuri";
    static final String FORMLINK_URL_SUFFIX = "_formLink";

    // JSON keys
    static final String JSON_KEY_IAM_NEXT_REQ_TIME = "next_req_time";
    static final String JSON_KEY_IAM_EVENT_ACTIONS = "event_actions";
    static final String JSON_KEY_IAM_EI = "ei";
    static final String JSON_KEY_IAM_P_EVENT_ACTION = "p_event_action";
    static final String JSON_KEY_IAM_EVENT_TYPE = "event_type";
    static final String JSON_KEY_IAM_START_TS = "start_ts";
    static final String JSON_KEY_IAM_EXPIRY_TS = "expiry_ts";
    static final String JSON_KEY_IAM_ACTION_URI = "action_uri";
    static final String PIO_IAM_EVENT_ACTION_PARAM_URL = "url";
    /**
     * Unlike PIO_IAM_EVENT_ACTION_PARAM_URL, this includes the trailing "=", so startsWith on it
     * matches "html=..." and the content begins right after its 5 characters.
     */
    static final String PIO_IAM_EVENT_ACTION_PARAM_HTML = "html=";

    //Geofence constants
    static final String GEOFENCE = "GEOFENCE";
    static final String BEACON = "BEACON";
    /**
     * These four names start with "$", like EVENT_EXPLICIT_APP_OPEN and the other app-open events,
     * so every built-in event name in this class begins with that character.
     */
    static final String EVENT_GEOFENCE_ENTRY = "$GEOFENCE_ENTRY";
    static final String EVENT_GEOFENCE_EXIT = "$GEOFENCE_EXIT";
    static final String EVENT_BEACON_ENTRY = "$BEACON_ENTRY";
    static final String EVENT_BEACON_EXIT = "$BEACON_EXIT";
    /**
     * Each prefix ends with an underscore and joins an uppercase key; for example,
     * JSON_PREFIX_GEOFENCE_ENTRY + JSON_KEY_TIME gives "RSYS_GEN_TIME".
     */
    static final String JSON_PREFIX_GEOFENCE_ENTRY = "RSYS_GEN_";
    static final String JSON_PREFIX_BEACON_ENTRY = "RSYS_BEN_";
    static final String JSON_PREFIX_GEOFENCE_EXIT = "RSYS_GEX_";
    static final String JSON_PREFIX_BEACON_EXIT = "RSYS_BEX_";
    static final String JSON_KEY_TIME = "TIME";
    static final String JSON_KEY_SOURCE = "SOURCE";
    static final String JSON_KEY_ZONE_ID = "ZONE_ID";
    static final String JSON_KEY_ZONE_NAME = "ZONE_NAME";
    static final String JSON_KEY_FENCE_ID = "FENCE_ID";
    static final String JSON_KEY_FENCE_NAME = "FENCE_NAME";
    static final String JSON_KEY_DWELL_TIME = "DWELL_TIME";
    static final String JSON_KEY_GEN_DEVICE_SPEED = "DEVICE_SPEED";
    static final String JSON_KEY_GEN_DEVICE_BEARING = "DEVICE_BEARING";
    static final String JSON_KEY_BEACON_ID = "BEACON_ID";
    static final String JSON_KEY_BEACON_NAME = "BEACON_NAME";
    static final String JSON_KEY_BEACON_TAG = "BEACON_TAG";
    static final String JSON_KEY_IBEACON_UUID = "IBEACON_UUID";
    static final String JSON_KEY_IBEACON_MAJOR = "IBEACON_MAJOR";
    static final String JSON_KEY_IBEACON_MINOR = "IBEACON_MINOR";
    static final String JSON_KEY_EDDY_ID1 = "EDDY_ID1";
    static final String JSON_KEY_EDDY_ID2 = "EDDY_ID2";
    static final String JSON_KEY_PROXIMITY = "PROXIMITY";
    /**
     * The custom key and value names end with an underscore so that a suffix can follow; five
     * pairs are defined, the same number as MAX_CUSTOM_PARAMETER_COUNT.
     */
    static final String JSON_KEY_GEN_CUSTOM_KEY1 = "CUSTOM_KEY1_";
    static final String JSON_KEY_GEN_CUSTOM_VALUE1_ = "CUSTOM_VALUE1_";
    static final String JSON_KEY_GEN_CUSTOM_KEY2 = "CUSTOM_KEY2_";
    static final String JSON_KEY_GEN_CUSTOM_VALUE2_ = "CUSTOM_VALUE2_";
    static final String JSON_KEY_GEN_CUSTOM_KEY3 = "CUSTOM_KEY3_";
    static final String JSON_KEY_GEN_CUSTOM_VALUE3 = "CUSTOM_VALUE3_";
    static final String JSON_KEY_GEN_CUSTOM_KEY4 = "CUSTOM_KEY4_";
    static final String JSON_KEY_GEN_CUSTOM_VALUE4 = "CUSTOM_VALUE4_";
    static final String JSON_KEY_GEN_CUSTOM_KEY5 = "CUSTOM_KEY5_";
    static final String JSON_KEY_GEN_CUSTOM_VALUE5 = "CUSTOM_VALUE5_";
    static final int MAX_CUSTOM_PARAMETER_COUNT = 5;
    static final int REGION_SEND_RETRY_COUNT = 3;
    /**
     * ERROR_INVALID_STRING_LENGTH writes 256 as its own text, so changing this limit leaves that
     * message still stating 256.
     */
    static final int MAX_STR_LEN = 256;
    static final String ERROR_INVALID_CUSTOM_PARAM_COUNT = "Custom Parameters should be less than 5";
    static final String ERROR_MANDATORY_PARAMS_MISSING = "Mandatory parameters are missing";
    static final String ERROR_INVALID_STRING_LENGTH = "Maximum String length allowed is 256";
    static final String ERROR_EMPTY_REGION_OBJECT = "Region object should not be empty";
    static final String ERROR_INVALID_DATA = "Region data invalid";
    static final String ERROR_MISSING_REGION_CALLBACK = "Region Callback missing";

    static final String PUSH_SOURCE_KEY = "rsys_src";
    static final String PUSH_SOURCE_VALUE = "orcl";
    static final String INTENT_ACTION_GCM = "com.google.android.c2dm.intent.RECEIVE";
    static final String PUSH_INTENT_SOURCE_KEY = "fr";
    static final String PUSH_INTENT_SOURCE_FCMIS = "fcmis";

    /**
     * DEFAULT_CONFIG_FILE_NAME, UNREGISTER_REASON and UNREGISTER_REASON_SWITCH are static but not
     * final, so they are not compile-time constants. Readers load the current value at run time,
     * and any assignment within the package changes it for every later reader.
     */
    static String DEFAULT_CONFIG_FILE_NAME = "evdenor_config.json";

    static String UNREGISTER_REASON = "reason";
    static String UNREGISTER_REASON_SWITCH = "switch";

    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL = "rsys_acar";
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_IMG = "images";
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_IMG_URL = "url";
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_IMG_DL = "dl";
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_TIMEOUT = "to";
    static final int ORCL_RSYS_NOTIFICATION_CAROUSEL_TIMEOUT_IN_SECS_DEFAULT = 3;
    static final int ORCL_RSYS_NOTIFICATION_CAROUSEL_MAX_IMG_COUNT = 5;
    /**
     * The left and right request IDs, 3001 and 4002, are distinct, so two navigation requests
     * built with otherwise equal parameters still differ by this code.
     */
    static final int ORCL_RSYS_NOTIFICATION_CAROUSEL_NAV_LEFT_REQ_ID = 3001;
    static final int ORCL_RSYS_NOTIFICATION_CAROUSEL_NAV_RIGHT_REQ_ID = 4002;
    static final int ORCL_RSYS_NOTIFICATION_CAROUSEL_JOB_ID = 1001;
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_CLICK_SRC = "click_src";
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_CLICK_SRC_IMG = "image";
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_CLICK_SRC_NAV = "nav";
    static final String ORCL_RSYS_NOTIFICATION_CAROUSEL_NAV_ID = "nav_id";

    // Region Registration request key and payload keys
    static final String KEY_REG_REQ_PAYLOAD = "registration_request_payload";
    /**
     * The last registration time is kept in milliseconds, while MAX_REG_INTERVAL_IN_HOURS is in
     * hours. 12 hours is 43,200,000 ms, so the hour count must be converted before it is compared
     * with a millisecond difference.
     */
    static final String KEY_LAST_REG_TIME_IN_MILLIS = "last_registration_time_in_millis";
    static final int MAX_REG_INTERVAL_IN_HOURS = 12;
    /**
     * The int literal 500 is widened to the float 500.0f at compile time.
     */
    static final float MAX_REG_GEOFENCE_RADIUS_IN_METERS = 500;

    //EDTI and ADID
    static final String ORCL_EDTI_KEY = "orcl_edti";
    static final String ORCL_ADID_KEY = "orcl_adid";

    //New SDK Config
    static final String CONFIG_ACTIVE = "config_active";

    //GR REST API
    static final String GR_API_PATH_REQUEST_TYPE_REGISTER = "reg";
    /**
     * The global routing path names contain no slashes, unlike the v2 segments that end in "/" and
     * the pubweb paths that start with "/", so whatever joins them to a base URL must add the
     * separator itself.
     */
    static final String GR_API_PATH_REQUEST_TYPE_UNREGISTER = "del";
    static final String GR_API_PATH_REQUEST_TYPE_ENGAGEMENT_OPEN = "open";
    static final String GR_API_PATH_REQUEST_TYPE_ENGAGEMENT_CONVERSION = "conv";
    static final String GR_API_PATH_REQUEST_TYPE_MC = "ibox";
    static final String GR_API_PATH_REQUEST_TYPE_MC_RC = "rcont";
    static final String GR_API_PATH_REQUEST_TYPE_GEOFENCE = "geo";
    static final String GR_API_PATH_REQUEST_TYPE_CRASH_REPORT = "clog";
    static final String GR_API_PATH_REQUEST_TYPE_INAPP_MSG = "inapp";
    static final String GR_API_PATH_REQUEST_TYPE_MC_UPDATE_BADGE = "bcnt";
    static final String GR_API_PATH_REQUEST_TYPE_REI = "rei";


    static final String CONFIG_ERROR_REASON_CONTEXT_NULL= "Context is null";
    static final String CONFIG_ERROR_REASON_MISSING_FILENAME= "configFileName is required";
    static final String CONFIG_ERROR_REASON_FILE_UNREADABLE= "unable to read config file";
    static final String CONFIG_ERROR_REASON_INVALID_APIKEY= "Unable to configure the SDK, kindly provide the correct API Key value";
    static final String CONFIG_ERROR_REASON_INVALID_ACCOUNT_TOKEN= "Unable to configure the SDK, kindly provide the correct Account Token value";

}
