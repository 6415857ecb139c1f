/*
 * Points the device's DNS at chosen servers from a root shell on its own thread, or puts back the
 * saved ones. run opens one su process, writes commands to its stdin and reads replies from its
 * stdout in the same order, so every line a command prints must be read before the next reply is
 * read. type 0 finds the servers of the ppp link, type 1 takes them from the caller's list and
 * type 5 restores the saved ones; on API 17 and up the nat OUTPUT rules for port 53 are also
 * rebuilt. The preferences dnsorig1/2 and dnssetup1/2 carry the original and the applied servers
 * from one run to the next.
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

class dnsChange extends Thread {

	/**
	 * Semicolon-separated server list, read only when type is 1.
	 */
	private final String dnsset;
	/**
	 * Only 0, 1 and 5 select a branch; any other value still runs the rule cleanup and the
	 * search-domain step.
	 */
	private final int type;
	private final Context mycontext;
	/**
	 * When null, net.dns.search is left untouched.
	 */
	private final String domainsearch;
	private final Boolean debug = false;

	public  dnsChange(Context mycontext,String DnsSet,int type,String domainsearch)
	{
		this.dnsset=DnsSet;
		this.type=type;
		this.mycontext=mycontext;
		this.domainsearch=domainsearch;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so the shell sees one literal word: a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public void run()
	{
		SharedPreferences prefs = new ObscuredSharedPreferences(this.mycontext, this.mycontext.getSharedPreferences("vpnroot.cfg",Context.MODE_PRIVATE));
		String dnsb1;
		String dnsb2;
		try
		{
			if (debug) {
				System.out.println("incercam sa aflam dns de la ppp");
			}
			Process suProcess = new ProcessBuilder("su").start();
			DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
			DataInputStream in = new DataInputStream(suProcess.getInputStream());
			String[] dns = null;
			Boolean dnsfound = false;

			if (debug) {
				System.out.println("DNS type:" + String.valueOf(type));
			}

			// This cleanup comes before any type check, so on API 17+ the earlier port-53 DNAT
			// rules are removed for every type, type 5 included.
			if (Build.VERSION.SDK_INT > 16) {
				//on android 4.2+ we get the existing dns forward rules and remove them
				dos.writeBytes("iptables -t nat -S OUTPUT \n");


				dos.flush();
				// The shell stays open, so without this marker readLine would block once the
				// iptables listing ends.
				dos.writeBytes("echo 'finishdnsget' \n");
				dos.flush();
				String line;
				do {
					line = in.readLine();
					if (line == null) {
						break;
					}
					if (debug) {
						System.out.println("DNS : line=" + line);
					}

					// -S prints each rule as it would be added, e.g. "-A OUTPUT -d x -p udp -m udp
					// --dport 53 -j DNAT --to y:53"; swapping -A for -D makes the delete command
					// for the same rule.
					if (line.contains("DNAT") && line.contains("dport 53")) {
						if (debug) {
							System.out.println("DNS: found dns forward " + line + " we will exec " + line.replaceAll("-A", "-D"));
						}

						if (debug) {
							System.out.println("DNS : exec: iptables -t nat " + line.replaceAll("-A", "-D") + " 1>/dev/null 2>/dev/null");
						}
						// These deletes run after the marker echo, so their output is sent to
						// /dev/null to keep it out of the replies read later, such as getprop.
						dos.writeBytes("iptables -t nat " + line.replaceAll("-A", "-D") + " 1>/dev/null 2>/dev/null \n");
						dos.flush();
					}
				} while (!line.contains("finishdnsget"));
			}

			// The current net.dns1/net.dns2 are saved as dnsorig before anything is changed, so
			// type 5 can restore them; a second run before type 5 keeps the first run's. Sources
			// are then tried in order: vpn state file, vpn.dns properties, pppd log.
			if (type == 0) {
				if (debug) {
					System.out.println("incercam sa aflam dns-urile setate");
				}
				// getprop prints exactly one line, so each readLine pairs with the getprop written
				// just before it.
				dos.writeBytes("getprop net.dns1\n");
				dos.flush();
				dnsb1 = in.readLine().toString();
				dos.writeBytes("getprop net.dns2\n");
				dos.flush();
				dnsb2 = in.readLine().toString();

				//salvam dns-urile originale, unless they are still the ones an earlier run set
				if (!dnsb1.equals(prefs.getString("dnssetup1", null))) {
					prefs.edit().putString("dnsorig1",dnsb1).commit();
					prefs.edit().putString("dnsorig2",dnsb2).commit();
				}

				if(debug) { System.out.println("dns before " + dnsb1 + " " + dnsb2); }

				dos.writeBytes("cat /data/misc/vpn/state;echo 'end' \n");
				dos.flush();

				int android_version = Build.VERSION.SDK_INT;

				// The state file is parsed only above API 10.
				if (android_version > 10)
				{
					if (debug) {
						System.out.println("incercam sa aflam dns de la pppoe varianta 1");
					}
					while (true) {
						String line = in.readLine();
						// The loop stops at the first line without "ppp", which can be the end
						// marker itself; each further ppp block overwrites dns, so the last block
						// in the file wins.
						if (line == null || !line.contains("ppp")) {
							break;
						}
						//skip two lines, the third one holds the dns servers
						in.readLine();
						in.readLine();
						dns = in.readLine().split(" ");
						if (dns.length > 0) {
							dnsfound = true;
						}
					}
				}
				if (debug) {
					System.out.println("We found DNS using case 1");
				}
				if (!dnsfound) {
					if (debug) {
						System.out.println("incercam sa aflam dns de la pppoe varianta 2");
					}
					dos.writeBytes("getprop vpn.dns1\n");
					dos.flush();
					String dns1;
					String dns2;
					dns1 = in.readLine().toString();
					dos.writeBytes("getprop vpn.dns2\n");
					dos.flush();
					dns2 = in.readLine().toString();
					if (debug) {
						System.out.println("dns|" + dns1 + "|");
					}
					// One non-empty property is enough; an empty one is left out of dns.
					if ((!dns1.equals("")) || ((!dns2.equals("")))) {
						dns = new String[(dns1.equals("") || dns2.equals("")) ? 1 : 2];
						dns[0] = dns1.equals("") ? dns2 : dns1;
						if (dns.length > 1) dns[1] = dns2;
						dnsfound = true;
					}
				}
				if (!dnsfound) {
					if (debug) {
						System.out.println("incercam sa aflam dns de la pppoe varianta 2");
					}
					String dns1 = null;
					String dns2 = null;
					// Only the last 2000 log lines of the pppd tag are searched; end1 marks the
					// end of the grep output.
					dos.writeBytes("logcat -v brief -t 2000 -s pppd:* | grep primary;echo 'end1'\n");
					dos.flush();
					String l1;
					l1 = in.readLine().toString();

					if (l1 != null && l1.contains("DNS address")) {
						String[] splitted = l1.split("DNS address ");
						dns1 = splitted[1];
						// Reads on to the end1 marker so the next read gets the output of the
						// secondary query. A later line is from a newer link, so it is kept.
						while (!(l1 = in.readLine().toString()).contains("end1")) {
							if (l1.contains("DNS address")) dns1 = l1.split("DNS address ")[1];
						}
					}

					dos.writeBytes("logcat -v brief -t 2000 -s pppd:* | grep secondary; echo 'end2'\n");
					dos.flush();
					String l2;
					l2 = in.readLine().toString();
					System.out.println("DNS2:" + l2);
					if (l2 != null && l2.contains("DNS address")) {
						String[] splitted = l2.split("DNS address ");
						dns2 = splitted[1];
						while (!(l2 = in.readLine().toString()).contains("end2")) {
							if (l2.contains("DNS address")) dns2 = l2.split("DNS address ")[1];
						}
					}
					if (debug) {
						System.out.println("dns1|" + dns1 + "|");
					}
					if (debug) {
						System.out.println("dns2|" + dns2 + "|");
					}

					// Both found gives two servers, one found gives one; with none, dnsfound stays
					// false and nothing is applied.
					if (dns1 != null && !dns1.equals("") && dns2 != null && !dns2.equals("")) {
						dns = new String[2];
						dns[0] = dns1;
						dns[1] = dns2;
						dnsfound = true;
					} else if (dns1 != null && !dns1.equals("")) {
						dns = new String[1];
						dns[0] = dns1;
						dnsfound = true;
					} else if (dns2 != null && !dns2.equals("")) {
						dns = new String[1];
						dns[0] = dns2;
						dnsfound = true;
					}

				}
			}


			if (type == 1) {
				dos.writeBytes("getprop net.dns1\n");
				dos.flush();
				dnsb1 = in.readLine().toString();
				dos.writeBytes("getprop net.dns2\n");
				dos.flush();
				dnsb2 = in.readLine().toString();

				//salvam dns-urile originale, unless they are still the ones an earlier run set
				if (!dnsb1.equals(prefs.getString("dnssetup1", null))) {
					prefs.edit().putString("dnsorig1",dnsb1).commit();
					prefs.edit().putString("dnsorig2",dnsb2).commit();
				}

				if(debug) { System.out.println("dns before " + dnsb1 + " " + dnsb2); }

				dns = this.dnsset.split("\\;");
				dnsfound = true;
			}

			if (debug) {
				System.out.println("DNS dnsfound=" + dnsfound.toString());
			}

			if (dnsfound) {
				if (debug) {
					System.out.println("dns found\n");
				}
				if (debug) {
					System.out.println("DNS1 " + dns[0]);
				}
				if (debug) {
					System.out.println("DNS2 " + dns[1]);
				}

				// Cleared first so a one-server run leaves dnssetup2 empty instead of holding the
				// second server of an earlier two-server run.
				prefs.edit().putString("dnssetup1","").commit();
				prefs.edit().putString("dnssetup2","").commit();

				if (dns.length == 1) {
					dos.writeBytes("setprop net.dns1 " + shellQuote(dns[0]) + " \n");
					dos.flush();

					prefs.edit().putString("dnssetup1",dns[0]).commit();

					if (Build.VERSION.SDK_INT > 16) {
						String dns_os_1=prefs.getString("dnsorig1","0.0.0.0/0");
						String dns_os_2=prefs.getString("dnsorig2","0.0.0.0/0");

						if(dns_os_1.equals("")) { dns_os_1="0.0.0.0/0";}
						if(dns_os_2.equals("")) { dns_os_2="0.0.0.0/0";}

						// -I puts each rule at the top of the chain, so the rule inserted last is
						// the one checked first. Queries to the original servers that leave
						// through ppp100 are redirected to the new server; -A puts the rule for
						// every other query at the end, after them.
						dos.writeBytes("iptables -t nat -I OUTPUT -d "+shellQuote(dns_os_1)+" -p udp --dport 53 -o ppp100 -j DNAT --to " + shellQuote(dns[0]) + ":53 \n");
						dos.flush();
						dos.writeBytes("iptables -t nat -I OUTPUT -d "+shellQuote(dns_os_2)+" -p udp --dport 53 -o ppp100 -j DNAT --to " + shellQuote(dns[0]) + ":53 \n");
						dos.flush();

						// Only the one-server branch adds this catch-all rule; the two-server
						// branch adds none.
						dos.writeBytes("iptables -t nat -A OUTPUT -p udp --dport 53 -o ppp100 -j DNAT --to 8.8.8.8:53 \n");
						dos.flush();
					}
				}


				// With two servers, queries to the original dns1 go to the new first server and
				// queries to the original dns2 go to the new second one.
				if (dns.length > 1) {
					dos.writeBytes("setprop net.dns1 " + shellQuote(dns[0]) + " \n");
					dos.flush();
					dos.writeBytes("setprop net.dns2 " + shellQuote(dns[1]) + " \n");
					dos.flush();

					prefs.edit().putString("dnssetup1", dns[0]).commit();
					prefs.edit().putString("dnssetup2", dns[1]).commit();

					if (Build.VERSION.SDK_INT > 16) {
						String dns_os_1=prefs.getString("dnsorig1","0.0.0.0/0");
						String dns_os_2=prefs.getString("dnsorig2","0.0.0.0/0");

						if(dns_os_1.equals("")) { dns_os_1="0.0.0.0/0";}
						if(dns_os_2.equals("")) { dns_os_2="0.0.0.0/0";}

						dos.writeBytes("iptables -t nat -I OUTPUT -d "+shellQuote(dns_os_1)+" -p udp --dport 53 -o ppp100 -j DNAT --to " + shellQuote(dns[0]) + ":53 \n");
						System.out.println("DNS set: iptables -t nat -I OUTPUT -d "+dns_os_1+" -p udp --dport 53 -j DNAT --to " + dns[0] + ":53");
						dos.flush();
						dos.writeBytes("iptables -t nat -I OUTPUT -d "+shellQuote(dns_os_2)+" -p udp --dport 53  -o ppp100 -j DNAT --to " + shellQuote(dns[1]) + ":53 \n");
						dos.flush();

						System.out.println("DNS set: iptables -t nat -I OUTPUT -d "+dns_os_2+" -p udp --dport 53 -j DNAT --to " + dns[1] + ":53");
					}
				}
			}

			//restore the original dns
			if (type == 5) {
				dos.writeBytes("getprop net.dns1\n");
				dos.flush();
				dnsb1 = in.readLine().toString();
				dos.writeBytes("getprop net.dns2\n");
				dos.flush();
				dnsb2 = in.readLine().toString();

				// Only properties that differ from the saved originals are rewritten; iptables is
				// not touched here, since the cleanup at the start already removed the forward
				// rules on API 17+.
				String dnsorig1 = prefs.getString("dnsorig1", "");
				String dnsorig2= prefs.getString("dnsorig2", "");

				if(!dnsb1.equals(dnsorig1)) {
					dos.writeBytes("setprop net.dns1 " + shellQuote(dnsorig1) + " \n");
					dos.flush();
				}
				if(!dnsb2.equals(dnsorig2)) {
					dos.writeBytes("setprop net.dns2 " + shellQuote(dnsorig2) + " \n");
					dos.flush();
				}
			}

			// Runs for every type whenever a search domain was given.
			if (domainsearch != null) {
				dos.writeBytes("setprop net.dns.search " + shellQuote(domainsearch) + " \n");
				dos.flush();
			}

			if (debug) {
				System.out.println("Am terminat cu dns");
			}
			// waitFor after exit keeps the thread alive until the shell has run every queued
			// command.
			dos.writeBytes("exit \n");
			dos.flush();
			dos.close();
			suProcess.waitFor();
		}catch(Exception e)
		{
			// Commands already written may have run, so an exception here can leave properties or
			// rules partly changed.
			e.printStackTrace();
		}
	}


	/**
	 * Returns the name of the first /proc directory whose cmdline contains app, or "" when none
	 * does; example: /proc/1234/cmdline splits on "/" into "", "proc", "1234", "cmdline", so index
	 * 2 is 1234.
	 */
	public String pidof(String app)
	{
		String pid="";
		File dir = new File("/proc");

		for (File file: dir.listFiles())
		{
		    // Plain files in /proc are skipped; directories whose cmdline can't be read or throws
		    // on reading are passed over.
		    if(file.isFile()) continue;

			File pidDir = new File(file.toString() + "/cmdline");
			if (!pidDir.canRead()) continue;
			try
		    {
				BufferedReader br=new BufferedReader(new FileReader(pidDir) );
				String line;
				while ((line = br.readLine()) != null)
				{
					if(line.contains(app))
					{
						String[] splitted = pidDir.getPath().split("\\/");
						pid=splitted[2];
						br.close();
						return pid;
					}
				}
		       br.close();
		    }
			catch(IOException e)
		    {
				continue;
		    }
		}
		return pid;
		}

};
