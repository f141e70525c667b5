/*
 * Manages one Bluetooth LE link at a time. connect opens a GATT connection through the Android API
 * and, once it is up, also opens an RxBle connection to the same address. read and isConnected use
 * the RxBle side, while write goes through the GATT side. The connection fields (mBluetoothGatt,
 * bleDevice, bleConnection, subs_connect) are shared by all methods and cleared together by
 * disconnect, which connect calls first. discover runs a timed LE scan that cancelDiscover can
 * stop early.
 */
package es.valnolix.eleaopenentr.Managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import es.valnolix.eleaopenentr.Dialogs.QuestionDialog;
import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Interfaces.BluetoothProtocol;
import es.valnolix.eleaopenentr.Listeners.OnBleConnectedListener;
import es.valnolix.eleaopenentr.Listeners.OnBleReadListener;
import es.valnolix.eleaopenentr.Listeners.OnBleWriteListener;
import es.valnolix.eleaopenentr.Listeners.OnBluethootDiscoverListener;
import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class EleaBluetoothManager implements BluetoothProtocol {
    /**
     * Scan length in milliseconds: 20000 ms, so discover stops scanning 20 seconds after it starts
     * unless cancelDiscover stops it sooner.
     */
    private static final long SCAN_PERIOD = 20000;
    private RxBleClient rxBleClient;
    private String TAG = getClass().getCanonicalName();
    private BluetoothDevice bleDevice;
    private Context context;
    private RxBleConnection bleConnection;
    /**
     * subs_connect holds the RxBle connection subscription so that disconnect can unsubscribe it.
     */
    private Subscription subs_connect, subs_discover;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from the start of a scan until its timer or cancelDiscover stops it; cancelDiscover
     * does nothing while it is false.
     */
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Callback of the most recent scan, kept so cancelDiscover can pass the same object to
     * stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback mScanCallback;
    /**
     * Fallback UUID that write uses when the connected device reports no UUIDs of its own.
     */
    private static UUID serialport_uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothGatt mBluetoothGatt;
    /**
     * GATT link state as a BluetoothProfile constant: CONNECTING after connect, CONNECTED or
     * DISCONNECTED from the callback, DISCONNECTED after disconnect.
     */
    private int mConnectionState;

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread's looper
     * and discover posts its scan timeout there.
     */
    public EleaBluetoothManager(Context context) {
        this.context = context;
        rxBleClient = RxBleClient.create(context);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; of the methods here, only write
        // checks mBluetoothAdapter for null.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler();
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Looks a device up by MAC address without scanning; Android throws IllegalArgumentException
     * if the string is not a valid Bluetooth address.
     */
    public BluetoothDevice getDeviceByAddress(String addr){
        return mBluetoothAdapter.getRemoteDevice(addr);
    }

    /**
     * Método que devuelve si el Bluetooth está habilitado o no
     * @return Boolean
     */
    public Boolean isBluetoothEnabled(){
        // Uses the default adapter rather than mBluetoothAdapter; a null adapter means the
        // hardware has no Bluetooth, which is reported as false.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;

        } else {
            return adapter.isEnabled();
        }
    }

    /**
     * Método que muestra un diálogo exhortando al usuario a activar el Bluetooth
     */
    public void showBluetoothDialog(){
        String title = context.getString(R.string.str_atencion);
        String question = context.getString(R.string.str_bluetooth_disable_msg);
        String btn_yes = context.getString(R.string.btn_yes);
        String btn_no = context.getString(R.string.btn_no);

        // The dialog appears on whichever activity EleaApp reports as current; only an answer
        // equal to Constants.DIALOG_OK opens the system Bluetooth settings, and any other answer
        // just closes it.
        new QuestionDialog().getDialog(EleaApp.getCurrentActivity(), title, question, btn_yes, btn_no, new QuestionDialog.OnDialogResultListener() {
            @Override
            public void onResult(String result) {
                if (result.equals(Constants.DIALOG_OK)) {
                    Intent intentOpenBluetoothSettings = new Intent();
                    intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    // Needed because context may not be an Activity, and Android starts an
                    // activity from such a context only in a new task.
                    intentOpenBluetoothSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentOpenBluetoothSettings);
                }
            }
        }).show();
    }

    /**
     * Método que devuelve si el dispositivo está conectado o no
     * @return Boolean
     */
    public Boolean isConnected(){
        Boolean connected = false;
        // Both the device and the RxBle connection must be set; bleConnection arrives
        // asynchronously after the GATT callback, so this can still return false right after
        // OnBleConnectedListener fires.
        if(bleDevice !=null && bleConnection!=null){
            RxBleDevice rxdevice = rxBleClient.getBleDevice(bleDevice.getAddress());

            // Asks RxBle for the live state of that address, so a link that dropped without
            // disconnect being called reads as not connected.
            if(rxdevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED){
                connected = true;
            }
        }
        return connected;
    }


    /**
     * Método que descubre los dispositivos Bluetooth cercanos
     * @param listener OnBluethootDiscoverListener
     */
    public void discover(final OnBluethootDiscoverListener listener){
        // Each device the scan reports goes straight to the listener, with no filtering by name or
        // address.
        final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                listener.onResult(device);
            }
        };

        // Scheduled before the scan starts; the timer keeps this call's own callback, so it stops
        // this scan after SCAN_PERIOD even if a later discover call has replaced mScanCallback.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(callback);
            }
        }, SCAN_PERIOD);

        mScanning = true;
        mScanCallback = callback;
        // Results arrive on the callback until stopLeScan is called with this same object, which
        // is why it is kept in mScanCallback.
        mBluetoothAdapter.startLeScan(callback);
    }

    /**
     * Método que cancela la búsqueda de dispositivos
     */
    public void cancelDiscover(){
        // A stop is issued only while a scan started by discover is marked as running, so after
        // the timer has fired this does nothing.
        if(mScanning){
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
    }

    /**
     * Método que conecta al dispositivo Device
     */
    public Boolean connect(final BluetoothDevice device, final OnBleConnectedListener listener){
        // autoConnect is false, so this is a direct connection attempt. The method returns true at
        // once, and the outcome arrives later on the callback. A previous connection is closed
        // first.
        disconnect(device);
        // BluetoothGattCallback methods run on a Bluetooth binder thread, not the main thread, so
        // the listener below is called off the UI thread.
        mBluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                // Refreshed from the callback so that write and disconnect act on the object that
                // reported the connection.
                mBluetoothGatt = gatt;
                // bleDevice is set only here, so write and isConnected stay inactive until the
                // link is actually up.
                bleDevice = device;
                // Reads and the state check go through RxBle, on its own connection to the device.
                subs_connect = rxBleClient.getBleDevice(device.getAddress()).establishConnection(false)
                        .subscribe(new Action1<RxBleConnection>() {
                            @Override
                            public void call(RxBleConnection connection) {
                                bleConnection = connection;
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                bleConnection = null;
                            }
                        });
                // The listener is told of the connection before service discovery completes and
                // before bleConnection is set, so an immediate read or write can return without
                // acting.
                listener.onResult(mBluetoothGatt.getDevice());
                Log.i(TAG, "Connected to GATT server.");
                // discoverServices only starts discovery and returns whether it started; the
                // services that write looks up become available once onServicesDiscovered reports
                // success.
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the state changes here; mBluetoothGatt, bleDevice and the RxBle
                // subscription stay as they are until disconnect is called.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failure is only logged; write will then find no service and return.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
            }

    });
        Log.d(TAG, "Trying to create a new connection.");
        // Set after connectGatt returns; the callback later moves it to CONNECTED or DISCONNECTED.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Método de desconexión; cierra la conexión GATT y la de RxBle, y devuelve siempre true
     */
    public Boolean disconnect(BluetoothDevice device){
        // The device argument is not used: whatever link this instance holds is closed. The RxBle
        // subscription is released first, then the GATT link is disconnected and closed, and every
        // connection field is reset, so a call with nothing connected only resets the fields.
        if (subs_connect != null) {
            subs_connect.unsubscribe();
            subs_connect = null;
        }
        bleConnection = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            // close releases the GATT client; without it each new connectGatt would keep another
            // client open.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        bleDevice = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        return true;
    }

    /**
     * Método que lee los datos recibidos y los retorna a través del listener
     * @param listener OnBleReadListener
     */
    public void read(final OnBleReadListener listener){
        // When isConnected is false this does nothing and never calls the listener.
        if(isConnected()) {
            RxBleDevice rxdevice = rxBleClient.getBleDevice(bleDevice.getAddress());
            // The characteristic read is the first UUID in the device's reported UUID list.
            UUID characteristicUuid = rxdevice.getBluetoothDevice().getUuids()[0].getUuid();

            Observable<byte[]> observable = bleConnection.readCharacteristic(characteristicUuid);

            // Each emitted value goes to the listener as a byte[]; any error is reported as null
            // rather than the Throwable, so callers cannot tell failure reasons apart.
            observable.subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] bytes) {
                    listener.onResult(bytes);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    listener.onResult(null);
                }
            });

        }
    }

    /**
     * Método que envía el mensaje al dispositivo
     * @param message String
     * @param listener OnBleWriteListener
     */
    public void write(final String message, final OnBleWriteListener listener){
        // Returns without writing until the connection is up. The listener is not called on any
        // path of this method.
        if (mBluetoothAdapter == null || mBluetoothGatt == null || bleDevice == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        UUID receiver;
        // Example: a device reporting UUIDs [A, B] uses A, and a device reporting none uses
        // serialport_uuid; the chosen UUID is then looked up as the service and as its
        // characteristic.
        if(bleDevice.getUuids()!=null) {
            receiver = bleDevice.getUuids()[0].getUuid();
        }else{
            receiver = serialport_uuid;
        }
        // getService searches only the services found by discovery, so this stays null until
        // onServicesDiscovered has succeeded.
        BluetoothGattService mCustomService = mBluetoothGatt.getService(receiver);
        if(mCustomService == null){
            Log.w(TAG, "Custom BLE Service not found");
            return;
        }
        BluetoothGattCharacteristic mWriteCharacteristic = mCustomService.getCharacteristic(receiver);
        if(mWriteCharacteristic == null){
            Log.w(TAG, "Custom BLE characteristic not found");
            return;
        }
        // The whole message goes into one characteristic value; no splitting to the link's packet
        // size is done here.
        mWriteCharacteristic.setValue(message);
        // writeCharacteristic only starts the write; false means it could not start, for example
        // while another GATT operation is still pending, and that is only logged.
        if(!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)){
            Log.w(TAG, "Failed to write characteristic");
        }

    }
}
