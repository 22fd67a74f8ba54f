/*
 * Scans for Bluetooth LE devices that advertise the heart-rate service, lists them, and connects
 * the chosen one through the bound BluetoothHeartRateService while showing its live readings.
 * onCreate binds the service and asks for location, onResume clears the list and calls
 * startScanning, which checks Bluetooth permissions, then that the adapter is on, then location,
 * before scanLeDevice starts a filtered scan that stops itself after two minutes. Scan results
 * feed LeDeviceListAdapter, and a row tap goes to holderClick, which stops the scan and calls
 * connect with a 30-second timeout. GATT broadcasts from the service update the shared flags
 * connecting, connected, manualDisconnecting and mBluetoothDevice, which the adapter reads when it
 * draws each row.
 */
package com.nortedex.running.activitiesandfragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.Log;
import com.nortedex.running.helpers.RunPermissionHelper;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.interfaces.OnViewHolderClickListener;
import com.nortedex.running.managers.BluetoothHeartRateService;
import com.nortedex.running.permission.BluetoothPermissions;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.running.views.RunningGeneralDialog;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the toolbar buttons and the list rows, and as the callback for
 * both the location and the Bluetooth permission helpers.
 */
public class HeartRateDeviceSelectionActivity extends BaseActivity implements View.OnClickListener, RunPermissionHelper.OnPermissionCheckedCallback, OnViewHolderClickListener, BluetoothPermissions.OnBluetoothPermissionCallback {
    private RecyclerView mListView;
    private View listFirstDivider;
    private TextView listMessage;
    private TextView mHeartRate;

    private View scanBtn;
    private View stopBtn;

    private View toolbarPB;

    /**
     * Set by scanLeDevice and holderClick; invalidateToolbar reads it to switch between the scan
     * and stop buttons, and holderClick reads it to decide whether a scan must be stopped first.
     */
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Kept so a new scan can cancel the pending stop of an earlier one.
     */
    private Runnable mStopScanRunnable;

    /**
     * True from connect() until the first data broadcast, a disconnect broadcast, or the dismissal
     * of the timeout popup; rows show a spinner while it is set.
     */
    private boolean connecting;
    /**
     * Set only by a data broadcast and reset to false at the start of every GATT broadcast, so a
     * connecting or disconnected event hides the check mark.
     */
    private boolean connected;
    /**
     * Set before a user-confirmed disconnect so the disconnect broadcast does not show the
     * unexpected-disconnect popup.
     */
    private boolean manualDisconnecting;

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan length in milliseconds: 120000 ms is two minutes.
     */
    private static final long SCAN_PERIOD = 120000;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothHeartRateService mBluetoothLeService;

    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Request codes that tell onRequestPermissionsResult which step asked, so it can retry that
     * same step once the permission is granted.
     */
    private int ask_for_permissions_request_code = 111;
    private int resetScannerCode = 222;
    private int scanLeDeviceCode = 333;
    /**
     * Set while a Bluetooth permission request is pending, so onResume does not start another scan
     * or request when the permission dialog returns.
     */
    private boolean isRequestingPermissions = false;

    /**
     * 30000 ms, that is 30 seconds, without a data broadcast counts as a failed connection.
     */
    private static final long CONNECTION_TIMEOUT = 30000;

