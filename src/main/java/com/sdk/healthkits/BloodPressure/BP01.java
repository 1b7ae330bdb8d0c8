package com.sdk.healthkits.BloodPressure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sdk.AppCall;
import com.sdk.healthkits.Core.BluetoothController;
import com.sdk.healthkits.Core.GATTProfile;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <h1>BLE blood pressure controller</h1>
 * Results are delivered through local broadcasts.
 */
public class BP01{

    /**
     * <h1>User ID definition</h1>
     * Use of this class is not mandatory, user can also uses integer value directly.
     */
    public static final int ID_USER1              = 1;
    public static final int ID_USER2              = 2;
    public static final int ID_USER3              = 3;
    public static final int ID_USER4              = 4;

    /**
     * <h1>Data pool index number definition</h1>
     * Set the data ready broadcast intent extra data as GetData() parameter to retrieve the corresponding data.
     */
    public static final int DATA_DATE_TIME        = BP_DATA_TYPE.DATE_TIME.ordinal();
    public static final int DATA_MEASUREMENT      = BP_DATA_TYPE.MEASUREMENT.ordinal();
    public static final int DATA_NEW_PASSWORD     = BP_DATA_TYPE.NEW_PASSWORD.ordinal();
    public static final int DATA_PASSWORD         = BP_DATA_TYPE.PASSWORD.ordinal();
    public static final int DATA_PASSWORD_STATUS  = BP_DATA_TYPE.PASSWORD_STATUS.ordinal();
    public static final int DATA_USER1            = BP_DATA_TYPE.PERSONAL1.ordinal();
    public static final int DATA_USER2            = BP_DATA_TYPE.PERSONAL2.ordinal();
    public static final int DATA_USER3            = BP_DATA_TYPE.PERSONAL3.ordinal();
    public static final int DATA_USER4            = BP_DATA_TYPE.PERSONAL4.ordinal();

    public static final String EVENT_BLE_CONNECTED          = "com.sdk.healthkits.BloodPressure.EVENT_BLE_CONNECTED";
    public static final String EVENT_BLE_DATA_AVAILABLE     = "com.sdk.healthkits.BloodPressure.EVENT_BLE_DATA_AVAILABLE";
    public static final String EVENT_BLE_DISCONNECTED       = "com.sdk.healthkits.BloodPressure.EVENT_BLE_DISCONNECTED";
    public static final String EVENT_BLE_DISCOVERED         = "com.sdk.healthkits.BloodPressure.EVENT_BLE_DISCOVERED";
    public static final String EVENT_BLE_SCAN_TIMEOUT       = "com.sdk.healthkits.BloodPressure.EVENT_BLE_SCAN_TIMEOUT";
    public static final String EVENT_BLE_SERVICES_DISCOVERED= "com.sdk.healthkits.BloodPressure.EVENT_BLE_SERVICES_DISCOVERED";
    public static final String EVENT_DATA_RECEIVE_COMPLETE  = "com.sdk.healthkits.BloodPressure.EVENT_DATA_RECEIVE_COMPLETE";
    public static final String EVENT_DATA_RECEIVE_TIMEOUT   = "com.sdk.healthkits.BloodPressure.EVENT_DATA_RECEIVE_TIMEOUT";  // NOT implement yet
    public static final String EXTRA_DATA_BLE_ADDR          = "com.sdk.healthkits.BloodPressure.EXTRA_DATA_BLE_ADDR";
    public static final String EXTRA_DATA_INDEX             = "com.sdk.healthkits.BloodPressure.EXTRA_DATA_INDEX";
    public static final String EXTRA_IDENTIFY_CODE          = "com.sdk.healthkits.BloodPressure.EXTRA_IDENFY_CODE";

    private final String LOG_TAG            = "[BP01]";
    private final String LAST_CONNECTED_ADDR= "LAST_CONNECTED_ADDR";
    public static final String BLE_NAME1          = "AVE-2000";

    public static final String ATTR_DATE_TIME             = "6E817700-30F4-11E5-9EEC-0002A5D5C51B";
    public static final String ATTR_DATE_TIME_FILTER      = "CCC9B940-E6A6-11E5-9EFD-0002A5D5C51B";
    public static final String ATTR_MD1                   = "49A66D80-30f6-11E5-8BA8-0002A5D5C51B";
    public static final String ATTR_NEW_PASSWORD          = "27566080-E6A6-11E5-BD7F-0002A5D5C51B";
    public static final String ATTR_PASSWORD              = "C257E280-E6A5-11E5-ADA5-0002A5D5C51B";
    public static final String ATTR_PASSWORD_STATUS       = "1ADCB660-E6A6-11E5-AA15-0002A5D5C51B";
    public static final String ATTR_USER1                 = "0AB5A540-30F7-11E5-A2E7-0002A5D5C51B";
    public static final String ATTR_USER2                 = "2243EB40-30F7-11E5-B9C6-0002A5D5C51B";
    public static final String ATTR_USER3                 = "C8ECFD80-30FA-11E5-8457-0002A5D5C51B";
    public static final String ATTR_USER4                 = "D23AE320-30FA-11E5-AF4F-0002A5D5C51B";
    public static final String AOI_BPM_SERVICE            = "2E514660-30F4-11E5-9320-0002A5D5C51B";

