/*
 * Shared constants of the SDK: scan timings, chunk size and status codes, fragment tags, bundle
 * keys, command and permission request codes, and the action strings of the local broadcasts sent
 * through BLEHelper. Senders and receivers must use the same constant, because several values
 * differ from their field names.
 */
package com.melvelia.multilocksdk.helpers;

public class Constant
{

    /**
     * Scan durations in milliseconds; the default and the medium durations are currently equal.
     */
    public static final int SCAN_TIME = 2000;                       // scanning time in msec
    public static final int SCAN_TIME_MEDIUM = 2000;
    public static final int SCAN_TIME_SHORT = 1000;
    /**
     * Data transfers are split into chunks of up to this many bytes.
     */
    public static final int PREFERRED_CHUNK_SIZE = 256;             //preferred chunk size in bytes
    /**
     * Numeric status that marks a device as disconnected.
     */
    public static final int DEVICE_IS_DISCONNECTED = 154;
    /**
     * Code string for creating a new key. The two fields below share the same value, so comparing
     * against this string cannot tell the three operations apart.
     */
    public static final String CREATE_NEW_KEY_RC  = "p7G513";
    public static final String ADD_WALL_READER  = "p7G513";
    public static final String ADD_INTEGRATION_MODULE = "p7G513";
    /**
     * Choices, in hours, offered as expiry for a newly created key, in ascending order from 3 to
     * 72.
     */
    public static final Integer[] CREATE_NEW_KEY_EXPIRATION_HOURS = {3, 6, 12, 24, 48, 72};

    /**
     * Tag strings that identify fragments. Constants in a non-static inner class are allowed here
     * because they are compile-time constants.
     */
    public class FragmentsName{
        public static final String BARCODE_SCAN = "BARCODE_SCAN";
        public static final String SCAN_GUIDE = "SCAN_GUIDE";
        public static final String REGISTER = "REGISTER";
        public static final String CHANGE_OWNER_PASSWORD = "CHANGE_OWNER_PASSWORD";
        public static final String RESET_PASSCODE = "RESET_PASSCODE";
        public static final String VIEW_PAGER = "VIEW_PAGER";

        public static final String UPDATE_FRAGMENT = "UPDATE_FRAGMENT";

        public static final String APP_PROP = "APP_PROP";
        public static final String APP_LOCK = "APP_LOCK";
        /**
         * The value "LOCK_PROP" differs from the field name, so code that looks up the fragment
         * must use this constant and not a literal.
         */
        public static final String LOCK_SETTINGS = "LOCK_PROP";
        /**
         * Differs from LOCK_SETTINGS only by the _NIZ suffix, which also appears on the
         * control-unit, add-user and edit-user tags.
         */
        public static final String LOCK_SETTINGS_NIZ= "LOCK_PROP_NIZ";
        public static final String CONTROL_UNITS_NIZ = "CONTROL_UNITS_NIZ";
        public static final String MY_LOCKS = "MY_LOCKS";
        public static final String MY_KEYCHAIN = "MY_KEYCHAIN";
        public static final String GET_KEYS = "GET_KEYS";
        public static final String GOT_KEYS = "GOT_KEYS";
        public static final String LOCK_UNLOCK = "LOCK_UNLOCK";
        public static final String OPTIONS_MENU = "OPTIONS_MENU";
        public static final String OPTIONS_MENU_LOCK = "OPTIONS_MENU_LOCK";
        public static final String USERS = "USERS";
        public static final String ADD_USER = "ADD_USER";
        public static final String ADD_USER_NIZ = "ADD_USER_NIZ";
        public static final String EDIT_USER = "EDIT_USER";
        public static final String EDIT_USER_NIZ = "EDIT_USER_NIZ";
        public static final String ABOUT = "ABOUT";
        public static final String RECOVER_LOCKS = "RECOVER_LOCKS";
        public static final String SET_OWNER = "SET_OWNER";
        public static final String SET_AS_ADMIN = "SET_AS_ADMIN";
        public static final String GET_STARTED = "GET_STARTED";

    }
    // ------------------ bundles ------------------
    public static final String BUNDLE_LOCK = "lock";
    /**
     * Key under which BLEHelper.sendBroadcastWithIndex stores its int extra, and under which
     * receivers must read it.
     */
    public static final String BUNDLE_INDEX = "index";
    public static final String BUNDLE_USER = "user";
    public static final String BUNDLE_USERS = "users";
    /**
     * Boolean flag passed along with the user list.
     */
    public static final String BUNDLE_USERS_IS_CONTROL_UNIT_ADDED = "BUNDLE_USERS_IS_CONTROL_UNIT_ADDED";
    public static final String BUNDLE_LOCK_ID = "LockID";
    public static final String BUNDLE_PAGE_INDEX = "PageIndex";