    /**
     * Posted by connect() and removed on the first data broadcast; when it fires it closes the
     * service connection and reports the timeout.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothHeartRateService.close(HeartRateDeviceSelectionActivity.this);

            RunningUtils.showPopup(HeartRateDeviceSelectionActivity.this, RunningUtils.getResources().getString(R.string.bluetooth_error_alert_title), RunningUtils.getResources().getString(R.string.connection_timeout), RunningUtils.getResources().getString(R.string.ok), null)
                    .hideCancelButton()
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The popup may be dismissed while the activity is closing; in that
                            // case the adapter is not refreshed.
                            if (!isFinishing()) {
                                connecting = false;
                                mLeDeviceListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heart_rate_selection);
        setNavigationBackButton();
        setTitle(R.string.settings_heart_rate);

        // Created on the main thread, so the stop-scan and timeout runnables run on the UI thread
        // and may touch views.
        mHandler = new Handler();

        mListView = (RecyclerView) Utils.findView(this, R.id.heart_rate_selection_activity_list);
        listFirstDivider = Utils.findView(this, R.id.heart_rate_selection_activity_first_divider);
        listMessage = (TextView) Utils.findView(this, R.id.heart_rate_selection_activity_no_devices_indicator);
        mHeartRate = (TextView) Utils.findView(this, R.id.heart_rate_sample);

        // The scan and stop buttons and the progress bar sit in the toolbar, not in the content
        // layout.
        scanBtn = Utils.findView(getToolbar(), R.id.tv_ble_selection_toolbar_scan);
        stopBtn = Utils.findView(getToolbar(), R.id.tv_ble_selection_toolbar_stop);
        toolbarPB = Utils.findView(getToolbar(), R.id.ble_selection_toolbar_progressbar);

        scanBtn.setOnClickListener(this);
        stopBtn.setOnClickListener(this);

        // The activity is passed as the row click listener, so row taps reach holderClick.
        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(mLeDeviceListAdapter);

        Intent gattServiceIntent = new Intent(this, BluetoothHeartRateService.class);
        // mBluetoothLeService stays null until onServiceConnected, which is why later code checks
        // it for null before use.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This receiver lives from onCreate to onDestroy, while the GATT receiver is registered
        // only between onResume and onPause.
        registerReceiver(mBluetoothStateReceiver, filter,Context.RECEIVER_NOT_EXPORTED);

        // Once location is granted, the locationPermissionGranted callback calls startScanning.
        if (!RunPermissionHelper.isLocationGrantedForBluetooth(this)) {
            RunPermissionHelper.requestLocationPermissionForBluetooth(this, this);
        }

        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.toolbar));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both helpers get every result and act on their own request codes; the checks below
        // handle the codes this class uses itself.
        RunPermissionHelper.requestPermissionsResult(requestCode, grantResults, this);
        BluetoothPermissions.onRequestPermissionsResult(requestCode, grantResults, this);

        // Bluetooth Permissions
        if (requestCode == this.ask_for_permissions_request_code) {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before reading the first element.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startScanning();
            }
        }

        if (requestCode == this.resetScannerCode) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startScanning();
            }
        }

        if (requestCode == this.scanLeDeviceCode) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                scanLeDevice(true);
            }
        }
    }
    private void showNoBluetoothPermission() {
        new RunningGeneralDialog(this)
                .setTitleCustom("Permission Denied")
                .setMessage("We need Nearby devices permission to search for near by heart rate devices")
                .setOnClickListener("ok", (dialog, which) -> finish()).hideCancelButton().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bind and the receiver registration made in onCreate.
        unbindService(mServiceConnection);
        unregisterReceiver(mBluetoothStateReceiver);

        // A null token removes every pending runnable, including the stop-scan and timeout
        // runnables, so none of them runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered for as long as the screen is visible and unregistered in onPause.
        registerReceiver(mGattUpdateReceiver, BluetoothHeartRateService.makeGattUpdateIntentFilter(),Context.RECEIVER_NOT_EXPORTED);

        // Each resume starts from an empty list that the new scan fills again, and the reading
        // shows "--" until data arrives.
        mLeDeviceListAdapter.clear();
        mHeartRate.setText("--");

        // Fetched on every resume; it stays null when there is no BluetoothManager, and
        // startScanning handles that by asking to enable Bluetooth.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Skipped while a Bluetooth permission request is pending; bluetoothPermissionGranted
        // continues the flow instead.
        if (RunPermissionHelper.isLocationGrantedForBluetooth(this) && !this.isRequestingPermissions){
            startScanning();
        }
    }

    /**
     * Checks run in order: Bluetooth runtime permissions, then adapter on, then location. If the
     * adapter is off, the enable request is sent; a cancel ends the screen in onActivityResult,
     * and turning Bluetooth on makes mBluetoothStateReceiver start the scan. If location is
     * missing, nothing happens here and the location callback comes back to this method.
     */
    private void startScanning() {
        if(!BluetoothPermissions.hasBluetoothPermissions(this)) {
            this.isRequestingPermissions = true;
            BluetoothPermissions.requestBluetoothPermissions(this, this);
            return;
        }
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Starting the enable request needs CONNECT on Android 12+, so without it the
            // Bluetooth permissions are requested instead.
            if (!isMissingBluetoothPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                this.isRequestingPermissions = true;
                BluetoothPermissions.requestBluetoothPermissions(this, this);
            }
        }
        else if (RunPermissionHelper.isLocationGrantedForBluetooth(this)) {
            this.isRequestingPermissions = false;
            scanLeDevice(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A user who refuses to turn Bluetooth on has nothing to scan with, so the screen closes;
        // any other result goes on to the base class.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the scan here also resets the toolbar and shows the "no devices" message if the
        // list is empty.
        unregisterReceiver(mGattUpdateReceiver);
        scanLeDevice(false);
    }

    @Override
    protected void backPressed() {
        finish(true);
    }

    /**
     * CONNECT and SCAN are runtime permissions from Android 12 on; below it they do not exist and
     * the install-time BLUETOOTH permission covers scanning and connecting.
     */
    private boolean isMissingBluetoothPermission(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gets a new scanner from the adapter on every scan because the adapter may have been switched
     * off and on. It creates the callback once and reuses it, since stopScan must receive the same
     * callback instance that startScan got. If the adapter is off, mBluetoothLeScanner keeps its
     * earlier value.
     */
    private void resetScanner() {
        if (isMissingBluetoothPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, this.resetScannerCode);
            return;
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mScanCallback == null) {
                mScanCallback = new NewApiLeScanCallback();
            }
        }
    }

