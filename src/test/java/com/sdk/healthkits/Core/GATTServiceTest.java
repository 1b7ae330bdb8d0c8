package com.sdk.healthkits.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.meter.FakeMeter;
import torvinor.apk.TestApp;

@RunWith(RobolectricTestRunner.class)
public class GATTServiceTest {

	@Test
	public void boundServiceConnectsAndRelaysLinkEvents() {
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
			assertTrue(service.Init());
			assertTrue(service.Connect(meter.getAddress()));
			assertTrue(TestApp.waitFor(2000, () -> events.size() == 2));
			assertEquals(Arrays.asList(GATTService.ACTION_GATT_CONNECTED, GATTService.ACTION_GATT_SERVICES_DISCOVERED), events);

			meter.stop(); // out of range: the link drops
			assertTrue(TestApp.waitFor(2000, () -> events.size() == 3));
			assertEquals(GATTService.ACTION_GATT_DISCONNECTED, events.get(2));
		} finally {
			meter.stop();
			lbm.unregisterReceiver(receiver);
		}
	}
}
