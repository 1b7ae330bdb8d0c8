/*
 * Runs GATTService, BP01 and BluetoothController under Robolectric against FakeMeter instances
 * that are installed at the start and stopped in each finally block. Outcomes are read two ways:
 * link and BP01 events arrive as LocalBroadcastManager actions collected into lists in arrival
 * order, and the shadows show whether every GATT client opened on a meter was closed or whether a
 * scan callback is still registered. Waits either poll with TestApp.waitFor or advance the main
 * looper's clock, so timeouts are checked without real delay except where real time is the point.
 */
package com.sdk.healthkits.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sdk.healthkits.BloodPressure.BP01;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.meter.FakeMeter;
import torvinor.apk.TestApp;

@RunWith(RobolectricTestRunner.class)
public class GATTServiceTest {

	/** LocalBroadcastManager keeps one instance for the JVM: the receivers that earlier tests left registered are dropped. */
	@Before
	public void dropOldReceivers() {
		// The field name must match the library's private static field; a fresh manager has no
		// receivers, so the events counted below come only from the current test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Test
	public void boundServiceConnectsAndRelaysLinkEvents() {
		// Actions are kept in arrival order, so the assertions below check order as well as count.
		final List<String> events = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter(GATTService.ACTION_GATT_CONNECTED);
		filter.addAction(GATTService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(GATTService.ACTION_GATT_DISCONNECTED);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		lbm.registerReceiver(receiver, filter);
		FakeMeter meter = new FakeMeter("1234").install();
		try {
			Intent bind = new Intent(RuntimeEnvironment.getApplication(), GATTService.class);
			GATTService.LocalBinder binder = (GATTService.LocalBinder) Robolectric.buildService(GATTService.class, bind).create().get().onBind(bind);
			GATTService service = binder.GetGATTInst();
			// Init is checked before Connect; the test stops at the first false return.
			assertTrue(service.Init());
			assertTrue(service.Connect(meter.getAddress()));
			// Waits up to 2000 ms for exactly two events, then checks that they are connected
			// followed by services discovered.
			assertTrue(TestApp.waitFor(2000, () -> events.size() == 2));
			assertEquals(Arrays.asList(GATTService.ACTION_GATT_CONNECTED, GATTService.ACTION_GATT_SERVICES_DISCOVERED), events);

			meter.stop(); // out of range: the link drops
			assertTrue(TestApp.waitFor(2000, () -> events.size() == 3));
			assertEquals(GATTService.ACTION_GATT_DISCONNECTED, events.get(2));
		} finally {
			// Runs on every path, so a failed assertion still stops the meter and drops the
			// receiver.
			meter.stop();
			lbm.unregisterReceiver(receiver);
		}
	}

	/** A client replaced by a connection to another meter, or left at the service's end or DeInit, is closed. */
	@Test
	public void replacedAndLeftClientsAreClosed() {
		FakeMeter a = new FakeMeter("1234").install();
		// A second meter with its own address, so the service has another device to switch to.
		FakeMeter b = new FakeMeter("5678", "C0:11:22:33:44:66").install();
		try {
			Intent bind = new Intent(RuntimeEnvironment.getApplication(), GATTService.class);
			ServiceController<GATTService> bound = Robolectric.buildService(GATTService.class, bind).create();
			GATTService service = ((GATTService.LocalBinder) bound.get().onBind(bind)).GetGATTInst();
			assertTrue(service.Init());
			assertTrue(service.Connect(a.getAddress()));
			TestApp.idle();
			// Connecting to b while a is linked must close every client opened on a, which
			// allClosed checks after the looper has run.
			assertTrue(service.Connect(b.getAddress()));
			TestApp.idle();
			assertTrue(allClosed(a));
			// Destroying the service must close b's client, the one still open.
			bound.destroy();
			assertTrue(allClosed(b));

			// BP01 (through BluetoothController) pairing another meter releases the first link
			BP01 bp = new BP01();
			bp.Pairing(a.getAddress());
			assertTrue(TestApp.waitFor(2000, bp::IsConnected));
			// Each Pairing is followed by a wait for IsConnected, so the second link is up before
			// a's clients are checked.
			bp.Pairing(b.getAddress());
			assertTrue(TestApp.waitFor(2000, bp::IsConnected));
			assertTrue(allClosed(a));
			bp.Disconnect();

			BluetoothController controller = new BluetoothController();
			// A controller that opened a client must close it on DeInit.
			assertTrue(controller.ConnectGATT(a.getAddress()));
			controller.DeInit();
			assertTrue(allClosed(a));
		} finally {
			a.stop();
			b.stop();
		}
	}

	/** A scan stopped early and started again runs its own full period before it times out. */
	@Test
	public void restartedScanKeepsItsOwnTimeout() {
		final List<String> events = listen(BP01.EVENT_BLE_SCAN_TIMEOUT);
		BluetoothAdapter adapter = adapter();
		// The shadow adapter is switched on so Scan has an enabled adapter to start on.
		shadowOf(adapter).setEnabled(true);
		BP01 bp = new BP01();
		bp.PowerON(true);
		try {
			bp.Scan();
			// Timeline: start at 0 s, stop and restart at 4 s, no timeout at 11 s with the
			// callback still registered, one timeout at 15 s with none left. So the period is over
			// 7 s and at most 11 s counted from the restart; a timer kept from the first start
			// with such a period would have fired by 11 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			bp.StopScan();
			bp.Scan();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // 11 s after the first start
			assertEquals(0, events.size());
			assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertEquals(1, events.size());
			assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		} finally {
			bp.PowerON(false);
		}
	}

	/** A read reply that comes after the 3 s command timeout emptied the queue is dropped; the next read works. */
	@Test
	public void replyAfterCommandTimeoutIsDropped() throws InterruptedException {
		final List<String> events = listen(BP01.EVENT_BLE_SERVICES_DISCOVERED, BP01.EVENT_BLE_DATA_AVAILABLE, BP01.EVENT_DATA_RECEIVE_COMPLETE);
		FakeMeter meter = new FakeMeter("1234").birthday(1, "1960/5/1").install();
		BP01 bp = new BP01();
		bp.PowerON(true);
		try {
			bp.Pairing(meter.getAddress());
			assertTrue(TestApp.waitFor(3000, () -> events.size() == 1));
			assertTrue(bp.GetUserInfo(BP01.ID_USER1));
			Thread.sleep(4000); // the main looper holds the reply past the timeout
			TestApp.idle();
			// After idling there is still only the discovery event: the late reply produced no
			// data event and GetData stays null.
			assertEquals(1, events.size());
			assertNull(bp.GetData(BP01.DATA_USER1));

			assertTrue(bp.GetUserInfo(BP01.ID_USER1));
			// Two more events, data available and receive complete, bring the count to three.
			assertTrue(TestApp.waitFor(2000, () -> events.size() == 3));
			assertNotNull(bp.GetData(BP01.DATA_USER1));
		} finally {
			bp.PowerON(false);
			bp.Disconnect();
			meter.stop();
		}
	}

	/**
	 * The receiver is never unregistered; dropOldReceivers discards it before the next test.
	 */
	private static List<String> listen(String... actions) {
		final List<String> events = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction());
			}
		}, filter);
		return events;
	}

	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Whether every GATT client the app opened on the meter is closed. */
	private static boolean allClosed(FakeMeter meter) {
		// Loops over every client the shadow device recorded; a meter with no clients counts as
		// all closed.
		for (BluetoothGatt g : shadowOf(adapter().getRemoteDevice(meter.getAddress())).getBluetoothGatts())
			if (!shadowOf(g).isClosed())
				return false;
		return true;
	}
}
