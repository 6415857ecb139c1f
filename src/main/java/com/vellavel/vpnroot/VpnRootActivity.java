/*
 * Runs the main screen of a root-based PPTP VPN client: it keeps up to nr_vpn_servers numbered
 * server profiles in an obscured preferences file, lets the user pick and edit one, and asks the
 * CheckRun service over a Messenger to connect or disconnect it. A background InitTask wakes once
 * a second, reads /proc/net/route and /proc/net/dev for the ppp100 interface, and moves conn_state
 * through its connect, confirm and tear-down steps. All view work happens on the UI thread in
 * onProgressUpdate. The conn_state, checkprogo and recontime fields are the shared hand-off
 * between the two threads. Side flows back up profiles to a tab-separated file on external storage
 * and restore them, check a pro key against a web service, and replace the system pppd binary
 * through su, with md5 checks before and after each copy.
 */
package com.vellavel.vpnroot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("unused")
public class VpnRootActivity extends Activity {
	/**
	 * Preference key for the chosen UI language index; updateLanguage maps 0..5 to fixed locales
	 * and -1 (the default) to the system locale.
	 */
	private static final  String PREF_LANG 	= "language";
	/**
	 * While this is true, onCreate stores show_myip = 1 on every launch, so the remote check in
	 * InitTask (which runs only at 0) and the dialog in showChange (only at 3) stay off for that
	 * run.
	 */
	private static final Boolean AMAZON = true;
	private String mIntentString;
	/**
	 * Endpoint that check_key queries with the entered key as a URL-encoded "key" parameter.
	 */
	private String  url_webservice = "http://service.example/vpnservice.php";
	private SharedPreferences prefs;
	/**
	 * Sent Base64-encoded as an HTTP Basic Authorization header by check_key.
	 */
	private String auth="USERNAME:PASSWORD";
	
	/**
	 * Gates the System.out trace lines throughout the class; it has no effect on behaviour.
	 */
	protected Boolean debug = false;
	/**
	 * Background polling loop; it is handed across configuration changes through
	 * onRetainNonConfigurationInstance, so at most one loop runs per activity lifetime.
	 */
	private InitTask _initTask = null;
	protected boolean fromwidget = false;
	protected File netfile;
	protected EditText host;
	protected EditText username;
	protected EditText password;
	public EditText servername;
	protected Spinner scontrol;
	public EditText emtu;
	public EditText emru;
	public EditText elcpechointerval;
	public EditText elcpechofailure;
	protected EditText etxtIPV6Address;
	protected EditText dns;
	protected EditText DomainSearch;
	protected EditText ipv6address;
	protected EditText routes;
	protected CheckBox checkCHAP;
	protected CheckBox checkEAP;
	protected CheckBox checkMSCHAP;
	protected CheckBox checkMSCHAPv2;
	protected CheckBox checkPAP;
	protected CheckBox ipv6enable;
	protected CheckBox autodns;
	protected CheckBox nodns;
	protected CheckBox manualdns;
	
	/**
	 * When true, add_default_route sends all IPv4 traffic into ppp100; when false it adds only the
	 * ';'-separated networks in routeadd.
	 */
	protected Boolean adddefaultroute = true;
	/**
	 * reconn arms the reconnect countdown in update_vpn once the tunnel is seen down; reconn1
	 * marks a connect started by that countdown, which add_default_route turns into recongo.
	 */
	protected Boolean reconn = false;
	protected Boolean reconn1 = false;
	
	
	protected CheckBox wifilock;
	protected CheckBox wakelock;
	protected CheckBox LCP;
	protected Button btnclose;
	protected Button btnsave;
	protected ProgressDialog dialog_connect;
	protected ProgressDialog dialog_loading;
	protected ProgressDialog dialog_c3;
	/**
	 * Passed to dnsChange by add_default_route, which starts that thread only for values 0 and 1.
	 */
	protected int dnsoption = 0;
	private PowerManager _powerManagement;
	private PowerManager.WakeLock _wakeLock;
	private WifiManager.WifiLock _wifiLock;
	
	/**
	 * Number of profile slots; always read from the "nr_vpn_servers" preference string, default
	 * "5".
	 */
	private int nr_vpn_servers;
	protected Dialog advopt;
	protected Dialog pppdupdateView;
	protected TextView logtext;
	private TextView rxtx;
	
	private TextView interfaceinfo;
	protected int android_version;
	/**
	 * Last tunnel state that update_vpn acted on; buttons and inputs are locked or unlocked only
	 * when the new state differs from it.
	 */
	protected Boolean lastvpnon;
	protected long unixTime;
	protected String log1;
	protected Boolean loadb;
	protected TextView UpdateLog1;
	protected TextView UpdateLog2;
	protected TextView UpdateLog3;
	protected TextView UpdateLog4;
	protected TextView UpdateLog5;
	protected TextView TUpdateLog1;
	protected TextView TUpdateLog2;
	protected TextView TUpdateLog3;
	protected TextView TUpdateLog4;
	protected TextView TUpdateLog5;
	protected String log;
	protected long update_time;
	protected StringBuffer LogPPPD;
	/**
	 * Snapshot of the selected slot's settings, rebuilt by each load_servers_cfg call; vpn_connect
	 * reads its "reconnect" entry.
	 */
	protected ArrayList<ServerOption> serveroption;
	protected PendingIntent pendingIntent;
	protected Notification notification;
	protected NotificationManager notificationManager;
	protected PendingIntent pendingIntent2;
	/**
	 * Selected profile slot, 1-based: spinner position 0 is slot 1.
	 */
	protected int vpnserver;
	
	protected String pid_mtpd;
	
	protected Boolean vpnon;
	protected String inter;
	protected String gatew;
	protected long time_now;
	protected long time_sample;
	/**
	 * volatile because doInBackground and the UI-thread callbacks both read and write it; values
	 * move 1 to 2 to 3 on success, 1 or a button press to 4, and 4 back to 0.
	 */
	protected volatile int conn_state;
	/**
	 * Wall-clock millis of the latest vpn_connect; InitTask measures its 6- and 30-second connect
	 * windows from it.
	 */
	protected long conn_time;
	/**
	 * Seconds left on the reconnect countdown; onProgressUpdate decrements it once per one-second
	 * tick.
	 */
	protected int recontime;
	protected AlertDialog alert;  
	protected AlertDialog alert2;
	protected boolean first_time;
	/**
	 * Key-check hand-off: the Go Pro button sets 1, the worker thread runs check_key and sets 2,
	 * and the UI thread shows the result and sets 0.
	 */
	protected int checkprogo = 0;
	/**
	 * Byte counters of ppp100 from /proc/net/dev; rx/tx hold the latest sample and rxold/txold the
	 * previous one, so their difference gives the rate.
	 */
	protected Float rx = 0f;
	protected Float tx = 0f;
	protected Float rxold = 0f;
	protected Float txold = 0f;
	protected CheckBox reconnect;
	protected CheckBox defaultroute;
	protected CheckBox encrypt;
	protected CheckBox checkMoreOption;
	protected Button btnon;
	protected Button btnoff;
	protected Button btnexit;
	/**
	 * Set by add_default_route after a countdown-driven connect; update_vpn consumes it once the
	 * tunnel is up, and onStart clears it.
	 */
	private boolean recongo = false;
	protected Boolean isPro = false;
	protected Boolean checkpro = false;
	protected String routeadd;
	protected String dnsadd;
	protected String domainsearch;
	protected String keystring;
	/**
	 * false right after the advanced dialog is saved, so the next spinner event restores the
	 * current slot rather than the position the rebuilt adapter reports.
	 */
	protected Boolean fromoption = true;
	
	private TextView epptpdport;
	/**
	 * Messenger to the bound CheckRun service; null until onServiceConnected and again after an
	 * unexpected disconnect.
	 */
	Messenger mService = null;
	private boolean mIsBound = false;
	/**
	 * Reply channel registered with the service so it can send messages back to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
    int selectedLanguage;

	/**
	 * Handles replies from CheckRun; MSG_SET_VALUE is accepted and ignored, any other code goes to
	 * the default Handler behaviour.
	 */
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CheckRun.MSG_SET_VALUE:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
	
	/**
	 * Binding callbacks: once connected, the activity registers its reply Messenger first and then
	 * sends MSG_SET_VALUE carrying its own hashCode as arg1.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {
	      public void onServiceConnected(ComponentName className, IBinder service) {
	    	  mService = new Messenger(service);
	        try {
	            Message msg = Message.obtain(null, CheckRun.MSG_REGISTER_CLIENT);
	            msg.replyTo = mMessenger;
	            mService.send(msg);
	            // Reuses msg for a second message; the first one has already been handed to send.
	            msg = Message.obtain(null, CheckRun.MSG_SET_VALUE, VpnRootActivity.this.hashCode(), 0);
                mService.send(msg);
	        } catch (RemoteException e) {
	          // In this case the service has crashed before we could even do anything with it
	        }
	      }

	      public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
	    	  mService = null;
	      }
	    };

	
	/**
	 * Endless one-second loop that does the blocking work (file reads under /proc, network checks)
	 * off the UI thread and calls publishProgress so that onProgressUpdate can apply the results
	 * to views.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String>{
		VpnRootActivity activity = null;
		
		InitTask(VpnRootActivity activity){
			attach(activity);
		}
		
		@Override
		protected String doInBackground(Context... params) {
			// onStop cancels with interrupt, so the sleep throws; the catch below absorbs it and
			// this check then ends the loop.
			while(!isCancelled()){
				try{
					
					// Every timeout in the state machine below counts these one-second ticks.
					Thread.sleep(1000);
					
					// show_myip values: 0 means check pending, 1 means off, 2 means a positive
					// answer is waiting for the UI, and 3 means the change dialog has been shown.
					int show_myip = prefs.getInt("show_myip",0);
					if(show_myip == 0){
					  String user_view = check_myip();
					  // A non-empty answer other than "0" counts as positive; null (network
					  // failure) keeps the value at 0, so the check repeats every tick.
					  if(user_view != null && !user_view.equals("0") && !user_view.isEmpty()){
					     prefs.edit().putInt("show_myip", 2).commit();
					  }else{
					    prefs.edit().putInt("show_myip", 0).commit();
					  }
					}
					// First 30 seconds of a connect. Example: if conn_time was 10 s ago and no
					// mtpd process exists, 10 > 6, so logs are fetched and state 4 is set. A
					// missing mtpd inside the first 6 seconds is tolerated.
					if(conn_state == 1 && ( System.currentTimeMillis() - conn_time ) / 1000 < 30){
						if(pidof("mtpd").equals("none") && ( System.currentTimeMillis() - conn_time ) / 1000 > 6){
							Log.d("VpnRoot"," mtpd is down, disconnecting time="+String.valueOf(conn_time));
							prefs.edit().putString("pppd_logs", "No Logs").commit();
							Thread t = new runViewLog(VpnRootActivity.this);
							t.setDaemon(false);
							t.start();							
							conn_state = 4;														
						}
						// May raise conn_state to 2 as soon as a ppp100 route appears.
						check_connection();
					}
					// Timeout: integer division makes 30000 ms count as 30, which is greater than
					// 29, so a connect still in state 1 after 30 seconds is torn down.
					if(conn_state == 1 && ( System.currentTimeMillis() - conn_time ) / 1000 > 29){
							prefs.edit().putString("pppd_logs", "No Logs").commit();
							Thread t = new runViewLog(VpnRootActivity.this);
							t.setDaemon(false);
							t.start();														
						conn_state = 4;														
					}
					// Route confirmed: fetch the logs once and move to 3, where the tunnel is
					// polled like an idle state.
					if(conn_state == 2){
						prefs.edit().putString("pppd_logs", "No Logs").commit();
						Thread t = new runViewLog(VpnRootActivity.this);
						t.setDaemon(false);
						t.start();							
						conn_state = 3;
					}
					// In idle or connected states, refresh vpnon (and the traffic counters) for
					// update_vpn.
					if(conn_state == 0 || conn_state == 3){
						check_vpnon();
					}
					
					
					// check_key blocks on HTTP, so it runs here rather than in the button handler;
					// the result goes to the UI thread through checkprogo = 2.
					if(checkprogo == 1){
						checkpro = check_key(keystring);						
						checkprogo = 2;
					}
					
					// The tick is posted every second even when nothing changed, so update_vpn
					// also refreshes the connected-time text and the rates.
					publishProgress(0);
					
					if(debug) System.out.println("VpnRoot conn_time="+String.valueOf((System.currentTimeMillis() - conn_time ) / 1000));
				}catch (Exception e) {
					Log.i("makemachine", e.getMessage());
				}
			}
			return("COMPLETE!");
		}

		@Override
		protected void onPreExecute() {
			Log.i("makemachine", "onPreExecute()");	
			// Clears the "running" flag before the loop starts; onResume also writes false, and
			// only onCreate writes true.
			prefs.edit().putString("running", "false").commit();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int show_myip = prefs.getInt("show_myip",0);
			// Positive remote answer: mark it as shown (3) before opening the dialog so the next
			// tick does not open it again.
			if(show_myip == 2){
			  prefs.edit().putInt("show_myip", 3).commit();
			  showChange();
			}			
			if(conn_state == 0 || conn_state == 3) activity.update_vpn(vpnon,lastvpnon);
			// State 4 is always applied here and reset to 0, so a teardown request from either
			// thread is handled within one tick.
			if(conn_state == 4){
				activity.kill_vpn();
				conn_state = 0;				
			}			
			// Key check finished on the worker thread: close the progress dialog, then show the
			// result.
			if(checkprogo == 2){
				dialog_c3.dismiss();
				check_key_on_server();
				checkprogo = 0;				
			}	
			// Countdown example: create_dialog_reconnect(20) sets 20; each tick lowers it and
			// re-shows the message with 19, 18 and so on; the call that passes 0 starts
			// vpn_connect, about 20 seconds later.
			if(recontime > 0){
				recontime --;
				activity.create_dialog_reconnect(recontime);
			}
		}
	
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(debug) System.out.println("VpnRoot: we canncel init_task");
			Log.i("makemachine", "onCancelled()");
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("makemachine", "onPostExecute(): "+result);
		}
	
		/**
		 * Dropped while the task is retained across a configuration change; attach binds it to the
		 * new activity instance.
		 */
		void detach(){
			this.activity = null;
		}
		
