/*
 * Commands arrive as startService intents from the static helpers, and onStartCommand hands them
 * to the private connect, disconnect and close. Those methods and the GATT callbacks share
 * mBluetoothGatt, mBluetoothDeviceAddress and mConnectionState, and callbacks from an older GATT
 * handle are ignored. A connection moves through a fixed order: connect sets CONNECTING and calls
 * connectGatt, the callback reports CONNECTED and starts service discovery, discovery enables
 * notifications, and each notification is parsed and broadcast. The default address is written
 * only when a client calls saveConnectedDeviceAddress while a connection is up.
 */
package com.nortedex.running.managers;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.nortedex.running.helpers.Log;
import com.nortedex.running.helpers.RunningUtils;

import java.util.UUID;

/**
 * Connects to a Bluetooth LE heart-rate monitor and reports its beats per minute.
 * The static helpers send commands to the service (connect to an address, disconnect, close);
 * bound clients reach the instance through LocalBinder. Once connected, the Heart Rate Measurement
 * characteristic is subscribed to and each notification is broadcast, to receivers of this app,
 * as ACTION_DATA_AVAILABLE with the BPM as a decimal String in EXTRA_DATA. The address of the
 * last monitor that sent data is kept in the preferences as the default device.
 */
public class BluetoothHeartRateService extends Service {

    private static final String TAG = "BluetoothHeartRateService";

    /**
     * Receivers register for these three actions through makeGattUpdateIntentFilter. CONNECTING is
     * sent by connect just before connectGatt, and DISCONNECTED is sent by the connection
     * callback.
     */
    public static final String ACTION_GATT_CONNECTING = "com.nortedex.running.bluetooth.le.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_DISCONNECTED = "com.nortedex.running.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_DATA_AVAILABLE = "com.nortedex.running.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.nortedex.running.bluetooth.le.EXTRA_DATA";

    /**
     * These are the lookup keys that enableHeartRateNotifications uses for the heart-rate service,
     * its measurement characteristic and that characteristic's notification descriptor.
     */
    public static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // commands sent by the static helpers
    private static final String ACTION_CONNECT = "com.nortedex.running.bluetooth.le.CONNECT";
    private static final String ACTION_DISCONNECT = "com.nortedex.running.bluetooth.le.DISCONNECT";
    private static final String ACTION_CLOSE = "com.nortedex.running.bluetooth.le.CLOSE";
    private static final String EXTRA_ADDRESS = "com.nortedex.running.bluetooth.le.EXTRA_ADDRESS";

    /**
     * Holds the address read by getDefaultDeviceAddress and written by setDefaultDeviceAddress.
     */
    private static final String PREF_KEY_DEFAULT_DEVICE_ADDRESS = "heart_rate_default_device_address";

    /**
     * mConnectionState is STATE_CONNECTING from connect until the callback reports connected. It
     * returns to STATE_DISCONNECTED when the callback reports a disconnect or when close runs.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Every bind gets the same binder, so all bound clients share one service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Works only for in-process binding, because it returns the service object itself.
     */
    public class LocalBinder extends Binder {
        public BluetoothHeartRateService getService() {
            return BluetoothHeartRateService.this;
        }
    }

