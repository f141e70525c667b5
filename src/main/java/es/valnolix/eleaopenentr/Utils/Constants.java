/*
 * Holds app-wide static values: database version, input length, dialog labels, permission request
 * codes, timing, preference keys and integer codes for the app variants. Only the variant codes
 * are final; the rest are mutable statics.
 */
package es.valnolix.eleaopenentr.Utils;

public class Constants {
    public static int REALM_DDBB_VERSION = 1;
    public static int INPUT_LENGHT = 6;

    public static String DIALOG_OK = "OK";
    public static String DIALOG_CANCEL = "CANCEL";

    // Permission request codes
    public static int MY_PERMISSIONS_GROUP_LOCATION = 111;
    /**
     * The request codes 111, 121 and 122 are distinct, so each permission request can be told
     * apart by its code.
     */
    public static int MY_PERMISSIONS_REQUEST_BLUETOOTH = 121;
    public static int MY_PERMISSIONS_REQUEST_BLUETOOTH_MANAGER = 122;

    public static int SPLASH_TIME = 4000;

    public static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Alerts
    public static String ALERT_ID = "event_id";
    public static String ORDER_BY = "time";

    public static String PASARELA_DEVICE_ADDR = "PASARELA_DEVICE_ADDR";
    public static String PASARELA_DEVICE_NAME = "PASARELA_DEVICE_NAME";
    public static String PASARELA_LOCK_PAIRED = "PASARELA_LOCK_PAIRED";
    public static String PASARELA_MOTOR_PAIRED = "PASARELA_MOTOR_PAIRED";
    public static String PASARELA_ENOCEAN_PAIRED = "PASARELA_ENOCEAN_PAIRED";


    public static String GATEWAY_SETTED = "GATEWAY_SETTED";

    // App variants, the values of BuildConfig.VERSION_APP
    public static final int ALQUILER = 1;
    /**
     * These codes are final compile-time constants, so unlike the other fields they can be used as
     * switch case labels.
     */
    public static final int HUESPED = 2;
    public static final int CONFIGURACION = 3;
    public static final int SOCIOSANITARIO = 0;
    public static final int DEFAULT = -1;

    //Store
    public static String ID_VALUE = "ID_VALUE";
    public static String CODE_VALUE = "CODE_VALUES";
    public static String OWNER_PASSWORD = "OWNER_PASSWORD";
}
