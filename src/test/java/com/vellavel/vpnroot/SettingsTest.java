/*
 * Opens Settings and NewWifiRule as Robolectric activities and checks the preferences they write
 * and the results they pass back. Activities launched for a result are not really started: the
 * tests peek at the recorded intent, build the next activity from it, and hand the result back
 * with receiveResult as Android would on finish. Spinner picks are followed by host.idle before
 * preferences are read, so their listeners have run.
 */
package com.vellavel.vpnroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** J12 settings, J15 Wi-Fi rule editor, J20 language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final Host host = new Host();
	/**
	 * The default locale at construction, restored after each test since the language test
	 * switches the app to Russian.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void slotsAndBootServerAreStoredAndTheMainScreenReloads() {
		VpnRootActivity main = host.launch();
		Settings settings = openSettings(main);

		// Without the pro package both mobile rule spinners are disabled.
		Spinner mobile = settings.findViewById(R.id.spinMobileConnect);
		assertFalse(mobile.isEnabled());
		assertFalse(settings.findViewById(R.id.spinMobileDisconnect).isEnabled());

		((Spinner) settings.findViewById(R.id.spinServers)).setSelection(2);
		host.idle();
		Spinner boot = settings.findViewById(R.id.spinBoot);
		assertEquals(4, boot.getCount());
		boot.setSelection(2);
		host.idle();
		assertEquals("3", host.prefs.getString("nr_vpn_servers", null));
		assertEquals("2", host.prefs.getString("vpn_at_boot", null));
		// The untouched mobile rule stays at -1.
		assertEquals(-1, host.prefs.getInt("MobileNetworkConnect", 5));

		// Settings returns RESULT_CANCELED, and the main screen still reloads its server spinner
		// to the new count of 3.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, ((Spinner) main.findViewById(R.id.spinner1)).getCount());
	}

	@Test
	public void proUserSetsTheMobileRules() {
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.vellavel.vpnroot.pro";
		shadowOf(host.app.getPackageManager()).installPackage(pro);
		Settings settings = host.track(Robolectric.buildActivity(Settings.class)).setup().get();

		Spinner connect = settings.findViewById(R.id.spinMobileConnect);
		assertTrue(connect.isEnabled());
		// Stored values are positions minus one: connect position 2 stores 1 and disconnect
		// position 1 stores 0, which the mobile rules turn into servers 2 and 1.
		connect.setSelection(2);
		((Spinner) settings.findViewById(R.id.spinMobileDisconnect)).setSelection(1);
		host.idle();
		assertEquals(1, host.prefs.getInt("MobileNetworkConnect", -1));
		assertEquals(0, host.prefs.getInt("MobileNetworkDisconnect", -1));
	}

	@Test
	public void rulesAreAddedEditedAndDeleted() {
		// Server 2's name is what the rule list shows for that server.
		host.prefs.edit().putString("servername2", "Office").commit();
		Settings settings = host.track(Robolectric.buildActivity(Settings.class)).setup().get();

		settings.findViewById(R.id.btnAddRule).performClick();
		// Type position 1 is Disconnect and server position 1 is server 2, so the rule is stored
		// as "0:home:1:2": index, SSID, type, server.
		NewWifiRule rule = openRule(settings);
		((EditText) rule.findViewById(R.id.etxtWifiName)).setText("home");
		((Spinner) rule.findViewById(R.id.wifi_rule_type)).setSelection(1);
		((Spinner) rule.findViewById(R.id.vpn_servers)).setSelection(1);
		rule.findViewById(R.id.btnSave).performClick();
		returnTo(settings, rule);
		assertEquals("0:home:1:2", host.prefs.getString("all_rules", null));
		ListView list = settings.findViewById(R.id.listRules);
		assertEquals("home - Disconnect - Office", list.getAdapter().getItem(0));

		settings.findViewById(R.id.btnAddRule).performClick();
		rule = openRule(settings);
		((EditText) rule.findViewById(R.id.etxtWifiName)).setText("*");
		rule.findViewById(R.id.btnSave).performClick();
		returnTo(settings, rule);
		assertEquals("0:home:1:2,1:*:0:1", host.prefs.getString("all_rules", null));

		// Clicking entry 0 opens the editor on that rule, and saving replaces it in place while
		// its index stays 0.
		list.performItemClick(null, 0, 0);
		rule = openRule(settings);
		assertEquals("home", ((EditText) rule.findViewById(R.id.etxtWifiName)).getText().toString());
		((EditText) rule.findViewById(R.id.etxtWifiName)).setText("work");
		rule.findViewById(R.id.btnSave).performClick();
		returnTo(settings, rule);
		assertEquals("0:work:1:2,1:*:0:1", host.prefs.getString("all_rules", null));
		assertEquals("work - Disconnect - Office", list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		rule = openRule(settings);
		// Deleting the first rule leaves the second with its index 1; indexes are not renumbered.
		rule.findViewById(R.id.btnDelete).performClick();
		returnTo(settings, rule);
		assertEquals("1:*:0:1", host.prefs.getString("all_rules", null));

		list.performItemClick(null, 0, 0);
		rule = openRule(settings);
		// Deleting the last rule removes all_rules entirely, and the list empties.
		rule.findViewById(R.id.btnDelete).performClick();
		returnTo(settings, rule);
		assertNull(host.prefs.getString("all_rules", null));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void theChosenLanguageIsUsedAtTheNextStart() {
		Settings settings = host.track(Robolectric.buildActivity(Settings.class)).setup().get();
		((Spinner) settings.findViewById(R.id.spinLanguage)).setSelection(2);
		host.idle();
		assertEquals(1, host.prefs.getInt("language", -1));

		VpnRootActivity main = host.launch();
		assertEquals("ru", main.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Подключить", ((Button) main.findViewById(R.id.btnon)).getText().toString());
		assertEquals("Не подключено", ((TextView) main.findViewById(R.id.logtext)).getText().toString());
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Настройки", menu.findItem(R.id.mviewSettings).getTitle().toString());
	}

	private Settings openSettings(VpnRootActivity main) {
		shadowOf(main).clickMenuItem(R.id.mviewSettings);
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		return host.track(Robolectric.buildActivity(Settings.class, intent)).setup().get();
	}

	private NewWifiRule openRule(Settings settings) {
		// Peeks without consuming, so returnTo can still take this same intent.
		Intent intent = shadowOf(settings).peekNextStartedActivityForResult().intent;
		return host.track(Robolectric.buildActivity(NewWifiRule.class, intent)).setup().get();
	}

	/** Hands the rule editor's result back to Settings, as Android does when it finishes. */
	private void returnTo(Settings settings, NewWifiRule rule) {
		// Save and Delete both finish the editor with from_wifi_rules set to 1.
		assertTrue(rule.isFinishing());
		assertEquals(1, shadowOf(rule).getResultIntent().getIntExtra("from_wifi_rules", 0));
		// Taking the intent here consumes it, so the next openRule sees only the following
		// request.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
				shadowOf(rule).getResultCode(), shadowOf(rule).getResultIntent());
	}
}
