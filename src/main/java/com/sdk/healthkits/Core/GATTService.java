/*
 * Runs one Bluetooth Low Energy GATT client connection inside an Android Service and reports what
 * happens through local broadcasts. Init must succeed first to obtain the adapter, then Connect
 * creates or reuses a BluetoothGatt bound to mGattCB. The callback tracks mGattState, starts
 * service discovery once connected, and posts connection, discovery and data actions through
 * LocalBroadcastManager. Read results and notified values carry their raw bytes in EXTRA_DATA.
 * ReadData and SetNotification need discovery to have completed, and bound clients reach the
 * instance through LocalBinder.
 */
package com.sdk.healthkits.Core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sdk.AppCall;

import java.util.UUID;

public class GATTService extends Service
{
	private final String LOG_TAG="[GATTService]";

	public enum GATT_STATE
	{
		DISCONNECTED,
		CONNECTING,
		CONNECTED
	}

	public final static String ACTION_GATT_CONNECTED="com.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED="com.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED="com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE="com.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA="com.bluetooth.le.EXTRA_DATA";

	/**
	 * mPairedAddr and mGattInst together decide whether Connect can reuse a client. They are
	 * replaced together when a new device address is used.
	 */
	private String			mPairedAddr=null;
	private boolean			mbInit=false;
	private boolean			mbNotifyON=false;
	private GATT_STATE		mGattState=GATT_STATE.DISCONNECTED;
	private BluetoothAdapter mBlueAdt=null;
	private BluetoothGatt	mGattInst=null;
    private final IBinder mBinder = new LocalBinder();