    /**
     * The value "BUNDLE_LAST_COMMAND" differs from the field name; the bundle is written and read
     * with this constant.
     */
    public static final String BUNDLE_COMMAND = "BUNDLE_LAST_COMMAND";
    public static final String BUNDLE_TITLE = "TITLE";
    public static final String BUNDLE_LOCK_NAME = "LockName";
    public static final String BUNDLE_PHONE = "BUNDLE_PHONE";
    public static final String BUNDLE_EMAIL = "BUNDLE_EMAIL";
    public static final String BUNDLE_FROM_WELCOME_USER = "BUNDLE_FROM_WELCOME_USER";
    /**
     * Both this key and BUNDLE_TEXT below hold text, under the separate keys "text_str" and
     * "text", so reader and writer must agree on which one they use.
     */
    public static final String BUNDLE_TEXT_STR = "text_str";
    public static final String BUNDLE_TEXT_POSITIVE = "BUNDLE_TEXT_POSITIVE";
    public static final String BUNDLE_TEXT_NEGATIVE = "BUNDLE_TEXT_NEGATIVE";
    public static final String BUNDLE_TEXT = "text";
    public static final String BUNDLE_PROGRESS = "BUNDLE_PROGRESS";
    /**
     * Carries the version read from a device's advertisement.
     */
    public static final String BUNDLE_ADVERTISE_VERSION = "BUNDLE_ADVERTISE_VERSION";
    public static final String BUNDLE_PASSWORD = "BUNDLE_PASSWORD";
    public static final String BUNDLE_STATUS = "BUNDLE_STATUS";
    public static final String BUNDLE_PROVIDER_ID = "BUNDLE_PROVIDER_ID";
    public static final String BUNDLE_START_UPDATE = "BUNDLE_START_UPDATE";



    // ------------------ FSM ------------------
    public static final int ENUM_CMD_PASSCODE = 1;
    /**
     * Command codes of the state machine. Codes 1 to 4 stay below the permission request codes, so
     * the two sets of numbers do not overlap.
     */
    public static final int ENUM_CMD_KILL_APP = 2;
    public static final int ENUM_CMD_TURN_ON_BLUETOOTH = 3;
    public static final int ENUM_CMD_TURN_ON_LOCATION = 4;
    /**
     * The chunk-download failure code sits far outside the 1 to 4 range of the other commands.
     */
    public static final int ENUM_CMD_DOWNLOAD_CHUNK_FAILED = 789;

    // ------------------ permissions ------------------
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 5;
    /**
     * Request codes passed to the runtime permission request and matched again in its result
     * callback; each must stay unique.
     */
    public static final int PERMISSION_REQUEST_PHONE_STATE = 6;
    public static final int PERMISSION_REQUEST_CAMERA = 7;

    // ------------------ intents action ------------------
    public static final String INTENT_ACTION_TIME_OUT = "INTENT_ACTION_TIME_OUT";
    /**
     * Action strings for LocalBroadcastManager. Receivers register IntentFilters with these exact
     * values.
     */
    public static final String INTENT_ACTION_ON_EXPIRED_COMMAND = "INTENT_ACTION_ON_EXPIRED_COMMAND";
    public static final String INTENT_ACTION_ON_RECOVER_OWNER = "INTENT_ACTION_ON_RECOVER_OWNER";
    public static final String INTENT_ACTION_ON_KDF_RESPOND = "INTENT_ACTION_ON_KDF_RESPOND";
    /**
     * Enable, disable and revoke each have their own action, so one receiver can tell the three
     * apart by the action alone.
     */
    public static final String INTENT_ACTION_ENABLE_KEY = "INTENT_ACTION_ENABLE_KEY";      // to enable User key
    public static final String INTENT_ACTION_DISABLE_KEY = "INTENT_ACTION_DISABLE_KEY";   // to disable User key
    public static final String INTENT_ACTION_REVOKE_KEY = "INTENT_ACTION_REVOKE_KEY";    // to revoke User key
    public static final String INTENT_ACTION_ON_REQUEST_ERROR = "INTENT_ACTION_ON_REQUEST_ERROR";
    public static final String INTENT_ACTION_ON_GATT_ERROR = "INTENT_ACTION_ON_GATT_ERROR";
    public static final String INTENT_ACTION_UPDATE_SUCCESS = "INTENT_ACTION_UPDATE_SUCCESS";

