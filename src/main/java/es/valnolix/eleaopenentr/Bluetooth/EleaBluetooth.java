package es.valnolix.eleaopenentr.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import es.valnolix.eleaopenentr.Models.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Classic Bluetooth link to the gateway: discovery through the adapter and its broadcasts, and a
 * serial-port (RFCOMM) connection to the chosen device. The gateway speaks text, one message per
 * line: send() ends each message with a newline, and every line the gateway sends is handed to
 * the listener as one onDataReceived. All listener calls are made on the main thread.
 */
public class EleaBluetooth {
    /**
     * The standard Serial Port Profile UUID.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String MESSAGE_END = "\n";

    private String TAG = getClass().getCanonicalName();
    private Context mContext;
    private Listener mListener;
    private BluetoothAdapter mAdapter;
    private Handler mHandler;

    private BluetoothSocket mSocket;
    private List<Device> mDevicesFound = new ArrayList<Device>();
    private boolean mReceiverRegistered = false;

    public interface Listener {
        void onBluetoothNotSupported();
        void onBluetoothNotEnabled();
        void onConnecting(Device device);
        void onConnected(Device device);
        void onDisconnected();
        void onConnectionFailed(Device device);
        void onDiscoveryStarted();
        void onDiscoveryFinished();
        void onNoDevicesFound();
        void onDevicesFound(List<Device> deviceList, ConnectionCallback connectionCallback);
        void onDataReceived(String data);
    }

    /**
     * Handed over with the devices found, so the one the user picks can be connected.
     */
    public interface ConnectionCallback {
        void connectTo(Device device);
    }

    private final ConnectionCallback mConnectionCallback = new ConnectionCallback() {
        @Override
        public void connectTo(Device device) {
            connect(device, false, false);
        }
    };

    public EleaBluetooth(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reports a missing or disabled adapter to the listener.
     */
    private boolean isBluetoothReady() {
        if (mAdapter == null) {
            mListener.onBluetoothNotSupported();
            return false;
        }
        if (!mAdapter.isEnabled()) {
            mListener.onBluetoothNotEnabled();
            return false;
        }
        return true;
    }

    /**
     * Opens the serial port of the device on a background thread; onConnected or
     * onConnectionFailed follows on the main thread.
     * Every caller passes false for both flags, so the link is always the standard serial-port
     * socket.
     */
    public void connect(final Device device, final boolean insecureConnection, final boolean withPortTrick) {
        if (!isBluetoothReady()) {
            return;
        }
        // Discovery slows a connection down, so it is stopped first.
        mAdapter.cancelDiscovery();
        mListener.onConnecting(device);

        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    BluetoothDevice remote = mAdapter.getRemoteDevice(device.getAddress());
                    socket = remote.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    socket.connect();
                    final BluetoothSocket connected = socket;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSocket = connected;
                            new ReadThread(connected).start();
                            mListener.onConnected(device);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Connection failed: " + e);
                    close(socket);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onConnectionFailed(device);
                        }
                    });
                }
            }
        }).start();
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * Offers the devices already paired with the phone; with none paired, it searches instead.
     */
    public void tryConnection() {
        if (!isBluetoothReady()) {
            return;
        }
        List<Device> paired = new ArrayList<Device>();
        for (BluetoothDevice d : mAdapter.getBondedDevices()) {
            paired.add(new Device(d.getName(), d.getAddress(), true));
        }
        if (paired.isEmpty()) {
            doDiscovery();
        } else {
            mListener.onDevicesFound(paired, mConnectionCallback);
        }
    }

    /**
     * Starts a discovery. The devices found are handed over when it finishes.
     */
    public void doDiscovery() {
        if (!isBluetoothReady()) {
            return;
        }
        mDevicesFound.clear();
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mDiscoveryReceiver, filter);
            mReceiverRegistered = true;
        }
        mAdapter.startDiscovery();
    }

    /**
     * The adapter then ends the discovery, and whatever was found so far is handed over.
     */
    public void cancelDiscovery() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
    }

    public void disconnect() {
        if (mSocket != null) {
            BluetoothSocket socket = mSocket;
            mSocket = null;
            close(socket);
            mListener.onDisconnected();
        }
    }

    /**
     * Sends one message; nothing is sent without a connection.
     */
    public void send(String data) {
        if (mSocket == null) {
            Log.w(TAG, "Not connected, not sent: " + data);
            return;
        }
        try {
            mSocket.getOutputStream().write((data + MESSAGE_END).getBytes(StandardCharsets.UTF_8));
            mSocket.getOutputStream().flush();
        } catch (IOException e) {
            Log.w(TAG, "Send failed: " + e);
        }
    }

    private void close(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.getInputStream().close();
            socket.getOutputStream().close();
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "Close failed: " + e);
        }
    }

    private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mListener.onDiscoveryStarted();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                for (Device known : mDevicesFound) {
                    if (known.getAddress().equals(d.getAddress())) {
                        return;
                    }
                }
                mDevicesFound.add(new Device(d.getName(), d.getAddress(), d.getBondState() == BluetoothDevice.BOND_BONDED));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mContext.unregisterReceiver(this);
                mReceiverRegistered = false;
                mListener.onDiscoveryFinished();
                if (mDevicesFound.isEmpty()) {
                    mListener.onNoDevicesFound();
                } else {
                    mListener.onDevicesFound(new ArrayList<Device>(mDevicesFound), mConnectionCallback);
                }
            }
        }
    };

    /**
     * Reads the gateway's lines until the link ends. A link that ends while it is still the
     * current one was lost, and is reported as a disconnection.
     */
    private class ReadThread extends Thread {
        private final BluetoothSocket socket;

        ReadThread(BluetoothSocket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    final String message = line;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDataReceived(message);
                        }
                    });
                }
            } catch (IOException e) {
                Log.i(TAG, "Link ended: " + e);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSocket == socket) {
                        mSocket = null;
                        close(socket);
                        mListener.onDisconnected();
                    }
                }
            });
        }
    }
}