    // ////////// Static helpers ///////////

    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTING);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Connects to the monitor with the given address; a null or invalid address is ignored.
     */
    public static void connect(Context context, String address) {
        // checkBluetoothAddress rejects malformed strings, so a bad address never starts the
        // service.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }
        sendCommand(context, new Intent(context, BluetoothHeartRateService.class).setAction(ACTION_CONNECT).putExtra(EXTRA_ADDRESS, address));
    }

    public static void disconnect(Context context) {
        sendCommand(context, new Intent(context, BluetoothHeartRateService.class).setAction(ACTION_DISCONNECT));
    }

    public static void close(Context context) {
        sendCommand(context, new Intent(context, BluetoothHeartRateService.class).setAction(ACTION_CLOSE));
    }

    private static void sendCommand(Context context, Intent command) {
        // startService creates the service if it is not running yet. Each command then reaches
        // onStartCommand.
        context.startService(command);
    }

    public static String getDefaultDeviceAddress() {
        // Returns null when no monitor has been saved.
        return RunningUtils.getSharedPreferences().getString(PREF_KEY_DEFAULT_DEVICE_ADDRESS, null);
    }

    public static void setDefaultDeviceAddress(String address) {
        RunningUtils.writeToPreference(PREF_KEY_DEFAULT_DEVICE_ADDRESS, address);
    }

    // ////////// Service ///////////

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action runs no command, and the method still returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CONNECT.equals(action)) {
            connect(intent.getStringExtra(EXTRA_ADDRESS));
        } else if (ACTION_DISCONNECT.equals(action)) {
            disconnect();
        } else if (ACTION_CLOSE.equals(action)) {
            close();
        }
        // If the process is killed, the service is not recreated until the next command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the GATT connection so it does not outlive the service.
        close();
        super.onDestroy();
    }

    /**
     * @return false when the device has no Bluetooth adapter
     */
    public boolean initialize() {
        // The adapter is looked up once and cached. It stays null on a device without Bluetooth,
        // and then every caller of initialize gets false.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return mBluetoothAdapter != null;
    }

    public boolean isConnected(BluetoothDevice device) {
        // The address is compared case-insensitively, so "aa:bb:…" and "AA:BB:…" count as the same
        // monitor.
        return device != null && mConnectionState == STATE_CONNECTED && device.getAddress().equalsIgnoreCase(mBluetoothDeviceAddress);
    }

    /**
     * A device can be connected to when Bluetooth is on and a connection to it is not already being made.
     */
    public boolean canConnect(BluetoothDevice device) {
        if (device == null || !initialize() || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        // Returns false only while a connection to this same device is in progress. A connected
        // device, or a connection in progress to another address, still returns true.
        return !(mConnectionState == STATE_CONNECTING && device.getAddress().equalsIgnoreCase(mBluetoothDeviceAddress));
    }

    public void saveConnectedDeviceAddress() {
        if (mConnectionState == STATE_CONNECTED && mBluetoothDeviceAddress != null) {
            setDefaultDeviceAddress(mBluetoothDeviceAddress);
        }
    }

    private boolean hasConnectPermission() {
        // Before Android 12 (S) no runtime check is needed. From S on, BLUETOOTH_CONNECT must be
        // granted, and every GATT call in this class is guarded by this check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private void connect(String address) {
        if (address == null || !initialize() || !hasConnectPermission()) {
            return;
        }
        // A repeat request for the monitor already connected or connecting is ignored, whatever
        // the case of its address. Any other request drops the current connection first.
        if (mBluetoothGatt != null && address.equalsIgnoreCase(mBluetoothDeviceAddress) && mConnectionState != STATE_DISCONNECTED) {
            return; // already connected or connecting to this monitor
        }
        close();

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // The address and state are set before connectGatt, so canConnect and isConnected see this
        // attempt at once.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        broadcastUpdate(new Intent(ACTION_GATT_CONNECTING));
        // Passing false for autoConnect asks for a direct connection attempt. The callback accepts
        // events only from the handle stored here.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    }

    private void disconnect() {
        if (mBluetoothGatt != null && hasConnectPermission()) {
            // Only asks the monitor to disconnect. The handle stays open until close, and the
            // state changes when the callback reports the disconnect.
            mBluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (mBluetoothGatt != null && hasConnectPermission()) {
            mBluetoothGatt.close();
        }
        // The fields are cleared even when permission is missing. No broadcast is sent from here,
        // and later callbacks from the old handle fail the identity check in
        // onConnectionStateChange.
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    private void broadcastUpdate(Intent intent) {
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Reads the beats per minute from a Heart Rate Measurement value: bit 0 of the flags byte
     * tells whether the value is a UINT8 or a little-endian UINT16.
     */
    static int parseHeartRate(byte[] value) {
        // Examples: {0x00, 0x48} gives 72 (UINT8). {0x01, 0x2C, 0x01} gives 0x2C | 0x01 << 8 = 300
        // (UINT16). {0x01, 0x2C} is too short for its flag and gives -1.
        if (value == null || value.length < 2) {
            return -1;
        }
        if ((value[0] & 0x01) != 0) {
            return value.length < 3 ? -1 : (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
        }
        return value[1] & 0xFF;
    }

    private void onHeartRateMeasurement(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications from any other characteristic are dropped.
        if (!UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            return;
        }
        int bpm = parseHeartRate(value);
        // A value that is too short gives -1 and is not broadcast.
        if (bpm < 0) {
            return;
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, String.valueOf(bpm));
        broadcastUpdate(intent);
    }

    @SuppressWarnings("deprecation")
    private void enableHeartRateNotifications(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID_HEART_RATE_SERVICE);
        // If a monitor lacks the service or the characteristic, it is left connected but never
        // sends readings.
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(UUID_HEART_RATE_MEASUREMENT) : null;
        if (characteristic == null || !hasConnectPermission()) {
            return;
        }
        // Both steps are needed. setCharacteristicNotification turns on local delivery, and the
        // descriptor write tells the monitor to start sending.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            // From Android 13 (TIRAMISU) the value is passed to writeDescriptor. Older versions
            // store it on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Drops callbacks from a handle that close has released or that a newer connect has
            // replaced.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server, discovering services");
                if (hasConnectPermission()) {
                    // Discovery must finish before the measurement characteristic can be found;
                    // onServicesDiscovered continues from there.
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableHeartRateNotifications(gatt);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // On older Android versions the callback without a value is used, so the value is read
            // from the characteristic.
            onHeartRateMeasurement(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Newer Android versions pass the value directly.
            onHeartRateMeasurement(characteristic, value);
        }
    };
}
