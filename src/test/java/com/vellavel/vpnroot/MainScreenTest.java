package com.vellavel.vpnroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 start, J5 advanced options, J11 partner plugin, J13 exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void startListsServersLoadsTheLastOneStartsCheckRunAndShowsAds() {
		host.prefs.edit().putString("nr_vpn_servers", "3").putString("servername2", "Office")
				.putString("vpnserver2", "2").putString("hostname2", "vpn.example.org")
				.putString("username2", "ann").putString("password2", "secret").commit();

		VpnRootActivity activity = host.launch();

		Spinner servers = activity.findViewById(R.id.spinner1);
		assertEquals(3, servers.getCount());
		assertEquals("Server 1", servers.getItemAtPosition(0));
		assertEquals("Office", servers.getSelectedItem());
		assertEquals("vpn.example.org", ((EditText) activity.findViewById(R.id.host_)).getText().toString());
		assertEquals("ann", ((EditText) activity.findViewById(R.id.username_)).getText().toString());
		assertEquals("secret", ((EditText) activity.findViewById(R.id.password_)).getText().toString());
		assertEquals("Not connected", ((TextView) activity.findViewById(R.id.logtext)).getText().toString());

		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(CheckRun.class.getName(), started.getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(30 * 1000, alarm.interval);
		assertEquals(CheckRun.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		LinearLayout ads = activity.findViewById(R.id.LinearLayout77);
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}

	@Test
	public void advancedOptionsShowAndSaveTheServersValues() {
		host.prefs.edit().putString("mtu1", "1400").putString("lcpechointerval1", "30").commit();
		VpnRootActivity activity = host.launch();

		activity.findViewById(R.id.checkMoreOption).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		EditText mtu = options.findViewById(R.id.etxtMtu);
		assertEquals("1400", mtu.getText().toString());
		assertEquals("30", ((EditText) options.findViewById(R.id.etxtLcpEchoInterval)).getText().toString());
		assertEquals("Server 1", ((EditText) options.findViewById(R.id.etxtServerName)).getText().toString());
		assertFalse(options.findViewById(R.id.etxtServerName).isEnabled());

		CheckBox autodns = options.findViewById(R.id.checkAutoDnsPPTP);
		CheckBox manualdns = options.findViewById(R.id.checkManualDns);
		CheckBox nodns = options.findViewById(R.id.checkNoDns);
		assertTrue(autodns.isChecked());
		nodns.performClick();
		assertFalse(autodns.isChecked());
		manualdns.performClick();
		assertFalse(nodns.isChecked());
		assertFalse(autodns.isChecked());

		options.findViewById(R.id.checkLCP).performClick();
		assertFalse(options.findViewById(R.id.etxtLcpEchoInterval).isEnabled());
		assertFalse(options.findViewById(R.id.etxtLcpEchoFailure).isEnabled());

		mtu.setText("1300");
		((EditText) options.findViewById(R.id.etxtDnsManual)).setText("192.0.2.1;192.0.2.2");
		options.findViewById(R.id.btnSave).performClick();
		assertEquals("1300", host.prefs.getString("mtu1", null));
		assertEquals("true", host.prefs.getString("manualdns1", null));
		assertEquals("false", host.prefs.getString("autodns1", null));
		assertEquals("true", host.prefs.getString("LCP1", null));
		assertEquals("192.0.2.1;192.0.2.2", host.prefs.getString("dns1", null));
		assertEquals("30", host.prefs.getString("lcpechointerval1", null));

		activity.findViewById(R.id.checkMoreOption).performClick();
		ShadowDialog.getLatestDialog().cancel();
		host.idle();
		assertEquals("Settings not saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void proUserCanNameTheServer() {
		installPro();
		host.launch().findViewById(R.id.checkMoreOption).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.etxtServerName).isEnabled());
	}

	@Test
	public void pluginMenuShowsAtThreeAndOpensTheStorePage() {
		VpnRootActivity activity = host.launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mpro).isVisible());
		assertFalse(menu.findItem(R.id.menu_myp).isVisible());

		host.prefs.edit().putInt("show_myip", 3).commit();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_myp).isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_myp);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.myip.vpnroot", store.getDataString());
	}

	@Test
	public void proMenuIsHiddenForPro() {
		installPro();
		VpnRootActivity activity = host.launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.mpro).isVisible());
	}

	@Test
	public void exitWithTheVpnDownStopsEverything() {
		VpnRootActivity activity = host.launch();
		shadowOf(host.app).clearStartedServices();

		activity.findViewById(R.id.btnexit).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(CheckRun.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void exitWithTheVpnUpAsksFirst() {
		VpnRootActivity activity = host.launch();

		activity.vpnon = true;
		activity.findViewById(R.id.btnexit).performClick();

		assertFalse(activity.isFinishing());
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(activity.getString(R.string.want_to_exit), message.getText().toString());
		assertEquals(1, shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	private void installPro() {
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.vellavel.vpnroot.pro";
		shadowOf(host.app.getPackageManager()).installPackage(pro);
	}
}
