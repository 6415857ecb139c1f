/*
 * Drives the app's boot and connectivity handling through real broadcasts under Robolectric and
 * checks which CheckRun command, if any, each one starts. Every network change goes through
 * connect, which installs the Wi-Fi and mobile state, clears earlier started services and idles
 * the looper, so assertCommand and getNextStartedService see only that broadcast's outcome. Wi-Fi
 * rules live in all_rules as comma-separated index:ssid:type:server entries; type 0 sends "on" and
 * type 1 sends "off". The service_start_time preference gates every rule, which is why wifi resets
 * it to "0" before each change.
 */
package com.vellavel.vpnroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** J16: NetChange's boot, Wi-Fi and mobile rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void bootConnectsTheBootServer() {
		// With vpn_at_boot unset, the boot broadcast starts nothing; once the preference is "2",
		// the same broadcast starts an "on" command for server 2.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.idle();
		assertNull(shadowOf(host.app).getNextStartedService());

		host.prefs.edit().putString("vpn_at_boot", "2").commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.idle();
		assertCommand(2, "on");
	}

	@Test
	public void wifiRulesActOncePerNetworkAndOnTheVpnState() {
		host.prefs.edit().putString("all_rules", "0:home:0:2,1:office:1:3").putBoolean("vpnon", false).commit();

		// vpnon is false, so the connect rule for home fires.
		wifi("home");
		assertCommand(2, "on");

		// A second change to the same network fires nothing, even though vpnon is still false
		// because no service actually ran.
		wifi("home");
		assertNull(shadowOf(host.app).getNextStartedService());

		// The office rule disconnects, and with vpnon false there is nothing to turn off.
		wifi("office");
		assertNull(shadowOf(host.app).getNextStartedService());

		// Wi-Fi is dropped between the two office changes, so the second one arrives as a fresh
		// connection, and with vpnon true its rule sends "off" for server 3.
		wifi(null);
		host.prefs.edit().putBoolean("vpnon", true).commit();
		wifi("office");
		assertCommand(3, "off");
	}

	@Test
	public void anyNetworkMatchesStarButNotWithinThreeSecondsOfTheLastCommand() {
		host.prefs.edit().putString("all_rules", "0:*:0:4").commit();
		// A start time of now falls inside the three-second guard, so the first cafe connection
		// starts nothing.
		host.prefs.edit().putString("service_start_time", String.valueOf(System.currentTimeMillis())).commit();
		connect(true, "cafe", false);
		assertNull(shadowOf(host.app).getNextStartedService());

		// wifi resets the start time to "0" and cafe then fires, which shows the suppressed
		// attempt did not mark cafe as already handled.
		wifi("cafe");
		assertCommand(4, "on");
	}

	/** A WifiManager with no connection info, as a phone's can be while Wi-Fi comes up. */
	@Implements(WifiManager.class)
	public static class NoConnectionInfo extends ShadowWifiManager {
		@Implementation
		@Override
		protected WifiInfo getConnectionInfo() {
			// Returns null whatever connect passes to setConnectionInfo, so the receiver sees
			// Wi-Fi up with no SSID to match, and even the star rule must not fire.
			return null;
		}
	}

	@Test
	@Config(shadows = NoConnectionInfo.class)
	public void aWifiWithoutConnectionInfoFiresNoRule() {
		host.prefs.edit().putString("all_rules", "0:*:0:4").commit();
		wifi("cafe");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void mobileRulesSendTheirPositionPlusOne() {
		// MobileNetworkConnect holds a position and the command's server is that position plus
		// one: 1 gives server 2.
		host.prefs.edit().putInt("MobileNetworkConnect", 1).commit();
		connect(false, null, true);
		assertCommand(2, "on");

		// -1 switches the connect rule off; disconnect position 0 gives server 1, and vpnon true
		// lets it send "off". service_start_time is reset here because connect does not reset it.
		host.prefs.edit().putInt("MobileNetworkConnect", -1).putInt("MobileNetworkDisconnect", 0)
				.putBoolean("vpnon", true).putString("service_start_time", "0").commit();
		connect(false, null, true);
		assertCommand(1, "off");
	}

	@Test
	public void aConnectRuleFiresWhileCheckRunPollsADownLink() throws Exception {
		host.prefs.edit().putString("all_rules", "0:home:0:2").commit();
		// CheckRun is started and polls for 3.5 s with vpnon true; a poll that finds no link
		// stores vpnon false, so the running service must not keep the home connect rule from
		// firing.
		host.runCheckRun();
		host.checkRun.startCommand(0, 1);
		host.prefs.edit().putBoolean("vpnon", true).commit();
		host.run(3500);

		wifi("home");
		assertCommand(2, "on");
	}

	/** A connectivity change to the Wi-Fi network ssid (none: Wi-Fi gone), after the 3 s guard. */
	private void wifi(String ssid) {
		// "0" puts the last command far in the past, clearing the three-second guard.
		host.prefs.edit().putString("service_start_time", "0").commit();
		connect(ssid != null, ssid, false);
	}

	private void connect(boolean wifi, String ssid, boolean mobile) {
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = network(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo mobileInfo = network(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		// Wi-Fi wins as the active network when both are up; with neither up there is no active
		// network.
		shadowOf(connectivity).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID is only set when one is given; a null ssid leaves the fresh WifiInfo as
		// created.
		if (ssid != null) shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Clearing here means each assertion sees only the services this broadcast started.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idle();
	}

	private static NetworkInfo network(int type, boolean up) {
		// Both the detailed and the plain state follow up, and so does isAvailable, so a network
		// is either fully connected or fully disconnected.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private void assertCommand(int server, String connect) {
		Intent command = shadowOf(host.app).getNextStartedService();
		assertEquals(CheckRun.class.getName(), command.getComponent().getClassName());
		// -1 is the default, so a missing vpn_server extra fails the comparison instead of
		// passing.
		assertEquals(server, command.getIntExtra("vpn_server", -1));
		assertEquals(connect, command.getStringExtra("vpn_connect"));
	}
}