    /**
     * Generic failure action, sent when no more specific error applies.
     */
    public static final String INTENT_ACTION_OPERATION_FAILED = "INTENT_ACTION_OPERATION_FAILED";

    public static final String INTENT_ACTION_DEVICE_READY_TO_COMMUNICATE = "INTENT_ACTION_DEVICE_READY_TO_COMMUNICATE";
    public static final String INTENT_ACTION_LAST_REQUEST_SUCCESS = "INTENT_ACTION_LAST_REQUEST_SUCCESS";
    // connection intents //
    public static final String INTENT_ACTION_TRY_TO_CONNECT = "INTENT_ACTION_TRY_TO_CONNECT";
    /**
     * Sent when scanning finds the device that was last connected.
     */
    public static final String INTENT_ACTION_LAST_CONNECTED_DEVICE_FOUND = "INTENT_ACTION_LAST_CONNECTED_DEVICE_FOUND";
    public static final String INTENT_ACTION_DEVICE_FOUND = "INTENT_ACTION_DEVICE_FOUND";
    public static final String INTENT_ACTION_DEVICE_CONFIG_SUCCESSFULLY = "INTENT_ACTION_DEVICE_CONFIG_SUCCESSFULLY";
    public static final String INTENT_ACTION_BLUETOOTH_CONNECT = "INTENT_ACTION_BLUETOOTH_CONNECT";
    public static final String INTENT_ACTION_BLUETOOTH_DISCONNECT = "INTENT_ACTION_BLUETOOTH_DISCONNECT";
    /**
     * Separate from INTENT_ACTION_BLUETOOTH_DISCONNECT, so the UI can show a dialog without
     * handling the disconnect itself.
     */
    public static final String INTENT_ACTION_BLUETOOTH_SHOW_DISCONNECT_DIALOG = "INTENT_ACTION_BLUETOOTH_SHOW_DISCONNECT_DIALOG";
    /** when bluetooth disconnect by user or after disconnect lock fragment */
    public static final String INTENT_ACTION_BLUETOOTH_DISCONNECT_BY_USER = "INTENT_ACTION_BLUETOOTH_DISCONNECT_BY_USER";

    /**
     * Disconnect the app asked for itself, kept apart from user-triggered and unexpected
     * disconnects.
     */
    public static final String INTENT_ACTION_BLUETOOTH_DISCONNECT_PLANED = "INTENT_ACTION_BLUETOOTH_DISCONNECT_PLANED";
    public static final String INTENT_ACTION_BLUETOOTH_PROGRESS = "INTENT_ACTION_BLUETOOTH_PROGRESS";
    public static final String INTENT_ACTION_FAILED_TO_CONNECT = "INTENT_ACTION_FAILED_TO_CONNECT";
    public static final String INTENT_ACTION_PAIRING_TIMED_OUT = "INTENT_ACTION_PAIRING_TIMED_OUT";

    // communications intents //
    public static final String INTENT_ACTION_HANDSHAKE_RESPONSE = "INTENT_ACTION_HANDSHAKE_RESPONSE";
    /**
     * Response to a request for the lock's serial number.
     */
    public static final String INTENT_ACTION_ON_GET_LOCK_SN = "INTENT_ACTION_ON_GET_LOCK_SN";
    public static final String INTENT_ACTION_ON_GET_COMMUNICATION_VERSION_RESPONSE = "INTENT_ACTION_ON_GET_COMMUNICATION_VERSION_RESPONSE";
    /**
     * Response listing the communication versions a lock supports, decoded with
     * BLEHelper.readSupportedVersions.
     */
    public static final String INTENT_ACTION_ON_GET_SUPPORTED_COMMUNICATION_VERSION_RESPONSE = "INTENT_ACTION_ON_GET_SUPPORTED_COMMUNICATION_VERSION_RESPONSE";

    public static final String INTENT_GET_NEW_KEY_RESPONSE = "INTENT_GET_NEW_KEY_RESPONSE";

