/*
 * Coordinates the app's link to the gateway through EleaBluetooth. Public methods forward
 * connecting, discovery and sending to an EleaBluetooth instance, whose events come back through
 * mListener and are relayed to the single PasarelaListener given to setListener. Commands sent
 * with sendCommand are queued so each incoming message is paired with the oldest command still
 * waiting. A connect request is remembered, so when discovery reports devices the requested device
 * is connected automatically instead of the list being offered to the UI. A successful connection
 * is saved in DataRepository.
 */
package es.valnolix.eleaopenentr.Managers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import es.valnolix.eleaopenentr.Bluetooth.EleaBluetooth;
import es.valnolix.eleaopenentr.Data.DataRepository;
import es.valnolix.eleaopenentr.Listeners.PasarelaListener;
import es.valnolix.eleaopenentr.Models.Device;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Clase que maneja las diferentes acciones que se pueden realizar contra la pasarela.
 */
public class Pasarela{
    /**
     * Shared instance created by the first getInstance call; the constructors are public, so other
     * instances can still exist beside it.
     */
    private static Pasarela instance = null;

    public static String CONFIG_GW_SEPARATOR = "|||";

    private String TAG = getClass().getCanonicalName();
    private Context mContext;
    private Activity mActivity;
    private Device mDevice;
    private Boolean lockPaired;
    private Boolean engineConnected;
    private Boolean remoteControlPaired;


    private EleaBluetooth eb;
    private PasarelaListener pasarela_listener;

    /**
     * True from connect until onConnected; while it is true and mDevice is set, onDevicesFound
     * connects to mDevice instead of passing the list on.
     */
    private Boolean pending_connect;

    /**
     * First-in, first-out list of commands sent with sendCommand that are still awaiting replies;
     * onDataReceived takes from the front and onConnected empties it.
     */
    private List<Commands> pending_commands;
    /**
     * Command matched to the data being delivered; set and cleared within onDataReceived.
     */
    private Commands current_command;
    /**
     * Callback from the latest onDevicesFound, used to connect to a device from that list.
     */
    private EleaBluetooth.ConnectionCallback mConnectionCallback;

    /**
     * Leaves mContext, mActivity and eb unset, so setContext has to be called before connect,
     * discover, sending or any other method that goes through eb.
     */
    public Pasarela(){
        lockPaired = false;
        engineConnected = false;
        remoteControlPaired = false;
        pending_commands = new ArrayList<Commands>();

        pending_connect = false;
    }

    /**
     * mListener is an instance field initializer, so it is already assigned when this body runs
     * and eb receives a non-null listener.
     */
    public Pasarela(Activity act){
        mContext = act.getApplicationContext();
        mActivity = act;
        eb = new EleaBluetooth(mContext, mListener);

        lockPaired = false;
        engineConnected = false;
        remoteControlPaired = false;
        pending_commands = new ArrayList<Commands>();

        pending_connect = false;
    }


    /**
     * Not synchronized, so calls are expected from one thread. Only the first call's Activity is
     * used; later calls return the existing instance and ignore their argument, so setContext is
     * how the Activity is switched.
     */
    public static Pasarela getInstance(Activity context) {
        if (instance == null) {
            instance = new Pasarela(context);
        }
        return instance;
    }

    /**
     * Only one listener is held; a new call replaces the old one, and null stops event delivery
     * because every relay checks for null.
     */
    public void setListener(PasarelaListener listener){
        pasarela_listener = listener;
    }
    /**
     * Replaces eb with a new EleaBluetooth bound to this Activity's application context; the
     * previous instance is not disconnected here.
     */
    public void setContext(Activity act){
        mContext = act.getApplicationContext();
        mActivity = act;
        eb = new EleaBluetooth(mContext, mListener);
    }

    public void clearPasarelaData(){
        DataRepository.getInstance(mContext).clearPasarelaData();
    }

    /**
     * Example: connect(d) sets pending_connect and mDevice = d; when EleaBluetooth then reports
     * found devices, onDevicesFound calls connectTo(d) without showing the list.
     */
    public void connect(Device device){
        pending_connect = true;
        mDevice = device;
        eb.connect(device, false, false);
    }

    public Boolean isConnected(){
        return eb.isConnected();
    }

    public void showPairedDevices(){
        eb.tryConnection();
    }

    public void discover(){
        eb.doDiscovery();
    }

    public void cancelDiscover(){
        eb.cancelDiscovery();
    }

    public void disconnect(){
        eb.disconnect();
    }

