/*
 * Runs as a background thread that opens one root shell and builds a diagnostic text report from
 * logcat and network commands. Commands go to the shell's input one at a time, and each is
 * followed by an echoed marker line so the reader loop knows where that command's output ends. The
 * VPN daemon log is saved under "pppd_logs" first. The full report, with device info, addresses,
 * routes, rules, the table named by the "interface" preference, DNS properties and NAT iptables,
 * is then saved under "pppd_full_logs". get_interface_for_vpn is separate: it sets inter by
 * reading the kernel routing table.
 */
package com.vellavel.vpnroot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class runViewLog extends Thread {
	private final Context mycontext;

	/**
	 * Interface name; run fills it from the "interface" preference, get_interface_for_vpn fills it
	 * from /proc/net/route.
	 */
	private String inter;

	private final Boolean debug = false;

	public runViewLog(Context context) {
		mycontext = context;
	}

	public void run() {

		SharedPreferences sharedPreferences = mycontext.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
		// Both reports are written through this wrapper around "vpnroot.cfg", the same wrapper the
		// widget classes use for that file.
		final SharedPreferences prefs = new ObscuredSharedPreferences(mycontext, sharedPreferences);
		try {

			if (debug) {
				System.out.println("VpnRoot [ViewLog] incercam sa cautam loguri");
			}

			// A single su process serves every command below, so each command's output must be
			// fully read before the next is sent.
			ProcessBuilder SuProc = new ProcessBuilder("su");
			Process suProcess = SuProc.start();
			DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
			DataInputStream in = new DataInputStream(suProcess.getInputStream());

			dos.writeBytes("logcat -v brief -t 2000 -s pppd:* mtpd:* \n");
			dos.flush();
			// The shell stays open, so readLine would block after the last logcat line; the loop
			// stops at the echoed marker instead.
			dos.writeBytes("echo \"#BKKKDs989j3klj328732#\"\n");
			dos.flush();
			String line;

			StringBuffer out = new StringBuffer();
			Boolean golog = false;

			while (true) {
				line = in.readLine();
				if (line == null) {
					break;
				} else {

					// An mtpd "Connecting to" line resets the buffer, so only the latest
					// connection attempt is kept: with two attempts in the last 2000 lines, only
					// the second one's lines remain.
					if (line.contains("mtpd") && line.contains("Connecting to")) {
						out = new StringBuffer();
						golog = true;
					}

					// golog starts false, so daemon lines logged before the first connection
					// attempt are skipped.
					if ((line.contains("pppd") || line.contains("mtpd")) && golog == true) {
						// Splitting on "):" drops the brief-format tag and pid prefix, e.g.
						// "D/pppd ( 123): sent [LCP]" yields " sent [LCP]".
						final String delims = "\\)\\:";
						String[] parts = line.split(delims);
						out.append(parts[1] + "\n");
						if (debug) {
							System.out.println("VpnRoot [ViewLog] " + parts[1]);
						}
						// Committing after every line keeps the stored log current while reading
						// goes on.
						prefs.edit().putString("pppd_logs", out.toString()).commit();
					}
				}

				if (line.contains("#BKKKDs989j3klj328732#")) {
					break;
				}
			}
			// pppd_logs holds only the VPN daemon part; everything appended below ends up only in
			// pppd_full_logs.
			prefs.edit().putString("pppd_logs", out.toString()).commit();

			out.append("\n");
			out.append("#### Device INFO ####\n");
			out.append("Android SDK: " + String.valueOf(android.os.Build.VERSION.SDK_INT)+"\n");
			out.append("Android Device: " + getDeviceName()+"\n");
			out.append("Android OS: " + android.os.Build.VERSION.RELEASE+"\n");

			out.append("\n");
			out.append("#### IpAddr List ####\n");

			dos.writeBytes("ip addr li \n");
			dos.flush();
			dos.writeBytes("echo \"#BKKKDs989j3klj328732#\"\n");
			dos.flush();
			while (true) {
				line = in.readLine();
				if (line == null || line.contains("#BKKKDs989j3klj328732#")) {
					break;
				} else {
					out.append(line + "\n");
				}
			}

			out.append("\n");
			out.append("#### VpnROOT ####\n");
			dos.writeBytes("logcat -v brief -t 2000 -s vpnroot:*\n");
			dos.flush();
			dos.writeBytes("echo \"#BKKKDs989j3klj328732#\"\n");
			dos.flush();
			while (true) {
				line = in.readLine();
				if (line == null) {
					break;
				} else {
					// The marker line does not contain "vpnroot", so it is never split or
					// appended.
					if (line.contains("vpnroot")) {
						final String delims = "\\)\\:";
						final String[] parts = line.split(delims);
						
						out.append(parts[1] + "\n");
					}

				}
				if (line.contains("#BKKKDs989j3klj328732#")) {
					break;
				}
			}

			out.append("\n");
			out.append("\n");
			out.append("#### SU  ####\n");

			dos.writeBytes("su --version \n");
			dos.flush();
			// This section uses its own marker string, and the loop below matches that exact
			// string.
			dos.writeBytes("echo \"#12BKKKDs989j3klj328732#\"\n");
			dos.flush();
			while (true) {
				line = in.readLine();
				if (line == null || line.contains("#12BKKKDs989j3klj328732#")) {
					break;
				} else {
					out.append(line + "\n");
				}
			}

			out.append("\n");
			out.append("#### Route Table ####\n");

			dos.writeBytes("ip ro li \n");
			dos.flush();
			dos.writeBytes("echo \"#BKKKDs989j3klj328732#\"\n");
			dos.flush();
			while (true) {
				line = in.readLine();
				if (line == null || line.contains("#BKKKDs989j3klj328732#")) {
					break;
				} else {
					out.append(line + "\n");
				}
			}

			out.append("\n");
			out.append("#### Route Rule Table ####\n");

			dos.writeBytes("ip ru li \n");
			dos.flush();
			dos.writeBytes("echo \"#BKKKDs989j3klj328732#\"\n");
			dos.flush();
			while (true) {
				line = in.readLine();
				if (line == null || line.contains("#BKKKDs989j3klj328732#")) {
					break;
				} else {
					out.append(line + "\n");
				}
			}

			// Any value set by get_interface_for_vpn is replaced here; "none" is used when the
			// preference is missing.
			inter = prefs.getString("interface", "none");

			out.append("\n");
			out.append("#### Route Rule Table " + inter + " ####\n");

			dos.writeBytes("ip ro li table " + inter + " \n");
			dos.flush();
			dos.writeBytes("echo \"#BKKKDs989j3klj328732#\"\n");
			dos.flush();
			while (true) {
				line = in.readLine();
				if (line == null || line.contains("#BKKKDs989j3klj328732#")) {
					break;
				} else {
					out.append(line + "\n");
				}
			}
			
			out.append("\n");
			out.append("#### DNS Config ####\n");

			dos.writeBytes("getprop | grep dns \n");
			dos.flush();
			dos.writeBytes("echo \"#BKKKDs989j3klj328732#\"\n");
			dos.flush();
			while (true) {
				line = in.readLine();
				if (line == null || line.contains("#BKKKDs989j3klj328732#")) {
					break;
				} else {
					out.append(line + "\n");
				}
			}

			dos.writeBytes("iptables -L -t nat -vnx\n");
			dos.flush();
			// The iptables section also ends at its own marker string.
			dos.writeBytes("echo \"#AHKKDs989j3klj328732#\"\n");
			dos.flush();

			while (true) {
				line = in.readLine();
				if (line == null || line.contains("#AHKKDs989j3klj328732#")) {
					break;
				} else {
					out.append(line + "\n");
				}
			}
			prefs.edit().putString("pppd_full_logs", out.toString()).commit();
			
			// Sending exit and closing stdin let the su process end, so waitFor returns.
			dos.writeBytes("exit\n");
			dos.flush();

			dos.close();
			suProcess.waitFor();
			if (debug) {
				System.out.println("VpnRoot [ViewLog] am terminat viewlogs");
			}

		} catch (Exception ex) {
			// Preferences committed before the failure stay stored.
			ex.printStackTrace();
		}
	}

	/**
	 * Skips the manufacturer when the model already starts with it: "Google" with "Google Pixel"
	 * gives "Google Pixel", and "samsung" with "SM-G900F" gives "Samsung SM-G900F". The startsWith
	 * check is case-sensitive.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character changes; null or empty input gives "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Reads /proc/net/route split on tabs; the last row whose second column is all zeros, a
	 * default route, sets inter.
	 */
	protected void get_interface_for_vpn() {
		File netfile;
		BufferedReader br;
		netfile = new File("/proc/net", "route");
		try {
			String androidOS = android.os.Build.VERSION.RELEASE;
			br = new BufferedReader(new FileReader(netfile), 8192);
			String line;

			while ((line = br.readLine()) != null) {
				final String[] fields = line.split("\t");
				if (fields[1].equals("00000000")) { // default
					inter = fields[0];
				}

				// On release "L", 5.x or SDK above 20, a row whose third column is all zeros also
				// sets inter.
				if (androidOS.equals("L") || androidOS.startsWith("5.") || android.os.Build.VERSION.SDK_INT > 20) {
					if (fields[2].equals("00000000")) { // default
						inter = fields[0];
					}
				}

			}
			br.close();
		} catch (IOException e) {
		}
	}
}
