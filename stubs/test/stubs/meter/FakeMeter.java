/*
 * Stand-in for the BLE blood-pressure meter that the app reads through com.sdk.healthkits (BP01,
 * BluetoothController, GATTService): a device advertising as "AVE-2000" with one GATT service, run
 * inside Robolectric 4.18.1 on its Bluetooth shadows. It keeps its own access code, four user
 * birthdays and stored 16-byte records, and answers only what is asked, in order
 * (../shared/spec/meter-and-nfc.md):
 *   PASSWORD write, then PASSWORD_STATUS read: byte 0 bit 0 set = the last code written does not match.
 *   NEW_PASSWORD write: becomes the code when the last PASSWORD written matched.
 *   DATE_TIME read: the meter's clock, [year lo, year hi, month, day, hour, minute, second].
 *   DATE_TIME_FILTER write, the same 7 bytes: the earliest record time to send.
 *   USER1..USER4 read: [year lo, year hi, month, day] of that user's birthday, year 0 = none.
 *   2902 descriptor of MD1 set to indicate: each record at or after the filter, one indication
 *   every INTERVAL ms. Code check and filter last for one connection.
 * Timing: reads, writes and disconnect answer at once (Robolectric's shadows); the connection and
 * the scan results are posted to the main looper; advertising and indications run on real-time
 * timers. A test waits real time while idling the main looper.
 * Use: new FakeMeter("1234").birthday(1, "1960/5/1").record(...).install(); stop() at the end.
 */
package stubs.meter;

