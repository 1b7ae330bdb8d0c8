/*
 * Wraps an Android BLE adapter for one GATT peripheral at a time. Init obtains the adapter and an
 * empty list of found devices, ScanLEDevice collects devices through onLeScan, and ConnectGATT
 * opens a client whose callback object reports link, discovery and data events. Every event
 * reaches the app as a local broadcast carrying one of the ACTION_ strings, with byte payloads
 * under EXTRA_DATA. Callers connect, wait for ACTION_GATT_SERVICES_DISCOVERED, and then use
 * SetNotification, ReadData or WriteData, each of which looks up the service on the held client. A
 * one-second watchdog turns a pause in notifications into ACTION_DATA_TRANSFER_FINISHED.
 */
package com.sdk.healthkits.Core;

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
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sdk.AppCall;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothController implements BluetoothAdapter.LeScanCallback {

    /**
     * These actions are sent only through LocalBroadcastManager, so a receiver must register with
     * that same local manager to get them.
     */
    public static final String ACTION_GATT_CONNECTED = "com.sdk.healthkits.Core.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.sdk.healthkits.Core.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.sdk.healthkits.Core.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.sdk.healthkits.Core.ACTION_DATA_AVAILABLE";
    /**
     * Extra key holding a byte[]: the characteristic value for ACTION_DATA_AVAILABLE, or the
     * device address encoded in the platform default charset for ACTION_DEVICE_DISCOVERED.
     */
    public static final String EXTRA_DATA = "com.sdk.healthkits.Core.EXTRA_DATA";
    public static final String ACTION_DATA_TRANSFER_FINISHED = "com.sdk.healthkits.Core.ACTION_DATA_TRANSFER_FINISHED";
    public static final String ACTION_DEVICE_DISCOVERED = "com.sdk.healthkits.Core.ACTION_DEVICE_DISCOVERED";
    public static final String ACTION_SCAN_TIMEOUT = "com.sdk.healthkits.Core.ACTION_SCAN_TIMEOUT";

    /**
     * Tracked link state; only CONNECTED makes IsConnected return true.
     */
    private enum GATT_STATE {
        NONE,
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    final private String LOG_TAG = "[BluetoothController]";
    /**
     * Milliseconds a scan runs before the timeout runnable stops it (10,000 ms).
     */
    final private int SCAN_PERIOD = 10 * 1000;
    /**
     * Milliseconds of silence after the last notification before DataWatchdog reports the transfer
     * finished (1,000 ms).
     */
    final private int RECEIVE_PERIOD = 1 * 1000;

    /**
     * Read once at construction, so AppCall.onCreate must have set the flag before a controller is
     * created; a later change is not seen.
     */
    private boolean mbDebugMode = AppCall.IsLogging();
    /**
     * Set to true only when Init finds an adapter; DeInit sets it back to false.
     */
    private boolean mbInit = false;
    private boolean mReading = false;
    /**
     * Address the held client was opened for; ConnectGATT reuses that client only when the
     * requested address equals this one.
     */
    private String mPairedAddr = null;
    private GATT_STATE mGattState = GATT_STATE.DISCONNECTED;
    private BluetoothAdapter mAdapter = null;
    /**
     * Devices found in the current scan, unique by address; null before Init finds an adapter and
     * after DeInit.
     */
    private List<BluetoothDevice> mScanResult = null;
    /**
     * Created without arguments, so it binds to the Looper of the thread that constructs the
     * controller; the scan timeout runs there.
     */
    private Handler mWorker = new Handler();
    /**
     * Timer of the pending DataWatchdog; it is replaced on every notification, so only the latest
     * watchdog can fire.
     */
    private Timer mDataTimer = null;

    private BluetoothGatt mGattInst = null;
    /**
     * Turns each GATT event into a local broadcast and updates mGattState; it is passed to every
     * connectGatt call this controller makes.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte [] data = characteristic.getValue();

            // Each notification is broadcast at once; the end of a stream is only inferred by the
            // watchdog below.
            SendBroadcast(ACTION_DATA_AVAILABLE, data);

            // Cancelling the old Timer drops its pending watchdog, so a stream of notifications
            // arriving less than RECEIVE_PERIOD apart yields one ACTION_DATA_TRANSFER_FINISHED,
            // sent 1,000 ms after the last one.
            if (mDataTimer != null) {
                // Cancel previous task
                mDataTimer.cancel();
            }

            // A cancelled java.util.Timer cannot schedule again, so a fresh one is made each time.
            mDataTimer = new Timer();
            mDataTimer.schedule(new DataWatchdog(), RECEIVE_PERIOD);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A single read counts as a whole transfer, so the value and the finished action go
            // out together; a failed read sends nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();

                SendBroadcast(ACTION_DATA_AVAILABLE, data);
                SendBroadcast(ACTION_DATA_TRANSFER_FINISHED);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts here and ACTION_GATT_SERVICES_DISCOVERED follows later from
            // onServicesDiscovered; the service lookups in SetNotification, ReadData and WriteData
            // depend on what that discovery found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGattState = GATT_STATE.CONNECTED;

                SendBroadcast(ACTION_GATT_CONNECTED);

                boolean result = mGattInst.discoverServices();

                if (mbDebugMode) {
                    Log.d(LOG_TAG, "Connected to GATT server.");
                    Log.d(LOG_TAG, "Attempting to start service discovery:" + result);
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // intentional disconnection or connection fail
                mGattState = GATT_STATE.DISCONNECTED;
                // Sent for both a requested disconnect and a failed connect; the held client is
                // kept, so a later ConnectGATT to the same address can reuse it.
                SendBroadcast(ACTION_GATT_DISCONNECTED);

                if (mbDebugMode) {
                    Log.d(LOG_TAG, "Disconnected from GATT server.");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only a warning is logged and no broadcast is sent, so a caller waiting
            // for discovery gets no event.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (mbDebugMode) {
                    int service_count = gatt.getServices().size();
                    Log.d(LOG_TAG, String.format("#D Total service count : %d", service_count) );

                    for (int i = 0; i < service_count; i++) {
                        BluetoothGattService service = gatt.getServices().get(i);

                        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                            String uuid = c.getUuid().toString();
                            Log.d(LOG_TAG, String.format("#D %s", uuid.toUpperCase()));
                        }
                    }
                }

                SendBroadcast(ACTION_GATT_SERVICES_DISCOVERED);
            }
            else {
                Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    // ------------------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------------------

    public BluetoothController() {

        // The constructor uses AppCall's instance, so it must run after the Application's
        // onCreate.
        Init();
    }

    /**
     * Returns whether the connect request was issued, not whether the link is up;
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED later reports the outcome. Needs an
     * adapter from Init.
     */
    public boolean ConnectGATT(String address) {
        boolean bSuccess = true;
        BluetoothDevice device = null;

        // Reuse path: the address matches the held client, so connect() is retried on it instead
        // of opening a new client.
        if (mGattInst != null && mPairedAddr != null && address.equals(mPairedAddr)) {
            if (mbDebugMode)
                Log.d(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");

            if (mGattInst.connect()) {
                mGattState = GATT_STATE.CONNECTING;
            }
            else {
                bSuccess = false;
            }
        }
        else {
            // Get the BluetoothDevice object for the Bluetooth device
            device = mAdapter.getRemoteDevice(address);

            // Connect to the Bluetooth GATT Server on the device
            if (device == null) {
                bSuccess = false;
                Log.w(LOG_TAG, "Device not found. Unable to connect.");
            }
            else {
                // A client still held for another address is closed first, which releases its link;
                // no callback of that device reaches mGattCallback after it.
                if (mGattInst != null) {
                    mGattInst.close();
                }

                // The address is recorded before connecting so a repeat call for the same device
                // takes the reuse path above.
                mPairedAddr = address;
                // autoConnect is false, so the system makes one direct connection attempt instead
                // of waiting for the device to appear.
                mGattInst = device.connectGatt(AppCall.GetInstance(), false, mGattCallback);

                // Refresh device
                RefreshCache(mGattInst);

                // All good. It will take some time before its done
                mGattState = GATT_STATE.CONNECTING;

                if (mbDebugMode)
                    Log.d(LOG_TAG, "Trying to create a new connection.");
            }
        }

        return bSuccess;
    }

    /**
     * Any GATT connection is closed first. After this, every method that touches mAdapter or
     * mScanResult throws until Init() is called again.
     */
    public void DeInit() {
        DisconnectGATT();

        mAdapter = null;

        mScanResult.clear();
        mScanResult = null;

        mbInit = false;
    }

    public void DisconnectGATT() {

        // Acts only while a client is held; with none, the state and the found list are left
        // unchanged.
        if (mGattInst != null) {
            mPairedAddr = null;
            mGattInst.disconnect();
            mGattInst.close();
            mGattInst = null;

            // Clearing the found list means a new scan must run before GetName can resolve names
            // again.
            mScanResult.clear();

            // Set directly because, once the client is closed, no disconnect event reaches
            // mGattCallback to set it.
            mGattState = GATT_STATE.DISCONNECTED;
        }
    }

    public void EnableBluetooth(boolean enable) {
        if (enable) {
            // enable() and disable() only start the change; IsBluetoothOn reports the new state
            // once the adapter has switched.
            mAdapter.enable();
        }
        else {
            mAdapter.disable();
        }
    }

    /**
     * Searches devices from the current scan; returns an empty string for a null or unknown
     * address, and otherwise the device's own name, which may be null.
     */
    public String GetName(String Addr) {
        String name = "";

        if (Addr != null) {
            for (BluetoothDevice b : mScanResult) {
                if (Addr.equals(b.getAddress())) {
                    name = b.getName();
                    break;
                }
            }
        }

        return name;
    }

    /**
     * From Jelly Bean MR2 the adapter comes from the BluetoothManager system service, and before
     * that from the default adapter; if there is no adapter, the found list stays null and mbInit
     * stays false.
     */
    public void Init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetooth_mgr = (BluetoothManager)AppCall.GetInstance().getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetooth_mgr != null) {
                mAdapter = bluetooth_mgr.getAdapter();
            }
        }
        else {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mAdapter != null) {
            mScanResult = new ArrayList<BluetoothDevice>();
            mScanResult.clear();

            mbInit = true;
        }
    }

    public boolean IsBluetoothOn() {
        return mAdapter.isEnabled();
    }

    public boolean IsConnected() {
        return mGattState == GATT_STATE.CONNECTED;
    }

    /**
     * With enable true, scanning stops by itself after SCAN_PERIOD and the found list is cleared
     * then. Starting or stopping a scan drops the timeout of an earlier one, so it cannot stop a
     * later scan early.
     */
    public void ScanLEDevice(final UUID serviceUUID, final boolean enable) {
        mWorker.removeCallbacksAndMessages(null);

        if (enable) {
            mWorker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mbDebugMode) {
                        Log.d(LOG_TAG, String.format("Wait time is reached (size : %d)", mScanResult.size()));
                    }

                    // A timeout is broadcast when nothing was found or no link is up: three
                    // devices found but none connected still sends ACTION_SCAN_TIMEOUT, while a
                    // connected controller with results sends nothing.
                    if (mScanResult.size() == 0 || IsConnected() == false) {
                        SendBroadcast(ACTION_SCAN_TIMEOUT);
                    }

                    mScanResult.clear();
                    // The nested call with enable false only stops the scan; its removal of
                    // callbacks finds nothing more, since this runnable is already running.
                    ScanLEDevice(null, false);
                }
            }, SCAN_PERIOD);

            // A null UUID reports every advertising device; otherwise only advertisers of that
            // service reach onLeScan.
            if (serviceUUID == null) {
                mAdapter.startLeScan(this);
            }
            else {
                UUID[] service_array = {serviceUUID};
                mAdapter.startLeScan(service_array, this);
            }
        }
        else {
            mAdapter.stopLeScan(this);
        }
    }

    /**
     * Turns on local routing of notifications and then writes the descriptor; returns true only
     * when the descriptor write request was issued.
     */
    public boolean SetNotification(UUID Service, UUID Attr, UUID Config, boolean enabled) {
        boolean result = false;

        if (mGattInst == null) {
            Log.w(LOG_TAG, "Device is not connected !");
        }
        else {
            // Get Service
            BluetoothGattService service = mGattInst.getService(Service);

            if (service == null) {
                Log.w(LOG_TAG, "Service is not found");
            }
            else if (service.getCharacteristic(Attr) == null || service.getCharacteristic(Attr).getDescriptor(Config) == null) {
                Log.w(LOG_TAG, "Attribute is not found");
            }
            else {
                // Get Service Attribute
                BluetoothGattCharacteristic attr = service.getCharacteristic(Attr);

                // Enable or disable notify local
                mGattInst.setCharacteristicNotification(attr, enabled);

                // Enable or disable notify remote
                BluetoothGattDescriptor descriptor = attr.getDescriptor(Config);

                if (enabled) {
                    result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                else {
                    result = descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                // The write is attempted only if the value was stored locally.
                if (result) {
                    result = mGattInst.writeDescriptor(descriptor);
                }
            }
        }

        return result;
    }

    /**
     * The value arrives later through onCharacteristicRead as ACTION_DATA_AVAILABLE followed by
     * ACTION_DATA_TRANSFER_FINISHED; the return value only says the read was requested.
     */
    public boolean ReadData(UUID Service, UUID Attr) {
        boolean result = false;

        if (mGattInst == null) {
            Log.w(LOG_TAG, "Device is not connected !");
        }
        else {
            // Get Config Service
            BluetoothGattService service = mGattInst.getService(Service);

            if (service == null) {
                Log.w(LOG_TAG, "Service is not found");
            }
            else {
                result = mGattInst.readCharacteristic(service.getCharacteristic(Attr));
            }
        }

        if (mbDebugMode) {
            Log.d(LOG_TAG, "Read API : " + result);
        }

        return result;
    }

    /**
     * Returns true when the write request was issued; completion of the write is not reported by
     * this class.
     */
    public boolean WriteData(UUID Service, UUID Attr, byte[] data) {
        boolean result = false;

        if (mGattInst == null) {
            Log.w(LOG_TAG, "Device is not connected !");
        }
        else {
            // Get Attribute Service
            BluetoothGattService service = mGattInst.getService(Service);

            if (service == null) {
                Log.w(LOG_TAG, "Service is not found");
            }
            else {
                // Get Attribute
                BluetoothGattCharacteristic attr = service.getCharacteristic(Attr);

                // Set value and write
                result = attr.setValue(data);

                if (result) {
                    result = mGattInst.writeCharacteristic(attr);
                }
            }
        }

        if (mbDebugMode) {
            Log.d(LOG_TAG, "Write API : " + result);
        }

        return result;
    }

    // -------------------------------------------------------------------------------------------
    // Protected or private functions
    // -------------------------------------------------------------------------------------------

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Repeats of an address are ignored, so a device that advertises many times during one
        // scan is added and broadcast only once.
        boolean is_existed = false;

        for (BluetoothDevice b : mScanResult) {
            if (b.getAddress().equals(device.getAddress())) {
                is_existed = true;
                break;
            }
        }

        if (is_existed == false) {
            if (AppCall.IsLogging()) {
                Log.d(LOG_TAG, String.format("Add device to scan result. (%s)", device.getName()));
            }

            mScanResult.add(device);

            // Broadcast the MAC address of the newly found device
            SendBroadcast(ACTION_DEVICE_DISCOVERED, device.getAddress().getBytes());
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection to drop cached services; a
     * missing method or any failure logs an error and returns false.
     */
    @Deprecated
    private boolean RefreshCache(BluetoothGatt gatt) {
        boolean success = false;

        try {
            Method reflect_method = gatt.getClass().getMethod("refresh");
            if (reflect_method != null) {
                success = (Boolean) reflect_method.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "An exception occured while refreshing device");
        }

        return success;
    }

    private void SendBroadcast(String action) {
        Intent i = new Intent(action);

        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(i);
    }

    private void SendBroadcast(String action, byte[] data) {
        Intent i = new Intent(action);

        i.putExtra(EXTRA_DATA, data);

        LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(i);
    }

    /**
     * Runs on the Timer's own thread, so its ACTION_DATA_TRANSFER_FINISHED is sent from that
     * thread, not from the GATT callback's.
     */
    public class DataWatchdog extends TimerTask{
        public DataWatchdog() {
            super();
        }

        @Override
        public void run() {
            SendBroadcast(ACTION_DATA_TRANSFER_FINISHED);
        }
    }
}
