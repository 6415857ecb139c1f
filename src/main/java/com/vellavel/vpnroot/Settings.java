package com.vellavel.vpnroot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Number of server slots, the server to connect at boot, the mobile network rules (pro only), the
 * language and the list of Wi-Fi rules. Each choice is stored in vpnroot.cfg when it is made.
 */
public class Settings extends Activity {
	private ObscuredSharedPreferences prefs;
	private Spinner spin_servers;
	private Spinner spin_boot;
	private Spinner spin_mobile_connect;
	private Spinner spin_mobile_disconnect;
	private Spinner spin_language;
	private ListView list_rules;
	private boolean isPro=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));

		//check for pro version
		if (prefs.getString("isPro", "false").toString().equals("true")) {
			isPro=true;
		} else {
			if (Utils.isProInstalled(getApplicationContext())) isPro=true;
		}

		spin_servers = (Spinner) findViewById(R.id.spinServers);
		spin_boot = (Spinner) findViewById(R.id.spinBoot);
		spin_mobile_connect = (Spinner) findViewById(R.id.spinMobileConnect);
		spin_mobile_disconnect = (Spinner) findViewById(R.id.spinMobileDisconnect);
		spin_language = (Spinner) findViewById(R.id.spinLanguage);
		list_rules = (ListView) findViewById(R.id.listRules);

		spin_mobile_connect.setEnabled(isPro);
		spin_mobile_disconnect.setEnabled(isPro);

		spin_servers.setSelection(Integer.valueOf(prefs.getString("nr_vpn_servers", "5"))-1);
		// -1 (the system's language) is position 0
		spin_language.setSelection(prefs.getInt("language", -1)+1);
		load_servers();
		load_rules();

		spin_servers.setOnItemSelectedListener(new SpinnerSelected());
		spin_boot.setOnItemSelectedListener(new SpinnerSelected());
		spin_mobile_connect.setOnItemSelectedListener(new SpinnerSelected());
		spin_mobile_disconnect.setOnItemSelectedListener(new SpinnerSelected());
		spin_language.setOnItemSelectedListener(new SpinnerSelected());

		list_rules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(Settings.this, NewWifiRule.class);
				i.putExtra("rule_id", position);
				startActivityForResult(i, 1);
			}
		});

		findViewById(R.id.btnAddRule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Settings.this, NewWifiRule.class), 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		load_rules();
	}

	/**
	 * Position 0 of the server spinners is "None"; position n is server n.
	 */
	private void load_servers() {
		List<String> servers = new ArrayList<String>();
		servers.add(getString(R.string.none));
		for (int s=1;s<=Integer.valueOf(prefs.getString("nr_vpn_servers", "5"));s++) {
			servers.add(prefs.getString("servername"+String.valueOf(s), "Server "+String.valueOf(s)));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, servers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_boot.setAdapter(adapter);
		spin_mobile_connect.setAdapter(adapter);
		spin_mobile_disconnect.setAdapter(adapter);

		// vpn_at_boot is the server number, -1 for none; the mobile rules are zero-based positions
		int boot=Integer.valueOf(prefs.getString("vpn_at_boot", "-1"));
		spin_boot.setSelection(boot==-1 ? 0 : boot);
		spin_mobile_connect.setSelection(prefs.getInt("MobileNetworkConnect", -1)+1);
		spin_mobile_disconnect.setSelection(prefs.getInt("MobileNetworkDisconnect", -1)+1);
	}

	/**
	 * One line per entry of all_rules (index:ssid:type:server).
	 */
	private void load_rules() {
		List<String> lines = new ArrayList<String>();
		String[] types = getResources().getStringArray(R.array.wifi_rule_type);
		if (prefs.getString("all_rules", null)!=null) {
			for (String entry : prefs.getString("all_rules", "").split(",")) {
				String[] rule=entry.split(":");
				lines.add(rule[1]+" - "+types[Integer.valueOf(rule[2])]+" - "+prefs.getString("servername"+rule[3], "Server "+rule[3]));
			}
		}
		list_rules.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
	}

	protected class SpinnerSelected implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent==spin_servers) {
				if (!prefs.getString("nr_vpn_servers", "5").equals(String.valueOf(position+1))) {
					prefs.edit().putString("nr_vpn_servers", String.valueOf(position+1)).commit();
					load_servers();
				}
			}
			if (parent==spin_boot) prefs.edit().putString("vpn_at_boot", String.valueOf(position==0 ? -1 : position)).commit();
			if (parent==spin_mobile_connect) prefs.edit().putInt("MobileNetworkConnect", position-1).commit();
			if (parent==spin_mobile_disconnect) prefs.edit().putInt("MobileNetworkDisconnect", position-1).commit();
			if (parent==spin_language) prefs.edit().putInt("language", position-1).commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