    /**
     * The value "INTENT_ACTION_SET_OWNER_REPOSE" differs from the field name, so filters must use
     * this constant.
     */
    public static final String INTENT_ACTION_SET_OWNER_RESPOND = "INTENT_ACTION_SET_OWNER_REPOSE";  // [OWNER]
    public static final String INTENT_ACTION_GET_NEW_KEY_RESPOND = "INTENT_ACTION_GET_NEW_KEY_RESPOND";    // [USER]
    /**
     * Broadcast to owners when a key is published.
     */
    public static final String INTENT_ACTION_PUBLISH_KEY_RESPOND = "INTENT_ACTION_PUBLISH_KEY_RESPOND";       // [OWNER]
    public static final String INTENT_ACTION_LOCK_INFO = "INTENT_ACTION_LOCK_INFO";

    public static final String INTENT_ACTION_LOCK_CONNECTED = "INTENT_ACTION_LOCK_CONNECTED";
    public static final String INTENT_ACTION_CONFIG_RESPONSE = "INTENT_ACTION_CONFIG_RESPONSE";
    public static final String INTENT_ACTION_MAGNET_CALIB_SUCCESSFULLY = "INTENT_ACTION_MAGNET_CALIB_SUCCESSFULLY";
    public static final String INTENT_ACTION_LOCK_CALIB_SUCCESSFULLY = "INTENT_ACTION_LOCK_CALIB_SUCCESSFULLY";

    public static final String INTENT_ACTION_GET_USERS_DONE = "INTENT_ACTION_GET_USERS_DONE";
    /**
     * The value has no INTENT_ACTION_ prefix, unlike most of the other actions.
     */
    public static final String INTENT_ACTION_DOWNLOAD_RENBEVEX_COMPLETED = "DOWNLOAD_RENBEVEX_COMPLETED";
    /**
     * The value "INTENT_ACTION_DOWNLOAD_COMPLETE" does not match the field name.
     */
    public static final String INTENT_ACTION_DOWNLOAD_UPDATE_COMPLETE = "INTENT_ACTION_DOWNLOAD_COMPLETE";
    /**
     * Download finished but the update needs a restart before it takes effect.
     */
    public static final String INTENT_ACTION_DOWNLOAD_UPDATE_COMPLETE_NEED_RESTART = "INTENT_ACTION_DOWNLOAD_UPDATE_COMPLETE_NEED_RESTART";
    public static final String INTENT_ACTION_DOWNLOAD_UPDATE_FAILED_REGISTER = "INTENT_ACTION_DOWNLOAD_UPDATE_FAILED_REGISTER";
    public static final String INTENT_ACTION_DOWNLOAD_UPDATE_FAILED = "INTENT_ACTION_DOWNLOAD_UPDATE_FAILED";
    public static final String INTENT_ACTION_INSTALL_UPDATE = "INTENT_ACTION_INSTALL_UPDATE";
    public static final String INTENT_ACTION_WRONG_KEY = "INTENT_ACTION_WRONG_KEY";
    /**
     * Sent when the lock requests a factory reset.
     */
    public static final String INTENT_ACTION_OP_FACTORY_RESET = "INTENT_ACTION_OP_FACTORY_RESET"; //when lock request of factory reset
    public static final String INTENT_ACTION_GET_DEVICE_INFO_RESPONSE = "INTENT_ACTION_GET_DEVICE_INFO_RESPONSE";
    public static final String INTENT_ACTION_CREATE_NEW_KEY_RESPONSE = "INTENT_ACTION_CREATE_NEW_KEY_RESPONSE";
    /**
     * Failure that the caller may retry, as opposed to INTENT_ACTION_OPERATION_FAILED.
     */
    public static final String INTENT_ACTION_CREATE_NEW_KEY_FAILED_CAN_RETRY = "INTENT_ACTION_CREATE_NEW_KEY_FAILED_CAN_RETRY";
    /**
     * to dismiss DIALOG_RECONNECT_LOCK  when operation start
     */
    public static final String INTENT_ACTION_RECONNECT_DIALOG_DISMISS = "INTENT_ACTION_RECONNECT_DIALOG_DISMISS";
    public static final String INTENT_ACTION_CREATE_NEW_KEY = "INTENT_ACTION_CREATE_NEW_KEY";
    // scan - user press to search for lock //
    public static final String INTENT_ACTION_START_SCAN = "INTENT_ACTION_START_SCAN";
    /**
     * Result of a brand lookup during scanning, between the start and stop scan actions.
     */
    public static final String INTENT_ACTION_BRAND_RESULT = "INTENT_ACTION_BRAND_RESULT";
    public static final String INTENT_ACTION_STOP_SCAN = "INTENT_ACTION_STOP_SCAN";

}
