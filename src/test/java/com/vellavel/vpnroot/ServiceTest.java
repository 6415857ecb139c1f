/*
 * Starts CheckRun directly with vpn_connect and vpn_server intent extras and checks the
 * notification, alarm, wake lock, stored preferences and the mtpd command line it issues. Every
 * test works against server 2, whose host, user and LCP echo settings setUp stores. Tests advance
 * the service with host.run and read the issued command line back with host.awaitDevice and
 * host.deviceLog.
 */
package com.vellavel.vpnroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** J17: CheckRun's commands, its status and its auto-reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		// The LCP echo values are strings, and the mtpd line below shows them passed on as given:
		// interval 30, failure 5.
		host.prefs.edit().putString("hostname2", "two.example.org").putString("username2", "bob")
				.putString("lcpechointerval2", "30").putString("lcpechofailure2", "5").commit();
	}

	@Test
	public void onConnectsTheServerAndOffStopsTheService() throws Exception {
		Intent on = new Intent(host.app, CheckRun.class).putExtra("vpn_connect", "on").putExtra("vpn_server", 2);
		// The "on" command stores the pick as "2" under vpnserver2, posts notification 10 and
		// schedules a repeating alarm every 30 000 ms.
		host.checkRun = Robolectric.buildService(CheckRun.class, on).create().startCommand(0, 1);

		assertEquals("2", host.prefs.getString("vpnserver2", null));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Connecting to VPN: two.example.org", shadowOf(notifications).getNotification(10).tickerText.toString());
		assertEquals(30 * 1000, shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().interval);
		// The command runs mtpd against the server's host on port 1723 with linkname vpn.
		assertTrue(host.awaitDevice("\nmtpd ").contains(" two.example.org 1723 linkname vpn "));
		assertTrue(host.deviceLog().contains(" lcp-echo-failure 5 lcp-echo-interval 30 "));

		// a polling pass with no ppp100 stores the link as down
		host.prefs.edit().putBoolean("vpnon", true).commit();
		host.run(3500);
		assertFalse(host.prefs.getBoolean("vpnon", true));

		// "off" stores reconn as "false", so no auto-reconnect follows, and the service stops
		// itself.
		host.checkRun.withIntent(new Intent(host.app, CheckRun.class).putExtra("vpn_connect", "off")).startCommand(0, 2);
		assertEquals("false", host.prefs.getString("reconn", null));
		assertTrue(shadowOf(host.checkRun.get()).isStoppedBySelf());
		// mtpd may outlive the stop for a while, so it is polled for up to 100 steps of 50 ms.
		for (int i = 0; i < 100 && host.mtpdRunning(); i++) host.run(50);
		assertFalse(host.mtpdRunning());
	}

	@Test
	public void aTryStartedAgainHoldsTheWakeLockOnceSoOffReleasesIt() throws Exception {
		host.prefs.edit().putString("wakelock2", "true").commit();
		Intent on = new Intent(host.app, CheckRun.class).putExtra("vpn_connect", "on").putExtra("vpn_server", 2);
		host.checkRun = Robolectric.buildService(CheckRun.class, on).create().startCommand(0, 1);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// With wakelock2 "true", connecting takes a wake lock.
		assertTrue(lock.isHeld());

		// a link that dropped (check_vpnon moves state 3 to 0), then auto-reconnect, with no kill between
		ReflectionHelpers.setField(host.checkRun.get(), "conn_state", 0);
		// PowerManager wake locks count acquisitions by default, so if this second try acquired
		// again, the single release on "off" would leave the lock held.
		host.checkRun.get().vpn_connect();
		host.checkRun.withIntent(new Intent(host.app, CheckRun.class).putExtra("vpn_connect", "off")).startCommand(0, 2);

		assertFalse(lock.isHeld());
	}

	@Test
	public void itReconnectsOnlyWhenNothingIsBound() throws Exception {
		// Auto-reconnect is on and server 2 is the stored pick.
		host.prefs.edit().putString("reconn", "true").putString("vpnserver2", "2").commit();
		CheckRun checkRun = host.runCheckRun();
		host.checkRun.startCommand(0, 1);

		// Before onUnbind, 2.5 s of polling start no mtpd.
		host.run(2500);
		assertFalse(host.deviceLog().contains("\nmtpd "));

		// Unbinding lets the reconnect run, and mtpd is then started for server 2's host.
		checkRun.onUnbind(new Intent(host.app, CheckRun.class));
		assertTrue(host.awaitDevice("\nmtpd ").contains(" two.example.org 1723 "));
	}
}
