/*
 * Decides, on boot or on a network change broadcast, whether to tell the CheckRun service to bring
 * a VPN connection up or down. Its settings come from the obscured "vpnroot.cfg" preferences: a
 * boot server, one mobile connect rule, one mobile disconnect rule, and the wifi rule list that
 * NewWifiRule writes. Any broadcast arriving within 3 seconds of the "service_start_time" stamp is
 * ignored, and every command sent refreshes that stamp. The "vpnon" flag picks between connect and
 * disconnect, and "last_wifi" makes wifi rules act once per SSID change.
 */
package com.vellavel.vpnroot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetChange extends BroadcastReceiver {
	private final Boolean debug = false;
	protected SharedPreferences prefs;
	private Boolean send_command=false;
	private long time;
	
	@Override 
	public void onReceive(Context context, Intent intent) { 
		String action = intent.getAction();
		
		prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE)); 
		// The timestamp is stored as a string, so it is parsed here; the "0" default lets the 3
		// second check pass when no command has been sent yet.
		time=Long.valueOf(prefs.getString("service_start_time", "0"));	
		
		int mobile_network_connect_rule;
		int mobile_network_disconnect_rule;
		
		// -1 means no rule is set. Any other value is a zero-based server position that is sent as
		// position+1, so a stored 0 becomes vpn_server 1.
		mobile_network_connect_rule=prefs.getInt("MobileNetworkConnect", -1);
		mobile_network_disconnect_rule=prefs.getInt("MobileNetworkDisconnect", -1);
		
		if (debug) System.out.println("VpnRoot MobileNetworkConnect="+String.valueOf(mobile_network_connect_rule));
		if (debug) System.out.println("VpnRoot MobileNetworkDisconnect="+String.valueOf(mobile_network_disconnect_rule));
		
		
		
		//ignore broadcasts arriving within 3 seconds of the last command sent to the service
		if ((System.currentTimeMillis()-time)<3000) {
			return;
		}
			
		if (debug) System.out.println("VpnRoot i received a broacast "+action);
		
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			int vpn_at_boot;
			// The boot server is stored as a string and passed on unchanged, with no +1 as the
			// mobile rules apply; -1 disables connecting at boot.
			vpn_at_boot=Integer.valueOf(prefs.getString("vpn_at_boot", "-1"));
			if (vpn_at_boot!=-1) {				
				Intent intent2 = new Intent(context, CheckRun.class);								
				if (debug)System.out.println("VpnRoot Received BOOT_COMPLETED we connect to vpn");
				intent2.putExtra("vpn_server", vpn_at_boot);
				intent2.putExtra("vpn_connect", "on");
				context.startService(intent2);
				//we are saving last service run time start
				prefs.edit().putString("service_start_time", String.valueOf(System.currentTimeMillis())).commit();
			}
		}
		else {			
			if (debug) System.out.println("Wifi network connection changed");
			String ssid;
						
			ConnectivityManager connMgr = 
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Both mobile rules are checked in turn, disconnect first, and each acts only if
			// "vpnon" has the state it expects.
			if (mobile!=null && mobile.isConnectedOrConnecting()) {
				System.out.println("VpnRoot : MobileNetwork detected");
				if (mobile_network_disconnect_rule>-1) {
					//if mobile connected and vpn on and there is a disconnect rule we disconnect							
					if (prefs.getBoolean("vpnon", false)==true) {
						
						if (debug)System.out.println("VpnRoot mobile_network_disconnect_rule - we disconnect");
						Intent intent2 = new Intent(context, CheckRun.class);
						intent2.putExtra("vpn_server", mobile_network_disconnect_rule+1);
						intent2.putExtra("vpn_connect", "off");
						context.startService(intent2);
						send_command=true;
						prefs.edit().putString("service_start_time", String.valueOf(System.currentTimeMillis())).commit();
					}
				}
				
				if (mobile_network_connect_rule>-1) {
					//if mobile connected and vpn off and there is a connect rule we connect
					try {
						// This blocks onReceive for one second before "vpnon" is read again for
						// the connect rule.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (prefs.getBoolean("vpnon", false)==false) {
						if (debug) System.out.println("VpnRoot - mobile_network_connect_rule we connect");
						Intent intent2 = new Intent(context, CheckRun.class);
						intent2.putExtra("vpn_server", mobile_network_connect_rule+1);
						intent2.putExtra("vpn_connect", "on");
						context.startService(intent2);
						send_command=true;
						prefs.edit().putString("service_start_time", String.valueOf(System.currentTimeMillis())).commit();
					}
				} 
			}
		
			
			// The wifi check runs after the mobile block has already run, so a single broadcast
			// can start the service more than once.
			if (wifi!=null && wifi.isAvailable()) {	
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				ssid="";
				if (info!=null) {
					//sometimes ssid gets surrounded by ""
					ssid=info.getSSID();
					// Stripping the quotes lets a reported "Home" (in quotes) match a rule saved
					// as Home.
					if (ssid!=null&&ssid.contains("\"")) {
						if (debug) System.out.println("VpnRoot: SSID:"+ssid+"contains \", we will remove");
						ssid=info.getSSID().replace("\"", "");
					}					
					if (debug) System.out.println("VpnRoot checking |"+ssid+"|");
				}
				
				
				if (debug) System.out.println("VpnRoot: We are connected to wifi network:"+ssid);
				Log.d("vpnroot", "We are connected to wifi network:"+ssid);
				
				String[] all_rules;
				
				if (prefs.getString("all_rules", null)!=null) {
					if (debug)System.out.println("VpnRoot wifirules: "+prefs.getString("all_rules", null));
					all_rules=prefs.getString("all_rules", null).split(",");
					if (debug)System.out.println("VpnRoot last_wifi="+prefs.getString("last_wifi", "")+" rules_nr="+String.valueOf(all_rules.length) +" ssid="+ssid);
					//only act when the wifi network differs from the last one handled
					if (prefs.getString("last_wifi", "").equals(ssid)==false) {
					
					prefs.edit().putString("last_wifi", ssid).commit();
					
					//rules are stored as index:ssid:type:server, type 0 means connect, otherwise disconnect
					for (int k=0;k<all_rules.length;k++) {
						// Fields are index, SSID, type and server. The server in field 3 is
						// already 1-based, so it is sent without adjustment.
						String[] one_rule=all_rules[k].split(":");
						
						if (debug)System.out.println("VpnRoot rule="+one_rule[1]+" ssid="+ssid);
						if (one_rule.length>2 && Integer.valueOf(one_rule[2])==0) {
							
							// A rule named "*" matches any SSID, but the info check keeps a rule
							// from firing when no connection info exists. The break means the
							// first matching rule in list order wins.
							if (info!=null && (ssid.equals(one_rule[1])||one_rule[1].equals("*"))&& prefs.getBoolean("vpnon", false)==false) {
							
								Intent intent2 = new Intent(context, CheckRun.class);
								if (debug)System.out.println("VpnRoot - wifi_rule we connect");
								intent2.putExtra("vpn_server", Integer.valueOf(one_rule[3]));
								intent2.putExtra("vpn_connect", "on");
								context.startService(intent2);
								send_command=true;
								prefs.edit().putString("service_start_time", String.valueOf(System.currentTimeMillis())).commit();
								break;
							}
							
						} else {
							// A disconnect rule fires only while "vpnon" is true; as with connect
							// rules, the first match ends the loop.
							if (info!=null && (ssid.equals(one_rule[1])||one_rule[1].equals("*"))&& prefs.getBoolean("vpnon", false)==true) {
								
								Intent intent2 = new Intent(context, CheckRun.class);
								if (debug)System.out.println("VpnRoot - wifi_rule we disconnect");
								intent2.putExtra("vpn_server", Integer.valueOf(one_rule[3]));
								intent2.putExtra("vpn_connect", "off");
								context.startService(intent2);
								send_command=true;
								prefs.edit().putString("service_start_time", String.valueOf(System.currentTimeMillis())).commit();
								break;
							}
						}
							
						}
					}
				}
								
			} else {
				//if WIFI goes down we reset last_wifi
				prefs.edit().putString("last_wifi", "").commit();
				
				
			}
		}
		
	} 


}
