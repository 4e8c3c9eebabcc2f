/*
 * Holds shared constants for the push service: intent action names, extra keys, version entries, a
 * server URI, timing values, internal status codes and network-state codes. Everything is static
 * final, so callers read values directly and nothing here holds state or needs an order of calls.
 * RECONNECT_MINIUM_INTERVAL works out to 2 * 60000 = 120000, in the same unit as ONE_MINUTE.
 */
package com.talderex.artery.utils;

public class ArteryConstants {

    public static final String TAG = "artery7";
    public static final String MQTT_TOPIC = "mqtt_topic";

    /**
     * Each action string shares one package-style prefix; an Android intent matches on the exact
     * action string, so sender and receiver must use the same constant.
     */
    public static final String ACTION_MESSAGE_RECEIVE = "com.talderex.artery.action.MESSAGE_RECEIVE";
    public static final String ACTION_REGISTER_APP = "com.talderex.artery.action.REGISTER_APP";
    public static final String ACTION_UNREGISTER_APP = "com.talderex.artery.action.UNREGISTER_APP";
    public static final String ACTION_SUBSCRIBE_TOPIC = "com.talderex.artery.action.SUBSCRIBE_TOPIC";
    public static final String ACTION_UNSUBSCRIBE_TOPIC = "com.talderex.artery.action.UNSUBSCRIBE_TOPIC";
    public static final String ACTION_STATUS_CHANGE = "com.talderex.artery.action.MQTT_STATUS_CHANGE";
    public static final String ACTION_QUERY_STATUE = "com.talderex.artery.action.QUERY_STATUS";
    public static final String ACTION_DEBUG_STATE = "com.talderex.artery.action.DEBUG_STATE";
    public static final String ACTION_SERVICE_SUICIDE = "com.talderex.artery.action.SERVICE_SUICIDE";
    public static final String ACTION_NOTIFY_DEVICE_ID = "com.talderex.artery.action.NOTIFY_DEVICE_ID";
    public static final String ACTION_RUDE_RECONNECT = "com.talderex.artery.action.RUDE_RECONNECT";

    /**
     * Keys for values carried in intent extras; a reader must use the same key the writer used, or
     * the lookup finds nothing.
     */
    public static final String EXTRA_DEVICE_ID = "extra_device_id";
    public static final String EXTRA_APIKEY = "extra_apikey";
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String EXTRA_PACKAGENAME = "extra_package_name";
    public static final String EXTRA_TOPICS = "topics";
    public static final String EXTRA_DEBUG_STATE = "extra_debug_state";

    public static final int ON_MESSAGE_RECEIVE = 0;

    public static final String SERVICE_VERSION = "service_version";
    public static final String TAGET_VERSION = "targetVersion";
    /**
     * versionCode is the only int among these version entries; the other two are key strings.
     */
    public static final int versionCode = 7;
    public static final String EXTRA_VERSIONCODE = "extra_version_code";

    // push server uri
    public static final String PUSH_SERVER_URI = "ssl://push.example:4392";

    // the intent used for sending a will message to server when being killed
    public static final String WILL_INTENT = "will_intent";

    /**
     * Holds a simple class name as a string, not a Class reference.
     */
    public final static String MESSAGE_RECEIVER_CLASS = "MessageReceiver";

    // time
    public static final int ONE_MINUTE = 60000;

    // for long connection
    public static final int RECONNECT_MINIUM_INTERVAL = 2 * ONE_MINUTE;

    // for short live connection
    public static final int SHORT_LIVE_CONNECT_QUOTA = 5;

    // MQTT service's inner status
    public static final int MQTT_STATUS_REGISTERING_DEVICE = 769;
    /**
     * Status codes are plain ints, so every value must stay distinct: these four run 769 to 772,
     * connected is 512, and the four below run 1024 to 1027.
     */
    public static final int MQTT_STATUS_CONNECTING = 770;
    public static final int MQTT_STATUS_IN_CONNECT_SCHEDULE = 771;
    public static final int MQTT_STATUS_WAIT_NETWORK_AVAILABLE = 772;
    public static final int MQTT_STATUS_CONNECTED = 512;

    public static final int MQTT_STATUS_KILL_BY_SYSTEM = 1024;
    public static final int MQTT_STATUS_SUICIDE = 1025;
    public static final int MQTT_STATUS_LOST_CONNECTION = 1026;
    public static final int MQTT_STATUS_CONNECT_FAIL = 1027;

    public static final String FILE_NAME_MSG_RECORD = "message_record";

    /**
     * Network states run 0 to 3, with 0 for no connection.
     */
    public static final int NETWORK_STATE_NO_CONNECTION = 0;
    public static final int NETWORK_STATE_WIFI = 1;
    public static final int NETWORK_STATE_3G = 2;
    public static final int NETWORK_STATE_2G = 3;
}