import static org.robolectric.Shadows.shadowOf;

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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class FakeMeter {
	public static final String NAME = "AVE-2000";
	public static final String DEFAULT_ADDRESS = "C0:11:22:33:44:55";
	/** Milliseconds between two record indications, under the app's 1 s end-of-transfer gap. */
	public static final int INTERVAL = 200;
	/** Milliseconds between two advertisements while not connected. */
	public static final int ADVERTISING = 300;

	static final UUID SERVICE = UUID.fromString("2E514660-30F4-11E5-9320-0002A5D5C51B");
	static final UUID DATE_TIME = UUID.fromString("6E817700-30F4-11E5-9EEC-0002A5D5C51B");
	static final UUID DATE_TIME_FILTER = UUID.fromString("CCC9B940-E6A6-11E5-9EFD-0002A5D5C51B");
	static final UUID MD1 = UUID.fromString("49A66D80-30F6-11E5-8BA8-0002A5D5C51B");
	static final UUID NEW_PASSWORD = UUID.fromString("27566080-E6A6-11E5-BD7F-0002A5D5C51B");
	static final UUID PASSWORD = UUID.fromString("C257E280-E6A5-11E5-ADA5-0002A5D5C51B");
	static final UUID PASSWORD_STATUS = UUID.fromString("1ADCB660-E6A6-11E5-AA15-0002A5D5C51B");
	static final UUID[] USERS = {UUID.fromString("0AB5A540-30F7-11E5-A2E7-0002A5D5C51B"),
			UUID.fromString("2243EB40-30F7-11E5-B9C6-0002A5D5C51B"), UUID.fromString("C8ECFD80-30FA-11E5-8457-0002A5D5C51B"),
			UUID.fromString("D23AE320-30FA-11E5-AF4F-0002A5D5C51B")};
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	private final String address;
	private String code;
	private final String[] birthdays = {"", "", "", ""};
	private final List<byte[]> records = new ArrayList<>();
	private String lastPassword;
	private long filter;
	private BluetoothDevice device;
	private Handler main;
	private Timer radio;
	private Timer sender;

	public FakeMeter(String code) {
		this(code, DEFAULT_ADDRESS);
	}

	/** address: upper-case "AA:BB:CC:DD:EE:FF", as the app compares addresses exactly. */
	public FakeMeter(String code, String address) {
		this.code = code;
		this.address = address;
	}

	/** user 1..4, birthday "yyyy/M/d" or "" for none. */
	public synchronized FakeMeter birthday(int user, String birthday) {
		birthdays[user - 1] = birthday;
		return this;
	}

	/** One stored record as the meter sends it, 16 bytes (layout of Table_AVE1100.PackData). */
	public synchronized FakeMeter record(byte[] record) {
		records.add(record.clone());
		return this;
	}

	/** A record of user 0..3, SYS/DIA in mmHg, AVI and API times ten, taken at time "yyyy/M/d H:m:s" (local). */
	public FakeMeter record(int user, int sys, int dia, int pulse, int avi10, int api10, String time) {
		String[] f = time.split("[/ :]");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(num(f[0]), num(f[1]) - 1, num(f[2]), num(f[3]), num(f[4]), num(f[5]));
		long t = c.getTimeInMillis() / 1000 - base();
		return record(new byte[] {(byte) user, 0, (byte) sys, (byte) (sys >> 8), (byte) dia, (byte) (dia >> 8), (byte) pulse,
				(byte) avi10, (byte) (avi10 >> 8), (byte) api10, (byte) (api10 >> 8),
				(byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24), 0});
	}

	public String getAddress() {
		return address;
	}

	public synchronized String getCode() {
		return code;
	}

	/** Turns Bluetooth on with BLE, puts the meter in range and starts advertising. */
	public FakeMeter install() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		main = new Handler(Looper.getMainLooper());
		final byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		final byte[] advert = new byte[5 + name.length];
		advert[0] = 2; advert[1] = 0x01; advert[2] = 0x06;     // flags: LE only
		advert[3] = (byte) (name.length + 1); advert[4] = 0x09; // complete local name
		System.arraycopy(name, 0, advert, 5, name.length);
		radio = new Timer("meter-advertising", true);
		radio.schedule(new TimerTask() {
			private volatile boolean posted;

			@Override
			public void run() {
				if (posted || !adapter.isEnabled() || shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
					return;
				}
				posted = true;
				main.post(() -> {
					posted = false;
					if (connected()) {
						return; // a connected meter does not advertise
					}
					for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
						cb.onLeScan(device, -60, advert);
					}
				});
			}
		}, 0, ADVERTISING);
		return this;
	}

	/** Out of range: the link drops (posted to the main looper), no more advertising or connections. */
	public void stop() {
		stopSending();
		if (radio != null) {
			radio.cancel();
			shadowOf(device).setGattConnectionInterceptor(null);
			for (final BluetoothGatt g : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
				main.post(() -> shadowOf(g).notifyDisconnection(address));
			}
		}
	}

	private boolean connected() {
		for (BluetoothGatt g : shadowOf(device).getBluetoothGatts()) {
			if (shadowOf(g).isConnected()) {
				return true;
			}
		}
		return false;
	}

	/** A central called connectGatt: serve the service and report the connection once it has returned. */
	private void accept(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt sg = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic(service, DATE_TIME, BluetoothGattCharacteristic.PROPERTY_READ);
		characteristic(service, DATE_TIME_FILTER, BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(service, NEW_PASSWORD, BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(service, PASSWORD, BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(service, PASSWORD_STATUS, BluetoothGattCharacteristic.PROPERTY_READ);
		for (UUID user : USERS) {
			characteristic(service, user, BluetoothGattCharacteristic.PROPERTY_READ);
		}
		BluetoothGattCharacteristic md1 = characteristic(service, MD1, BluetoothGattCharacteristic.PROPERTY_INDICATE);
		md1.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(md1);
		sg.setGattCallback(new Link(sg.getGattCallback()));
		main.post(() -> {
			if (!sg.isClosed()) {
				sg.notifyConnection(address);
			}
		});
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
			c.setValue(new byte[0]); // Robolectric answers a read only when a value is present
		}
		service.addCharacteristic(c);
		return c;
	}

	/** The answer to a read. */
	private synchronized byte[] read(UUID uuid) {
		if (PASSWORD_STATUS.equals(uuid)) {
			return new byte[] {(byte) (code.equals(lastPassword) ? 0 : 1)};
		}
		if (DATE_TIME.equals(uuid)) {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			return new byte[] {(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
					(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
		}
		for (int i = 0; i < USERS.length; i++) {
			if (USERS[i].equals(uuid)) {
				String[] f = birthdays[i].isEmpty() ? new String[] {"0", "0", "0"} : birthdays[i].split("/");
				int year = num(f[0]);
				return new byte[] {(byte) year, (byte) (year >> 8), (byte) num(f[1]), (byte) num(f[2])};
			}
		}
		return new byte[0];
	}

	/** A write of a characteristic. */
	private synchronized void write(UUID uuid, byte[] value) {
		if (PASSWORD.equals(uuid)) {
			lastPassword = new String(value, StandardCharsets.US_ASCII);
		} else if (NEW_PASSWORD.equals(uuid) && code.equals(lastPassword)) {
			code = new String(value, StandardCharsets.US_ASCII);
		} else if (DATE_TIME_FILTER.equals(uuid) && value.length >= 7) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set((value[0] & 0xff) | (value[1] & 0xff) << 8, (value[2] & 0xff) - 1, value[3] & 0xff, value[4] & 0xff,
					value[5] & 0xff, value[6] & 0xff); // lenient: second 60 is the next minute
			filter = c.getTimeInMillis() / 1000 - base();
		}
	}

	/** Indications on: the records at or after the filter, one every INTERVAL ms. */
	private void send(final BluetoothGatt gatt, final BluetoothGattCallback app, final BluetoothGattCharacteristic md1) {
		final List<byte[]> due = new ArrayList<>();
		synchronized (this) {
			for (byte[] r : records) {
				if (time(r) >= filter) {
					due.add(r.clone());
				}
			}
		}
		final Timer timer = new Timer("meter-indications", true);
		synchronized (this) {
			stopSending();
			sender = timer;
		}
		timer.schedule(new TimerTask() {
			private int next;

			@Override
			public void run() {
				if (next >= due.size() || !shadowOf(gatt).isConnected()) {
					timer.cancel();
					return;
				}
				byte[] r = due.get(next++);
				md1.setValue(r);
				app.onCharacteristicChanged(gatt, md1, r);
			}
		}, INTERVAL, INTERVAL);
	}

	private synchronized void stopSending() {
		if (sender != null) {
			sender.cancel();
			sender = null;
		}
	}

	/** Seconds since 2000-01-01 00:00 local, bytes 11..14 of a record, little-endian. */
	private static long time(byte[] r) {
		return (r[11] & 0xffL) | (r[12] & 0xffL) << 8 | (r[13] & 0xffL) << 16 | (r[14] & 0xffL) << 24;
	}

	private static long base() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000, 0, 1, 0, 0, 0);
		return c.getTimeInMillis() / 1000;
	}

	private static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	/** Sits between Robolectric's gatt and the app's callback: the meter's side of each operation. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				synchronized (FakeMeter.this) {
					lastPassword = null;
					filter = 0;
				}
			} else {
				stopSending();
			}
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			byte[] answer = read(c.getUuid());
			c.setValue(answer);
			app.onCharacteristicRead(gatt, c, answer, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			write(c.getUuid(), c.getValue());
			app.onCharacteristicWrite(gatt, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			if (CCC.equals(d.getUuid()) && MD1.equals(d.getCharacteristic().getUuid())) {
				if (d.getValue() != null && d.getValue().length > 0 && (d.getValue()[0] & 0x02) != 0) {
					send(gatt, app, d.getCharacteristic());
				} else {
					stopSending();
				}
			}
			app.onDescriptorWrite(gatt, d, status);
		}
	}
}