    /**
     * Starts a scan when enable is true and stops it otherwise; both paths end by refreshing the
     * toolbar.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (isMissingBluetoothPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, this.scanLeDeviceCode);
                return;
            }

            resetScanner();

            // Cancels the earlier stop timer so a repeated scan gets its full 120 seconds and is
            // not stopped early by the old runnable.
            if (mStopScanRunnable != null) {
                mHandler.removeCallbacks(mStopScanRunnable);
            }
            mStopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    mScanning = false;

                    if (mBluetoothAdapter.isEnabled() && mBluetoothLeScanner != null) {
                        // Stopping a scan needs SCAN on Android 12+; if it is missing, the
                        // permission is requested and the "no devices" message and toolbar update
                        // are skipped.
                        if (isMissingBluetoothPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                            ActivityCompat.requestPermissions(HeartRateDeviceSelectionActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, scanLeDeviceCode);
                            return;
                        }
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }

                    if(mLeDeviceListAdapter.getItemCount() == 0) {
                        listMessage.setText(R.string.bluetooth_no_devices_found);
                        listMessage.setVisibility(View.VISIBLE);
                    }

                    invalidateToolbar();
                }
            };
            // Schedules the automatic stop after SCAN_PERIOD.
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);

            mScanning = true;

            if (mBluetoothAdapter.isEnabled() && mBluetoothLeScanner != null) {
                // Filters on the heart-rate service UUID, so only devices that advertise that
                // service are reported; the settings are the platform defaults.
                List<ScanFilter> filters = new ArrayList<>();
                ParcelUuid serviceUUID = new ParcelUuid(BluetoothHeartRateService.UUID_HEART_RATE_SERVICE);
                filters.add(new ScanFilter.Builder().setServiceUuid(serviceUUID).build());

                ScanSettings settings;

                settings = new ScanSettings.Builder().build();

                mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
            }

            // Hides the "no devices" text while a scan runs on an empty list; the stop path shows
            // it again if still nothing was found.
            if (mLeDeviceListAdapter.getItemCount() <= 0) {
                listMessage.setVisibility(View.GONE);
            }
        }
        else {
            mScanning = false;

            // The adapter may be null here because onPause can run before any adapter was found.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }

            if(mLeDeviceListAdapter.getItemCount() == 0) {
                listMessage.setText(R.string.bluetooth_no_devices_found);
                listMessage.setVisibility(View.VISIBLE);
            }
        }
        invalidateToolbar();
    }

    /**
     * Adds each result on the UI thread, because addDevice changes the list and views; addDevice
     * drops repeats of the same device.
     */
    private class NewApiLeScanCallback extends ScanCallback {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLeDeviceListAdapter.addDevice(result.getDevice());
                }
            });
        }
    }


    /**
     * Ignores taps while Bluetooth is off. Tapping the connected device asks to disconnect;
     * tapping any other device stops the scan and then connects to it.
     */
    @Override
    public void holderClick(final int position) {
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }

        BluetoothDevice bd = mLeDeviceListAdapter.getDevice(position);
        if (bd == null)
            return;

        if (mBluetoothLeService != null && mBluetoothLeService.isConnected(bd)) {
            RunningUtils.showPopup(this, RunningUtils.getResources().getString(R.string.bluetooth_error_alert_title), RunningUtils.getResources().getString(R.string.bluetooth_disconnect_message), RunningUtils.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    manualDisconnecting = true;
                    // The flag is set before the disconnect so the resulting broadcast is seen as
                    // expected.
                    BluetoothHeartRateService.disconnect(HeartRateDeviceSelectionActivity.this);
                }
            });
            return;
        }

        if (mScanning) {
            if(mBluetoothLeScanner != null) {
                // If SCAN permission is missing on Android 12+, the tap is dropped without
                // connecting, since the running scan cannot be stopped.
                if (isMissingBluetoothPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                    return;
                }
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
            mScanning = false;
        }

        // Without a bound service no connection starts, but the list and toolbar are still
        // refreshed.
        if (mBluetoothLeService != null)
            connect(bd);

        mListView.getAdapter().notifyDataSetChanged();

        invalidateToolbar();
    }

    /**
     * The default form closes any earlier connection before connecting.
     */
    private void connect(BluetoothDevice selectedDevice) {
        connect(selectedDevice, true);
    }

    /**
     * Returns early if the service reports the device already connected or says it cannot connect
     * to it. When the service is not bound that check is skipped and the static service calls
     * still run. Records the device, resets the reading, opens the connection by address, arms the
     * timeout and sets connecting so the row shows a spinner.
     */
    private void connect(BluetoothDevice selectedDevice, boolean closeBefore) {
        if (mBluetoothLeService != null && (mBluetoothLeService.isConnected(selectedDevice) || !mBluetoothLeService.canConnect(selectedDevice)))
            return;

        mBluetoothDevice = selectedDevice;

        mHeartRate.setText("--");

        if (closeBefore) {
            BluetoothHeartRateService.close(this);
        }

        BluetoothHeartRateService.connect(this, selectedDevice.getAddress());

        // The timeout is removed before it is posted, so only one is ever pending.
        mHandler.removeCallbacks(timeoutRunnable);
        mHandler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT);

        connecting = true;
    }

    /**
     * Holds the devices in the order they were found, with no duplicates; BluetoothDevice equality
     * is by address.
     */
    private class LeDeviceListAdapter extends RecyclerView.Adapter<ViewHolder> {
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflater;
        private OnViewHolderClickListener onViewHolderClickListener;

        LeDeviceListAdapter(OnViewHolderClickListener onViewHolderClickListener) {
            super();
            this.onViewHolderClickListener = onViewHolderClickListener;
            mLeDevices = new ArrayList<>();
            mInflater = getLayoutInflater();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = mInflater.inflate(R.layout.row_ble_selection, parent, false);
            ViewHolder holder = new ViewHolder(convertView, onViewHolderClickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder deviceViewHolder, int i) {
            BluetoothDevice device = mLeDevices.get(i);
            // getName needs CONNECT on Android 12+, so without it the row is left as it was last
            // bound.
            if (isMissingBluetoothPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                return;
            }
            final String deviceName = device.getName();

            if (deviceName != null && deviceName.length() > 0) {
                deviceViewHolder.deviceName.setText(deviceName);
            } else {
                deviceViewHolder.deviceName.setText(R.string.unknown_device);
            }

            // Shows the spinner only on the row whose address matches, ignoring case, the device
            // being connected, and only while connecting is set.
            if (mBluetoothDevice != null && connecting && device.getAddress().equalsIgnoreCase(mBluetoothDevice.getAddress())) {
                if(deviceViewHolder.progressBar.getVisibility() != View.VISIBLE) {
                    deviceViewHolder.progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                deviceViewHolder.progressBar.setVisibility(View.GONE);
            }

            if (mBluetoothLeService != null) {
                // Shows the check mark only once data has arrived and the service reports this
                // device as connected.
                deviceViewHolder.selectedIndicator.setVisibility(connected && mBluetoothLeService.isConnected(device) ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * A repeated device is ignored; the first device added shows the divider and changes the
         * message to the list title.
         */
        void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                listFirstDivider.setVisibility(View.VISIBLE);
                // After the add, the new item's index is size minus one, for example 0 for the
                // first device.
                notifyItemInserted(getItemCount() - 1);

                listMessage.setText(R.string.bluetooth_list_title);
                listMessage.setVisibility(View.VISIBLE);
            }
        }

        BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Hides the divider but leaves the message text as it was; the scan methods set the
         * message.
         */
        void clear() {
            mLeDevices.clear();
            notifyDataSetChanged();
            listFirstDivider.setVisibility(View.GONE);
        }

        boolean contain(BluetoothDevice device) {
            // Also checks the list for null before the lookup.
            return mLeDevices != null && mLeDevices.contains(device);
        }

        @Override
        public int getItemCount() {
            return mLeDevices.size();
        }
    }

    /**
     * Holds one row's views and passes the row's current adapter position to the listener on a
     * tap.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName;
        ImageView selectedIndicator;
        View progressBar;
        OnViewHolderClickListener onViewHolderClickListener;

        public ViewHolder(View v, OnViewHolderClickListener onViewHolderClickListener) {
            super(v);
            this.onViewHolderClickListener = onViewHolderClickListener;
            deviceName = (TextView) Utils.findView(v, R.id.row_ble_selection_title);
            selectedIndicator = (ImageView) Utils.findView(v, R.id.row_ble_selection_indicator);
            progressBar = Utils.findView(v, R.id.row_ble_selection_progressbar);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewHolderClickListener.holderClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Location permission is required before either button acts; a missing permission starts the
     * request and the tap is dropped.
     */
    @Override
    public void onClick(View v) {
        if(!RunPermissionHelper.isLocationGrantedForBluetooth(this)) {
            RunPermissionHelper.requestLocationPermissionForBluetooth(this, this);
            return;
        }

        if (v.getId() == scanBtn.getId()) {
            // With Bluetooth off, Scan asks to enable it, but only if CONNECT is held on Android
            // 12+; otherwise the tap does nothing.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (isMissingBluetoothPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                    return;
                }
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else{
                scanLeDevice(true);
            }
        } else if (v.getId() == stopBtn.getId()) {
            scanLeDevice(false);
        }
    }

    /**
     * While a scan runs, Stop and the progress bar show; when idle, only Scan shows.
     */
    private void invalidateToolbar() {
        if (mScanning) {
            scanBtn.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
            toolbarPB.setVisibility(View.VISIBLE);
        } else {
            scanBtn.setVisibility(View.VISIBLE);
            stopBtn.setVisibility(View.GONE);
            toolbarPB.setVisibility(View.GONE);
        }
    }

    @Override
    public void locationPermissionGranted() {
        startScanning();
    }

    @Override
    public void locationPermissionDenied() {
        // Without location the screen cannot scan, so it closes when the popup is dismissed.
        RunningUtils.showPopup(this, RunningUtils.getResources().getString(R.string.permission_location_permission_denied_title),
                RunningUtils.getResources().getString(R.string.permission_location_for_bluetooth_permission_denied_description),
                RunningUtils.getResources().getString(R.string.ok), null)
                .hideCancelButton()
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish(true);
                    }
                });
    }

    @Override
    public void bluetoothPermissionGranted(){
        // The scan runs only once location is also granted; otherwise location is requested, and
        // its grant leads to startScanning.
        this.isRequestingPermissions = false;
        if(RunPermissionHelper.isLocationGrantedForBluetooth(this))
            scanLeDevice(true);
        else
            RunPermissionHelper.requestLocationPermissionForBluetooth(this, this);
    }

    @Override
    public void bluetoothPermissionDenied(){
        // The flag is cleared here too, so a later onResume may start the flow again after the
        // alert.
        this.isRequestingPermissions = false;
        BluetoothPermissions.showBluetoothPermissionDeniedAlert(this);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service instance
            // itself.
            mBluetoothLeService = ((BluetoothHeartRateService.LocalBinder) service).getService();

            // If the service cannot initialize Bluetooth, the error popup is shown and the screen
            // closes.
            if (!mBluetoothLeService.initialize()) {
                RunningUtils.showPopup(HeartRateDeviceSelectionActivity.this, RunningUtils.getResources().getString(R.string.bluetooth_error_alert_title), RunningUtils.getResources().getString(R.string.bluetooth_initialize_error), RunningUtils.getResources().getString(R.string.ok), null)
                        .hideCancelButton();
                Log.i("HeartRateSelectActivity","Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service is lost unexpectedly; the null checks elsewhere then skip
            // calls to it.
            mBluetoothLeService = null;
        }
    };

    /**
     * Handles the service's GATT broadcasts. Each one first clears connected, so the check mark
     * hides on connecting or disconnected events until data arrives again.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            connected = false;

            if ("com.nortedex.running.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mHeartRate.setText("--");

                // The popup appears only for an unexpected drop: a device had been chosen, the
                // user did not ask to disconnect, and no connection attempt was in progress.
                if (mBluetoothDevice != null && !manualDisconnecting && !connecting) {
                    RunningUtils.showPopup(HeartRateDeviceSelectionActivity.this, RunningUtils.getResources().getString(R.string.bluetooth_error_alert_title), RunningUtils.getResources().getString(R.string.bluetooth_error_disconnected), RunningUtils.getResources().getString(R.string.ok), null)
                            .hideCancelButton();
                }

                // After a disconnect the selection, connecting and manual-disconnect flags are all
                // reset, so the next attempt starts clean.
                mBluetoothDevice = null;
                connecting = false;
                manualDisconnecting = false;

                mLeDeviceListAdapter.notifyDataSetChanged();
            } else if ("com.nortedex.running.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                connected = true;

                mHeartRate.setText(intent.getStringExtra("com.nortedex.running.bluetooth.le.EXTRA_DATA"));

                // The first reading proves the connection works, so the pending timeout is
                // cancelled.
                mHandler.removeCallbacks(timeoutRunnable);

                // The device chosen here is saved as the default address; if none was chosen on
                // this screen, the service saves the address of the device it is connected to.
                if (mBluetoothDevice != null) {
                    BluetoothHeartRateService.setDefaultDeviceAddress(mBluetoothDevice.getAddress());
                } else if (mBluetoothLeService != null) {
                    mBluetoothLeService.saveConnectedDeviceAddress();
                }

                mLeDeviceListAdapter.notifyDataSetChanged();

                connecting = false;

                // A device the service is connected to under the default address but missing from
                // the list is added, so its row and check mark appear.
                if (BluetoothAdapter.checkBluetoothAddress(BluetoothHeartRateService.getDefaultDeviceAddress())) {
                    BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(BluetoothHeartRateService.getDefaultDeviceAddress());
                    if (!mLeDeviceListAdapter.contain(bluetoothDevice) && bluetoothDevice != null && mBluetoothLeService != null && mBluetoothLeService.isConnected(bluetoothDevice)) {
                        mLeDeviceListAdapter.addDevice(bluetoothDevice);
                    }
                }
            } else if ("com.nortedex.running.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                // connected was cleared above, so this refresh hides the check mark while the
                // connection is being set up.
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * When the adapter reports STATE_ON, for example after the user accepts the enable request, a
     * scan starts right away.
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    scanLeDevice(true);
                }
            }
        }
    };
}