    private enum WORKING_MODE{
        NONE,
        AUTO,
        NORMAL
    }

    private enum BP_DATA_TYPE{
        UNKNOWN,
        DATE_TIME,
        MEASUREMENT,
        NEW_PASSWORD,
        PASSWORD,
        PASSWORD_STATUS,
        PERSONAL1,
        PERSONAL2,
        PERSONAL3,
        PERSONAL4,
        TIME_FILTER,
        APPEARANCE,
        DEVICE_NAME,
        FIRMWARE_REVISION_STRING,
        HARDWARE_REVISION_STRING,
        MANUFACTURER_NAME_STRING,
        MODEL_NUMBER_STRING,
        PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS,
        PERIPHERAL_PRIVACY_FLAG,
        RECONNECTION_ADDRESS,
        SERIAL_NUMBER_STRING,
        SERVICE_CHANGED,
        SOFTWARE_REVISION_STRING,
        SYSTEM_ID,
        ALL;
    }

    private class CmdTimeoutTask extends TimerTask{
        @Override
        public void run() {
            synchronized ( BP01.this ){
                // The timer is one-shot. It is cancelled and dropped so that CommandRoutine creates a
                // fresh one for the next request.
                mCmdTimeoutTimer.cancel();
                mCmdTimeoutTimer = null;

                // mTimeoutON is still set only if the last queued reply never arrived within
                // COMMAND_TIMEOUT_TIME. Flushing the queue then keeps later replies from being matched
                // to stale request types.
                if ( mTimeoutON ){      // Destroy the packet queue content
                    while( mqData.poll() != null ){
                        Log.w(LOG_TAG, "Pop queue content");
                    }
                }
            }
        }
    }

    private class KeepAliveTask extends TimerTask{
        @Override
        public void run() {
            synchronized ( BP01.this ){
                if( IsConnected() ){
                    // The status read is sent only with no request waiting for its reply: the
                    // handlers take the flag for the head of the queue, which then is this read.
                    if ( mqData.isEmpty() ){
                        Log.i(LOG_TAG, "Keep alive");
                        // This flag makes the data handler ignore the status reply and the
                        // transfer-finished handler pop its queue entry without broadcasting.
                        mKeepAliveAction = true;
                        // A read the link did not take brings no reply for the flag to stand for.
                        if ( !GetPasswordStatus() ){
                            mKeepAliveAction = false;
                        }
                    }

                    // The task reschedules itself as a one-shot each time. If the link is down,
                    // nothing is rescheduled and the keep-alive stops until the next start.
                    mKeepAliveTimer.cancel();
                    mKeepAliveTimer = new Timer();
                    mKeepAliveTimer.schedule(new KeepAliveTask(), KEEP_ALIVE_PERIOD);
                }
            }
        }
    }

    /**
     * The delay and period are in milliseconds: 30000 ms gives a keep-alive every 30 s. The
     * command timeout is 3000 ms, which is 3 s.
     */
    private final int DELAY_TIME                                      = 30000;
    private final int KEEP_ALIVE_PERIOD                               = DELAY_TIME;
    private final int COMMAND_TIMEOUT_TIME                            = 3000;

    private WORKING_MODE    mWorkingMode                = WORKING_MODE.NONE;
    private boolean                 mDebugMode          = AppCall.IsLogging();
    private boolean                 mKeepAliveON        = false;
    private volatile boolean        mKeepAliveAction    = false;
    private boolean                 mPowerON            = false;
    private volatile boolean        mTimeoutON          = false;
    private String                  mBLEAddr            = null;
    private String                  mPreferencesName    = null;

    private BluetoothController     mControllerInst     = null;
    private Timer                   mKeepAliveTimer     = null;
    private Timer                   mCmdTimeoutTimer    = null;

    private ArrayList<byte[]>       mDataPool           = new ArrayList<byte[]>();
    private ArrayList<byte[]>       mMeasurementPool    = new ArrayList<byte[]>();
    // The Timer tasks work on the queue from their own threads while the receiver works on it
    // from the main thread, so it is a concurrent queue; the timer fields are guarded by BP01.this.
    private Queue<Integer>          mqData              = new ConcurrentLinkedQueue<Integer>();

