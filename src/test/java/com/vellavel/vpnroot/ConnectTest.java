package com.vellavel.vpnroot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J3 connect, J4 disconnect, J6 pppd update, J9 logs, and the routes and DNS of a link. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/** The phone's /system/bin/pppd, as the device stand-in holds it. */
	private static final File SYSTEM_PPPD = new File(Host.DEVICE, "system/bin/pppd");
	private static final byte[] FORMER = "former pppd".getBytes();

	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		host.prefs.edit().putString("hostname1", "vpn.example.org").putString("username1", "ann")
				.putString("password1", "pa'ss").commit();
	}

	@Test
	public void connectStartsMtpdWithTheServersPppdOptions() throws Exception {
		host.prefs.edit().putString("cEAP1", "false").commit();
		VpnRootActivity activity = host.launch();

		activity.findViewById(R.id.btnon).performClick();

		File options = new File(host.app.getFilesDir(), "pppd.options");
		assertTrue(mtpdLine().endsWith(" pptp vpn.example.org 1723 linkname vpn require-mppe-128 refuse-eap usepeerdns"
				+ " lcp-echo-failure 4 lcp-echo-interval 20 mtu 1396 mru 1396 unit 100 nodetach user ann file " + options + " ipparam vpn"));
		assertEquals("password \"pa'ss\"\n", new String(Files.readAllBytes(options.toPath())));
		assertTrue(host.mtpdRunning());
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Connecting to VPN: vpn.example.org", shadowOf(notifications).getNotification(10).tickerText.toString());
	}

	@Test
	public void aConnectBeforeCheckRunAnswersTheBindingLeavesTheScreenUp() throws Exception {
		host.runCheckRun();
		ActivityController<VpnRootActivity> controller = host.track(Robolectric.buildActivity(VpnRootActivity.class,
				new Intent(host.app, VpnRootActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
		controller.create().start().postCreate(null).resume();

		controller.get().findViewById(R.id.btnon).performClick();
		host.deliverStart();

		assertEquals("Connecting to vpn.example.org ....", ((TextView) controller.get().findViewById(R.id.logtext)).getText().toString());
	}

	@Test
	public void disconnectKillsMtpdAndRestoresTheDns() throws Exception {
		Files.write(new File(Host.DEVICE, "props").toPath(), "net.dns1=198.51.100.1\nnet.dns2=198.51.100.2\n".getBytes());
		host.prefs.edit().putString("dnsorig1", "192.0.2.53").putString("dnsorig2", "192.0.2.54").commit();
		VpnRootActivity activity = host.launch();
		activity.findViewById(R.id.btnon).performClick();
		mtpdLine();

		activity.findViewById(R.id.btnoff1).performClick();

		String log = host.awaitDevice("setprop net.dns2");
		assertTrue(log.contains("setprop net.dns1 192.0.2.53\n"));
		assertTrue(log.contains("setprop net.dns2 192.0.2.54\n"));
		for (int i = 0; i < 100 && host.mtpdRunning(); i++) host.run(50);
		assertFalse(host.mtpdRunning());
		assertEquals("false", host.prefs.getString("reconn", null));
	}

	@Test
	public void aFailedTryCollectsTheLogsThatTheLogsDialogShowsAndSends() throws Exception {
		host.logcat("D/mtpd    ( 812): Connecting to vpn.example.org port 1723\n"
				+ "D/pppd    ( 813): sent [LCP ConfReq id=0x1]\n"
				+ "I/other   ( 900): not about the link\n"
				+ "D/pppd    ( 813): LCP: timeout sending Config-Requests\n");
		VpnRootActivity activity = host.launch();

		// a try that started 7 s ago, with no mtpd left
		activity.conn_time = System.currentTimeMillis() - 7000;
		activity.conn_state = 1;
		for (int i = 0; i < 100 && !host.prefs.getString("pppd_full_logs", "").contains("#### DNS Config"); i++) host.run(50);

		assertEquals(" Connecting to vpn.example.org port 1723\n sent [LCP ConfReq id=0x1]\n LCP: timeout sending Config-Requests\n",
				host.prefs.getString("pppd_logs", null));
		String full = host.prefs.getString("pppd_full_logs", null);
		assertTrue(full.startsWith(host.prefs.getString("pppd_logs", null)));
		assertTrue(full.contains("#### Device INFO ####\nAndroid SDK: 35\n"));
		assertTrue(full.contains("device stand-in su 1.0"));

		shadowOf(activity).clickMenuItem(R.id.mviewlogs);
		Dialog logs = ShadowDialog.getLatestDialog();
		assertEquals(host.prefs.getString("pppd_logs", null), ((TextView) logs.findViewById(R.id.txtGoPro)).getText().toString());
		logs.findViewById(R.id.btnSend).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(full));
	}

	@Test
	public void pppdUpdateInstallsTheServedPppdAndRestorePutsTheFormerBack() throws Exception {
		byte[] served = "served pppd".getBytes();
		serve(served, md5(served));
		Dialog update = updatePppd();

		for (int id : new int[] {R.id.LogUpdatePPPD2, R.id.LogUpdatePPPD3, R.id.LogUpdatePPPD4, R.id.LogUpdatePPPD5}) {
			assertEquals("OK", text(update, id));
		}
		assertEquals("100%", text(update, R.id.LogUpdatePPPD1));
		assertArrayEquals(served, Files.readAllBytes(SYSTEM_PPPD.toPath()));
		File backup = new File(host.app.getFilesDir(), "VpnRoot/pppd.backup");
		assertArrayEquals(FORMER, Files.readAllBytes(backup.toPath()));
		String log = host.deviceLog();
		assertTrue(log.substring(log.lastIndexOf("\nmount -o ")).startsWith("\nmount -o remount,ro "));

		update.findViewById(R.id.btnRestore).performClick();
		assertEquals("Restore pppd binary from backup", text(update, R.id.TxtUpdatePPPD1));
		assertEquals("OK", text(update, R.id.LogUpdatePPPD1));
		assertArrayEquals(FORMER, Files.readAllBytes(SYSTEM_PPPD.toPath()));
	}

	@Test
	public void aServedMd5ThatDoesNotMatchEndsAtTheCheck() throws Exception {
		serve("served pppd".getBytes(), md5("another pppd".getBytes()));
		Dialog update = updatePppd();

		assertEquals("failed", text(update, R.id.LogUpdatePPPD2));
		assertEquals("", text(update, R.id.LogUpdatePPPD3));
		assertArrayEquals(FORMER, Files.readAllBytes(SYSTEM_PPPD.toPath()));
	}

	@Test
	public void aLinkWithStoredRoutesAndManualDnsGetsThemOneByOne() throws Exception {
		Files.write(new File(Host.DEVICE, "props").toPath(), "net.dns1=198.51.100.1\nnet.dns2=198.51.100.2\n".getBytes());
		host.prefs.edit().putString("defaultroute1", "false").putString("routes1", "10.1.0.0/16;10.2.0.0/16")
				.putString("autodns1", "false").putString("manualdns1", "true").putString("dns1", "192.0.2.1;192.0.2.2")
				.putString("domainsearch1", "corp.example").commit();
		VpnRootActivity activity = host.launch();
		activity.findViewById(R.id.btnon).performClick();
		assertFalse(mtpdLine().contains("usepeerdns"));

		// what the polling pass does once ppp100 is up
		host.checkRun.get().add_default_route();

		String log = host.awaitDevice("setprop net.dns.search corp.example");
		assertTrue(log.contains("ip ro add 10.1.0.0/16 dev ppp100\n"));
		assertTrue(log.contains("ip ro add 10.2.0.0/16 dev ppp100\n"));
		assertFalse(log.contains("0.0.0.0/1"));
		assertTrue(log.contains("setprop net.dns1 192.0.2.1\n"));
		assertTrue(log.contains("setprop net.dns2 192.0.2.2\n"));
		assertTrue(log.contains("iptables -t nat -I OUTPUT -d 198.51.100.1 -p udp --dport 53 -o ppp100 -j DNAT --to 192.0.2.1:53"));
		assertTrue(log.contains("iptables -t nat -I OUTPUT -d 198.51.100.2 -p udp --dport 53 -o ppp100 -j DNAT --to 192.0.2.2:53"));
		assertEquals("198.51.100.1", host.prefs.getString("dnsorig1", null));
		assertEquals("192.0.2.2", host.prefs.getString("dnssetup2", null));

		// a second pass before a restore keeps the phone's own servers as the ones to restore
		host.checkRun.get().add_default_route();
		for (int i = 0; i < 200 && host.deviceLog().split("setprop net.dns.search").length < 3; i++) host.run(50);
		assertEquals(3, host.deviceLog().split("setprop net.dns.search").length);
		assertEquals("198.51.100.1", host.prefs.getString("dnsorig1", null));
		assertEquals("198.51.100.2", host.prefs.getString("dnsorig2", null));
	}

	@Test
	public void aFullTunnelGetsBothHalvesAndThePeersDns() throws Exception {
		String log = linkUp("net.dns1=198.51.100.1\nvpn.dns1=192.0.2.11\nvpn.dns2=192.0.2.12\n");
		assertTrue(log.contains("ip ro add 0.0.0.0/1 dev ppp100\n"));
		assertTrue(log.contains("ip ro add 128.0.0.0/1 dev ppp100\n"));
		assertTrue(log.contains("setprop net.dns1 192.0.2.11\n"));
		assertTrue(log.contains("setprop net.dns2 192.0.2.12\n"));
		assertEquals("198.51.100.1", host.prefs.getString("dnsorig1", null));
		assertEquals("", host.prefs.getString("dnsorig2", null));
	}

	@Test
	public void aSinglePeerDnsTakesTheOriginalServersQueriesAndTheRestGoLast() throws Exception {
		String log = linkUp("net.dns1=198.51.100.1\nnet.dns2=198.51.100.2\nvpn.dns1=192.0.2.11\n");
		assertTrue(log.contains("setprop net.dns1 192.0.2.11\n"));
		assertFalse(log.contains("setprop net.dns2"));
		assertTrue(log.contains("iptables -t nat -I OUTPUT -d 198.51.100.1 -p udp --dport 53 -o ppp100 -j DNAT --to 192.0.2.11:53"));
		assertTrue(log.contains("iptables -t nat -I OUTPUT -d 198.51.100.2 -p udp --dport 53 -o ppp100 -j DNAT --to 192.0.2.11:53"));
		assertTrue(log.contains("iptables -t nat -A OUTPUT -p udp --dport 53 -o ppp100 -j DNAT"));
	}

	@Test
	public void theNewestLinksDnsLinesInTheLogAreTaken() throws Exception {
		host.logcat("I/pppd    ( 813): primary   DNS address 192.0.2.21\n"
				+ "I/pppd    ( 813): secondary DNS address 192.0.2.22\n"
				+ "I/pppd    ( 920): primary   DNS address 192.0.2.31\n"
				+ "I/pppd    ( 920): secondary DNS address 192.0.2.32\n");
		String log = linkUp("net.dns1=198.51.100.1\n");
		assertTrue(log.contains("setprop net.dns1 192.0.2.31\n"));
		assertTrue(log.contains("setprop net.dns2 192.0.2.32\n"));
	}

	/** Connects on a phone with these properties, then does what the polling pass does once ppp100 is up; returns the log when the DNS is set. */
	private String linkUp(String props) throws Exception {
		Files.write(new File(Host.DEVICE, "props").toPath(), props.getBytes());
		VpnRootActivity activity = host.launch();
		activity.findViewById(R.id.btnon).performClick();
		mtpdLine();
		host.checkRun.get().add_default_route();
		return host.awaitDevice("setprop net.dns.search");
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private static void serve(byte[] pppd, String md5) throws Exception {
		Files.write(new File(Host.DOWNLOADS, "pppd").toPath(), pppd);
		Files.write(new File(Host.DOWNLOADS, "pppd.md5").toPath(), md5.getBytes());
	}

	/** Advanced options -> pppd check box -> Update -> Yes, on a phone with the FORMER pppd, until the md5 check shows. */
	private Dialog updatePppd() throws Exception {
		SYSTEM_PPPD.getParentFile().mkdirs();
		Files.write(SYSTEM_PPPD.toPath(), FORMER);
		VpnRootActivity activity = host.launch();
		activity.findViewById(R.id.checkMoreOption).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.checkPPPD).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		update.findViewById(R.id.btnUpdate).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 200 && text(update, R.id.LogUpdatePPPD2).isEmpty(); i++) host.run(50);
		return update;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The mtpd line that the app sent the device. */
	private String mtpdLine() throws Exception {
		for (String line : host.awaitDevice("\nmtpd ").split("\n")) {
			if (line.startsWith("mtpd ")) return line;
		}
		throw new AssertionError("no mtpd line");
	}
}