	/**
	 * BluetoothGatt invokes these methods on a binder thread, not the main thread, so the
	 * broadcasts they send are posted from that thread.
	 */
	private final BluetoothGattCallback mGattCB=new BluetoothGattCallback()
	{
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
		{
			SendBroadcast(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			if (status==BluetoothGatt.GATT_SUCCESS)
			{
				SendBroadcast(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState==BluetoothProfile.STATE_CONNECTED)
			{
				Log.d(LOG_TAG,"Connected to GATT server.");
				mGattState=GATT_STATE.CONNECTED;
				SendBroadcast(ACTION_GATT_CONNECTED);
		        // discoverServices is called inside the log argument. It still runs for its side
		        // effect, so removing this log line would stop ACTION_GATT_SERVICES_DISCOVERED
		        // from ever arriving.
		        Log.d(LOG_TAG, "Attempting to start service discovery:"+ mGattInst.discoverServices());
			}
			else
			{
				// Intermediate states are ignored, and the status code is not examined, so a
				// failed connection that ends in STATE_DISCONNECTED is reported the same way as a
				// normal disconnect.
				if (newState==BluetoothProfile.STATE_DISCONNECTED)
				{
					Log.d(LOG_TAG,"Disconnected from GATT server.");
					mGattState=GATT_STATE.DISCONNECTED;
					SendBroadcast(ACTION_GATT_DISCONNECTED);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status==BluetoothGatt.GATT_SUCCESS)
			{
				SendBroadcast(ACTION_GATT_SERVICES_DISCOVERED);
			} 
			else 
			{
				Log.w(LOG_TAG,"onServicesDiscovered received: "+status);
			}
		}
	};

	/**
	 * Returns true when a connection attempt was started, not when the link is up.
	 * ACTION_GATT_CONNECTED signals the latter. Init must have set mBlueAdt before this runs.
	 */
	public boolean Connect(String PairedAddress)
	{
		boolean bSuccess=true;
		
		// For the same address with an existing client, connect() reconnects the old client
		// instead of creating a new one.
		if (mPairedAddr!=null&&PairedAddress.equals(mPairedAddr)&&mGattInst!=null)
		{
			Log.d(LOG_TAG,"Trying to use an existing mBluetoothGatt for connection.");
			if (mGattInst.connect()==true)
			{
				mGattState=GATT_STATE.CONNECTING;
			}
			else
			{
				bSuccess=false;
			}
		} 
		else
		{
			BluetoothDevice device=mBlueAdt.getRemoteDevice(PairedAddress);
			if (device==null)
			{
				bSuccess=false;
				Log.w(LOG_TAG,"Device not found.  Unable to connect.");
			} 
			else 
			{
				// A client still held for another address is closed first, which releases its link.
				if (mGattInst!=null)
				{
					mGattInst.close();
				}
				mPairedAddr=PairedAddress;
				// autoConnect is false, so this is a direct connection attempt rather than a
				// background wait for the device to appear.
				mGattInst=device.connectGatt(this,false,mGattCB);
				mGattState=GATT_STATE.CONNECTING;
				Log.d(LOG_TAG,"Trying to create a new connection.");
			}
		}
		return bSuccess;
	}

	public void DeInit()
	{
		// The GATT client is disconnected and closed, so its link and stack resources are released.
		if (mGattInst!=null)
		{
			mGattInst.disconnect();
			mGattInst.close();
			mGattInst=null;
		}
		mBlueAdt=null;
		mbInit=false;
	}

	/**
	 * Returns false, leaving mbInit false, when either the manager or the adapter is unavailable.
	 */
	public boolean Init()
	{
		mbInit=true;

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
		{ 
			BluetoothManager bluetooth_mgr=(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

			if (bluetooth_mgr==null)
			{
				mbInit=false;
				Log.w(LOG_TAG,"Unable to initialize BluetoothManager.");
			} 
			else
			{
				mBlueAdt=bluetooth_mgr.getAdapter();

				if (mBlueAdt==null)
				{
					mbInit=false;
					Log.w(LOG_TAG,"Unable to obtain a BluetoothAdapter.");
				}
			}
		} 
		else
		{
			mBlueAdt=BluetoothAdapter.getDefaultAdapter();
			if (mBlueAdt==null)
			{
				mbInit=false;
				Log.w(LOG_TAG,"Unable to obtain a BluetoothAdapter.");
			}
		}
		return mbInit;
	}

	@Override
	public void onDestroy()
	{
		DeInit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * The result arrives later through onCharacteristicRead as ACTION_DATA_AVAILABLE, and only if
	 * the read succeeds. getService finds services only after discovery has completed.
	 */
	public void ReadData(UUID Service,UUID Attr)
	{
		BluetoothGattCharacteristic attr=mGattInst.getService(Service)
							.getCharacteristic(Attr);
		mGattInst.readCharacteristic(attr);
	}

	private void SendBroadcast(final String action)
	{
		final Intent intent=new Intent(action);

		LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(intent);
	}

	private void SendBroadcast(final String action,final BluetoothGattCharacteristic characteristic)
	{
		final Intent intent=new Intent(action);
		final byte[] data=characteristic.getValue();
		intent.putExtra(EXTRA_DATA,data);

		LocalBroadcastManager.getInstance(AppCall.GetInstance()).sendBroadcast(intent);
	}

	/**
	 * Notification is enabled locally first, then the configuration descriptor is written to the
	 * peripheral. Enabling writes the indication value, not the notification value, and the
	 * disable value switches off both kinds.
	 */
	public void SetNotification(UUID Service,UUID Attr,UUID Config,boolean enabled)
	{
		BluetoothGattCharacteristic attr=mGattInst.getService(Service)
						  .getCharacteristic(Attr);
	    
		mGattInst.setCharacteristicNotification(attr,enabled);
		mbNotifyON=enabled;

		BluetoothGattDescriptor descriptor=attr.getDescriptor(Config);
	    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
	                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	    mGattInst.writeDescriptor(descriptor);
	}

	/**
	 * The characteristic's value must be set before this call. No write-completion callback is
	 * handled here, so nothing is broadcast for writes.
	 */
	public void WriteData(BluetoothGattCharacteristic Attr)
	{
		mGattInst.writeCharacteristic(Attr);
	}

    /**
     * GetGATTInst is package-private, so only code in this package can reach the service through
     * the binder returned by onBind.
     */
    public class LocalBinder extends Binder
	{
        GATTService GetGATTInst()
		{
            return GATTService.this;
        }
    }
}