    private final BroadcastReceiver mWatchDog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if( BluetoothController.ACTION_DEVICE_DISCOVERED.equals(action) ){
                Intent event_i = null;

                // The discovered address arrives as bytes and is turned into a String with the
                // platform default charset.
                String addr = new String(intent.getByteArrayExtra(BluetoothController.EXTRA_DATA));

                if ( mWorkingMode == WORKING_MODE.AUTO ){
                    Log.i(LOG_TAG, String.format("BLE Name : %s", mControllerInst.GetName(addr)));
                    // Without a target address any discovered blood pressure device is connected
                    if ( BLE_NAME1.equalsIgnoreCase(mControllerInst.GetName(addr)) && (mBLEAddr == null || addr.equals(mBLEAddr)) ){
                        // The first matching device becomes the target, so later scans only
                        // reconnect to it.
                        mBLEAddr = addr;
                        Connect(addr);
                    }
                }

                event_i = new Intent(EVENT_BLE_DISCOVERED);
                event_i.putExtra(EXTRA_DATA_BLE_ADDR, addr);
                // Every broadcast carries this instance's hash, so a receiver can tell apart
                // events from several BP01 objects sharing one local broadcast manager.
                event_i.putExtra(EXTRA_IDENTIFY_CODE, String.format("%d", BP01.this.hashCode()));
                LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(event_i);
            }
            else if(BluetoothController.ACTION_SCAN_TIMEOUT.equals(action)){
                // In automation mode scanning restarts after each timeout until a device is
                // connected.
                if ( mWorkingMode == WORKING_MODE.AUTO ){
                    if( !mControllerInst.IsConnected() ){
                        Scan();

                        if ( mDebugMode ){
                            Log.d(LOG_TAG, "Scan timeout, rescan again");
                        }
                    }
                }

                Intent event_i = new Intent(EVENT_BLE_SCAN_TIMEOUT);
                event_i.putExtra(EXTRA_IDENTIFY_CODE, String.format("%d", BP01.this.hashCode()));
                LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(event_i);
            }
            else if (BluetoothController.ACTION_GATT_CONNECTED.equals(action) ){
                // The first keep-alive fires DELAY_TIME after connecting. The task reschedules
                // itself after that.
                synchronized ( BP01.this ){
                    if ( mKeepAliveON ){
                        mKeepAliveTimer = new Timer();
                        mKeepAliveTimer.schedule(new KeepAliveTask(), DELAY_TIME, KEEP_ALIVE_PERIOD);
                    }
                }

                Intent event_i = new Intent(EVENT_BLE_CONNECTED);
                event_i.putExtra(EXTRA_IDENTIFY_CODE, String.format("%d", BP01.this.hashCode()));
                LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(event_i);
            }
            else if (BluetoothController.ACTION_GATT_DISCONNECTED.equals(action)) {
                // In automation mode a disconnect immediately starts a new scan, which is why
                // Disconnect leads straight into scanning.
                if ( mWorkingMode == WORKING_MODE.AUTO ){
                    Scan();

                    if ( mDebugMode ){
                        Log.d(LOG_TAG, "Disconnect, rescan again");
                    }
                }

                // A running keep-alive is stopped even when keep-alive has been switched off since.
                synchronized ( BP01.this ){
                    if ( mKeepAliveTimer != null ){
                        mKeepAliveTimer.cancel();
                        mKeepAliveTimer = null;
                    }
                }

                Intent event_i = new Intent(EVENT_BLE_DISCONNECTED);
                event_i.putExtra(EXTRA_IDENTIFY_CODE, String.format("%d", BP01.this.hashCode()));
                LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(event_i);
            }
            else if (BluetoothController.ACTION_GATT_SERVICES_DISCOVERED.equals(action) ){
                Intent event_i = new Intent(EVENT_BLE_SERVICES_DISCOVERED);
                event_i.putExtra(EXTRA_IDENTIFY_CODE, String.format("%d", BP01.this.hashCode()));
                LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(event_i);
            }
            else if (BluetoothController.ACTION_DATA_AVAILABLE.equals(action) ){
                Intent event_i = null;
                byte[] data = intent.getByteArrayExtra(BluetoothController.EXTRA_DATA);

                if( mDebugMode ) {
                    if (data != null && data.length > 0) {
                        final StringBuilder stringBuilder = new StringBuilder(data.length);
                        for (byte byteChar : data)
                            stringBuilder.append(String.format("%02X ", byteChar));

                        Log.d(LOG_TAG, new String(data) + "\n" + stringBuilder.toString());
                    }
                }

                // Replies to the keep-alive status read are dropped here so they never reach the
                // data pool or raise a data-available event. So is data with no request queued: a
                // reply after the command timeout flushed the queue, or an unasked notification.
                Integer head = mqData.peek();
                if( !mKeepAliveAction && head != null ){
                    // The head is only peeked here, not removed. It is removed on
                    // DATA_TRANSFER_FINISHED, so several DATA_AVAILABLE packets for one request,
                    // as with a measurement, all map to the same type.
                    int dataType = head;
                    if ( mDebugMode ){
                        Log.d(LOG_TAG, String.format("P : %d", dataType));
                    }

                    // When this is the last outstanding request, the command timeout stops
                    // clearing the queue if it fires later.
                    if ( mqData.size() == 1 ){
                        mTimeoutON = false;
                    }

                    // Measurement packets arrive repeatedly during one measurement, so they are
                    // appended rather than stored in a single slot. While keep-alive is on, each
                    // packet also pushes it back so the periodic status read does not interleave
                    // with the stream.
                    if ( dataType == DATA_MEASUREMENT ){
                        mMeasurementPool.add(data);
                        if ( mKeepAliveON ){
                            ReStartKeepAliveTimer();
                        }
                    }
                    else{
                        // Every non-measurement reply overwrites its own slot, keyed by the type
                        // at the head of the queue. Because the queue is matched to replies purely
                        // by order, a reply for one request lands in the slot of whatever request
                        // is still at the head.
                        mDataPool.set(dataType, data);
                    }

                    event_i = new Intent(EVENT_BLE_DATA_AVAILABLE);
                    event_i.putExtra(EXTRA_IDENTIFY_CODE, String.format("%d", BP01.this.hashCode()));
                    LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(event_i);
                }
            }
            else if (BluetoothController.ACTION_DATA_TRANSFER_FINISHED.equals(action) ){
                if ( mDebugMode ){
                    Log.d(LOG_TAG, String.format("Q : %d - P : %d", mqData.size(), mqData.peek()));
                }

                // A keep-alive read consumes its queue entry silently. Any other finished transfer
                // removes the head and reports its type index as EXTRA_DATA_INDEX, which callers
                // pass to GetData; one with nothing queued reports nothing.
                if( mKeepAliveAction ){
                    mKeepAliveAction = false;
                    mqData.poll();
                }
                else if ( mqData.peek() != null ){
                    Intent event_i = new Intent(EVENT_DATA_RECEIVE_COMPLETE);
                    event_i.putExtra(EXTRA_IDENTIFY_CODE, String.format("%d", BP01.this.hashCode()));
                    event_i.putExtra(EXTRA_DATA_INDEX, mqData.poll());
                    LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(event_i);
                }

                // A keep-alive read or any finished transfer reschedules the keep-alive, so it
                // fires only after KEEP_ALIVE_PERIOD of idle link.
                if ( mKeepAliveON ){
                    ReStartKeepAliveTimer();
                }
            }
        }
    };

    /**
     * <h1>Constructor</h1>
     * Must be executed before the PowerON() called.
     */
    public BP01(){
        // The instance starts in NORMAL mode. Automation mode only takes effect once PowerON(true)
        // registers the receiver.
        mControllerInst = new BluetoothController();
        // The preferences file is named after the class, so every BP01 instance shares the same
        // stored last address.
        mPreferencesName      = BP01.class.getName().toUpperCase(Locale.ENGLISH);
        mWorkingMode = WORKING_MODE.NORMAL;     // Default mode

        // Initial data pool
        for ( int i = 0 ; i < BP_DATA_TYPE.ALL.ordinal(); i++ ){
            mDataPool.add(null);

            if ( i == BP_DATA_TYPE.TIME_FILTER.ordinal() ){
                break;
            }
        }
        Log.i(LOG_TAG, "Data count : " + mDataPool.size());
    }

    /**
     * <h1>Internal function</h1>
     * This function should be invoked by every read API, or will cause output data unsynchronized
     */
    private synchronized void CommandRoutine(){
        // Every read API must call this after queueing its type. It restarts the 3 s window, so
        // the window always counts from the most recent request rather than the first.
        mTimeoutON = true;       // Start timeout process

        // A Timer cannot be rescheduled after cancel, so a new Timer is created in both branches.
        if( mCmdTimeoutTimer == null ){
            mCmdTimeoutTimer = new Timer();
            mCmdTimeoutTimer.schedule(new CmdTimeoutTask(), COMMAND_TIMEOUT_TIME);
        }
        else{
            mCmdTimeoutTimer.cancel();
            mCmdTimeoutTimer = new Timer();
            mCmdTimeoutTimer.schedule(new CmdTimeoutTask(), COMMAND_TIMEOUT_TIME);
        }
    }

    /**
     * <h1>Start connect to device</h1>
     * The address is stored as the last connected address.
     * @param Addr Device MAC address.
     */
    public void Connect(String Addr){
        mControllerInst.ConnectGATT(Addr);

        SharedPreferences sp = AppCall.GetInstance().getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
        // The address is stored in upper case, while mBLEAddr keeps the caller's spelling.
        sp.edit().putString(LAST_CONNECTED_ADDR, Addr.toUpperCase(Locale.ENGLISH)).commit();
    }

    /**
     * <h1>Disconnect the device</h1>
     * In automation mode, this function cause the scan procedure operate immediately.
     */
    public void Disconnect(){
        mControllerInst.DisconnectGATT();
    }

    /**
     * <h1>Automation working mode</h1>
     * If this parameter is enabled, the PowerON must set to true, or it will never work.
     * @param Enable true to enable this function, vice versa.
     */
    public void EnableAutoWorking(boolean Enable){
        if ( Enable ){
            mWorkingMode = WORKING_MODE.AUTO;
        }
        else{
            mWorkingMode = WORKING_MODE.NORMAL;
        }
    }

    /**
     * <h1>Enable the bluetooth adapter</h1>
     * Set the false parameter value  to disable the bluetooth adapter.
     * @param Enable true to enable bluetooth, vice versa.
     */
    public void EnableBluetooth(boolean Enable){
        mControllerInst.EnableBluetooth(Enable);
    }

    /**
     * <h1>Enable keep alive function</h1>
     * This function uses password status query packet as keep alive packet to promise the connection normal.
     * @param Enable true to enable keep alive function, vice versa.
     */
    public void EnableKeepAlive(boolean Enable){
        if ( Enable ){
            mKeepAliveON = true;
        }
        else{
            mKeepAliveON = false;
        }
    }

    /**
     * <h1>Read connected device appearance</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetAppearance(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetAppearance ...");
        }
        return false;
    }

    /**
     * <h1>Get desire device name from cache</h1>
     * @param Addr Retrived MAC address from scan result or retrieve by GetPairedDevice.
     * @return name of the assigned device address.
     */
    public String GetBleName(String Addr){
        return mControllerInst.GetName(Addr);
    }

    /**
     * <h1>Get data by index</h1>
     * Retrieve the data packet by DATA_XX index
     * @param index Use the DATA_XX index to retrieve desire packet
     * @return result byte format packet or null
     */
    public byte[] GetData(int index){
        // The index must be one of the DATA_ constants. A slot is null until its read completes,
        // and it is reset to null when a new read of that type starts.
        return mDataPool.get(index);
    }

    /**
     * <h1>Read date time attribute</h1>
     * @return true if successfully commanded the request to kit, Result should retrieve from broadcast action after request success.
     */
    public boolean GetDateTime(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetDateTime ...");
        }
        // Date time
        UUID ServiceUUID      = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID         = UUID.fromString(ATTR_DATE_TIME);

        // The slot is cleared before the read, so a caller polling GetData sees null until the new
        // reply arrives.
        mDataPool.set(BP_DATA_TYPE.DATE_TIME.ordinal(), null);
        boolean result = mControllerInst.ReadData(ServiceUUID, AttrUUID);

        // The type is only queued when the controller accepted the read. A rejected read leaves
        // the queue unchanged but the slot already cleared.
        if ( result ){
            mqData.add(BP_DATA_TYPE.DATE_TIME.ordinal());
            CommandRoutine();
        }
        return result;
    }

    /**
     * <h1>Read connected device name</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetDeviceName(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetDeviceName ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device firmware date</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetFirmwareVer(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetFirmwareVer ...");
        }
        return false;
    }

    /**
     * <h1>Construct broadcast intent filter</h1>
     * This function generate broadcast filter for broadcast receiver
     * @return Ready to use IntentFilter instance.
     */
    private final IntentFilter GetGATTIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(BluetoothController.ACTION_DEVICE_DISCOVERED);

        intentFilter.addAction(BluetoothController.ACTION_SCAN_TIMEOUT);
        intentFilter.addAction(BluetoothController.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothController.ACTION_DATA_TRANSFER_FINISHED);
        intentFilter.addAction(BluetoothController.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothController.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothController.ACTION_GATT_SERVICES_DISCOVERED);
        return intentFilter;
    }

    /**
     * <h1>Read connected device general attribute data</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetGeneralAttr(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetGeneralAttr ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device hardware date</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetHardwareVer(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetHardwareVer ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device manufacturer information</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetManufacturer(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetManufacturer ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device blood pressure measurement attribute</h1>
     * @return true if successfully commanded the request to kit, Result should retrieve from broadcast action after request success.
     */
    public boolean GetMeasurement() {
        if (mDebugMode) {
            Log.d(LOG_TAG, "GetMeasurement ...");
        }
        // Blood pressure measurement
        mMeasurementPool.clear();
        UUID ServiceUUID = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID = UUID.fromString(ATTR_MD1);

        // Predefine Config UUID
        final UUID ConfigUUID = UUID.fromString(GATTProfile.BASE_SERVICE.replace("*", GATTProfile.CLIENT_CHARACTERISTIC_CONFIGURATION));
        // Notification is first switched off, then switched back on after a short pause, so that
        // each call restarts the measurement stream.
        boolean result = mControllerInst.SetNotification(ServiceUUID, AttrUUID, ConfigUUID, false);

        if (result) {

            // The type is queued before notifications are re-enabled, so packets that arrive right
            // away already find MEASUREMENT at the head of the queue.
            mqData.add(BP_DATA_TYPE.MEASUREMENT.ordinal());
            CommandRoutine();

            try {
                // This blocks the calling thread for 300 ms between the off and on writes.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Confirm start notification
            result = mControllerInst.SetNotification(ServiceUUID, AttrUUID, ConfigUUID, true);
        }
        return result;
    }

    /**
     * <h1>Get measurement data by index</h1>
     * During measurement process, device sends data packet repeatedly, use this function again and again to retrieve the data.
     * @param index Packet sequence index.
     * @return result byte format packet
     */
    public byte[] GetMeasurementData(int index){
        // The index runs from 0 to GetMeasurementDataCount() - 1, in arrival order.
        return mMeasurementPool.get(index);
    }

    /**
     * <h1>Get measurement packet count</h1>
     * <p>During measurement process, device sends data packet repeatedly, BP01 class set according sequence to store the data.</p>
     * @return number of stored measurement packets.
     */
    public int GetMeasurementDataCount(){
        return mMeasurementPool.size();
    }

    /**
     * <h1>Read connected device model number</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetModelNum(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetModelNum ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device new password</h1>
     * @return true if successfully commanded the request to kit, Result should retrieve from broadcast action after request success.
     */
    public boolean GetNewPassword(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetNewPassword ...");
        }
        // password
        UUID ServiceUUID	  = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID	      = UUID.fromString(ATTR_NEW_PASSWORD);

        mDataPool.set(BP_DATA_TYPE.NEW_PASSWORD.ordinal(), null);
        boolean result = mControllerInst.ReadData(ServiceUUID, AttrUUID);

        if ( result ){
            mqData.add(BP_DATA_TYPE.NEW_PASSWORD.ordinal());
            CommandRoutine();
        }
        return result;
    }

    /**
     * <h1>Get last connected devide address</h1>
     * @return MAC address of the device, null if never paired another device.
     */
    public String GetPairedDevice(){
        SharedPreferences sp = AppCall.GetInstance().getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
        return sp.getString(LAST_CONNECTED_ADDR, null);
    }

    /**
     * <h1>Get default password</h1>
     * @return true if successfully commanded the request to kit, Result should retrieve from broadcast action after request success.
     */
    public boolean GetPassword(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetPassword ...");
        }
        // password
        UUID ServiceUUID	  = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID	      = UUID.fromString(ATTR_PASSWORD);

        mDataPool.set(BP_DATA_TYPE.PASSWORD.ordinal(), null);
        boolean result = mControllerInst.ReadData(ServiceUUID, AttrUUID);

        if ( result ){
            mqData.add(BP_DATA_TYPE.PASSWORD.ordinal());
            CommandRoutine();
        }
        return result;
    }

    /**
     * <h1>Read connected device password status</h1>
     * @return true if successfully commanded the request to kit, Result should retrieve from broadcast action after request success.
     */
    public boolean GetPasswordStatus(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetPasswordStatus ...");
        }
        UUID ServiceUUID	  = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID	      = UUID.fromString(ATTR_PASSWORD_STATUS);

        mDataPool.set(BP_DATA_TYPE.PASSWORD_STATUS.ordinal(), null);
        boolean result = mControllerInst.ReadData(ServiceUUID, AttrUUID);

        if ( result ){
            mqData.add(BP_DATA_TYPE.PASSWORD_STATUS.ordinal());
            CommandRoutine();
        }
        return result;
    }

    /**
     * <h1>Read connected device privacy flag</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetPrivacy(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetPrivacy ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device reconnection address</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetReconnectionAddr(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetReconnectionAddr ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device reconnection parameter</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetReconnectionPara(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetReconnectionPara ...");
        }
        return false;
    }

    /**
     * <h1>Get connected device serial number</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetSerialNum(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetSerialNum ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device software information</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetSoftwareVer(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetSoftwareVer ...");
        }
        return false;
    }

    /**
     * <h1>Read connected device system data</h1>
     * @deprecated Not supported.
     * @return always false.
     */
    @Deprecated
    public boolean GetSystemID(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetSystemID ...");
        }
        return false;
    }

    /**
     * <h1>Read user data by ID</h1>
     * Used with ID_XX definition to retrieve desire user data.
     * @param UserID Pre-defined definitions are ID_USER1 ~ ID_USER4
     * @return true if successfully commanded the request to kit, Result should retrieve from broadcast action after request success.
     */
    public boolean GetUserInfo(int UserID){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "GetUserInfo ...");
        }
        boolean result          = false;
        UUID ServiceUUID        = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID           = null;
        // This stays -1 for an unknown ID. In that case AttrUUID is null and no read is sent.
        int dataIndex           = -1;

        // User IDs 1 to 4 map to pool indexes PERSONAL1 to PERSONAL4, which are 6 to 9.
        switch(UserID){
            case ID_USER1:
                AttrUUID = UUID.fromString(ATTR_USER1);
                dataIndex = BP_DATA_TYPE.PERSONAL1.ordinal();

                break;

            case ID_USER2:
                AttrUUID = UUID.fromString(ATTR_USER2);
                dataIndex = BP_DATA_TYPE.PERSONAL2.ordinal();
                break;

            case ID_USER3:
                AttrUUID = UUID.fromString(ATTR_USER3);
                dataIndex = BP_DATA_TYPE.PERSONAL3.ordinal();
                break;

            case ID_USER4:
                AttrUUID = UUID.fromString(ATTR_USER4);
                dataIndex = BP_DATA_TYPE.PERSONAL4.ordinal();
                break;

            default:
                Log.w(LOG_TAG, "Invalid user id");
                break;
        }

        if ( AttrUUID != null ){

            mDataPool.set(dataIndex, null);
            result = mControllerInst.ReadData(ServiceUUID, AttrUUID);

            if ( result ){
                mqData.add(dataIndex);
                CommandRoutine();
            }
        }
        return result;
    }

    /**
     * <h1>Check Bluetooth LE support</h1>
     * React by the return value if the device is support to bluetooth LE or not.
     * @return true is BLE is ready to use, vice versa.
     */
    public boolean IsBLESupport(){
        return AppCall.GetInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * <h1>Confirm bluetooth adapter state.</h1>
     * @return true is bluetooth adapter enabled, vice versa.
     */
    public boolean IsBluetoothOn(){
        return mControllerInst.IsBluetoothOn();
    }

    /**
     * <h1>Get device connect state.</h1>
     * @return Connection state of the device
     */
    public boolean IsConnected(){
        return mControllerInst.IsConnected();
    }

    /**
     * <h1>Get power state of the device.</h1>
     * @return true if in power on state
     */
    public boolean IsPowerON(){
        return mPowerON;
    }

    /**
     * <h1>Get device setup state</h1>
     * @return true if a last connected address is stored.
     */
    public boolean IsSetup(){
        SharedPreferences sp = AppCall.GetInstance().getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);

        if (sp.getString(LAST_CONNECTED_ADDR, null) == null){
            return false;
        }
        return true;
    }

    /**
     * <h1>Pair device to the instance</h1>
     * Each object can only talked with one device.
     * @param Addr Device MAC address, null or empty to use the last connected address.
     */
    public void Pairing(String Addr){
        // A null or empty address falls back to the stored last address. If none is stored,
        // nothing is connected and the target becomes null.
        if ( Addr == null || Addr.isEmpty() ){
            SharedPreferences sp = AppCall.GetInstance().getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
            Addr = sp.getString(LAST_CONNECTED_ADDR, null);
        }
        mBLEAddr = Addr;

        if ( mBLEAddr != null ){
            Connect(mBLEAddr);
        }
        else{
            Log.w(LOG_TAG, "Target adderss is null.");
        }
    }

    /**
     * <h1>Power on the device</h1>
     * Registers the event receiver; in automation mode scanning starts as well.
     * @param On true if want to start work, vice versa.
     */
    public void PowerON(boolean On){
        if ( On ){
            // Events are only handled while powered on. Registering twice or unregistering without
            // registering is left to LocalBroadcastManager.
            LocalBroadcastManager.getInstance(AppCall.GetInstance()).registerReceiver(mWatchDog, GetGATTIntentFilter());

            if ( mWorkingMode == WORKING_MODE.AUTO ){
                // Automation mode switches Bluetooth on itself before scanning.
                if ( !mControllerInst.IsBluetoothOn() ){
                    mControllerInst.EnableBluetooth(true);
                }

                mControllerInst.ScanLEDevice(null, true);
            }
            mPowerON = true;

            Log.i(LOG_TAG, "BP switch to ON");

            if ( mDebugMode  && mWorkingMode == WORKING_MODE.AUTO){
                Log.d(LOG_TAG, "Power on, auto scan");
            }
        }
        else{
            LocalBroadcastManager.getInstance(AppCall.GetInstance()).unregisterReceiver(mWatchDog);

            if ( mWorkingMode == WORKING_MODE.AUTO ){

                // Only automation mode disconnects and stops scanning on power off. In normal mode
                // the link is left as it is.
                if( mControllerInst.IsConnected() ){
                    mControllerInst.DisconnectGATT();
                }
                mControllerInst.ScanLEDevice(null, false);
            }

            if( mKeepAliveTimer != null ){
                StopKeepAlive();
            }

            mPowerON = false;

            Log.i(LOG_TAG, "BP switch to OFF");
        }
    }

    /**
     * <h1>Re-set the keep alive process time</h1>
     * Called by system, or user can also call.
     */
    public void ReStartKeepAliveTimer(){
        // The flag is cleared first so that a keep-alive still in progress does not swallow the
        // next real reply.
        mKeepAliveAction = false;
        StartKeepAlive();
    }

    /**
     * <h1>Reset the instance</h1>
     * Erase the save file if it was set any pre-address.
     */
    public void Rest(){
        SharedPreferences sp = AppCall.GetInstance().getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
        // Storing null for the key leaves IsSetup and GetPairedDevice reporting no device.
        sp.edit().putString(LAST_CONNECTED_ADDR, null).commit();

        mBLEAddr = null;
    }

    /**
     * <h1>Start BLE device scan</h1>
     */
    public void Scan(){
        mControllerInst.ScanLEDevice(null, true);
    }

    /**
     * <h1>Set target device address</h1>
     * Assign target address, vice versa.
     */
    public void SetAddress(String Addr){
        mBLEAddr = Addr;
    }

    /**
     * <h1>Write date time to device</h1>
     * Write date time
     */
    public boolean SetDateTime(byte[] data){
        UUID ServiceUUID	  = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID	      = UUID.fromString(ATTR_DATE_TIME);
        return mControllerInst.WriteData(ServiceUUID, AttrUUID, data);
    }

    /**
     * <h1>Write date time filter to device</h1>
     * Write date time filter
     */
    public boolean SetDateTimeFilter(byte[] data){
        UUID ServiceUUID	  = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID	      = UUID.fromString(ATTR_DATE_TIME_FILTER);
        return mControllerInst.WriteData(ServiceUUID, AttrUUID, data);
    }

    /**
     * <h1>Set database default MAC address</h1>
     * @param Addr Captured address from scan result.
     */
    public void SetDefaultAddr(String Addr){
        SharedPreferences sp = AppCall.GetInstance().getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
        // Unlike Connect, the address is stored exactly as given, with no change of case.
        sp.edit().putString(LAST_CONNECTED_ADDR, Addr).commit();
    }

    /**
     * <h1>Write new password to device</h1>
     * Write new password
     */
    public boolean SetNewPassword(byte[] data){
        UUID ServiceUUID	  = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID	      = UUID.fromString(ATTR_NEW_PASSWORD);
        return mControllerInst.WriteData(ServiceUUID, AttrUUID, data);
    }

    /**
     * <h1>Write default password to device</h1>
     * Write default password
     */
    public boolean SetPassword(byte[] data){
        UUID ServiceUUID	  = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID	      = UUID.fromString(ATTR_PASSWORD);
        return mControllerInst.WriteData(ServiceUUID, AttrUUID, data);
    }

    /**
     * <h1>Write user data to device</h1>
     * @param UserID Use the pre-defined ID_USER1 ~ ID_USER4
     */
    public boolean SetUserInfo(int UserID, byte[] data){
        // Writes are not queued and do not start the command timeout, so no DATA_AVAILABLE reply
        // is expected from them.
        boolean result          = false;
        UUID ServiceUUID        = UUID.fromString(AOI_BPM_SERVICE);
        UUID AttrUUID           = null;

        switch(UserID){
            case ID_USER1:
                AttrUUID = UUID.fromString(ATTR_USER1);
                break;

            case ID_USER2:
                AttrUUID = UUID.fromString(ATTR_USER2);
                break;

            case ID_USER3:
                AttrUUID = UUID.fromString(ATTR_USER3);
                break;

            case ID_USER4:
                AttrUUID = UUID.fromString(ATTR_USER4);
                break;

            default:
                Log.w(LOG_TAG, "Invalid user id");
                break;
        }

        if ( AttrUUID != null ){
            result = mControllerInst.WriteData(ServiceUUID, AttrUUID, data);
        }

        return result;
    }

    /**
     * <h1>Start keep alive timer</h1>
     * Called by system, or user can also call.
     */
    public synchronized void StartKeepAlive(){
        if ( mDebugMode ){
            Log.d(LOG_TAG, "Start keep alive timer");
        }
        // A Timer cannot be reused after cancel, so the old one is cancelled and a new one is
        // created. This leaves exactly one pending keep-alive.
        if ( mKeepAliveTimer != null ){
            mKeepAliveTimer.cancel();
        }

        mKeepAliveTimer = new Timer();
        mKeepAliveTimer.schedule(new KeepAliveTask(), KEEP_ALIVE_PERIOD);
    }

    /**
     * <h1>Stop keep alive timer</h1>
     * Called by system, or user can also call.
     */
    public synchronized void StopKeepAlive(){
        if ( mKeepAliveTimer != null ){
            mKeepAliveTimer.cancel();
        }
        mKeepAliveTimer = null;
    }

    /**
     * <h1>Stop scan procedure</h1>
     */
    public void StopScan(){
        mControllerInst.ScanLEDevice(null, false);
    }
}