    /**
     * Example: sending SEARCH_KEYS then PAIR_MOTOR transmits SearchKeys then PairMotor; the first
     * message received is reported with SEARCH_KEYS, the second with PAIR_MOTOR and a third with
     * null.
     */
    public void sendCommand(Commands command){
        Log.d(TAG, "sendCommand: " + command);
        // Queued so each reply is tagged with the command it answers, in the order they were sent.
        pending_commands.add(command);
        eb.send(command.toString());

    }

    public void sendText(String text){
        // Raw text is not tracked. A reply to it is tagged with the oldest command still waiting
        // for its reply, possibly null.
        eb.send(text);
    }


    /**
     * Connection, discovery and data events are relayed to pasarela_listener when one is set, with
     * Pasarela's own state updated around them; the not-supported and not-enabled events are only
     * logged.
     */
    private EleaBluetooth.Listener mListener = new EleaBluetooth.Listener() {
        @Override public void onBluetoothNotSupported() {
            Log.i(TAG, "Bluetooth not found");
        }

        @Override
        public void onBluetoothNotEnabled() {
            Log.i(TAG, "Bluetooth not enabled");
        }

        @Override public void onConnecting(Device device) {
            if(pasarela_listener!=null) {
                pasarela_listener.onConnecting(device);
            }
        }

        @Override public void onConnected(Device device) {
            Log.i(TAG, "Pasarela connected -  Device: " + device.getAddress());
            // No reply is owed on a new link.
            pending_commands.clear();
            if(pasarela_listener!=null) {
                pasarela_listener.onConnected(device);
            }

            // Clearing pending_connect stops onDevicesFound from connecting automatically; the
            // device is kept in memory and stored in DataRepository.
            pending_connect = false;
            mDevice = device;
            DataRepository.getInstance(mContext).setPasarelaDevice(device);

        }

        @Override
        public void onDisconnected() {
            // pending_commands is left as it is and is emptied on the next onConnected.
            mDevice = null;
            if(pasarela_listener!=null) {
                pasarela_listener.onDisconnected();
            }
        }

        @Override public void onConnectionFailed(Device device) {
            Log.i(TAG, "Pasarela connect fail");
            // pending_connect stays true, but with mDevice now null the next onDevicesFound passes
            // the list to the listener instead of reconnecting.
            mDevice = null;
            if(pasarela_listener!=null) {
                pasarela_listener.onConnectionFailed(device);
            }
        }
        @Override
        public void onDiscoveryStarted() {
            Log.i(TAG, "Searching devices");
            if(pasarela_listener!=null) {
                pasarela_listener.onDiscoveryStarted();
            }
        }

        @Override
        public void onDiscoveryFinished() {
            Log.i(TAG, "Searching finished");
            if(pasarela_listener!=null) {
                pasarela_listener.onDiscoveryFinished();
            }
        }

        @Override public void onNoDevicesFound() {
            if(pasarela_listener!=null) {
                pasarela_listener.onNoDevicesFound();
            }
            Log.i(TAG, "No device found");

        }

        @Override
        public void onDevicesFound(List<Device> deviceList, EleaBluetooth.ConnectionCallback connectionCallback) {
            mConnectionCallback = connectionCallback;

            // Auto-connect needs both conditions: connect sets them together, while
            // onConnectionFailed and onDisconnected clear mDevice.
            if(pending_connect && mDevice!=null){
                mConnectionCallback.connectTo(mDevice);
            }else {
                if (pasarela_listener != null) {
                    pasarela_listener.onDevicesFound(deviceList, connectionCallback);
                }
            }

        }

        @Override
        public void onDataReceived(String data) {
            Log.i(TAG, "Pasarela data received -> " + data);
            // Replies are matched only by arrival order: if the gateway sends an unrequested
            // message after SEARCH_KEYS, that message is tagged SEARCH_KEYS and the real reply
            // gets the next queued command or null.
            current_command = pending_commands.isEmpty() ? null : pending_commands.remove(0);
            if(pasarela_listener!=null) {
                pasarela_listener.onMessageReceived(current_command, data);
            }

            // Cleared after delivery, so data beyond the replies awaited reaches the listener with
            // a null command.
            current_command = null;
        }
    };


    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three flags start false and change only through their setters; nothing in this class
     * sets them from gateway replies.
     */
    public Boolean isLockPaired(){
        return lockPaired;
    }

    public Boolean isEngineConnected(){
        return engineConnected;
    }

    public Boolean isRemoteControlPaired(){
        return remoteControlPaired;
    }

    public void setLockPaired(Boolean lockPaired) {
        this.lockPaired = lockPaired;
    }

    public void setEngineConnected(Boolean engineConnected) {
        this.engineConnected = engineConnected;
    }

    public void setRemoteControlPaired(Boolean remoteControlPaired) {
        this.remoteControlPaired = remoteControlPaired;
    }

