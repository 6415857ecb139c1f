/*
 * Drives VpnRootActivity through its fields, menus and dialogs and checks the preferences, files
 * and views each step leaves behind. Tests seed values through host.prefs before launching and
 * read them back afterwards, while raw values come from the vpnroot.cfg preferences directly to
 * show what is actually stored. Dialog steps go through clickLatest, which presses a button on the
 * newest AlertDialog and idles so its handler's work is done before the next assertion. The import
 * test builds its intent with importIntent, which enciphers each extra the way the activity
 * expects to receive it.
 */
package com.vellavel.vpnroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J2 editing, J7 backup, J8 restore, J10 go pro, J14 import, and the obscured preferences. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void typedValuesAreStoredPerServerAndPickingAServerLoadsIt() {
		// Server 2 is given values up front; server 1 starts empty and is the one the fields edit
		// after launch.
		host.prefs.edit().putString("hostname2", "two.example.org").putString("username2", "bob").commit();
		VpnRootActivity activity = host.launch();

		((EditText) activity.findViewById(R.id.host_)).setText("one.example.org");
		((EditText) activity.findViewById(R.id.username_)).setText("ann");
		((EditText) activity.findViewById(R.id.password_)).setText("secret");
		// Each typed value is stored at once under the key suffixed with the current server's
		// number, with no save step.
		assertEquals("one.example.org", host.prefs.getString("hostname1", null));
		assertEquals("ann", host.prefs.getString("username1", null));
		assertEquals("secret", host.prefs.getString("password1", null));

		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(1);
		host.idle();
		assertEquals("two.example.org", ((EditText) activity.findViewById(R.id.host_)).getText().toString());
		assertEquals("bob", ((EditText) activity.findViewById(R.id.username_)).getText().toString());
		assertEquals("", ((EditText) activity.findViewById(R.id.password_)).getText().toString());
		// The pick itself is stored as "2" under vpnserver2, and server 1's values stay as typed.
		assertEquals("2", host.prefs.getString("vpnserver2", null));
		assertEquals("one.example.org", host.prefs.getString("hostname1", null));
	}

	@Test
	public void backupHoldsTheStoredValuesAndLoadPutsThemBack() throws Exception {
		// Two servers are configured along with a boot server and one Wi-Fi rule, so the backup
		// has both global and per-server lines to hold.
		host.prefs.edit().putString("nr_vpn_servers", "2").putString("vpn_at_boot", "2")
				.putString("hostname1", "one.example.org").putString("hostname2", "two.example.org")
				.putString("all_rules", "0:home:0:2").commit();
		VpnRootActivity activity = host.launch();

		// Backup is confirmed with the positive button, which writes vpnroot.db in the external
		// storage directory.
		shadowOf(activity).clickMenuItem(R.id.mbackup);
		clickLatest(DialogInterface.BUTTON_POSITIVE);

		SharedPreferences stored = host.app.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
		File db = new File(Environment.getExternalStorageDirectory(), "vpnroot.db");
		// Each line is a key, a tab and the value exactly as held in the raw vpnroot.cfg
		// preferences, not the readable one.
		List<String> lines = Files.readAllLines(db.toPath());
		assertTrue(lines.contains("hostname1\t" + stored.getString("hostname1", null)));
		assertTrue(lines.contains("hostname2\t" + stored.getString("hostname2", null)));
		assertTrue(lines.contains("nr_vpn_servers\t" + stored.getString("nr_vpn_servers", null)));
		assertTrue(lines.contains("vpn_at_boot\t" + stored.getString("vpn_at_boot", null)));
		assertTrue(lines.contains("all_rules\t" + stored.getString("all_rules", null)));
		// Two configured servers give 2 * 22 + 3 = 47 lines in all.
		assertEquals(2 * 22 + 3, lines.size());
		// A readable host name must not appear anywhere in the file.
		assertFalse(new String(Files.readAllBytes(db.toPath())).contains("one.example.org"));

		((EditText) activity.findViewById(R.id.host_)).setText("changed.example.org");
		host.prefs.edit().remove("all_rules").commit();
		shadowOf(activity).clickMenuItem(R.id.mload);
		clickLatest(DialogInterface.BUTTON_POSITIVE);

		// Load restores the preference, the rule string and the on-screen field together.
		assertEquals("one.example.org", host.prefs.getString("hostname1", null));
		assertEquals("0:home:0:2", host.prefs.getString("all_rules", null));
		assertEquals("one.example.org", ((EditText) activity.findViewById(R.id.host_)).getText().toString());

		// With the file gone, load shows an error message naming its full path.
		db.delete();
		shadowOf(activity).clickMenuItem(R.id.mload);
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("File " + db + " not found", message.getText().toString());
	}

	@Test
	public void aRefusedKeyLeavesTheUserWithoutPro() throws Exception {
		VpnRootActivity activity = host.launch();

		shadowOf(activity).clickMenuItem(R.id.mpro);
		Dialog gopro = ShadowDialog.getLatestDialog();
		((EditText) gopro.findViewById(R.id.goProKey)).setText("ABCD-1234");
		// The key check answers later, so the loop gives it up to 100 rounds of host.run(100) and
		// takes the first showing AlertDialog that is not a ProgressDialog; ProgressDialog extends
		// AlertDialog, so without that check the busy indicator would be taken as the answer.
		gopro.findViewById(R.id.btnKey).performClick();
		AlertDialog answer = null;
		for (int i = 0; i < 100 && answer == null; i++) {
			host.run(100);
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest.isShowing() && !(latest instanceof ProgressDialog)) answer = latest;
		}
		assertEquals("Registration failed", shadowOf(answer).getMessage().toString());
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		// After the refusal, isPro is stored as the string "false" and the activity's flag stays
		// off.
		assertEquals("false", host.prefs.getString("isPro", null));
		assertFalse(activity.isPro);

		// The donate button opens the market page of the pro package.
		gopro.findViewById(R.id.btnGoDonate).performClick();
		assertEquals("market://details?id=com.vellavel.vpnroot.pro", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void theInstalledProAppUnlocksPro() {
		// Installing a package with the pro name is all that is needed; no key is entered.
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.vellavel.vpnroot.pro";
		shadowOf(host.app.getPackageManager()).installPackage(pro);

		VpnRootActivity activity = host.launch();

		// With pro, LinearLayout77 is left empty and both IP text views are shown.
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.LinearLayout77)).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtIPinfo).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtIPRxTx).getVisibility());
	}

	@Test
	public void anImportedServerTakesTheFirstEmptySlot() throws Exception {
		// Slot 1 is taken and nr_vpn_servers is unset, so the import must land in slot 2.
		host.prefs.edit().putString("hostname1", "taken.example.org").commit();

		// Only create is run: the import and its result are already in place after it.
		ActivityController<VpnRootActivity> first = Robolectric.buildActivity(VpnRootActivity.class, importIntent()).create();
		assertEquals(Activity.RESULT_OK, shadowOf(first.get()).getResultCode());
		// found is 1 when the server was placed; the ipv4, name and username extras end up as
		// hostname2, servername2 and username2.
		assertEquals(1, shadowOf(first.get()).getResultIntent().getIntExtra("found", -1));
		assertEquals("taken.example.org", host.prefs.getString("hostname1", null));
		assertEquals("plugin.example.org", host.prefs.getString("hostname2", null));
		assertEquals("ann", host.prefs.getString("username2", null));
		assertEquals("MyIP server", host.prefs.getString("servername2", null));
		first.destroy();

		// Two servers with both slots filled leave no empty slot: found is 0 and server 2 keeps
		// its host.
		host.prefs.edit().putString("nr_vpn_servers", "2").putString("hostname2", "other.example.org").commit();
		ActivityController<VpnRootActivity> full = Robolectric.buildActivity(VpnRootActivity.class, importIntent()).create();
		assertEquals(0, shadowOf(full.get()).getResultIntent().getIntExtra("found", -1));
		assertEquals("other.example.org", host.prefs.getString("hostname2", null));
		full.destroy();
	}

	@Test
	public void obscuredValuesAreNotStoredPlainAndReadBackAsTheirType() {
		SharedPreferences stored = host.app.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
		// The wrapper is built over the raw preferences so both the stored and the decoded form
		// can be read.
		SharedPreferences prefs = new ObscuredSharedPreferences(host.app, stored);
		prefs.edit().putString("hostname1", "vpn.example.org").putInt("MobileNetworkConnect", 2)
				.putBoolean("vpnon", true).putString("nr_vpn_servers", "7").commit();

		assertFalse(stored.getString("hostname1", "").contains("vpn.example.org"));
		assertEquals("vpn.example.org", prefs.getString("hostname1", null));
		assertEquals(2, prefs.getInt("MobileNetworkConnect", -1));
		assertTrue(prefs.getBoolean("vpnon", false));
		// nr_vpn_servers was put as the string "7" and still reads back through getInt as 7.
		assertEquals(7, prefs.getInt("nr_vpn_servers", 5));
		// Missing keys return the caller's default, for ints and strings alike.
		assertEquals(-1, prefs.getInt("MobileNetworkDisconnect", -1));
		assertEquals("none", prefs.getString("hostname2", "none"));

		// Removing through the wrapper removes the raw key too.
		prefs.edit().remove("hostname1").commit();
		assertNull(stored.getString("hostname1", null));
	}

	private void clickLatest(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		host.idle();
	}

	/** The server as the MyIP.io plugin hands it over: each extra enciphered with the shared key. */
	private static Intent importIntent() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (String[] extra : Arrays.asList(new String[] {"ipv4", "plugin.example.org"},
				new String[] {"name", "MyIP server"}, new String[] {"username", "ann"})) {
			// Each extra is enciphered on its own with a fresh Cipher under the same key and IV,
			// so every value is a separate AES/CBC ciphertext with PKCS#5 padding.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("Jh6Bq0Cp8Zn1Oh6I".getBytes("UTF-8"), "AES"),
					new IvParameterSpec("r7Kq2Vx9Lm4Tz8Wd".getBytes("UTF-8")));
			StringBuilder hex = new StringBuilder();
			// Each ciphertext byte becomes two lowercase hex digits; %02x on a negative byte gives
			// its unsigned form, so (byte) -1 gives "ff".
			for (byte b : cipher.doFinal(extra[1].getBytes("UTF-8"))) hex.append(String.format("%02x", b));
			intent.putExtra(extra[0], hex.toString());
		}
		return intent;
	}
}