		void attach(VpnRootActivity activity){
			this.activity = activity;
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    // Must come first: every later step, including the language choice just below, reads this
	    // store of file vpnroot.cfg through the ObscuredSharedPreferences wrapper.
	    prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
	    if(AMAZON) prefs.edit().putInt("show_myip",1).commit();
        // Locale is applied before super.onCreate and setContentView, so the layout and strings
        // load in the chosen language.
        selectedLanguage = prefs.getInt(PREF_LANG, -1);
        updateLanguage();     	
        
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        
        // Get tracker.
        ((vpnroot) this.getApplication()).getTracker(vpnroot.TrackerName.APP_TRACKER);
        
        // Server data passed in by another application is stored in the first free slot
        Bundle extras = getIntent().getExtras();
        
        // Import mode: another app passes encrypted "ipv4", "name" and "username" extras; the
        // activity stores them in a free slot and returns a "found" result without showing any UI.
        if(extras != null){
        	if(extras.getString("ipv4") != null){
        		Intent intent;
        		mCrypt mcrypt = new mCrypt();
        		String new_hostname = null;
				try {
					// A value that fails to decrypt stays null, which keeps the slot loop below
					// from running.
					new_hostname = new String(mcrypt.decrypt(extras.getString("ipv4")));
				} catch (Exception e1) {					
					e1.printStackTrace();
				}
        		String new_name = null;
        		try {
					new_name = new String(mcrypt.decrypt(extras.getString("name")));
				} catch (Exception e1) {					
					e1.printStackTrace();
				}
        		String new_username = null;
        		try {
					new_username = new String(mcrypt.decrypt(extras.getString("username")));
				} catch (Exception e1) {					
					e1.printStackTrace();
				}
        		nr_vpn_servers = Integer.valueOf(prefs.getString("nr_vpn_servers", "5"));
        		boolean found = false;
        		// data that could not be deciphered takes no slot, and the caller gets found 0
        		for (int i = 1; i <= nr_vpn_servers && new_hostname != null && new_name != null && new_username != null; i++) {
        			String hostname = prefs.getString("hostname"+String.valueOf(i),""); 
        			String username = prefs.getString("username"+String.valueOf(i),"");
        			// A slot is free only when both hostname and username are empty. Example:
        			// slots 1 and 2 filled and 3 empty, so the entry lands in 3; with all five
        			// filled, found stays false.
        			if(hostname.isEmpty() && username.isEmpty()){
        				prefs.edit().putString("hostname" + String.valueOf(i), new_hostname).commit();
        				prefs.edit().putString("username" + String.valueOf(i),  new_username).commit();
        				prefs.edit().putString("servername" + String.valueOf(i),  new_name).commit();
        				found = true;
        				break;
        			}
        		}
        		intent = getIntent();
        		Bundle conData = new Bundle();
        		// The caller receives found = 1 when a slot took the entry, else 0; the result is
        		// RESULT_OK either way.
        		conData.putInt("found", (found) ? 1 : 0);
        		intent.putExtras(conData);        		       		
    			setResult(RESULT_OK, intent);
    			// return is needed so that none of the normal screen setup below runs after
    			// finish.
    			finish();
    			return;
        	}
        }
        
        // The theme must be set before setContentView to take effect.
        setTheme(R.style.Theme_Default);
        _powerManagement = null;
        _wakeLock = null;
        _wifiLock = null;
        setContentView(R.layout.main);
        
        // Detect the SDK version
        android_version = android.os.Build.VERSION.SDK_INT;      
        
        // Start the CheckRun service and schedule it
        create_runcheck();
        
        //check if we have Pro installed
        if(prefs.getString("isPro", "false").toString().equals("true")){
        	isPro = true;
        }else{
        	// A stored "isPro" of "true" wins; otherwise Utils.isProInstalled decides.
        	if(Utils.isProInstalled(getApplicationContext())){
        	  isPro = true;
        	}
        }
        // Free version: the mobile-network connect and disconnect options are forced to -1 on
        // every start.
        if(!isPro){
          prefs.edit().putInt("MobileNetworkConnect", -1).commit();
          prefs.edit().putInt("MobileNetworkDisconnect", -1).commit();
        }
         
        showChange();
        
        //check who is running 
        prefs.edit().putString("running","true").commit();
        
        // The parsed count is written back so the key always exists in the store, even on first
        // launch.
        nr_vpn_servers = Integer.valueOf(prefs.getString("nr_vpn_servers", "5"));
        prefs.edit().putString("nr_vpn_servers",String.valueOf(nr_vpn_servers)).commit();
        
        // Same idea: the boot option is re-stored with its default of "-1" when absent.
        String vpn_at_boot = prefs.getString("vpn_at_boot", "-1");
        prefs.edit().putString("vpn_at_boot",String.valueOf(vpn_at_boot)).commit();
        
        if(!isPro){        	
        }
        
        // After a rotation this returns the task detached in onRetainNonConfigurationInstance;
        // reattaching it avoids a second polling loop.
        _initTask = (InitTask)getLastNonConfigurationInstance();
        if(_initTask == null){
        	// On API 11 and later, execute() is serial, so an endless task would stall later
        	// AsyncTasks such as DownloadFile; the thread pool keeps them independent.
        	if(android_version <= 10){
        		if(debug) System.out.println("VpnRoot : create new task");
        		_initTask = new InitTask(this);
        		_initTask.execute(this);
        	}else{
        		if(debug) System.out.println("VpnRoot : create new task");
        		_initTask = new InitTask(this);
        		_initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        	}
        }else{
        	_initTask.attach(this);
        	if(debug) System.out.println("VpnRoot : Attach to task onCreate");
        }
         
        // update_vpn closes the loading dialog the first time it sees a state change and then
        // clears this flag.
        first_time = true;
        
        if(prefs.getString("reconn", "false").equals("true")){
        	reconn = true;
        }
       
        // One reconnect dialog is reused: create_dialog_reconnect replaces its message on each
        // tick. OK connects at once, Logs and No turn automatic reconnection off, and only Logs
        // opens the log viewer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("")
		       .setCancelable(false)
		       .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   recontime = 0;
		        	   alert.dismiss();
		        	   vpn_connect();
		        	   reconn = true;		        	   		               
		           }
		       })
		       .setNeutralButton(getApplicationContext().getResources().getString(R.string.logs), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   recontime = 0;
		        	   reconn = false;
		        	   reconn1 = false;
		        	   prefs.edit().putString("reconn", "false").commit();		        	   
		        	   alert.dismiss();
		        	   create_viewlog();		        	   		               
		           }
		       })		       
		       .setNegativeButton(getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {	               
		        	   recontime = 0;
		        	   alert.dismiss();
		        	   reconn = false;
		        	   reconn1 = false;
		        	   prefs.edit().putString("reconn", "false").commit();
		           }
		       });		
        alert = builder.create();
        
        // Stays up until update_vpn sees the first state change; the user can also cancel it.
        dialog_loading = ProgressDialog.show(this, "", getApplicationContext().getResources().getString(R.string.loading),true, true, new DialogInterface.OnCancelListener () {
        	public void onCancel(DialogInterface dialog){ 	                
        		dialog_loading.dismiss();
        	}
        });
        dialog_loading.show();
        
        android_version = android.os.Build.VERSION.SDK_INT;
        btnon = (Button) findViewById(R.id.btnon);
        btnon.setOnClickListener(new btnonClick()); 
       
        btnoff = (Button) findViewById(R.id.btnoff1);
        btnoff.setOnClickListener(new btnoffClick());        
        
        btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new btnexitClick());
       
        
        host = (EditText) findViewById(R.id.host_);
        username = (EditText) findViewById(R.id.username_);
        password = (EditText) findViewById(R.id.password_);		
        
        
        checkMoreOption = (CheckBox) findViewById(R.id.checkMoreOption);
        checkMoreOption.setOnClickListener(new btnmoreClick());
        interfaceinfo = (TextView) findViewById(R.id.txtIPinfo);
        rxtx = (TextView) findViewById(R.id.txtIPRxTx);
        
        btnon.setEnabled(false);
        btnoff.setEnabled(false);
        
        host.setSingleLine();
        username.setSingleLine();
        
        vpnserver = Integer.valueOf(prefs.getString("vpnserver2", "1"));
        logtext = (TextView) findViewById(R.id.logtext);
        log = "none";
        loadb = false;
        
        
 
        get_host_cfg();
        update_time = System.currentTimeMillis();
        
        // Cancelling the connect dialog kills mtpd, resets DNS and shows the connection-down text.
        dialog_connect = ProgressDialog.show(this, "", getApplicationContext().getResources().getString(R.string.connecting),true, true, new DialogInterface.OnCancelListener () {
        	public void onCancel(DialogInterface dialog){ 	                
                dialog_connect.cancel();
        		kill_vpn_kill();
                kill_vpn();                  
        	}
        });
     
        
        // vpnon must be known before lastvpnon is seeded and update_vpn runs.
        check_vpnon();
        IpInt = get_ip_address();		        
       
        
		// Seeded as the opposite of vpnon, so the first update_vpn call always takes the
		// state-change branch and sets the buttons and inputs.
		if(vpnon){
			lastvpnon = false;
        }else{
        	lastvpnon = true;
        }
		
       
		update_vpn(vpnon,lastvpnon);
        
        
		//AD code run
        if(!isPro) {
	        // Free version: a banner is added at runtime into LinearLayout77; the pro branch
	        // instead shows the IP and rate lines and lets the scroll view fill the screen.
	        adView = new AdView(this);
	        adView.setVisibility(View.VISIBLE);
	        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        adView.setAdSize(AdSize.BANNER);
	
	        // Add the AdView to the view hierarchy.
	        LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout77);
	        layout.addView(adView);
	        AdRequest request;
	        // Create an ad request.
	        request = new AdRequest.Builder()            
	                .build();
	        
	        // Start loading the ad.
	        adView.loadAd(request);		        
        }else{
        	interfaceinfo.setVisibility(View.VISIBLE);
        	rxtx.setVisibility(View.VISIBLE);
        	ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);        			
        			params.setMargins(0, 0, 0, 0); //left, top, right, bottom	           
                    scroll.setLayoutParams(params);			        
        }
        // scontrol is created in get_host_cfg above, so this must follow it; the selection later
        // fires onItemSelected, which loads that slot.
        scontrol.setSelection(vpnserver - 1);
        scontrol.requestFocus();
        
        if(debug) System.out.println("VpnRoot : We do resume OnCreate");      
        
        load_servers_cfg(vpnserver, 1);
        
        // Watchers are attached after the first load, so filling the fields does not trigger
        // saves; later loads do fire them and write the just-loaded values back to the same slot.
        host.addTextChangedListener(new HostnameWatcher(host));
        username.addTextChangedListener(new UsernameWatcher(username));
        password.addTextChangedListener(new PasswordWatcher(password));
     }

    /**
     * Maps the stored index to a locale; -1 uses the system locale, and any other unlisted index
     * keeps the ENGLISH default.
     */
    private void updateLanguage() {
        Locale locale = Locale.ENGLISH;
        switch (selectedLanguage) {
            case -1:
                locale = Resources.getSystem().getConfiguration().locale;
                break;
            case 0: locale = new Locale("en"); break;
            case 1: locale = new Locale("ru"); break;
            case 2: locale = new Locale("zh"); break;
            case 3: locale = new Locale("de"); break;
            case 4: locale = new Locale("fr"); break;
            case 5: locale = new Locale("ar"); break;
            default:
                break;
        }
        
        // Changes the JVM default locale as well, which affects locale-sensitive formatting
        // elsewhere in the process.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
    }

	public AdView adView;
	protected ArrayList<IpInterface> IpInt;
    
    /**
     * Linear scan of every installed application; true on the first exact package-name match.
     */
    public boolean isPackageExisted(String targetPackage){ 
        boolean ret = false;
	    PackageManager pm = this.getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	       if(packageInfo.packageName.equals(targetPackage)){
	    	   ret = true;
	    	   break;
	       }
	    } 
	    return ret;
    }
    
    
    /**
     * Shows the partnership dialog only after a positive remote check (show_myip 3) and unless the
     * user ticked "don't show again" (showchange 2).
     */
    public void showChange(){
    	int show_myip = prefs.getInt("show_myip",0);
    	int showchange = prefs.getInt("showchange",1);
    	
    	if(show_myip == 3 && showchange < 2){
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        LayoutInflater adbInflater = LayoutInflater.from(this);
	        View changesLayout = adbInflater.inflate(R.layout.showchanges, null);
	        TextView textView = (TextView) changesLayout.findViewById(R.id.textView);	           
	        final CheckBox dontShowAgain = (CheckBox) changesLayout.findViewById(R.id.skip);
	        adb.setView(changesLayout);
	        adb.setTitle(getApplicationContext().getResources().getString(R.string.changes));



	        String msg =  getString(R.string.partnered_with_myipio);
	 
	        textView.setText(Html.fromHtml(msg));
	        textView.setMovementMethod(LinkMovementMethod.getInstance());
	  
	        Linkify.addLinks(new SpannableString(msg),Linkify.ALL);
	        adb.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog,int which) {
	            	   if(dontShowAgain.isChecked()){
	            	       prefs.edit().putInt("showchange",2).commit();
	            	   }
	               }
	          });
	        
	        adb.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	            }
	       });
	          
	       adb.create();
	       adb.show();		        
		}   
    }
    
    
   
    /**
     * Avoids repeating the maker. Example: maker "acme" with model "acme X1" gives "Acme X1"; with
     * model "X1" it gives "Acme X1" too.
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
     * Upper-cases only the first character; null or empty input gives "" and an already upper-case
     * first letter returns the string unchanged.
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
    
    @SuppressLint("NewApi")
	@Override
    public void onStart() {
	    super.onStart();
	    // A countdown-driven reconnect in flight is forgotten when the screen returns to the
	    // foreground.
	    recongo = false;
	    
	    // onStop cancels the task, so returning to the foreground starts a fresh one; a task that
	    // is still running is kept.
	    if(_initTask.isCancelled()){
	    	if(debug) System.out.println("VpnRoot : Task is not running onStart ");
	    	if(android_version <= 10){ 
	    	    if(debug) System.out.println("VpnRoot : create new task from onStart");
	    		_initTask = new InitTask(this);
		  		_initTask.execute(this);
	    	}else{
	    	    if(debug) System.out.println("VpnRoot : create new task from onStart");
		  		_initTask = new InitTask(this);
		  		_initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	    	}
	    }
	   	if(debug) System.out.println("VpnRoot : We finish onStart ");
	   	GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
	    super.onStop();
	    if(debug) System.out.println("VpnRoot : We finish onStop ");
	    // true interrupts the one-second sleep, so the loop ends promptly instead of ticking in
	    // the background.
	    _initTask.cancel(true);
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
		// Detached before it is returned so the retained task holds no reference to the old
		// activity.
		_initTask.detach();
		if(debug) System.out.println("VpnRoot : We do resume OnRetain");
		return(_initTask);
    }
    
    /**
     * Confirmation with Yes and No; Yes starts the pppd download and update chain and No does
     * nothing.
     */
    private void show_message(String msg){
    	TextView myMsg = new TextView(this);
    	myMsg.setText(msg);
    	myMsg.setTextSize(18);
    	myMsg.setSingleLine(false);
    	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setView(myMsg)
	    	       .setCancelable(false)
	    	       .setPositiveButton(getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {	    	        	   
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   update_pppd_go();
	    	           }
	    	       })	    	       		    	
	    	       .setNegativeButton(getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {	               	    	        	   
	    	           }
	    	       });
    
	   builder.create().show();    		
	}
     
    /**
     * Samples the ppp100 counters at most once per interval: a sample happens when the seconds
     * field of the elapsed time exceeds 3. Example: 4500 ms elapsed gives a seconds field of 4, so
     * it reads the counters and moves time_sample to now.
     */
    protected void get_vpn_rxtx(){    
    	if(time_sample == 0){
    		time_sample = System.currentTimeMillis();
    	}
    	time_now = System.currentTimeMillis();
    	Timestamp ts = new Timestamp(time_now - time_sample);
        
    	if(ts.getSeconds() > 3){				
    		time_sample = time_now;	
    		File netfile1 = new File("/proc/net","dev");
    		try {					
				BufferedReader br = new BufferedReader(new FileReader(netfile1), 8192);
				String line = br.readLine();       
				while(line != null){							
					// Runs of spaces become '|'. For a line such as "ppp100: 500 7 0 0 0 0 0 0 900
					// ...", fields[1] is received bytes and fields[9] is sent bytes, after the
					// eight receive columns.
					String[] fields = line.replaceAll("( )+", "|").split("\\|");
					if(fields[0].contains("ppp100:")){
						// Keeps the previous sample so update_vpn can derive a rate from the
						// difference.
						txold = tx;
						rxold = rx;
						rx = Float.valueOf(fields[1]);
						tx = Float.valueOf(fields[9]);
					}
					line = br.readLine();
				}
				br.close();
				
				
			} catch (IOException e) {					
			}  
    	}		
    	if(debug) System.out.println("VpnRoot : Debug: check connection from main on loop ");	
    }
    
    
    
   
    /**
     * Same cancel behaviour as the dialog built in onCreate; each connect creates a new one and
     * replaces the field.
     */
    public void create_dialog_connect(){
    	dialog_connect = ProgressDialog.show(this, "", getApplicationContext().getResources().getString(R.string.connecting),true, true, new DialogInterface.OnCancelListener () {
        	public void onCancel(DialogInterface dialog){ 	                
        		dialog_connect.cancel();
                kill_vpn_kill();
                kill_vpn();                  
        	}
        });
    	dialog_connect.show();
    	
    }
    
    /**
     * Rebuilds serveroption for one slot with per-key defaults. option 1 fills the three main
     * fields; option 2 fills the advanced-dialog widgets, which exist only after btnmoreClick has
     * bound them.
     */
    public void load_servers_cfg(int vpnserver, int option){
    	
    	// Local store over the same vpnroot.cfg file; it shadows the field of the same name.
    	SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
    	
    	serveroption = new ArrayList<ServerOption>();
    	
    	ServerOption OneServer = new ServerOption();
    	OneServer.setOption("hostname"+String.valueOf(vpnserver));
    	OneServer.setValue(prefs.getString(OneServer.getOption(),""));
    	serveroption.add(OneServer);
    	
    	ServerOption OneServer1 = new ServerOption();
    	OneServer1.setOption("servername"+String.valueOf(vpnserver));
    	OneServer1.setValue(prefs.getString(OneServer1.getOption(),"Server"+String.valueOf(vpnserver)));
    	serveroption.add(OneServer1);
    	
    	ServerOption OneServer2 = new ServerOption();
    	OneServer2.setOption("username"+String.valueOf(vpnserver));
    	OneServer2.setValue(prefs.getString(OneServer2.getOption(),""));
    	serveroption.add(OneServer2);
    	
    	ServerOption OneServer3 = new ServerOption();
    	OneServer3.setOption("password"+String.valueOf(vpnserver));
    	OneServer3.setValue(prefs.getString(OneServer3.getOption(),""));
    	serveroption.add(OneServer3);
    	
    	ServerOption OneServer4 = new ServerOption();
    	OneServer4.setOption("encrypt"+String.valueOf(vpnserver));
    	OneServer4.setValue(prefs.getString(OneServer4.getOption(),"true"));
    	serveroption.add(OneServer4);
    	
    	ServerOption OneServer5 = new ServerOption();
    	OneServer5.setOption("cPAP"+String.valueOf(vpnserver));
    	OneServer5.setValue(prefs.getString(OneServer5.getOption(),"true"));
    	serveroption.add(OneServer5);
    	
    	ServerOption OneServer6 = new ServerOption();
    	OneServer6.setOption("cCHAP"+String.valueOf(vpnserver));
    	OneServer6.setValue(prefs.getString(OneServer6.getOption(),"true"));
    	serveroption.add(OneServer6);
    	
    	ServerOption OneServer7 = new ServerOption();
    	OneServer7.setOption("cMSCHAP"+String.valueOf(vpnserver));
    	OneServer7.setValue(prefs.getString(OneServer7.getOption(),"true"));
    	serveroption.add(OneServer7);
    	
    	ServerOption OneServer8 = new ServerOption();
    	OneServer8.setOption("cMSCHAPv2"+String.valueOf(vpnserver));
    	OneServer8.setValue(prefs.getString(OneServer8.getOption(),"true"));
    	serveroption.add(OneServer8);
    	
    	ServerOption OneServer9 = new ServerOption();
    	OneServer9.setOption("cEAP"+String.valueOf(vpnserver));
    	OneServer9.setValue(prefs.getString(OneServer9.getOption(),"false"));
    	serveroption.add(OneServer9);
    	
    	ServerOption OneServer10 = new ServerOption();
    	OneServer10.setOption("reconnect"+String.valueOf(vpnserver)); 
    	OneServer10.setValue(prefs.getString(OneServer10.getOption(),"false"));
    	serveroption.add(OneServer10);
    	    	
    	ServerOption OneServer11 = new ServerOption();
    	OneServer11.setOption("wifilock"+String.valueOf(vpnserver));
    	OneServer11.setValue(prefs.getString(OneServer11.getOption(),"false"));
    	serveroption.add(OneServer11);
    	
    	ServerOption OneServer12 = new ServerOption();
    	OneServer12.setOption("wakelock"+String.valueOf(vpnserver));
    	OneServer12.setValue(prefs.getString(OneServer12.getOption(),"false"));
    	serveroption.add(OneServer12);    	
    	
    	ServerOption OneServer13 = new ServerOption();
    	OneServer13.setOption("LCP"+String.valueOf(vpnserver));
    	OneServer13.setValue(prefs.getString(OneServer13.getOption(),"false"));
    	serveroption.add(OneServer13);    	
    	
    	ServerOption OneServer14 = new ServerOption();
    	OneServer14.setOption("lcpechointerval"+String.valueOf(vpnserver));
    	OneServer14.setValue(prefs.getString(OneServer14.getOption(),"20"));
    	serveroption.add(OneServer14);    	
    	
    	ServerOption OneServer15 = new ServerOption();
    	OneServer15.setOption("lcpechofailure"+String.valueOf(vpnserver));
    	OneServer15.setValue(prefs.getString(OneServer15.getOption(),"4"));
    	serveroption.add(OneServer15);    	
    	
    	ServerOption OneServer16 = new ServerOption();
    	OneServer16.setOption("mtu"+String.valueOf(vpnserver));
    	OneServer16.setValue(prefs.getString(OneServer16.getOption(),"1396"));
    	serveroption.add(OneServer16);    	
    	
    	ServerOption OneServer17 = new ServerOption();
    	OneServer17.setOption("mru"+String.valueOf(vpnserver));
    	OneServer17.setValue(prefs.getString(OneServer17.getOption(),"1396"));
    	serveroption.add(OneServer17);    	
    	    	
    	ServerOption OneServer18 = new ServerOption();
    	OneServer18.setOption("defaultroute"+String.valueOf(vpnserver));
    	OneServer18.setValue(prefs.getString(OneServer18.getOption(),"true"));
    	serveroption.add(OneServer18);    	
    	    	
    	ServerOption OneServer19 = new ServerOption();
    	OneServer19.setOption("routes"+String.valueOf(vpnserver));
    	OneServer19.setValue(prefs.getString(OneServer19.getOption(),"192.168.0.0/24;172.17.17.0/24"));
    	serveroption.add(OneServer19);    	
    
    	
    	ServerOption OneServer20 = new ServerOption();
    	OneServer20.setOption("ipv6enable"+String.valueOf(vpnserver));
    	OneServer20.setValue(prefs.getString(OneServer20.getOption(),"false"));
    	serveroption.add(OneServer20);    	
    	
    	ServerOption OneServer21 = new ServerOption();
    	OneServer21.setOption("ipv6address"+String.valueOf(vpnserver));
    	OneServer21.setValue(prefs.getString(OneServer21.getOption(),""));
    	serveroption.add(OneServer21);   
    	
    	ServerOption OneServer22 = new ServerOption();
    	OneServer22.setOption("autodns"+String.valueOf(vpnserver));
    	OneServer22.setValue(prefs.getString(OneServer22.getOption(),"true"));
    	serveroption.add(OneServer22); 
    	
    	ServerOption OneServer23 = new ServerOption();
    	OneServer23.setOption("nodns"+String.valueOf(vpnserver));
    	OneServer23.setValue(prefs.getString(OneServer23.getOption(),"false"));
    	serveroption.add(OneServer23);
    	
    	
    	ServerOption OneServer24 = new ServerOption();
    	OneServer24.setOption("manualdns"+String.valueOf(vpnserver));
    	OneServer24.setValue(prefs.getString(OneServer24.getOption(),"false"));
    	serveroption.add(OneServer24);   
    	  	
    	
    	ServerOption OneServer25 = new ServerOption();
    	OneServer25.setOption("dns"+String.valueOf(vpnserver));
    	OneServer25.setValue(prefs.getString(OneServer25.getOption(),"8.8.8.8;8.8.8.4"));
    	serveroption.add(OneServer25);   
    	
    	ServerOption OneServer26 = new ServerOption();
    	OneServer26.setOption("domainsearch"+String.valueOf(vpnserver));
    	OneServer26.setValue(prefs.getString(OneServer26.getOption(),"google.com"));
    	serveroption.add(OneServer26);   
    	
    	
    	if(option == 1){
	    	host.setText(prefs.getString("hostname"+String.valueOf(vpnserver), ""));
	    	username.setText(prefs.getString("username"+String.valueOf(vpnserver), ""));
	    	password.setText(prefs.getString("password"+String.valueOf(vpnserver), ""));
    	}
    	if(option == 2){
    		servername.setText(prefs.getString("servername"+String.valueOf(vpnserver), "Server "+String.valueOf(vpnserver)));
    		encrypt.setChecked(Boolean.valueOf(prefs.getString("encrypt"+String.valueOf(vpnserver), "true")));
    		checkPAP.setChecked(Boolean.valueOf(prefs.getString("cPAP"+String.valueOf(vpnserver), "true")));
    		checkCHAP.setChecked(Boolean.valueOf(prefs.getString("cCHAP"+String.valueOf(vpnserver), "true")));
    		checkMSCHAP.setChecked(Boolean.valueOf(prefs.getString("cMSCHAP"+String.valueOf(vpnserver), "true")));
    		checkMSCHAPv2.setChecked(Boolean.valueOf(prefs.getString("cMSCHAPv2"+String.valueOf(vpnserver), "true")));
    		checkEAP.setChecked(Boolean.valueOf(prefs.getString("cEAP"+String.valueOf(vpnserver), "true")));
    		reconnect.setChecked(Boolean.valueOf(prefs.getString("reconnect"+String.valueOf(vpnserver), "false")));
    		wifilock.setChecked(Boolean.valueOf(prefs.getString("wifilock"+String.valueOf(vpnserver), "false")));
    		wakelock.setChecked(Boolean.valueOf(prefs.getString("wakelock"+String.valueOf(vpnserver), "false")));
    		LCP.setChecked(Boolean.valueOf(prefs.getString("LCP"+String.valueOf(vpnserver), "false")));
    		// LCP checked disables the echo interval and failure fields, matching the checkbox
    		// listener in btnmoreClick.
    		if(LCP.isChecked()){
    			elcpechointerval.setEnabled(false);
    			elcpechofailure.setEnabled(false);
    		}
    		defaultroute.setChecked(Boolean.valueOf(prefs.getString("defaultroute"+String.valueOf(vpnserver), "true")));
    		elcpechointerval.setText(prefs.getString("lcpechointerval"+String.valueOf(vpnserver), "20"));
    		elcpechofailure.setText(prefs.getString("lcpechofailure"+String.valueOf(vpnserver), "4"));
    		emtu.setText(prefs.getString("mtu"+String.valueOf(vpnserver), "1396"));
    		emru.setText(prefs.getString("mru"+String.valueOf(vpnserver), "1396"));
    		epptpdport.setText(prefs.getString("pptpdport"+String.valueOf(vpnserver), "1723"));
    		ipv6enable.setChecked(Boolean.valueOf(prefs.getString("ipv6enable"+String.valueOf(vpnserver), "false")));
    		ipv6address.setText(prefs.getString("ipv6address"+String.valueOf(vpnserver), ""));    		
    		routes.setText(prefs.getString("routes"+String.valueOf(vpnserver), "192.168.0.0/24;172.17.17.0/24"));
    		
    		autodns.setChecked(Boolean.valueOf(prefs.getString("autodns"+String.valueOf(vpnserver), "true")));
    		nodns.setChecked(Boolean.valueOf(prefs.getString("nodns"+String.valueOf(vpnserver), "false")));
    		manualdns.setChecked(Boolean.valueOf(prefs.getString("manualdns"+String.valueOf(vpnserver), "false")));
    		dns.setText(prefs.getString("dns"+String.valueOf(vpnserver), "8.8.8.8;8.8.8.4"));
    		DomainSearch.setText(prefs.getString("domainsearch"+String.valueOf(vpnserver), "google.com"));
    	}    	
    }    
    

    /**
     * Writes the UI values of one slot; slot 99 is never written. With option 1, main selects the
     * field: 1 host, 2 username, 3 password, 0 all three. Option 2 writes every advanced setting.
     */
    public void save_servers_cfg(int vpnserver, int option, int main){
    	SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
    	if(vpnserver != 99){    		
    		if(option == 1){    			
    			if(main == 1)prefs.edit().putString("hostname"+String.valueOf(vpnserver), host.getText().toString()).commit();
    			if(main == 2)prefs.edit().putString("username"+String.valueOf(vpnserver), username.getText().toString()).commit();
    			if(main == 3)prefs.edit().putString("password"+String.valueOf(vpnserver),password.getText().toString()).commit();
    			if(main == 0){
		    		prefs.edit().putString("hostname"+String.valueOf(vpnserver), host.getText().toString()).commit();
		    		prefs.edit().putString("username"+String.valueOf(vpnserver), username.getText().toString()).commit();
		    		prefs.edit().putString("password"+String.valueOf(vpnserver),password.getText().toString()).commit();
    			}
    		}
    		
    		if(option == 2){
	    		prefs.edit().putString("encrypt"+String.valueOf(vpnserver),String.valueOf(encrypt.isChecked())).commit();
		    	prefs.edit().putString("cPAP"+String.valueOf(vpnserver),String.valueOf(checkPAP.isChecked())).commit();
		    	prefs.edit().putString("cCHAP"+String.valueOf(vpnserver),String.valueOf(checkCHAP.isChecked())).commit();
		    	prefs.edit().putString("cMSCHAP"+String.valueOf(vpnserver),String.valueOf(checkMSCHAP.isChecked())).commit();
		    	prefs.edit().putString("cMSCHAPv2"+String.valueOf(vpnserver),String.valueOf(checkMSCHAPv2.isChecked())).commit();
		    	prefs.edit().putString("cEAP"+String.valueOf(vpnserver),String.valueOf(checkEAP.isChecked())).commit();
		    	prefs.edit().putString("reconnect"+String.valueOf(vpnserver),String.valueOf(reconnect.isChecked())).commit();
		    	prefs.edit().putString("wifilock"+String.valueOf(vpnserver),String.valueOf(wifilock.isChecked())).commit();
		    	prefs.edit().putString("wakelock"+String.valueOf(vpnserver),String.valueOf(wakelock.isChecked())).commit();
		    	prefs.edit().putString("LCP"+String.valueOf(vpnserver),String.valueOf(LCP.isChecked())).commit();
		    	prefs.edit().putString("defaultroute"+String.valueOf(vpnserver),String.valueOf(defaultroute.isChecked())).commit();
		    	prefs.edit().putString("lcpechointerval"+String.valueOf(vpnserver),elcpechointerval.getText().toString()).commit();
		    	prefs.edit().putString("lcpechofailure"+String.valueOf(vpnserver),elcpechofailure.getText().toString()).commit();
		    	prefs.edit().putString("mtu"+String.valueOf(vpnserver),emtu.getText().toString()).commit();
		    	prefs.edit().putString("mru"+String.valueOf(vpnserver),emru.getText().toString()).commit();		    	
		    	prefs.edit().putString("pptpdport"+String.valueOf(vpnserver),epptpdport.getText().toString()).commit();
		    	prefs.edit().putString("routes"+String.valueOf(vpnserver),routes.getText().toString()).commit();
		    	prefs.edit().putString("ipv6enable"+String.valueOf(vpnserver),String.valueOf(ipv6enable.isChecked())).commit();
		    	prefs.edit().putString("ipv6address"+String.valueOf(vpnserver),ipv6address.getText().toString()).commit();
		    	prefs.edit().putString("autodns"+String.valueOf(vpnserver),String.valueOf(autodns.isChecked())).commit();
		    	prefs.edit().putString("nodns"+String.valueOf(vpnserver),String.valueOf(nodns.isChecked())).commit();
		    	prefs.edit().putString("manualdns"+String.valueOf(vpnserver),String.valueOf(manualdns.isChecked())).commit();
		    	prefs.edit().putString("dns"+String.valueOf(vpnserver),dns.getText().toString()).commit();
		    	prefs.edit().putString("domainsearch"+String.valueOf(vpnserver),DomainSearch.getText().toString()).commit();
		    	prefs.edit().putString("servername"+String.valueOf(vpnserver),servername.getText().toString()).commit();
    		}
    	}
    }
    
    /**
     * Starts CheckRun at once, then schedules the same intent every 30 seconds with a wakeup
     * alarm; pendingIntent2 is kept so program_exit and destroy_notification can cancel the alarm.
     */
    public void create_runcheck(){
    	if(debug) System.out.println("VpnRoot : we run CheckRun");
    	
    	Intent myIntent = new Intent(this, CheckRun.class);  
    	myIntent.addFlags(Intent.FILL_IN_DATA);
    	myIntent.putExtra("start_from_main", "true");
    	startService(myIntent);
    	
		pendingIntent2 = PendingIntent.getService(this, 0, myIntent, 0);		
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Adding 0 seconds makes the first alarm due immediately.
		calendar.add(Calendar.SECOND, 0);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 30*1000, pendingIntent2);
    	if(debug) System.out.println("VpnRoot : done run CheckRun");
    }
    
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
        return true;
	}
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Menu items are addressed by position, so index 0 (go pro) and index 3 (the plugin entry)
    	// depend on the order in R.menu.menu.
    	if(isPro){
    		menu.getItem(0).setEnabled(false);
    		menu.getItem(0).setVisible(false);
    	}
    	
    	if(prefs.getInt("show_myip",0) == 3){
    		menu.getItem(3).setEnabled(true);
    		menu.getItem(3).setVisible(true);
    		// With the plugin installed, the entry opens it instead of the store page.
    		if(isPackageExisted("com.myip.vpnroot")){
    			menu.getItem(3).setTitle("Open MyIP.io PLugin");
    		}
    	}else{
    		menu.getItem(3).setEnabled(false);
    		menu.getItem(3).setVisible(false);
    	}
    	
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Menu handling is shared with onContextItemSelected; both return the same boolean.
		if(onContextItemSelected(item)){
			return true;
		}else{
			return false;
		}
    }

	
    /**
     * Back sends the task to the background instead of finishing, so the activity and its polling
     * task survive.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
    		Log.d("KEYCODE_BACK", "KEYCODE_BACK");
    		moveTaskToBack(true);
    		return true;
    	}

    	return super.onKeyDown(keyCode,event);
    }
    
    
 	@Override
 	public boolean onContextItemSelected(MenuItem item) {
            switch (item.getItemId()) {
			case R.id.mexit:
				program_exit();
				return true;
			case R.id.mbackup:	
				make_backup();
				return true;
			case R.id.mviewlogs:
				create_viewlog();
				return true;
			case R.id.mload:
				load_backup();
				return true;
			case R.id.mpro:
				create_go_pro();
				return true;
			case R.id.menu_myp:
				if(isPackageExisted("com.myip.vpnroot")){
					Intent i = getPackageManager().getLaunchIntentForPackage("com.myip.vpnroot");
					startActivity(i);
				}else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.myip.vpnroot")));
				}
				return true;
			case R.id.mviewSettings:				
				Intent settings = new Intent(this, Settings.class);				
		        startActivityForResult(settings,2);
		        // The settings screen is started for a result so onActivityResult reloads the
		        // spinner when it closes.
		        return false;
			default:
				return false;
            }
    }
 	
 	/**
 	 * Any returned result reloads the server names, since settings may have changed the slot count
 	 * or names.
 	 */
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		get_host_cfg();
 	}

 	protected void onResume() {
		 super.onResume();
		 // Each resume requests a new ad; the pro branch re-shows the container.
		 if(!isPro){
			 if (adView != null) {
		        	AdRequest request;
		 	        // Create an ad request.
		 	        request = new AdRequest.Builder()            
		 	                .build();
		 	        
		 	        // Start loading the ad.
		 	        adView.loadAd(request);		        
		        }
		 }
		 else{
			 LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout77);
			 layout.setVisibility(View.VISIBLE);		 
		 }	     
		 // Saving if we have this app running
		 SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
		 // "mainon" true marks the main screen as in the foreground; onDestroy and program_exit
		 // clear it again.
		 prefs.edit().putString("mainon","true").commit();
		 prefs.edit().putString("running","false").commit();
		 if(debug) System.out.println("VpnRoot : We do resume onResume");
		 // Bound only while resumed; onPause unbinds, so vpn_connect and the off button reach the
		 // service only while this screen is visible.
		 doBindService();
 	}
    
    @Override
    protected void onPause() {
        super.onPause();
        doUnbindService();
    }

    /**
     * mIsBound turns true at once, but mService stays null until onServiceConnected, so senders
     * check both.
     */
    void doBindService() {
        bindService(new Intent(this, CheckRun.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        System.out.println("Binding to CheckRun");
    }
     
    void doUnbindService() {
        // The unregister message goes out before unbindService, and only if the connection was
        // established.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, CheckRun.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }


	/**
	 * Cancels the 30-second alarm, stops CheckRun and removes notification id 10.
	 */
	public void destroy_notification(){
		// Stop the CheckRun service and remove the tray notification
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent2);
		stopService(new Intent(this, CheckRun.class));
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.a1, getApplicationContext().getResources().getString(R.string.vpn_root_connected), System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(this, VpnRootActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
				    Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);	
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this, "VpnRoot", getApplicationContext().getResources().getString(R.string.connected_to_vpn1), pendingIntent);
		notification.flags =  Notification.FLAG_AUTO_CANCEL;
		notificationManager.cancel(10);
	}

    
    
    @Override
    public void onDestroy() {
		super.onDestroy();
		if(debug) System.out.println("VpnRoot:We are in OnDestroy "+vpnon.toString()+"_initTask="+String.valueOf(_initTask.isCancelled()));		
		SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
		prefs.edit().putString("mainon","false").commit();
		
		// The service and alarm are stopped only when the tunnel is down; with the tunnel up they
		// keep running after the activity is gone.
		if(vpnon != null && !vpnon){	        	        	
        	destroy_notification();
		}
    }
    
    /**
     * Rebuilds the spinner from the stored names ("Server k" when missing) and re-installs its
     * listener; setting a new adapter also makes the spinner report a selection again.
     */
    protected void get_host_cfg(){
    	final SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
    	
        List<String> list = new ArrayList<String>();
        
        nr_vpn_servers = Integer.valueOf(prefs.getString("nr_vpn_servers", "5"));
        for (int k=1;k<=nr_vpn_servers;k++){
       	  list.add(prefs.getString("servername"+String.valueOf(k),"Server "+String.valueOf(k)));
        }
    	// dateon holds the millis at which the current connection started, as written by
    	// add_default_route.
    	unixTime = Long.parseLong(prefs.getString("dateon","0"));
		scontrol = (Spinner) findViewById(R.id.spinner1);
        
	    // add a listener to the spinner
		scontrol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	   // loadb is false until the first selection and after a backup load, so the old
		    	   // slot is reloaded only after that.
		    	   if(loadb) load_servers_cfg(vpnserver, 1);
		    	   
		    	   // After a save, the rebuilt adapter resets the selection; this restores the
		    	   // slot that was being edited, once.
		    	   if(!fromoption){
		    		   scontrol.setSelection(vpnserver - 1);
		    		   fromoption=true;
		    	   }
		    	   // The slot is taken from the spinner after any restore, loaded and stored as
		    	   // the last-used slot.
		    	   vpnserver = scontrol.getSelectedItemPosition() + 1;
		    	   load_servers_cfg(vpnserver, 1);
		    	   prefs.edit().putString("vpnserver2", String.valueOf(vpnserver)).commit();
		    	   loadb = true;
		       	}
			
			   public void onNothingSelected(AdapterView<?> parentView) {   	           	
			   }
		});
		
        // specify an adapter to take data for the spinner list
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // set the adapter to the spinner
        scontrol.setAdapter(adapter); 
    }
    
    /**
     * Finds the row of the default route (destination 00000000) and keeps its interface and
     * gateway; the last such row wins.
     */
    protected void get_interface_for_vpn(){    	
		netfile = new File("/proc/net", "route");	
    	try {					
			final BufferedReader br = new BufferedReader(new FileReader(netfile), 8192);
			String line = br.readLine();
			while(line != null){
				String[] fields = line.split("\t");
				if(fields[1].equals("00000000")){
					inter = fields[0];
					gatew = inttoip(fields[2]);
				}
				line = br.readLine();				
			}			
		} catch (IOException e) {	
			
		}    	
    }
    
   
    
    /**
     * /proc/net/route writes addresses as little-endian hex, so the bytes are reversed. Example:
     * "0101A8C0" gives 01, 01, A8, C0, which becomes 192.168.1.1.
     */
    protected String inttoip(String ip){
    	int part1 = Integer.parseInt(ip.subSequence(0, 2).toString(),16);
		int part2 = Integer.parseInt(ip.subSequence(2, 4).toString(),16);
		int part3 = Integer.parseInt(ip.subSequence(4, 6).toString(),16);
		int part4 = Integer.parseInt(ip.subSequence(6, 8).toString(),16);
		String ip_dot = String.valueOf(part4)+"."+String.valueOf(part3)+"."+String.valueOf(part2)+"."+String.valueOf(part1);
    	return (ip_dot);
    }
    
    protected void check_vpnon(){
    	String gateway= "";
    	
    	File netfile1 = new File("/proc/net", "route");	
    	
    	try {					
			final BufferedReader br = new BufferedReader(new FileReader(netfile1), 8192);
			String line = br.readLine();
			while(line != null){							
				String[] fields = line.split("\t");
				if(fields[0].equals("ppp100")) gateway = inttoip(fields[2]);
				line = br.readLine();
			}
			br.close();
		} catch (IOException e) {
		
		}  
    	if(gateway.isEmpty()) {
    		vpnon = false;        		 
    	}else{
    		vpnon = true; 
    		// Counters are sampled only while the tunnel is up, so rx and tx keep their last
    		// values after it drops.
    		get_vpn_rxtx();
    		if(debug) System.out.println("We get rxtx ppp100");
    	}
    	if(debug) System.out.println("VpnRoot : Debug: 1check connection from main on loop");
    }
    
    /**
     * Restores a backup made by write_config: each "key<TAB>value" line is stored raw, without the
     * obscuring wrapper; lines without a tab are skipped and any text after a second tab is
     * dropped.
     */
    protected void read_config(){
    	
    	File root = Environment.getExternalStorageDirectory();
		File netfile = new File(root, "vpnroot.db");
		 
        if (netfile.exists()){
        	try {                		
				SharedPreferences prefs2 = new UnObscuredSharedPreferences(this, this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));				
        		final BufferedReader br = new BufferedReader(new FileReader(netfile), 8192);
				String line = br.readLine();
				if(debug) System.out.println("VpnRoot : Debug: Open File");
				while(line != null){
					String[] fields = line.split("\t");
					if(debug) System.out.println("VpnRoot : Count:"+String.valueOf(fields.length));
					if(fields.length > 1){
						if(debug) System.out.println("VpnRoot : Debug: Save to internal config |"+fields[0]+"| |"+fields[1]+"|");
						prefs2.edit().putString(fields[0],fields[1]).commit();
					}
					line = br.readLine();
				}
				// Reloads the spinner so restored server names and slot count show at once.
				get_host_cfg();
				if(debug) System.out.println("VpnRoot : Debug: Open File");
			} catch (IOException ioe) {				        	
			}
        }else{
        	TextView myMsg = new TextView(this);
        	myMsg.setText(getApplicationContext().getResources().getString(R.string.file) + netfile.toString() + getApplicationContext().getResources().getString(R.string.not_found));
        	myMsg.setTextSize(18);
        	myMsg.setSingleLine(false);
        	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setView(myMsg)
	    	       .setCancelable(false)
	    	       .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {	    	        	   
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   
	    	           }
	    	       });	    	       		    	
	    	AlertDialog alert = builder.create();
	    	alert.show();        	
        }
        if(debug) System.out.println("VpnRoot : Debug: Close File");
    }
    
    /**
     * Overwrites vpnroot.db on external storage with plain "key<TAB>value" lines for every slot,
     * then the global slot count and boot option, plus "all_rules" when present; reads go through
     * UnObscuredSharedPreferences so values are written raw.
     */
    protected void write_config(){    	
    	 File file;
    	 FileWriter fw;
		try {
			File root = Environment.getExternalStorageDirectory();
			file = new File(root, "vpnroot.db");		    	
			if (!file.exists()) {
				file.createNewFile();
	        }
			
			fw = new FileWriter(file);
			final BufferedWriter bw = new BufferedWriter(fw);
			SharedPreferences prefs = new UnObscuredSharedPreferences(this, this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
			String line;
	    	for (int i = 1;i <= nr_vpn_servers;i++){
	    		line = "username"+ String.valueOf(i) +"\t"+ prefs.getString("username"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "password"+ String.valueOf(i) +"\t"+ prefs.getString("password"+String.valueOf(i),"")+"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "hostname"+ String.valueOf(i) +"\t"+ prefs.getString("hostname"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "servername"+ String.valueOf(i) +"\t"+ prefs.getString("servername"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "encrypt"+ String.valueOf(i) +"\t"+ prefs.getString("encrypt"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "cPAP"+ String.valueOf(i) +"\t"+ prefs.getString("cPAP"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "cCHAP"+ String.valueOf(i) +"\t"+ prefs.getString("cCHAP"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "cMSCHAP"+ String.valueOf(i) +"\t"+ prefs.getString("cMSCHAP"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "cMSCHAPv2"+ String.valueOf(i) +"\t"+ prefs.getString("cMSCHAPv2"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "cEAP"+ String.valueOf(i) +"\t"+ prefs.getString("cEAP"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "reconnect"+ String.valueOf(i) +"\t"+ prefs.getString("reconnect"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "wifilock"+ String.valueOf(i) +"\t"+ prefs.getString("wifilock"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "wakelock"+ String.valueOf(i) +"\t"+ prefs.getString("wakelock"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "LCP"+ String.valueOf(i) +"\t"+ prefs.getString("LCP"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();	    		
	    		line = "defaultroute"+ String.valueOf(i) +"\t"+ prefs.getString("defaultroute"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "routes"+ String.valueOf(i) +"\t"+ prefs.getString("routes"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "autodns"+ String.valueOf(i) +"\t"+ prefs.getString("autodns"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "nodns"+ String.valueOf(i) +"\t"+ prefs.getString("nodns"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "manualdns"+ String.valueOf(i) +"\t"+ prefs.getString("manualdns"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();	    		
	    		line = "dns"+ String.valueOf(i) +"\t"+ prefs.getString("dns"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "ipv6enable"+ String.valueOf(i) +"\t"+ prefs.getString("ipv6enable"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();
	    		line = "ipv6address"+ String.valueOf(i) +"\t"+ prefs.getString("ipv6address"+String.valueOf(i),"") +"\n";
	    		bw.write(line);
	    		bw.flush();	    		
	    	}
	    	line = "nr_vpn_servers"+"\t"+ prefs.getString("nr_vpn_servers","5") +"\n";
    		bw.write(line);
    		bw.flush();
    		line = "vpn_at_boot"+"\t"+ prefs.getString("vpn_at_boot","-1") +"\n";
    		bw.write(line);
    		bw.flush();
    		if(prefs.getString("all_rules",null) != null){
	    		line = "all_rules"+"\t"+ prefs.getString("all_rules","") +"\n";
	    		bw.write(line);
	    		bw.flush();
    		}
    		bw.close();
    		fw.close();
		} catch (IOException e) {			
		}
    }
    
    
    /**
     * Applies the tunnel state to the UI and runs the reconnect and timer logic; called from
     * onCreate and from each tick while conn_state is 0 or 3.
     */
    protected void update_vpn(Boolean von, Boolean lastvon){
    	SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
    	
    
    	if(von){
    		// Rate = byte delta / 1024 * 8 / 4 (the sample interval is taken as 4 seconds),
    		// rounded to 2 decimals. Example: 51200 bytes gives 50 * 8 / 4 = 100.0 kbps.
    		if(tx != 0 && rx != 0 && rxold !=0 && txold != 0){
    			double txnow = (Math.floor((tx-txold )/1024*8/4*100+0.5)/100);
    			double rxnow = (Math.floor((rx-rxold )/1024*8/4*100+0.5)/100);
    			rxtx.setText("Rx: "+String.valueOf(rxnow)+" kbps / Tx: "+String.valueOf(txnow)+" kbps");
    		}
    		interfaceinfo.setText(getApplicationContext().getResources().getString(R.string.vpn_ip) + prefs.getString("ip_ppp0", "<NO IP>"));    		
    	}else{
    		interfaceinfo.setText(getApplicationContext().getResources().getString(R.string.vpn_ip) + prefs.getString("ip_ppp0", "<NO IP>"));
    		interfaceinfo.setText("<NO IP>");
    	}
    	
    	// Tunnel dropped with reconnection armed: disarm first so the next tick does not restart
    	// the 20-second countdown.
    	if(reconn && !von){
    		if(debug) System.out.println("VpnRoot : We try to reconnect");
    		reconn= false;    		    		
    		create_dialog_reconnect(20);     		    	   		            
    	}

    	// Reconnect finished and confirmed up: mainon goes back to false and recongo is used up.
    	if(reconn && von && recongo){
    		prefs.edit().putString("mainon","false").commit(); 
    		recongo=false;     		
    	}
    	
    	if(von){
    		if(btnoff.isEnabled() == false) btnoff.setEnabled(true);    		
    		if(btnon.isEnabled()) btnon.setEnabled(false);
    	}
    	
    	// Inputs are locked while connected so the active slot cannot be edited, and the active
    	// slot is stored as last used.
    	if(von.booleanValue() != lastvpnon.booleanValue()){
    		if(von){
    			btnon.setEnabled(false);
    			btnoff.setEnabled(true);
    			scontrol.setEnabled(false);
    			host.setEnabled(false);
    			username.setEnabled(false);
    			password.setEnabled(false);
    			prefs.edit().putString("vpnserver2",String.valueOf(vpnserver)).commit();
    		}
    		else{
    			btnon.setEnabled(true);
    		    btnoff.setEnabled(false);
    			scontrol.setEnabled(true);
    			host.setEnabled(true);
    			username.setEnabled(true);
    			password.setEnabled(true);
    			logtext.setText(getApplicationContext().getResources().getString(R.string.not_connected));
    			if(debug) System.out.println("VpnRoot : reconn status "+reconn.toString());
    			rxtx.setText("Rx: 0 kbps / Tx: 0 kbps");
    		}
    		lastvpnon = von;
    		// we cancel the dialog if we connect on start
    		if(first_time){
    			dialog_loading.cancel(); 
    			first_time = false; 
    		}
    	} 
    	
    	
    	
    	if(von){    		
    		unixTime = Long.parseLong(prefs.getString("dateon","0"));
    		long unixTimeNow = System.currentTimeMillis();
    		long unixTime2 = unixTimeNow - unixTime;
    		Timestamp ts = new Timestamp(unixTime2);
    		// Timestamp turns elapsed millis into a local time of day; adding
    		// getTimezoneOffset()/60 shifts it back to UTC hours. Example at UTC-5 with 0 elapsed:
    		// local hour 19 + 5 = 24, which the next line wraps to 0. Only the hours within a day
    		// are shown.
    		int mHour = ts.getHours() + ts.getTimezoneOffset()/60;
			if(mHour == 24) mHour = 0;
			int mMinute = ts.getMinutes();
			int mSecond = ts.getSeconds(); 
			String smHour,smMinute,smSecond;
			
			// '0' + String yields a string, so 7 becomes "07".
			if (mHour < 10)
				smHour = '0' + String.valueOf(mHour);
			else
				smHour = String.valueOf(mHour);     
			if (mMinute < 10)
				smMinute = '0' + String.valueOf(mMinute);
			else
				smMinute = String.valueOf(mMinute);
			
			if(mSecond < 10)
				smSecond = '0' + String.valueOf(mSecond);
			else
				smSecond = String.valueOf(mSecond);
			
    		logtext.setText(getApplicationContext().getResources().getString(R.string.connected_to_vpn)+smHour+"h"+":"+smMinute+"m"+":"+ smSecond+"s");    		
    	}else{
    		// While down, the start time keeps moving to now; add_default_route sets the real
    		// start on connect.
    		prefs.edit().putString("dateon", String.valueOf(System.currentTimeMillis())).commit();
    	}
    	// The connect dialog is closed only outside a connect attempt, so it stays up through
    	// states 1, 2 and 4.
    	if(conn_state == 0 || conn_state == 3)dialog_connect.dismiss();    	
    }
    
    /**
     * Asks for confirmation, then writes the external backup file.
     */
    protected void make_backup(){
    	TextView myMsg = new TextView(this);
    	myMsg.setText(getApplicationContext().getResources().getString(R.string.backup_vpn));
    	myMsg.setTextSize(18);
    	myMsg.setSingleLine(false);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setView(myMsg)
	    	       .setCancelable(false)
	    	       .setPositiveButton(getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   write_config();
	    	           }
	    	       })
	    	       .setNegativeButton(getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	AlertDialog alert = builder.create();
	    	alert.show();    	
    }
    
    /**
     * After reading the file, the screen returns to slot 1; loadb is cleared so the spinner event
     * does not reload the old slot first.
     */
    protected void load_backup(){
    	TextView myMsg = new TextView(this);
    	myMsg.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        myMsg.setText(getApplicationContext().getResources().getString(R.string.load_backup));
    	myMsg.setTextSize(18);
    	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
    	myMsg.setSingleLine(false);
    	  
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setView(myMsg)
	    	       .setCancelable(false)
	    	       .setPositiveButton(getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   read_config();
	    	        	   loadb = false;
	    		    	   scontrol.setSelection(0);
	    		    	   vpnserver = 1;
	    		    	   load_servers_cfg(vpnserver, 1);
	    		    	   if(debug) System.out.println("VpnRoot : Debug: finish load backup file");
	    	           }
	    	       })
	    	       .setNegativeButton(getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	AlertDialog alert = builder.create();
	    	alert.show();  	
    }   
   
    
    /**
     * Returns the pid of the first process whose command line contains app as a substring, or
     * "none". The pid is taken from the path: "/proc/1234/cmdline" splits into "", "proc", "1234",
     * "cmdline", so index 2 is used.
     */
    public String pidof(String app) {
    	File dir = new File("/proc");	
    	BufferedReader br;
    	for (File f : dir.listFiles()) {
    		// Only the directories under /proc are processes; unreadable cmdline files are
    		// skipped.
    		if(f.isFile()) continue;
    		File f1 = new File(f.toString()+"/cmdline");    		
    		if(!f1.canRead()) continue;
    		
    		try {
				br = new BufferedReader(new FileReader(f1), 8192);
				String line = br.readLine();
				while(line != null){
					if(line.contains(app)){
						// first process whose command line matches
						br.close();
						return f1.getPath().split("\\/")[2];
					}
					line = br.readLine();					
				}
				br.close();
			} catch (IOException e) {
			}    		
    	}
		return ("none");
    }
    
    
    
    /**
     * With the tunnel up, exit only goes to the background after confirmation, leaving the service
     * running. With it down, reconnection is disarmed, the alarm and service are stopped, and the
     * activity finishes.
     */
    protected void program_exit(){
    	final SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
    	
    	if(vpnon){
	    	TextView myMsg = new TextView(this);
	    	myMsg.setText(getApplicationContext().getResources().getString(R.string.want_to_exit));
	    	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
	    	myMsg.setTextSize(18);
	    	myMsg.setSingleLine(false);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setView(myMsg)
		       .setCancelable(false)
		       .setPositiveButton(getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   prefs.edit().putString("mainon","false").commit();
		        	   moveTaskToBack(true);
		           }
		       })
		       .setNegativeButton(getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		       AlertDialog alert = builder.create();
		       alert.show();
    	}else{
    		prefs.edit().putString("reconn", "false").commit();
    		reconn = false;
    		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    		try{
    		  // pendingIntent2 is set by create_runcheck; the catch keeps exit working if
    		  // cancelling throws.
    		  alarmManager.cancel(pendingIntent2);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		stopService(new Intent(this, CheckRun.class));
    		prefs.edit().putString("mainon","false").commit();
    		destroy_notification();
    		moveTaskToBack(true);
    		finish();
    	}
    	
    }
    
    /**
     * Shows the key result held in checkpro; isPro is persisted only when the user presses OK.
     */
    protected void check_key_on_server(){
    	final SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
    	if(checkpro){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getApplicationContext().getResources().getString(R.string.restart))
    		       .setCancelable(false)
    		       .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {		        	   		        	   
    		        	   alert2.dismiss();
    		        	   isPro = true;
    		        	   prefs.edit().putString("isPro", isPro.toString()).commit();		        	   
    		           }
    		       });   	   
    	   alert2 = builder.create();
    	   alert2.show();    		
    	}else{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getApplicationContext().getResources().getString(R.string.reg_failed))
    		       .setCancelable(false)
    		       .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {		        	   
    		        	   isPro = false;
    		        	   prefs.edit().putString("isPro", isPro.toString()).commit();
    		        	   alert2.dismiss();		        	   		        	   
    		           }
    		       });   	   
    	   alert2 = builder.create();
    	   alert2.show(); 
    	}
    	
    }
    
    
    /**
     * Both buttons use btnSave subclasses whose onClick is overridden, so the profile-saving
     * behaviour of btnSave does not run. The key button only sets checkprogo to 1; InitTask runs
     * the check on its next tick.
     */
    protected void create_go_pro(){
    	final Dialog gopro = new Dialog(this, R.style.Theme_Default);    
    	gopro.setContentView(R.layout.gopro);
    	gopro.setTitle(getApplicationContext().getResources().getString(R.string.go_pro));
    	TextView tt = (TextView) gopro.findViewById(R.id.txtGoPro);
    	final EditText key = (EditText) gopro.findViewById(R.id.goProKey);
    	
    	Button gokey = (Button) gopro.findViewById(R.id.btnKey);
    	Button godonate = (Button) gopro.findViewById(R.id.btnGoDonate);
    	gokey.setOnClickListener(new btnSave() {
    		public void onClick(View v) {			
    			keystring = key.getText().toString();
    			dialog_c3 = new ProgressDialog(VpnRootActivity.this);
    	    	dialog_c3.setMessage(getApplicationContext().getResources().getString(R.string.loading));
    	    	dialog_c3.setIndeterminate(false);
    	    	checkpro = false;
    	    	checkprogo = 1;
    	    	dialog_c3.show();
    	    	if(debug) System.out.println("VpnRoot : we check the key on server ");
    		}    	
    	});
    	godonate.setOnClickListener(new btnSave() {
    		public void onClick(View v) {
    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vellavel.vpnroot.pro")));
    		}
    	});
    	tt.setText(getApplicationContext().getResources().getString(R.string.pro_features));    	
    	gopro.show();
    }
    
    
    /**
     * Shows the short log stored under "pppd_logs"; the send button mails the text stored under
     * "pppd_full_logs" through a chooser.
     */
    protected void create_viewlog(){
    	final Dialog viewlog = new Dialog(this);    
    	viewlog.setContentView(R.layout.viewlog);
    	viewlog.setTitle(getString(R.string.pppd_logs));
    	TextView tt = (TextView) viewlog.findViewById(R.id.txtGoPro);
    	EditText text = (EditText) viewlog.findViewById(R.id.goProKey);
    	Button back = (Button) viewlog.findViewById(R.id.btnKey);
    	Button SendLog = (Button) viewlog.findViewById(R.id.btnSend);
    	back.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {			
    			viewlog.dismiss();
    		}    	
    	});
    	
    	SendLog.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    			String aEmailList[] = { "support@mail.example" };
    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "VpnRoot Logs");
    			emailIntent.setType("text/html");
    			StringBuffer out = new StringBuffer();
    			out.append("##### VpnRoot LOGS #####\n");
    			out.append(prefs.getString("pppd_full_logs", "NO Logs\n"));
    			out.append("##### End LOGS #####\n");
    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, out.toString());
    			startActivity(Intent.createChooser(emailIntent, "Send your Logs via:"));    			
    		}
    	});

    	tt.setText(prefs.getString("pppd_logs","No Logs Found"));
    	viewlog.show();
    }    
     
    
   /**
    * Blocking HTTP GET; any response body containing "true" anywhere counts as valid, and a
    * failure or an empty entity leaves "false".
    */
   protected Boolean check_key(String key){
    	if(debug) System.out.println("VpnRoot : update key from server ");
    	String getallvar="false";
    	if(debug) System.out.println("VpnRoot : check key : |"+key.toString()+"|");
    	
    	try{
    		HttpClient client = new DefaultHttpClient();    			                    
	        String getURL = url_webservice+"?key="+URLEncoder.encode(key.toString(), "UTF-8");    			        
	        if(debug) System.out.println("VpnRoot : url_key : |"+getURL.toString()+"|");
	        HttpGet get = new HttpGet(getURL);		            
	        get.setHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim());
	        HttpResponse responseGet = client.execute(get);  
	        HttpEntity resEntityGet = responseGet.getEntity();  
	        if (resEntityGet != null) {
	        	getallvar = EntityUtils.toString(resEntityGet);
	        	if(debug) System.out.println("VpnRoot : update key we received "+getallvar.toString());
	        }else{
	        	if(debug) System.out.println("VpnRoot : update key failed ");
	        }
	  
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	
	    if(debug) System.out.println("VpnRoot : key out|"+getallvar.toString()+"|");
    	return (getallvar.contains("true"))?true:false;
    }
    
    /**
     * Blocking HTTPS GET that returns the whole body, or null on any I/O error; setConnectTimeout
     * takes milliseconds, so the connect limit is 180 ms.
     */
    public String check_myip()
    {
    	String s = null;
    	String SERVER_URL = "https://www.myip.io/stat/";
    	URL url;	

		try {
			url = new URL(SERVER_URL);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(180);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("connection", "close");
			connection.connect();
			
			InputStream inputStream = connection.getInputStream();
			if (inputStream != null){
				s = convertStreamToString(inputStream);
			}
		} catch (MalformedURLException e) {
			
		} catch (IOException e) {
		}
		return s;
    }

	/**
	 * Reads the stream line by line, adds "\n" after each line and always closes the stream.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
		e.printStackTrace();
		} finally {
		try {
		is.close();
		} catch (IOException e) {
		e.printStackTrace();
		}
		}
		return sb.toString();
	}

    /**
     * Shows the countdown message for time seconds; at 0 it arms reconnection, closes the dialog
     * and connects. recontime is set here and lowered by the polling task.
     */
    protected void create_dialog_reconnect(int time){
    	prefs.edit().putString("mainon","true").commit();
    	recontime = time;
    	alert.setMessage(getString(R.string.reconnect_in)+String.valueOf(time));
		alert.show();
		if(recontime == 0){
			reconn = true;
			alert.dismiss();
			reconn1 = true;
			vpn_connect();		  	    			    	    			        	  
		}			     	
    }
    
    /**
     * Only raises conn_state to 2 when a ppp100 route exists; it never lowers it, so timeouts stay
     * with the polling task.
     */
    protected void check_connection(){    	
    	String gateway= "";
    	netfile = new File("/proc/net", "route");    	
    	try {					
			final BufferedReader br = new BufferedReader(new FileReader(netfile), 8192);
			String line = br.readLine();
			while(line != null){							
				String[] fields = line.split("\t");			
				if(fields[0].equals("ppp100")) gateway = inttoip(fields[2]);
				line = br.readLine();
			}
			br.close();
		} catch (Exception ne) {}  
		
		
    	if(!gateway.isEmpty()){
    		conn_state = 2;    
    	}
    	
    	if(debug) System.out.println("VpnRoot : Debug: check connection from main on connect");	
    }
       
    
    /**
     * Downloads pppd and its md5 file from the same base URL; the same executor rule as InitTask
     * keeps it from queuing behind that endless task.
     */
    @SuppressLint("NewApi")
	protected void update_pppd_go(){
    	DownloadFile downloadFile = new DownloadFile();
		String urlpppd = "https://downloads.example/";
		if(android_version <= 10){
    		downloadFile.execute(new String[] { urlpppd });
		}else{
			downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { urlpppd });
		}
    }
    
   
    /**
     * UI side of a teardown only: sets the text and closes the connect dialog; the process kill is
     * kill_vpn_kill.
     */
    protected void kill_vpn(){
    	logtext.setText(getString(R.string.pppt_connection_down));
    	dialog_connect.dismiss();
    }
    
    /**
     * Kills the first mtpd process found, if any, and always starts dnsChange with option 5.
     */
    protected void kill_vpn_kill(){
		StringBuffer command = new StringBuffer();
		String pid = pidof("mtpd");
		if(!pid.equals("none")){
			command.append("kill "+pid+"  \n");	
			Thread tt = new runCommand(command,0);
			tt.setDaemon(true);
			tt.start();
		}	
		
		Thread tt = new dnsChange(this,null,5,domainsearch);
		tt.setDaemon(false);
		tt.start();

		if(debug) System.out.println("VpnRoot : Debug: kill vpn connection "+String.valueOf(conn_state));
    }
    
    /**
     * Runs after the tunnel is up: it adds routes, starts DNS changes, records the connection
     * start time and starts the IP lookup.
     */
    protected void add_default_route(){
    	StringBuffer command = new StringBuffer();
    	if(debug) System.out.println("VpnRoot : We are in default route check");
    	if(adddefaultroute){
    		command.append("ip ro add 0.0.0.0/1 dev ppp100 \n");
    		command.append("ip ro add 128.0.0.0/1 dev ppp100 \n");
    	}else{
    		String[] route_list = routeadd.split("\\;");
    		for(int k=0;k<route_list.length;k++){
    			command.append("ip ro add "+route_list[k]+" dev ppp100\n");
    		}
    		if(debug) System.out.println("VpnRoot : We add routes"+command.toString());
    	}
    	if(command.length() > 0){
    		Thread t = new runCommand(command,0);
    		t.setDaemon(false);
    		t.start();
    	}
    	if(dnsoption == 0 || dnsoption == 1){
    		Thread tt = new dnsChange(this,dnsadd,dnsoption,domainsearch);
    		tt.setDaemon(false);
    		tt.start();
    	}
    	SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
    	unixTime = System.currentTimeMillis();
    	prefs.edit().putString("dateon",String.valueOf(unixTime)).commit();
    	if(debug) System.out.println("VpnRoot : Debug: add default route");
    	Thread tt = new runGetIP(this);
    	tt.setDaemon(false);
    	tt.start();
    	if(debug) System.out.println("VpnRoot:  we start checkrun from add_default_route "+reconn1.toString());
    	if(reconn1){
    		recongo = true;
    	}
    }
     	    
	/**
	 * Starts a connect: state 1 and conn_time begin the polling task's 30-second window, and the
	 * request goes to CheckRun as MSG_SET_VALUE with arg1 1 and arg2 the slot.
	 */
	protected void vpn_connect(){		
    	prefs.edit().putString("vpnserver2", String.valueOf(vpnserver)).commit();
        prefs.edit().putString("mainon","true").commit();        
        logtext.setText("Connecting to "+host.getText().toString()+" ....");
        conn_state = 1;
        create_dialog_connect();
        conn_time = System.currentTimeMillis();
        
        // The slot's own reconnect setting decides whether a later drop triggers the countdown.
        for(int k=0;k<serveroption.size();k++){   	
	    	if(serveroption.get(k).getOption().equals("reconnect"+String.valueOf(vpnserver))){
	    		reconn = Boolean.valueOf(serveroption.get(k).getValue());	    		
	    	}
        }
        
        // Without a live binding no request is sent; the polling task then times out and tears
        // down after 6 or 30 seconds.
        if(mIsBound && mService != null) {
	        // Ask the CheckRun service to connect this server
	        Message msg = Message.obtain(null, CheckRun.MSG_SET_VALUE, 1, vpnserver);
	        try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        
        if(debug) System.out.println("VpnRoot : reconn="+reconn.toString()+" reconnect="+prefs.getString("reconn","nu avem"));
    }
    
    
    /**
     * true when Double.parseDouble accepts the text, so "1e3" and " 5" also pass.
     */
    public static boolean isNumeric(String str)  
    {  
      try  
      {  
        double d = Double.parseDouble(str);  
      }  
      catch(NumberFormatException nfe)  
      {  
        return false;  
      }  
      return true;  
    }
    
    
    protected ArrayList<IpInterface> get_ip_address() {
		
    	ArrayList<IpInterface> output = new ArrayList<IpInterface>();
    	Process process;
		try {
			process = Runtime.getRuntime().exec("netcfg");
			DataInputStream out = new DataInputStream(process.getInputStream());
			while(true) {				
			  final String line = out.readLine();
			  if (line == null) break;
			  String[] fields = line.replaceAll("( )+", "|").split("\\|");
			  if (fields[1].equals("UP") && !fields[0].equals("lo") && !fields[0].equals("svnet0")){
				  String[] ipParts = fields[2].split("/");		       
			      IpInterface rec = new IpInterface();
			      // The inner class's private fields are set directly; the outer class can access
			      // them.
			      rec.inter = fields[0];
			      rec.ip_address = ipParts[0];
			      output.add(rec);
			  }
			}
			out.close();
			process.destroy();			
		} catch (Exception e) {}
		return output;
	}
    
    /**
     * Gets an auth token for the first Google account; with invalidateToken it invalidates that
     * token and recurses once with false to fetch a new one. Any failure returns the string
     * "null".
     */
    private String updateToken(boolean invalidateToken) {
    	String authToken = "null";
    	try {
    		AccountManager am = AccountManager.get(this);
    		Account[] accounts = am.getAccountsByType("com.google");
    		AccountManagerFuture<Bundle> accountManagerFuture;
    		if(this == null){
    			accountManagerFuture = am.getAuthToken(accounts[0], "android", false, null, null);
    		}else{
    			accountManagerFuture = am.getAuthToken(accounts[0], "android", null, this, null, null);
    		}
    		System.out.println("google:"+accounts[0].toString());
    		authToken = accountManagerFuture.getResult().getString("authtoken").toString();
    		if(invalidateToken){
    			am.invalidateAuthToken("com.google", authToken);
    			authToken = updateToken(false);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return authToken;
    }
    
    
    /**
     * true only when the downloaded pppd's md5 equals the text of pppd.md5, with all of its lines
     * joined.
     */
    public Boolean check_pppd_md5(){
    	File root = getFilesDir();		
		File dir = new File(root+"/VpnRoot/");
		
		final File netfile = new File(dir, "pppd.md5");
		final StringBuilder text = new StringBuilder();
		try {
			final BufferedReader br = new BufferedReader(new FileReader(netfile));
			String line;
			while (	(line = br.readLine()) != null) {
			    text.append(line);
			}
		} catch (IOException ioe) {
		}
		String md5 = md5sum(dir+"/pppd");			
		if(text != null && md5 != null){
			System.out.println("VpnRoot Md51=|"+text.toString()+"|"+"Md52=|"+md5+"|");
		}else{
			System.out.println("VpnRoot Md5 check failed");
		}			
		if(md5 == null || !text.toString().equals(md5)){
			return(false);
		}else{
			return(true);
		}
    }
    
    
    /**
     * true when the downloaded pppd and /system/bin/pppd have the same md5, meaning the system
     * copy is already the new one.
     */
    public Boolean check_pppd2_md5(){
    	String md5 = "",md52 = "";    	
    	
    	File root = getFilesDir();		
		File dir = new File(root+"/VpnRoot/");
		
		md5 = md5sum(dir+"/pppd");
		md52 = md5sum("/system/bin/pppd");
		if(md52 == null || md5 == null || !md52.equals(md5)){
			return(false);
		}else{
			return(true);
		}
    }
    
    
    /**
     * Copies the system pppd into the app folder as pppd.backup and confirms the copy by md5.
     */
    public boolean backup_pppd(){    
	    File root = getFilesDir();
		File dir = new File(root+"/VpnRoot/");
		
    	if(copyFile("/system/bin/pppd", dir+"/pppd.backup")){
    		String md5 = md5sum("/system/bin/pppd");
    		if(md5 == null || !md5.equals(md5sum(dir+"/pppd.backup"))){
    			return (false);
    		}else{
    			return(true);
    		}
    	}else{
    		return (false);
    	}
    }
    
    
    /**
     * Runs md5 in a root shell. The echoed marker line ends the read loop without waiting for the
     * shell to exit; the first word of the last line before it is the hash, or null when nothing
     * was printed.
     */
    public String md5sum(String file){
    	String md5 = null;
    	String[] line;
    	
		try {
			
			ProcessBuilder SuProc = new ProcessBuilder("su"); 
		    Process suProcess = SuProc.start();
		    
		    DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
            DataInputStream in = new DataInputStream(suProcess.getInputStream());
            
            dos.writeBytes("md5 "+file+" \n");
            dos.writeBytes("echo \"###329832dsadka2372832jlsaj###\"\n");
            dos.flush();
		    			    
            for(String line2 = null; (line2 = in.readLine()) != null;)
            {
               if (line2.contains("###329832dsadka2372832jlsaj###")) {
           		 break;
           	   }
               line = line2.split(" ");
			   md5 = line[0];           
            }
            
            dos.writeBytes("exit\n");
            dos.flush();
            dos.close();
            suProcess.waitFor();
            return (md5);
		} catch (Exception ex) {ex.printStackTrace();}
		return(md5);
    }
    
    /**
     * Reads "mount" output in a root shell and remounts /system read-write (true) or read-only
     * (false). Example line "/dev/block/x /system ext4 ro,..." gives dev "/dev/block/x" and type
     * "ext4".
     */
    public Boolean system_mount_rw(boolean type){
		try {
			ProcessBuilder SuProc = new ProcessBuilder("su"); 
		    Process suProcess = SuProc.start();
		    DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
            DataInputStream in = new DataInputStream(suProcess.getInputStream());
            
            dos.writeBytes("mount\n");
            dos.writeBytes("echo \"###329832dsadka2372832jlsaj###\"\n");
            dos.flush();
            
            String dev = null;
            String dev_type = null;
            for(String line2 = null; (line2 = in.readLine()) != null;)
            {
               if (line2.contains("###329832dsadka2372832jlsaj###")) {
           		 break;
           	   }
               if(line2.contains("/system ")){
            	   String[] fields = line2.split(" ");
            	   dev = fields[0];
            	   dev_type = fields[2];
            	   System.out.println("VpnRoot dev="+dev);
            	   System.out.println("VpnRoot dev_type="+dev_type);
            	   break;
               }
            }
            
            if(type && dev != null && dev_type != null){
            	dos.writeBytes("mount -o remount,rw -t "+dev_type+" "+dev+" /system\n");
            	dos.flush();
            }else{
            	dos.writeBytes("mount -o remount,ro -t "+dev_type.toString()+" "+dev.toString()+" /system\n");
            	dos.flush();
            }
            
            dos.writeBytes("exit\n");
            dos.flush();
            dos.close();
            suProcess.waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
			return(false);
		}
		return(true);
    }
    
    /**
     * Copies through a root shell; for the system pppd path it remounts /system around the copy
     * and sets mode 755 and owner root:shell. Any output before the marker is taken as failure,
     * and success also needs matching md5 sums.
     */
    @SuppressLint("NewApi")
	public Boolean copyFile(String src1,String dst1) {
    	try {    		
            ProcessBuilder SuProc = new ProcessBuilder("su"); 
		    Process suProcess = SuProc.start();
		    
            DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
            DataInputStream in = new DataInputStream(suProcess.getInputStream());
		    
		    if(dst1.equals("/system/bin/pppd")) {    //check if it system lib, mount it for RW
		    	 system_mount_rw(true);
		    	 System.out.println("VpnRoot Mount system rw");
		    }
		    
		    dos.writeBytes("cp "+src1+" "+dst1+"\n");
            if(dst1.equals("/system/bin/pppd"))
            {
            	dos.writeBytes("chmod 755 "+dst1+" \n");
            	dos.writeBytes("chown root:shell "+dst1+" \n");
            }
            dos.writeBytes("echo \"###329832dsadka2372832jlsaj###\"\n");
            dos.flush();
	    			    
            for(String line2 = null; (line2 = in.readLine()) != null;)
            {
               if (line2.contains("###329832dsadka2372832jlsaj###")) {
           		 break;
           	   }
               if(!line2.isEmpty()){//if the command printed anything, it failed
            	   return(false);
               }       
            }
            // /system is set back to read-only once the copy output has been read cleanly.
            if(dst1.equals("/system/bin/pppd")) system_mount_rw(false); // read-only again once the copy is done
            
            dos.writeBytes("exit\n");
            dos.flush();
            dos.close();
            suProcess.waitFor();			
		} catch (Exception ex) 
		{
			ex.printStackTrace();
			return(false);
		}
		
		String md5 = md5sum(dst1);
		if(md5 == null || !md5.equals(md5sum(src1))){
			return(false);
		}else{				
			return(true);
		}
    }
    
    /**
     * Downloads pppd, then pppd.md5, into the app's private VpnRoot folder; any failure is silent
     * and is caught later by the md5 check in onPostExecute.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... url) {
			
			try{				
				// the app's own folder: no other app can change the binary before it is copied into /system
				File root = getFilesDir();				
				File dir = new File(root+"/VpnRoot/");
			    if (!dir.exists()) {
			    	dir.mkdir();
			    }
			    
			    
			    File file = new File(dir, "pppd");
			    
			    
			    URL url1 = new URL(url[0]+"pppd");			        
			    URLConnection connection = url1.openConnection();
			    connection.connect();
			    // used to report the download progress in percent
			    int lengthOfFile = connection.getContentLength();
			 
			    // download the file
			    InputStream input = new BufferedInputStream(url1.openStream());
			    OutputStream output = new FileOutputStream(file);
			    
			    System.out.println("We try to download - "+url1.toString());
			    
			    byte data[] = new byte[1024];			 
			    long total = 0;
			 
			    int count;
			    while ((count = input.read(data)) != -1) {
			        total += count;
			        // publishing the progress....
			        publishProgress((int) (100 * total / lengthOfFile));
			        output.write(data, 0, count);			        
			    }
			    output.flush();
			    output.close();
			    input.close();
			   
			    File file1 = new File(dir, "pppd.md5");
			    
			    url1 = new URL(url[0]+"pppd.md5");			        
			    connection = url1.openConnection();
			    connection.connect();
			    lengthOfFile = connection.getContentLength();
			 
			    // download the checksum file
			    input = new BufferedInputStream(url1.openStream());
			    output = new FileOutputStream(file1);
			 
			    data = new byte[1024];
			 
			    total = 0;
			 
			    while ((count = input.read(data)) != -1) {
			        total += count;			        
			        output.write(data, 0, count);
			    }
			    output.flush();
			    output.close();
			    input.close();			 										
			}catch(Exception e){
				
			}							
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onProgressUpdate(Integer... args) {
			UpdateLog1.setText(String.valueOf(args[0])+"%");
		}
		
		
		/**
		 * Runs step by step and shows each step in UpdateLog2 to UpdateLog5: checksum matches,
		 * system copy differs, backup succeeds, then the copy into /system. An identical system
		 * copy ends the chain with "no need to update".
		 */
		@Override
		protected void onPostExecute(String unused) {
			
			if(check_pppd_md5()){
				UpdateLog2.setText(getString(R.string.ok));
				
				if(!check_pppd2_md5()){
					UpdateLog3.setText(getString(R.string.ok));
					
					if(backup_pppd()){
						UpdateLog4.setText(getString(R.string.ok));
						File root = getFilesDir();	
						File dir = new File(root+"/VpnRoot/");
						
						if(copyFile(dir+"/pppd", "/system/bin/pppd")){ 
							UpdateLog5.setText(getString(R.string.ok));
						}else{
							UpdateLog5.setText(getString(R.string.failed));
						}						
					}else{
						UpdateLog3.setText(" ");
					}
				}else{
					UpdateLog3.setText(getString(R.string.no));
					
					TUpdateLog4.setText(getString(R.string.system_already_ipv6));					
					UpdateLog4.setText("");
					TUpdateLog5.setText(getString(R.string.no_need_to_update));
					UpdateLog5.setText("");
				}				
			}else{
				UpdateLog2.setText(getString(R.string.failed));
			}			
		}		
	}
    
    /**
     * Alternative path for the key check: it runs check_key on the AsyncTask thread and shows the
     * result on completion; it needs dialog_c3 and keystring set first.
     */
    private class CheckKey extends AsyncTask<String, Integer, String> {
    	@Override
    	protected String doInBackground(String... url) {
    		checkpro = check_key(keystring);
    		return "DONE";
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		dialog_c3.show();
    	}
    	
    	@Override
    	public void onProgressUpdate(Integer... args) {
    	}
    	
    	@Override
    	protected void onPostExecute(String unused) {
    		dialog_c3.dismiss();
    		check_key_on_server();
    	}
    }
    
    /**
     * Interface name and IPv4 address pair built by get_ip_address.
     */
    public class IpInterface {
    	private String inter;
    	private String ip_address;
    	
    	public String getInterface() {return inter;}
    	public void setInterface(String inter) {
    		this.inter = inter;
    	}
    	
    	public String getIp() {return ip_address;}
    	public void setIp(String ip_address) {
    		this.ip_address = ip_address;
    	}
    }
    
    /**
     * One key/value pair of a slot's settings; the key includes the slot number, as in "mtu3".
     */
    public class ServerOption {
    	private String option;
    	private String value;

    	public String getOption() {return option;}
    	public void setOption(String option) {
    		this.option = option;
    	}

    	public String getValue() {return value;}
    	public void setValue(String value) {
    		this.value = value;
    	}
    }
    
    /**
     * Disarms reconnection, asks CheckRun to disconnect (arg1 2) when bound, and sets state 4 so
     * the next tick runs kill_vpn.
     */
    protected class btnoffClick implements android.view.View.OnClickListener{  
    	public void onClick(View v) {  	        		
    		SharedPreferences prefs = new ObscuredSharedPreferences(VpnRootActivity.this, VpnRootActivity.this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));        		
    		reconn = false;
    		prefs.edit().putString("reconn", "false").commit();        		
    		if(mIsBound && mService != null) {
        		Message msg = Message.obtain(null, CheckRun.MSG_SET_VALUE, 2, vpnserver);
        		try {
					mService.send(msg);
				} catch (RemoteException e) {						
					e.printStackTrace();
				}
    		}
    		conn_state = 4;        		      		
    	}  
    }
    
    protected class btnonClick implements android.view.View.OnClickListener{  
    	public void onClick(View v) {    		
    		vpn_connect();    		
    	}  
    }  
    
    @SuppressLint("NewApi") 
    protected class btnUpdatePPPD implements android.view.View.OnClickListener{
    	public void onClick(View v) {
    		show_message(getString(R.string.dont_know_dont_update));
    	}
    }
    
    /**
     * Copies pppd.backup over the system pppd and reports OK only when the md5 sums match after
     * the copy.
     */
    protected class btnRestore implements android.view.View.OnClickListener{
    	public void onClick(View v) {
    		
    		TUpdateLog1.setText(getString(R.string.restore_pppd_binary_from_backup));
    		TUpdateLog2.setText("");
    		TUpdateLog3.setText("");
    		TUpdateLog4.setText("");
    		UpdateLog2.setText("");
    		UpdateLog3.setText("");
    		UpdateLog4.setText("");
    		File root = getFilesDir();
			File dir = new File(root+"/VpnRoot/");
			if(copyFile(dir+"/pppd.backup", "/system/bin/pppd")){
				String md5 = md5sum("/system/bin/pppd");
				if(md5 != null && md5.equals(md5sum(dir+"/pppd.backup"))){
					UpdateLog1.setText(getString(R.string.ok));					
				}else{
					UpdateLog1.setText(getString(R.string.failed));
				}
			}else{
				UpdateLog1.setText(getString(R.string.failed));				
			}
    	}
    }
    
    protected class btnClose2 implements android.view.View.OnClickListener{  
    	public void onClick(View v) {
    		pppdupdateView.dismiss();
    	}  
    }
    
    protected class btnClose implements android.view.View.OnClickListener{  
    	public void onClick(View v) {
    		advopt.dismiss();
    	}  
    }
    
    /**
     * Saves the advanced settings, reloads them into the widgets, closes the dialog and rebuilds
     * the spinner so a renamed server shows; fromoption then restores the slot selection.
     */
    protected class btnSave implements android.view.View.OnClickListener{
    	public void onClick(View v) {
    		save_servers_cfg(vpnserver, 2, 0);
    		load_servers_cfg(vpnserver, 2);
    		advopt.dismiss();
    		fromoption = false;
    		get_host_cfg();
    	}
    }
    
    /**
     * Builds the advanced dialog and binds its widgets to activity fields; load_servers_cfg with
     * option 2 must come after that binding, since it writes into those fields.
     */
    protected class btnmoreClick implements android.view.View.OnClickListener{
    	private CheckBox pppdupdate;

		public void onClick(View v) {		    
	    	checkMoreOption.setChecked(false);
	    	advopt = new Dialog(VpnRootActivity.this,  R.style.Theme_Default);
	    	advopt.setContentView(R.layout.advancedoption);
	    	TextView tt = new TextView(VpnRootActivity.this);
	    	tt.setText(getApplicationContext().getResources().getString(R.string.advanced_options));
	    	tt.setSingleLine(false);
	    	tt.setGravity(Gravity.CENTER_HORIZONTAL);
			advopt.setTitle(getApplicationContext().getResources().getString(R.string.edit_pptp));		    		
			advopt.setOnCancelListener(new DialogInterface.OnCancelListener() {			    	 
			    public void onCancel(DialogInterface dialog) {
			    	advopt.dismiss();
			    	Toast.makeText(getBaseContext(), getString(R.string.settings_not_saved), Toast.LENGTH_LONG).show();
			    }
			});
			advopt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			advopt.show();
			
			// Pointing the textboxes/checkbox and edittext variables
	    	checkPAP = (CheckBox) advopt.findViewById(R.id.checkPAP);
	    	checkCHAP = (CheckBox) advopt.findViewById(R.id.checkCHAP);
	    	checkMSCHAP = (CheckBox) advopt.findViewById(R.id.checkMSCHAP);
	    	checkMSCHAPv2 = (CheckBox) advopt.findViewById(R.id.checkMSCHAPv2);
	    	checkEAP = (CheckBox) advopt.findViewById(R.id.checkEAP);
	    	encrypt = (CheckBox) advopt.findViewById(R.id.checkMPPE);
	    	servername =  (EditText) advopt.findViewById(R.id.etxtServerName);
	    	// Only pro users may rename a server.
	    	if(isPro)
	    		servername.setEnabled(true);
	    	else 
	    		servername.setEnabled(false);
	    	reconnect = (CheckBox) advopt.findViewById(R.id.checkAutoReconnect);
	    	wifilock = (CheckBox) advopt.findViewById(R.id.checkWifiLock);
	    	wakelock = (CheckBox) advopt.findViewById(R.id.checkWakeLock);
	    	elcpechointerval = (EditText) advopt.findViewById(R.id.etxtLcpEchoInterval);
	    	elcpechofailure =  (EditText) advopt.findViewById(R.id.etxtLcpEchoFailure);
	    	LCP = (CheckBox) advopt.findViewById(R.id.checkLCP);		    	
	    	LCP.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						elcpechointerval.setEnabled(false);
						elcpechofailure.setEnabled(false);
					}else{
						elcpechointerval.setEnabled(true);
						elcpechofailure.setEnabled(true);
					}
				}
			});
	    	defaultroute = (CheckBox) advopt.findViewById(R.id.checkRouteDefault);
	    	emtu  = (EditText) advopt.findViewById(R.id.etxtMtu);
	    	emru = (EditText) advopt.findViewById(R.id.etxtMru);
	    	epptpdport = (EditText) advopt.findViewById(R.id.etxtPPTPDPort);
	    	routes = (EditText) advopt.findViewById(R.id.etxtRoutes);
	    	ipv6enable = (CheckBox) advopt.findViewById(R.id.checkIPV6);
	    	ipv6address = (EditText) advopt.findViewById(R.id.etxtIPV6Address);
	    	pppdupdate = (CheckBox) advopt.findViewById(R.id.checkPPPD);
	    	autodns = (CheckBox) advopt.findViewById(R.id.checkAutoDnsPPTP);
	    	manualdns = (CheckBox) advopt.findViewById(R.id.checkManualDns);
	    	nodns = (CheckBox) advopt.findViewById(R.id.checkNoDns);
	    	dns = (EditText) advopt.findViewById(R.id.etxtDnsManual);
	    	DomainSearch = (EditText) advopt.findViewById(R.id.etxtDnsDomain);
	    	
	    	load_servers_cfg(vpnserver, 2);
	    	
	    	btnsave = (Button) advopt.findViewById(R.id.btnSave);
			btnsave.setOnClickListener(new btnSave());
			
			btnclose = (Button) advopt.findViewById(R.id.btnCancel);
			btnclose.setOnClickListener(new btnClose());
			
			// The three DNS checkboxes act like radio buttons: checking one clears the other two,
			// while unchecking leaves all three clear.
			autodns.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {						
					if(isChecked){
						manualdns.setChecked(false);
						nodns.setChecked(false);
					}
				}
			});
			
			manualdns.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						autodns.setChecked(false);
						nodns.setChecked(false);
					}
				}
			});				
			
			// The pppd checkbox works as a button: it clears itself at once (the re-entrant false
			// call does nothing) and opens the update dialog.
			pppdupdate.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {					
				private Button btncancel;
				private Button btnrestore;
				private Button btnupdate;
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						pppdupdate.setChecked(false);
						pppdupdateView = new Dialog(VpnRootActivity.this);
						pppdupdateView.setContentView(R.layout.pppdupdate);
						pppdupdateView.setTitle(getString(R.string.pppd_binary_update));
						pppdupdateView.setOnCancelListener(new DialogInterface.OnCancelListener() {							
							@Override
							public void onCancel(DialogInterface dialog) {
								pppdupdateView.dismiss();
							}
						});
						pppdupdateView.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						pppdupdateView.show();
						//Loading values from the view
						UpdateLog1 = (TextView) pppdupdateView.findViewById(R.id.LogUpdatePPPD1);
						UpdateLog2 = (TextView) pppdupdateView.findViewById(R.id.LogUpdatePPPD2);
						UpdateLog3 = (TextView) pppdupdateView.findViewById(R.id.LogUpdatePPPD3);
						UpdateLog4 = (TextView) pppdupdateView.findViewById(R.id.LogUpdatePPPD4);
						UpdateLog5 = (TextView) pppdupdateView.findViewById(R.id.LogUpdatePPPD5);
						TUpdateLog1 = (TextView) pppdupdateView.findViewById(R.id.TxtUpdatePPPD1);
						TUpdateLog2 = (TextView) pppdupdateView.findViewById(R.id.TxtUpdatePPPD2);
						TUpdateLog3 = (TextView) pppdupdateView.findViewById(R.id.TxtUpdatePPPD3);
						TUpdateLog4 = (TextView) pppdupdateView.findViewById(R.id.TxtUpdatePPPD4);
						TUpdateLog5 = (TextView) pppdupdateView.findViewById(R.id.TxtUpdatePPPD5);
						btnupdate = (Button) pppdupdateView.findViewById(R.id.btnUpdate);
						btnupdate.setOnClickListener(new btnUpdatePPPD());
						btnrestore = (Button) pppdupdateView.findViewById(R.id.btnRestore);
						btnrestore.setOnClickListener(new btnRestore());
						btncancel = (Button) pppdupdateView.findViewById(R.id.btnCancel2);
						btncancel.setOnClickListener(new btnClose2());							
					}
				}
			});
			nodns.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						autodns.setChecked(false);
						manualdns.setChecked(false);
					}
				}
			});
		}
    }
    
    protected class btnexitClick implements android.view.View.OnClickListener{  
    	public void onClick(View v) {
    		program_exit();
    	}  
    }  
       
    /**
     * Each edit saves the hostname into the current slot right away; the username and password
     * watchers do the same for their own fields.
     */
    private class HostnameWatcher implements TextWatcher{
    	
        public HostnameWatcher(EditText e){
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
        	save_servers_cfg(vpnserver, 1, 1);
        }
    }
    
    private class UsernameWatcher implements TextWatcher {
    	
        public UsernameWatcher(EditText e)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public void afterTextChanged(Editable s)
        {
        	save_servers_cfg(vpnserver, 1, 2);
        }

    }
    
    private class PasswordWatcher implements TextWatcher {
    	
        public PasswordWatcher(EditText e)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public void afterTextChanged(Editable s)
        {
        	save_servers_cfg(vpnserver, 1, 3);        	
        }
    }
    
}