    /**
     * Null after onDisconnected or onConnectionFailed; while a connect is pending it holds the
     * device that was passed to connect.
     */
    public Device getDevice() {
        return mDevice;
    }
    public void setDevice(Device mDevice){
        this.mDevice = mDevice;
    }


    private void fakeActions(Commands command) {
        if(command.equals(Commands.SEARCH_KEYS)){
            pasarela_listener.onMessageReceived(current_command, Responses.KEY_FOUND.toString());
        }else if(command.equals(Commands.PAIR_MOTOR)){
            pasarela_listener.onMessageReceived(current_command, Responses.MOTOR_PAIRED.toString());
        }else if(command.equals(Commands.PAIR_ENOCEAN)){
            pasarela_listener.onMessageReceived(current_command, Responses.ENOCEAN_WAITING.toString());
        }
    }

    /**
     * Each constant's text is what sendCommand transmits; for example OPEN_DOOR sends OpenOwner.
     */
    public enum Commands {
        SEARCH_KEYS("SearchKeys"),
        PAIR_MOTOR("PairMotor"),
        PAIR_ENOCEAN("addEnocean"),
        UNPAIR_ENOCEAN("forgetEnocean"),
        OPEN_DOOR("OpenOwner"),
        CLOSE_DOOR("CloseOwner"),
        INTERNET_ETH_DHCP("eth_dhcp"),
        INTERNET_ETH_STATIC("eth_static"),
        INTERNET_WIFI_DHCP("wifi_private_dhcp"),
        INTERNET_WIFI_STATIC("wifi_private_static"),
        INTERNET_WIFI_OPEN_STATIC("wifi_open_static"),
        INTERNET_WIFI_OPEN_DHCP("wifi_open_dhcp"),
        INTERNET_PING("ping"),
        HUESPED_OPEN("open_guest"),
        HUESPED_CLOSE("close_guest"),
        GET_SERIAL("get_reg_serial");


        private final String text;

        Commands(final String text) {
            this.text = text;
        }

        /**
         * sendCommand relies on this returning the transmitted text rather than the constant name,
         * so renaming a constant does not change what is sent.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * TIMEOUT and ENOCEAN_PAIRED_ERROR share the text TIMEOUT, so a reply with that text matches
     * both.
     */
    public enum Responses {
        KEY_FOUND("KeyFound"),
        KEY_PAIRED("DoorConnOK"),
        KEY_PASS_ERROR("DoorPaswdERROR"),
        KEY_PASS_TIMEOUT("DoorPaswdTIMEOUT"),
        NO_KEYS("NoKeys"),
        OPEN_DOOR_OK("OpenOK"),
        CLOSE_DOOR_OK("CloseOK"),
        DOOR_ERROR("CommandERROR"),
        TESA_ERROR("EntrConnERROR"),
        MOTOR_PAIRED("MotorConnOK"),
        MOTOR_PAIRED_ERROR("MotorConnERROR"),
        ENOCEAN_WAITING("waitingEnocean"),
        ENOCEAN_PAIRED("addEnoceanOK"),
        ENOCEAN_PAIRED_ERROR("TIMEOUT"),
        ENOCEAN_BEFORE_PAIRED("addEnoceanREP"),
        ENOCEAN_UNPAIRED("forgetEnoceanOK"),
        ENOCEAN_UNPAIRED_ERROR("forgetEnoceanERROR"),
        TIMEOUT("TIMEOUT"),
        INTERNET_CONFIG_OK("ACK"),
        INTERNET_CONFIG_FAIL("NACK"),
        INTERNET_CONFIG_PING_OK("ONLINE"),
        INTERNET_CONFIG_PING_FAIL("NOT_ONLINE"),

        /**
         * Matching is on the exact text, so a reply of 4 rather than 04 matches none of these
         * codes.
         */
        HUESPED_ERROR_00("00"),
        HUESPED_ERROR_04("04"),
        HUESPED_ERROR_05("05"),
        HUESPED_ERROR_06("06"),
        HUESPED_ERROR_07("07"),
        HUESPED_ERROR_10("10"),
        HUESPED_ERROR_11("11"),
        HUESPED_ERROR_12("12"),
        HUESPED_ERROR_13("13"),
        HUESPED_ERROR_HTTP("HTTP_ERROR")
        ;


        private final String text;

        Responses(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Compares the text with every constant by exact, case-sensitive equality: contains("ACK")
         * is true, contains("ack") is false, and null gives false because String.equals(null) is
         * false.
         */
        public static boolean contains(String test) {
            boolean result = false;
            for (Responses c : Responses.values()) {
                if (c.text.equals(test)) {
                    result = true; break;
                }
            }
            return result;
        }
    }

}
