/*
 * Runs as an Android service that starts and stops a PPTP VPN by building root shell commands that
 * launch mtpd with pppd options, then reads /proc/net/route for the ppp100 interface to learn
 * whether the tunnel is up. A background AsyncTask loop polls every one to three seconds and moves
 * conn_state from connecting (1) to address seen (2) to routes added (3), or to failed (4) on a
 * timeout or when mtpd is gone. Requests arrive by Messenger messages from a bound client, by
 * start intents carrying widget or connect extras, and by a connectivity receiver that restarts or
 * cancels the loop. Per-server settings come from preferences keyed by option name plus server
 * number, and the state is shown in notification 10 and on the home-screen widgets.
 */
package com.vellavel.vpnroot;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class CheckRun extends Service {

    /**
     * Connectivity broadcast action that onCreate registers connectivityReceiver for.
     */
    private static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Message codes for IncomingHandler; register and unregister are accepted but change nothing,
     * while MSG_SET_VALUE carries the command in arg1 and the server number in arg2.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_VALUE = 3;
    /**
     * Boxed flag written by check_vpnon from the routing table; it is null until onCreate first
     * calls check_vpnon.
     */
    protected Boolean vpnon;	 			//variable for storing vpn running state  local
	/**
	 * Rebuilt on each load_servers_cfg call; vpn_connect scans it to fill the connection fields
	 * below.
	 */
	private ArrayList<ServerOption> serveroption;
	/**
	 * Last state pushed by send_broadcast; it redraws the widgets only when the new state differs,
	 * so starting at 10 means a first broadcast of 10 draws nothing.
	 */
	protected int vpn_last_state=10;
	private BroadcastReceiver connectivityReceiver; 
	/**
	 * Server number configured for the widget currently handled inside the send_broadcast loop.
	 */
	private Integer vpns;
	/**
	 * Volatile because the InitTask thread writes it while main-thread callers such as
	 * IncomingHandler and vpn_connect read it.
	 */
	private volatile int conn_state;					// 0 - vpn offline, 1 - connecting, 2 - get ip address, 3 - vpn pppd ip adres exists, 4 - connect failed
	/**
	 * The loop measures its 6 and 28 second limits from this; vpn_connect sets it again after
	 * launching the command.
	 */
	protected long conn_time;					// time when vpn connection was initiated 
	protected Boolean debug=false;
	/**
	 * update_status redraws when vpnon differs from this, then copies vpnon into it.
	 */
	protected Boolean lastvon;	 			//variable for storing vpn running last state
	protected Random myRandom;
	protected String randomnr;
	/**
	 * Current server number; it is appended to every preference key, so server 2 reads
	 * "hostname2", "mtu2" and so on.
	 */
	protected int vpnserver=0;
	/**
	 * Name of the interface that carries the default route, found by get_interface_for_vpn; mtpd
	 * takes it on newer SDKs and add_default_route uses it as a routing table name when SDK is
	 * above 20.
	 */
	private String inter="";
	private int android_version;
	private int start_time=0;
    private Boolean ipv6enable=false;
    /**
     * Per-server reconnect option; vpn_connect copies it into the global "reconn" preference that
     * update_status checks.
     */
    private boolean reconn=false;
    private boolean wifilock=false;
    private boolean wakelock=false;
    /**
     * Set while an automatic reconnect is pending; it stops update_status from starting a second
     * attempt and forces a redraw, and it is cleared when routes are added, when mtpd is found
     * down or times out, or when the network returns.
     */
    private boolean recongo=false;
	/**
	 * Filled from the "LCP" option in vpn_connect; true sends pppd "passive" instead of echo
	 * settings.
	 */
	protected Boolean LCP;
	private Boolean adddefaultroute;
	/**
	 * 0 uses DNS from the server, 1 manual DNS, 2 no DNS change; when none of the three options is
	 * "true" it keeps its previous value.
	 */
	private int dnsoption;
	private String dnsadd;							// dns server info manual dns
	private String routeadd;						// manual routes
	private String domainsearch;					// dns search domain
    private String ipv6address;
    private boolean updatenow;
	/**
	 * 0 before any client binds, 1 while a client is bound, 2 after unbind or once the loop has
	 * run five unbound iterations; it sets the poll interval and update_status reconnects only at
	 * 2.
	 */
	private int mainon=0;

	String host="";
	String username="";
	String password="";

	private long unixTime;
	protected InitTask _initTask;

	private PowerManager _powerManagement;
    private PowerManager.WakeLock _wakeLock;
    private WifiManager.WifiLock _wifiLock;
	protected String mtu;
	protected String mru;
	protected String lcpechointerval;
	protected String lcpechofailure;
	protected Boolean isPro=false;
	protected String MsgSys="VpnRoot";

    /**
     * Repeating 30-second alarm that restarts this service; widget_connect and task_connect create
     * it and both disconnect methods cancel it.
     */
    private PendingIntent pendingIntent2;
	private Tracker tracker; 
	

	@Override
	public void onCreate() {
		// Get tracker.
		tracker = ((vpnroot) getApplication()).getTracker(vpnroot.TrackerName.APP_TRACKER);
		
		// we register the network connectivity broadcast  

        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(ACTION);
        
        // On each connectivity change it stores "isConnected" in the preferences, restarts the
        // loop when a network is up, and otherwise kills the VPN and cancels the loop.
        this.connectivityReceiver = new BroadcastReceiver(){

              @Override
              public void onReceive(Context context, Intent intent) {
    				if (debug) System.out.println("VpnRoot - we are changing the connection");
                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            		NetworkInfo wifi=connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);		//wifi.isConnected())
            		NetworkInfo mobile=connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);		//mobile.isConnected()
                    NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                    // Replaces the shared prefs field with a fresh wrapper on every broadcast.
                    prefs = new ObscuredSharedPreferences(context,context.getSharedPreferences("vpnroot.cfg",Context.MODE_PRIVATE));
					if (activeNetwork!=null)
					{
					prefs.edit().putBoolean("isConnected",activeNetwork.isConnectedOrConnecting()).commit();
					}
					else
					{
					prefs.edit().putBoolean("isConnected",false).commit();	
					}
            		if ((wifi != null) &&(wifi.isAvailable()))
            		{
            			if (debug) System.out.println("VpnRoot: We are connected to wifi network\n");
					}

            		if ((mobile != null) &&(mobile.isAvailable()))
            		{
            			if (debug) System.out.println("VpnRoot: We are connected to a mobile network\n");
            		}
					if (activeNetwork!=null)
					{
						if (activeNetwork.isConnectedOrConnecting())
						{
	            			if (debug) System.out.println("VpnRoot: We are connected to a network\n");		
							// Clearing recongo lets update_status try a fresh reconnect on the new
							// network.
							recongo=false;
		        			// Sleeps the receiving thread for one second before restarting the
		        			// loop.
		        			SystemClock.sleep(1000);
	        				// Starts a new InitTask only if the current one was cancelled, so a
	        				// running loop is left alone.
	        				create_initTask();
						}
		            else
		            	{
		            	if (debug) System.out.println("VpnRoot: We are not connected to a network\n");
      				  if (vpnon) kill_vpn_kill();
						// Stopping the loop also stops the timeout and route checks until a
						// network comes back.
						_initTask.cancel(true);
        				}
					}
					else
					{
						if (debug) System.out.println("VpnRoot: We are not connected to a network\n");
						if (vpnon) kill_vpn_kill();
						_initTask.cancel(true);
					}
              	}

            };
          registerReceiver(this.connectivityReceiver, theFilter);
        			
		_powerManagement = null;	
		_wakeLock = null;
		_wifiLock = null;
    	prefs = new ObscuredSharedPreferences(this,this.getSharedPreferences("vpnroot.cfg",Context.MODE_PRIVATE));
    	// Stored as the string "true", not a boolean, the same way vpn_connect writes it.
    	if (prefs.getString("reconn","false").equals("true")) reconn=true;
    	// Pro status comes from the stored flag, or failing that from Utils.isProInstalled.
    	if (prefs.getString("isPro","false").toString().equals("true")) 
    	{
    		isPro=true;
    	}
        else 
	        if(Utils.isProInstalled(getApplicationContext()))
	        {
	        	isPro=true;
	        }
    	if (debug) System.out.println("VpnRoot : CheckRun is created");
		
		myRandom = new Random();
		randomnr=String.valueOf(myRandom.nextInt());

		check_vpnon();
		// Setting lastvon to the opposite of vpnon makes the first update_status call redraw the
		// widgets and notification.
		if (vpnon==true) lastvon=false; else lastvon=true;

        android_version = android.os.Build.VERSION.SDK_INT;
		_initTask = null;
        // executeOnExecutor exists from API 11; the thread pool keeps this never-ending loop from
        // holding the serial executor that plain execute uses on later versions.
        if(android_version <= 10)
        {		
	        // initialize the InitTask
			_initTask = new InitTask();
	        _initTask.execute(this);
        }
        else
        {		
	        // initialize the InitTask
			_initTask = new InitTask();
	        _initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
        }
	}
	
	/**
	 * Restarts the polling loop after the connectivity receiver cancelled it; it needs _initTask
	 * to be non-null, which onCreate ensures.
	 */
	public void create_initTask()
	{
        android_version = android.os.Build.VERSION.SDK_INT;
		if(_initTask.isCancelled()==true)
		{
			
			if (debug) System.out.println("VpnRoot : Task is not running onStart ");
			if(android_version <= 10)
	        {		
				_initTask = new InitTask();
				_initTask.execute(this);
	        }
	        else
	        {		
		        // initialize the InitTask
				_initTask = new InitTask();
				_initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
	        }
		}
		
	}
	
	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        // arg1 of MSG_SET_VALUE selects the action: 1 connects to the server in arg2, 2
	        // disconnects.
	        switch (msg.what) {
	            case MSG_REGISTER_CLIENT:
	                break;
	            case MSG_UNREGISTER_CLIENT:
	                break;
	            case MSG_SET_VALUE:
	            	if (msg.arg1==1)
	            	{
		            	// A connect request is ignored while an attempt is already in progress
		            	// (state 1).
		            	if (conn_state!=1) 
		            			{
	            				vpnserver=msg.arg2;
	            				load_servers_cfg(vpnserver,1);
	        					MsgSys=getApplicationContext().getResources().getString(R.string.connecting_to_vpn)+prefs.getString("hostname"+String.valueOf(vpnserver),"");
	        					System.out.println("we connect to server "+String. valueOf(vpnserver));
	        					// updatenow forces update_status to redraw even though vpnon has
	        					// not changed, so the "connecting" text shows at once.
	        					updatenow=true;
	        					update_status(null);
	        					vpn_connect();
		            			}
	            	}
	            	if (msg.arg1==2)
	            	{
	            				// Unlike task_disconnect, this leaves the "reconn" preference and
	            				// the repeating alarm as they are.
	            				kill_vpn_kill();
	            	}
	                break;
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
	
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
	@Override
	public IBinder onBind(Intent intent) {
		// Marks a bound client, which makes the loop poll every second and keeps update_status
		// from reconnecting on its own.
		mainon=1;
        return mMessenger.getBinder();
    }

	@Override
	public void onDestroy() {
		// The receiver was registered in onCreate, so it is unregistered here to match.
		unregisterReceiver(this.connectivityReceiver);
    	if (debug) System.out.println("VpnRoot : CheckRun is stopped");
    	
		super.onDestroy();

		// Locks are released only when the per-server option asked for them and they are still
		// held.
		if(wifilock==true)
		    if(_wifiLock!=null)
				if(_wifiLock.isHeld()) 
					// We release wifi lock
					{
					_wifiLock.release();
					System.out.println("VpnRoot: WifiLock Release");
					}
		if(wakelock==true)
			if(_wakeLock!=null)
				if(_wakeLock.isHeld()) 
				{
					System.out.println("VpnRoot: WakeLock Release");
					_wakeLock.release();
				}
	    // Removes notification 10, stops the loop, records the VPN as off and sends widget state
	    // 10 so the widgets show their connect action.
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	    notificationManager.cancel(10);
	    _initTask.cancel(true);
		prefs.edit().putBoolean("vpnon",false).commit();	
		send_broadcast(10);
		
	}

	protected NotificationManager notificationManager;
	protected PendingIntent pendingIntent;
	protected Notification notification;	
	protected SharedPreferences prefs;

	// We make widget disconnect from server

	public void widget_disconnect(String servervpn) {					// will init disconnect vpn 
			// Clearing "reconn" keeps update_status from reconnecting after a deliberate
			// disconnect; the alarm is cancelled and the service stops itself.
			prefs.edit().putString("reconn","false").commit();
	    	kill_vpn_kill();
	        vpnon=false;
	        updatenow=true;
	        update_status(null);
	        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent2);
	        stopSelf();
	        vpnserver=0;
		}

	
	// We make task disconnect

	public void task_disconnect(Integer servervpn) {					// will init disconnect vpn 
			// Same sequence as widget_disconnect, reached from the "vpn_connect" = "off" start
			// extra.
			prefs.edit().putString("reconn","false").commit();
	    	kill_vpn_kill();
	        vpnon=false;
	        updatenow=true;
	        update_status(null);
	        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent2);
	        stopSelf();
	        vpnserver=0;
		}

	// We make widget connect to server

	public void widget_connect(String servervpn) {					// will init connect vpn 
			// Integer.valueOf throws NumberFormatException when the stored widget value is not
			// numeric.
			vpnserver = Integer.valueOf(servervpn);
	        // "vpnserver2" remembers the last server; onStart and the reconnect path in
	        // update_status read it back.
	        prefs.edit().putString("vpnserver2",servervpn).commit();
	       // create intent to this service that will be run when alarmmanager start it
	        Intent myIntent = new Intent(this, CheckRun.class);
	        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        // Every 30 seconds the alarm restarts this service; with no extras, onStart then
	        // reloads the saved server and refreshes the status.
	        pendingIntent2 = PendingIntent.getService(this,0, myIntent,0);
	        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(System.currentTimeMillis());
	        calendar.add(Calendar.SECOND, 0);
	        // RTC_WAKEUP wakes the device for each firing, and adding zero seconds makes the first
	        // firing immediate.
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),30*1000,pendingIntent2) ;	        
	        load_servers_cfg(vpnserver,1);
        	MsgSys="Connecting to VPN: "+prefs.getString("hostname"+String.valueOf(vpnserver),"");
	        updatenow=true;
	        update_status(null);
        	if (debug) System.out.println("we connect to server "+String.valueOf(vpnserver));
	        vpn_connect();
		}
	// We make task connect to server

	public void task_connect(Integer servervpn) {					// will init connect vpn 
		
			// vpnserver is an int, so this compares by value; a different server is killed before
			// the new one is started.
			if (vpnserver!=servervpn) kill_vpn_kill();		// we have different one on connect and kill
			vpnserver = servervpn;
	        prefs.edit().putString("vpnserver2",String.valueOf(servervpn)).commit();
	       // create intent to this service that will be run when alarmmanager start it
	        Intent myIntent = new Intent(this, CheckRun.class);
	        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        pendingIntent2 = PendingIntent.getService(this,0, myIntent,0);
	        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(System.currentTimeMillis());
	        calendar.add(Calendar.SECOND, 0);
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),30*1000,pendingIntent2) ;	        
	        load_servers_cfg(vpnserver,1);
        	MsgSys=getApplicationContext().getResources().getString(R.string.connecting_to_vpn)+prefs.getString("hostname"+String.valueOf(vpnserver),"");
	        updatenow=true;
	        update_status(null);
        	if (debug) System.out.println("we connect to server "+String.valueOf(vpnserver));
	        vpn_connect();
		}

	
	/**
	 * Switches servers by killing the current tunnel and then calling vpn_connect with the newly
	 * loaded options.
	 */
	public void widget_disconnect_connect(String servervpn) {					// will init connect vpn 
		vpnserver = Integer.valueOf(servervpn);
        prefs.edit().putString("vpnserver2",servervpn).commit();
        load_servers_cfg(vpnserver,1);
    	MsgSys=getApplicationContext().getResources().getString(R.string.connecting_to_vpn)+prefs.getString("hostname"+String.valueOf(vpnserver),"");
        kill_vpn_kill();
    	if (debug) System.out.println("VpnRoot we disconnect connect to server "+String. valueOf(vpnserver));
		vpn_connect();
		
		}    
	  
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Bundle getvars=null;
		if (intent!=null) getvars=intent.getExtras();
		// Local prefs shadows the field for the rest of this method.
		SharedPreferences prefs = new ObscuredSharedPreferences(this,this.getSharedPreferences("vpnroot.cfg",Context.MODE_PRIVATE));
		// we check online state of mobile
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork!=null)
		{
		prefs.edit().putBoolean("isConnected",activeNetwork.isConnectedOrConnecting()).commit();
		}
		else prefs.edit().putBoolean("isConnected",false).commit();

		if (getvars!=null)
		{
		if (debug) 		System.out.println("VpnRoot : we have values on getvars");
		// "widget_server" holds a widget id, and the preference "widget"+id maps it to a server,
		// defaulting to "0".
		if (getvars.getString("widget_server")!=null)
		{
			if (debug) System.out.println("VpnRoot: widget_server="+getvars.getString("widget_server"));
			if (vpnon==false) 
				{
		    	// VPN off: switch when the widget's server differs, else connect. VPN on: the same
		    	// server disconnects, another switches. For example, with widget 42 mapped to "3",
		    	// vpnserver 1 and the VPN up, widget_disconnect_connect("3") runs.
		    	if (vpnserver!=Integer.valueOf(prefs.getString("widget"+getvars.getString("widget_server"),"0"))) widget_disconnect_connect(prefs.getString("widget"+getvars.getString("widget_server"),"0")); 
		    	else widget_connect(prefs.getString("widget"+getvars.getString("widget_server"),"0")); 
				}
			else 
				{
				if (vpnserver==Integer.valueOf(prefs.getString("widget"+getvars.getString("widget_server"),"0"))) widget_disconnect(prefs.getString("widget"+getvars.getString("widget_server"),"0"));
				else widget_disconnect_connect(prefs.getString("widget"+getvars.getString("widget_server"),"0")); 
				}
		}
		// "vpn_connect" is "on" or "off"; getInt returns 0 when "vpn_server" is missing.
		if (getvars.getString("vpn_connect")!=null)
		{
    		if (debug)  System.out.println("VpnRoot: vpn_server="+getvars.getString("vpn_connect"));

			if (getvars.getString("vpn_connect").equals("on"))
				{
				task_connect(getvars.getInt("vpn_server"));	
				}
	    	else task_disconnect(getvars.getInt("vpn_server"));			
		}
		}
	    if (prefs.getString("reconn","false").equals("true")) reconn=true;
	    // Every start reloads the saved server, so the zero that a disconnect leaves in vpnserver
	    // is replaced here.
	    vpnserver = Integer.valueOf(prefs.getString("vpnserver2", "1"));
	
	    load_servers_cfg(vpnserver,0);
	    update_status(null);

    	if (debug) System.out.println("VpnRoot : CheckRun is started");

    	// Vpnroot Service is created
		tracker.setScreenName("VpnRootCheckRun");
		// Sends an analytics screen hit through the application's tracker.
		tracker.send(new HitBuilders.AppViewBuilder().build());

	    }

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		 
        @Override
        protected String doInBackground(Context... params) {
            int i = 0;
            // Runs until cancelled; only cancel(true) from the receiver or onDestroy ends it.
            while (!isCancelled()) {
                try {
    				// Polls every second once a client is bound or the service has settled, and
    				// every 3 seconds before that.
    				if (mainon==1) Thread.sleep(1*1000);
    				else
    					if (mainon==2) Thread.sleep(1*1000);
    					else Thread.sleep(3*1000);
    				start_time=start_time+1;
    				// Counts iterations; on the fifth unbound iteration, about 15 seconds at 3
    				// seconds each, mainon becomes 2 and automatic reconnect is allowed.
    				if (start_time>4)
    					if (mainon==0)
    						{
    						mainon=2;
    						}
    				// Whole seconds since the start; both operands of & are always evaluated. From
    				// 7 seconds on, a missing mtpd fails the attempt with state 4, and
    				// check_connection moves it to 2 once ppp100 appears.
    				if ((conn_state==1) & ((System.currentTimeMillis()-conn_time)/1000<29))
    				{
    					// we started pptpdcall now we will check this process is running
    	    			if (pidof("mtpd").equals("none") && (System.currentTimeMillis()-conn_time)/1000>6 ) 
    	    					{
    	    					Log.d("VpnRoot", " mtpd is down, disconnecting time="+String.valueOf(conn_time));
    	    					kill_vpn_kill();
    	    					recongo=false;
    	    					conn_state=4;
    	    					}
    					check_connection();
    				}

    			// Integer division makes the two windows meet: 28.9 seconds gives 28 and is still
    			// polled above, while 29.0 gives 29 and fails here with state 4.
    			if ((conn_state==1) & ((System.currentTimeMillis()-conn_time)/1000>28))
    				{ // we have been connecting for more than 28 seconds 
    				kill_vpn_kill();
    				recongo=false;
    				conn_state=4;
    				}
    				
    				
    				if (debug) System.out.println("VpnRoot : "+String.valueOf(conn_state));
    				// State 2 runs add_default_route once and moves to 3, so routes are not added
    				// again on later ticks.
    				if (conn_state==2)
    				{
    					if (debug) System.out.println("VpnRoot : add_default_route");
    					add_default_route();
    					conn_state=3;
    				}
    				//we check if still our vpn is running
    				if ((conn_state==0) || (conn_state==3)) check_vpnon();
    		    	if (debug) System.out.println("VpnRoot loop on CheckRun "+String.valueOf(android.os.Process.myPid())+"mainon="+ String.valueOf(mainon) +" conn_state"+String.valueOf(conn_state)+" conn_time="+String.valueOf((System.currentTimeMillis()-conn_time)/1000));
                    // publishProgress makes onProgressUpdate call update_status on the UI thread
                    // each tick.
                    publishProgress(i);
                    i++;
                    // Stores vpnon on every tick so other components read the current state from
                    // the preferences.
                    prefs.edit().putBoolean("vpnon",vpnon).commit();

                } catch (Exception e) {
                    // Any exception, including an interrupt during the sleep, is logged and the
                    // loop carries on.
                    Log.i("makemachine", e.getMessage());
                }
            }
            return "COMPLETE!";
        }
         
        @Override
        protected void onPreExecute() {
            Log.i("makemachine", "onPreExecute()");
            super.onPreExecute();
        }
         
         
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // update_status builds notifications and widget views, so it runs here on the UI
            // thread and not in doInBackground.
            update_status(null);
			// work on UI thread here
        }
         
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i("makemachine", "onCancelled()");
        }
         
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("makemachine", "onPostExecute(): " + result);
        }
    }

    @SuppressWarnings("deprecation")
	protected void send_broadcast(int vpn_state) 
    {
    	if (vpn_last_state!=vpn_state)
    	{
            vpn_last_state=vpn_state;
	  		ComponentName THIS_APPWIDGET = new ComponentName(
	                                       "com.vellavel.vpnroot",
	                                       "com.vellavel.vpnroot.widget");
	  		
	  		RemoteViews remoteViews = new RemoteViews(
	  				getApplicationContext().getPackageName(), R.layout.widget4);
	  		   AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		
	  		  // All widgets of the widget provider component get a view from one shared
	  		  // RemoteViews object.
	  		  int[] appWidgetId = mgr.getAppWidgetIds(THIS_APPWIDGET);
            int N = appWidgetId.length;
            String widget_server="Log not set";
            // Perform this loop procedure for each App Widget that belongs to this provider
            for (int i=0; i<N; i++) {
                int widgetId = appWidgetId[i];
                widget_server=widgetconfig.loadwidgetname(getApplicationContext(), widgetId);
                // vpns is an Integer and vpnserver an int, so the check below compares by value.
                vpns=Integer.valueOf(prefs.getString("widget"+String.valueOf(widgetId),"0"));
            	if (debug) System.out.println("VpnRoot vpns="+vpns);
            	if (debug) System.out.println("VpnRoot vpnserver="+String.valueOf(vpnserver));
            	if (debug) System.out.println("VpnRoot vpnstate="+String.valueOf(vpn_state));
            	
                if (vpns==vpnserver)
                	{
                	// The widget for the active server gets a disconnect click action in states 0,
                	// 1 and 3; only state 1 shows the progress spinner.
                	if (vpn_state==0)
                		{
                		remoteViews.setImageViewResource(R.id.imgWidget, R.drawable.a2);
                		remoteViews.setViewVisibility(R.id.progRefresh,View.GONE);
                		// Here we setup the pending intent that will be activated when user clicks the widget
                		Intent intent2 = new Intent(getApplicationContext(),CheckRun.class); 
                		intent2.putExtra("vpn_connect","off");
                		// widgetId as the request code gives each widget its own PendingIntent,
                		// and FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
                		PendingIntent pendingIntent2 = PendingIntent.getService(getApplicationContext(), widgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT); 
                		remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent2); 
                		}

                	if (vpn_state==1)
            		{
                		remoteViews.setImageViewResource(R.id.imgWidget, R.drawable.a2);
            			remoteViews.setViewVisibility(R.id.progRefresh,View.VISIBLE);

                		// Here we setup the pending intent that will be activated when user clicks the widget
                		Intent intent2 = new Intent(getApplicationContext(),CheckRun.class); 
                		intent2.putExtra("vpn_connect","off");
                		PendingIntent pendingIntent2 = PendingIntent.getService(getApplicationContext(), widgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT); 
                		remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent2); 
                		if (debug) System.out.println("VpnRoot We update widget on connect");

            		}
                	if (vpn_state==3)
            		{
                		remoteViews.setImageViewResource(R.id.imgWidget, R.drawable.a1);
                		remoteViews.setViewVisibility(R.id.progRefresh,View.GONE);
                		
                		// Here we setup the pending intent that will be activated when user clicks the widget
                		Intent intent2 = new Intent(getApplicationContext(),CheckRun.class); 
                		intent2.putExtra("vpn_connect","off");
                		PendingIntent pendingIntent2 = PendingIntent.getService(getApplicationContext(), widgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT); 
                		remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent2); 
            		}
                	// Idle state 10 gives the same look and "on" click action as a widget bound to
                	// another server.
                	if (vpn_state==10)
	        		{
	            		remoteViews.setImageViewResource(R.id.imgWidget, R.drawable.ic_launcher);
	            		remoteViews.setViewVisibility(R.id.progRefresh,View.GONE);
	            		// Here we setup the pending intent that will be activated when user clicks the widget
	            		Intent intent2 = new Intent(getApplicationContext(),CheckRun.class); 
	            		intent2.putExtra("vpn_server",vpns);
	            		intent2.putExtra("vpn_connect","on");
	            		PendingIntent pendingIntent2 = PendingIntent.getService(getApplicationContext(), widgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT); 
	            		remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent2); 
	        		}
                		remoteViews.setTextViewText(R.id.wdg_name, widgetconfig.loadwidgetname(getApplicationContext(), widgetId));
                		mgr.updateAppWidget(widgetId, remoteViews);
                		System.out.println("VpnRoot we have widgetserver="+widget_server);
                	}
                else
                	{
                	// Widgets for other servers always show the launcher icon and a click that
                	// connects to their own server.
                	remoteViews.setImageViewResource(R.id.imgWidget, R.drawable.ic_launcher);
            		remoteViews.setViewVisibility(R.id.progRefresh,View.GONE);
            		// Here we setup the pending intent that will be activated when user clicks the widget
            		Intent intent2 = new Intent(getApplicationContext(),CheckRun.class); 
            		intent2.putExtra("vpn_server",vpns);
            		intent2.putExtra("vpn_connect","on");
            		PendingIntent pendingIntent2 = PendingIntent.getService(getApplicationContext(), widgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT); 
            		remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent2); 
                	remoteViews.setTextViewText(R.id.wdg_name, widgetconfig.loadwidgetname(getApplicationContext(), widgetId));
                	mgr.updateAppWidget(widgetId, remoteViews);
                	}
                
            	}
	  		}
    }
	
    protected void update_status(Intent intent) {

    	// Auto reconnect needs the VPN down, "isConnected" true (also true when never stored),
    	// "reconn" set, no attempt pending and mainon 2; recongo then stays true so later ticks
    	// don't start another attempt.
    	if ((vpnon==false) && prefs.getBoolean("isConnected",true))
    	{
    		if	((prefs.getString("reconn", "false").equals("true")) && (recongo==false) && (mainon==2)) 
    		{
        		// we do reconnect here
    			vpnserver = Integer.valueOf(prefs.getString("vpnserver2", "1"));
    			if (conn_state!=1) vpn_connect();
    			recongo=true;
    		}
    	}
    	
    	// Redraws only when vpnon changed, a reconnect is pending, or updatenow asked for it; a
    	// pending reconnect redraws on every tick.
    	if ((vpnon!=lastvon) || (recongo) || (updatenow))
    	{
    	updatenow=false;	// if we want to update it after imediate change event
    	if (vpnon==false)		// we make icon pictures to non-connected 
    	{
			// Disconnected branch: widgets go to state 0 and the notification uses MsgSys as its
			// ticker if set, else a fixed text.
			send_broadcast(0);
	        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // The PendingIntent to launch our activity if the user selects this notification
	    	Intent notificationIntent; 
	    	notificationIntent = new Intent(this, VpnRootActivity.class);
	    	notificationIntent.setAction(Intent.ACTION_MAIN);
	    	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

	    	if (recongo){
				if (MsgSys.equals("")) notification = new Notification(R.drawable.a2, getApplicationContext().getResources().getString(R.string.trying_to_reconnect),
						System.currentTimeMillis());        	
	    		else
	    			{
					notification = new Notification(R.drawable.a2, MsgSys, System.currentTimeMillis());        	
	    			// MsgSys is cleared after use, so a given message appears in one notification
	    			// only.
	    			MsgSys="";
	    			}
	    		}
	    	else
	    	{
	    	if (MsgSys.equals("")) notification = new Notification(R.drawable.a2, getApplicationContext().getResources().getString(R.string.vpn_disconnected),
				System.currentTimeMillis());        	
	    	else
	    	{
			notification = new Notification(R.drawable.a2, MsgSys,
					System.currentTimeMillis());        	
	    	MsgSys="";
	    	}
	    	}
	    	
        	pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        	
        	// FLAG_ONGOING_EVENT keeps the notification from being swiped away, and notifying with
        	// id 10 replaces the earlier one.
        	notification.flags |=Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(this,getApplicationContext().getResources().getString(R.string.app_name), getApplicationContext().getResources().getString(R.string.not_connected), pendingIntent);
	    	notificationManager.notify(10, notification);
    	}
	    	else		// we are connected now
	    		{
				// Connected branch: widgets go to state 3 and the notification names host.
				send_broadcast(3);
	    	MsgSys="";		// we remove the connected to and IP Problem 
	    	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notification = new Notification(R.drawable.a1,
					getApplicationContext().getResources().getString(R.string.vpn_connected_to)+host,
					System.currentTimeMillis());        	
	    // The PendingIntent to launch our activity if the user selects this notification
	    Intent notificationIntent;
	    notificationIntent = new Intent(this, VpnRootActivity.class);
	    notificationIntent.setAction(Intent.ACTION_MAIN);
	    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.flags |=Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(this, getApplicationContext().getResources().getString(R.string.app_name), getApplicationContext().getResources().getString(R.string.connected_to)+host, pendingIntent);
			notificationManager.notify(10, notification);
	    		}
		    // Recording vpnon here means the next call redraws only on a new change.
		    lastvon=vpnon;
    	}
    }
    protected void check_vpnon() {

        String gateway = "";
        File netfile1 = new File("/proc/net", "route");
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(netfile1), 8192);
            String line;
            String[] fields;
            while ((line = br.readLine()) != null)
            {
                fields=line.split("\t");
                if (fields[0].equals("ppp100"))
                {
	            	gateway=inttoip(fields[2]); 
                }
            }
            br.close();
        }
        catch (IOException e)
        {
        }	
        // An unreadable routing table leaves gateway empty, so the VPN is treated as down.
        if (gateway.isEmpty())
        {
        	vpnon=false;
        	prefs.edit().putBoolean("vpnon",vpnon).commit();
        	// clean also 	conn_state
        	if (conn_state==3) conn_state=0;
        }
        else vpnon=true;
    }
    
    /**
     * Returns true if any running task's top activity, in string form, equals the given literal,
     * ignoring case.
     */
    public boolean isServiceRunning()
    {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> services = manager.getRunningTasks(Integer.MAX_VALUE);
		boolean isServiceFound = false;
		for (int i = 0; i < services.size(); i++)
		{
			if(services.get(i).topActivity.toString().equalsIgnoreCase("com.vellavel.vpnroot/.VpnRootActivity}"))
			{
				isServiceFound = true;
			}
		}
		return isServiceFound;
	}
     
    protected String inttoip(String ip)		// Converts ip number to string
 	{
 		int part1 = Integer.parseInt(ip.subSequence(0, 2).toString(), 16);
 		int part2 = Integer.parseInt(ip.subSequence(2, 4).toString(), 16);
 		int part3 = Integer.parseInt(ip.subSequence(4, 6).toString(), 16);
 		int part4 = Integer.parseInt(ip.subSequence(6, 8).toString(), 16);
 		String ip_dot=String.valueOf(part4)+"."+String.valueOf(part3)+"."+String.valueOf(part2)+"."+String.valueOf(part1);
 			return ip_dot;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// With no client bound, the loop may move on and update_status may reconnect.
		mainon=2;
		return super.onUnbind(intent);
	}

	protected void vpn_connect() {
		// Widgets show "connecting" even if the guard below skips the attempt.
		send_broadcast(1);
		prefs.edit().putString("ip_ppp0","<NO IP>").commit();
		// Only starts when idle (0) or failed (4); a connect while connecting or connected does
		// nothing further.
		if ((conn_state!=1) && (conn_state!=2) && (conn_state!=3))
		{
			recongo=true;
			conn_state=1;		//connection is being established
			conn_time=System.currentTimeMillis();
		    load_servers_cfg(vpnserver,1);
		    StringBuffer command = new StringBuffer();
		    StringBuffer pppd_option = new StringBuffer();

				// The interface must be known before the mtpd command is built, since newer SDKs
				// pass it as the first argument.
				get_interface_for_vpn();
				String pppd_pid=pidof("pppd");
				String pptpdport="";
				if (!pppd_pid.contains("none"))
				{
					if (debug) System.out.println("VpnRoot : mtpd is running kill mtpd");
				}
		
				command.append("rm /data/misc/vpn/state \n");
				pppd_option.append("linkname vpn ");
				// Each option key ends in the server number; list order comes from
				// load_servers_cfg, so when several DNS options are "true" the later manualdns
				// entry wins over nodns and autodns.
				for (int k=0;k<serveroption.size();k++)
				{
					if (serveroption.get(k).getOption().equals("autodns"+String.valueOf(vpnserver)))
							if (serveroption.get(k).getValue().equals("true"))
							{
								pppd_option.append("usepeerdns ");
								dnsoption=0; 				// DNS FROM SERVER
							}
					if (serveroption.get(k).getOption().equals("cPAP"+String.valueOf(vpnserver)))
							if (serveroption.get(k).getValue().equals("false")) pppd_option.append("refuse-pap ");
					if (serveroption.get(k).getOption().equals("cCHAP"+String.valueOf(vpnserver)))
							if (serveroption.get(k).getValue().equals("false")) pppd_option.append("refuse-chap ");
					if (serveroption.get(k).getOption().equals("cMSCHAP"+String.valueOf(vpnserver)))
							if (serveroption.get(k).getValue().equals("false")) pppd_option.append("refuse-mschap ");
					if (serveroption.get(k).getOption().equals("cMSCHAPv2"+String.valueOf(vpnserver)))
							if (serveroption.get(k).getValue().equals("false")) pppd_option.append("refuse-mschap-v2 ");
					if (serveroption.get(k).getOption().equals("cEAP"+String.valueOf(vpnserver)))
							if (serveroption.get(k).getValue().equals("false")) pppd_option.append("refuse-eap ");
					if (serveroption.get(k).getOption().equals("encrypt"+String.valueOf(vpnserver)))
							if (serveroption.get(k).getValue().equals("true")) pppd_option.append("require-mppe-128 ");
					if (serveroption.get(k).getOption().equals("reconnect"+String.valueOf(vpnserver)))
						reconn=Boolean.valueOf(serveroption.get(k).getValue());
					if (serveroption.get(k).getOption().equals("wifilock"+String.valueOf(vpnserver)))
						wifilock=Boolean.valueOf(serveroption.get(k).getValue());
					if (serveroption.get(k).getOption().equals("wakelock"+String.valueOf(vpnserver)))
						wakelock=Boolean.valueOf(serveroption.get(k).getValue());
					if (serveroption.get(k).getOption().equals("LCP"+String.valueOf(vpnserver)))
						LCP=Boolean.valueOf(serveroption.get(k).getValue());
					if (serveroption.get(k).getOption().equals("defaultroute"+String.valueOf(vpnserver)))
						adddefaultroute=Boolean.valueOf(serveroption.get(k).getValue());
					if (serveroption.get(k).getOption().equals("manualdns"+String.valueOf(vpnserver)))
						if (serveroption.get(k).getValue().equals("true"))
							{
							dnsoption=1; 				// Manual DNS
							}
					if (serveroption.get(k).getOption().equals("nodns"+String.valueOf(vpnserver)))
						if (serveroption.get(k).getValue().equals("true"))
							{
							dnsoption=2; 				// No DNS  - do nothing
							}
					if (serveroption.get(k).getOption().equals("dns"+String.valueOf(vpnserver)))
					{
						dnsadd=serveroption.get(k).getValue(); 
					}
					if (serveroption.get(k).getOption().equals("routes"+String.valueOf(vpnserver)))
					{
						routeadd=serveroption.get(k).getValue();
					}
					if (serveroption.get(k).getOption().equals("domainsearch"+String.valueOf(vpnserver)))
					{
						domainsearch=serveroption.get(k).getValue();
					}
					if (serveroption.get(k).getOption().equals("hostname"+String.valueOf(vpnserver)))
						{
							host=serveroption.get(k).getValue();
						}
					if (serveroption.get(k).getOption().equals("username"+String.valueOf(vpnserver)))
						{
							username=serveroption.get(k).getValue();
						}
					if (serveroption.get(k).getOption().equals("password"+String.valueOf(vpnserver)))
						{
							password=serveroption.get(k).getValue();
						}
					if (serveroption.get(k).getOption().equals("lcpechointerval"+String.valueOf(vpnserver)))
					{
						lcpechointerval=serveroption.get(k).getValue(); 
					}
					if (serveroption.get(k).getOption().equals("lcpechofailure"+String.valueOf(vpnserver)))
					{
						lcpechofailure=serveroption.get(k).getValue(); 
					}
					if (serveroption.get(k).getOption().equals("mtu"+String.valueOf(vpnserver)))
					{
						mtu=serveroption.get(k).getValue(); 
					}
					if (serveroption.get(k).getOption().equals("mru"+String.valueOf(vpnserver)))
					{
						mru=serveroption.get(k).getValue(); 
					}
					if (serveroption.get(k).getOption().equals("pptpdport"+String.valueOf(vpnserver)))
					{
						pptpdport=serveroption.get(k).getValue(); 
					}
					if (serveroption.get(k).getOption().equals("ipv6address"+String.valueOf(vpnserver)))
						ipv6address=serveroption.get(k).getValue();
					if (serveroption.get(k).getOption().equals("ipv6enable"+String.valueOf(vpnserver)))
					{
							ipv6enable=Boolean.valueOf(serveroption.get(k).getValue());
					}
					}
			    prefs.edit().putString("vpnserver2", String.valueOf(vpnserver)).commit();
			    // LCP true makes pppd wait passively; otherwise the echo interval and failure
			    // count go through shellQuote.
			    if (LCP==true) pppd_option.append("passive ");
				else
				{
				pppd_option.append("lcp-echo-failure "+shellQuote(lcpechofailure.trim())+" ");
				pppd_option.append("lcp-echo-interval "+shellQuote(lcpechointerval.trim())+" ");
				}
				pppd_option.append("mtu "+shellQuote(mtu.trim())+" ");
				pppd_option.append("mru "+shellQuote(mru.trim())+" ");
				// "unit 100" names the interface ppp100, which check_vpnon, check_connection and
				// add_default_route look for.
				pppd_option.append("unit 100 ");
			    if (ipv6enable==true) pppd_option.append("+ipv6 ");
				// nodetach keeps pppd in the foreground instead of forking.
				pppd_option.append("nodetach ");
			    // single quotes inside the values are escaped for the shell
			    pppd_option.append("user '"+username.replace("'", "'\\''")+"' ");
			    // the password reaches pppd in an options file of the app's own, in pppd's quoting, not
			    // on the command line that every process can read
			    File options = new File(getFilesDir(), "pppd.options");
			    try {
			    	FileWriter writer = new FileWriter(options);
			    	// Backslashes are doubled before quotes are escaped, so the added escapes are
			    	// not doubled again: a"b\ becomes "a\"b\\".
			    	writer.write("password \""+password.replace("\\", "\\\\").replace("\"", "\\\"")+"\"\n");
			    	writer.close();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
			    // pppd reads the password line from this file.
			    pppd_option.append("file "+shellQuote(options.getPath())+" ");
			    pppd_option.append("ipparam vpn ");
				String mtpd_binary="mtpd";
				android_version = android.os.Build.VERSION.SDK_INT;

					System.out.println("VpnRoot found device="+getDeviceName()+" android SDK="+String.valueOf(android_version));
				// Names with the first pair of prefixes keep the plain mtpd binary; the listed
				// Samsung models on SDK 19 or later use mtpd2 and copy it from mtpd first when it
				// is missing.
				if ((getDeviceName().startsWith("Samsung SM-N910")) || (getDeviceName().startsWith("blablalba")))
				{}
				else
					if (((getDeviceName().startsWith("GT-I95")) || 
							(getDeviceName().startsWith("GT-I96")) ||
								(getDeviceName().startsWith("GT-I97")) ||
									(getDeviceName().startsWith("Samsung"))
							) &&(android_version>=19))
				{
						Log.d("vpnroot","Using Samsung method.");		
						File file = new File("/system/bin/mtpd2");
						if(file.exists()) 
						{
							if (debug) System.out.println("VpnRoot : mtpd found");
								mtpd_binary="mtpd2";
						}
					else
					{
						if (debug) System.out.println("VpnRoot : mtpd2 not found");
						// The copy remounts /system read-write and back; it is prepended to the
						// same command so it runs before mtpd2 is started.
						String mount_cmd="mount -o remount,rw /system \n" +
										 	"cp /system/bin/mtpd /system/bin/mtpd2\n" +
										 	"mount -o remount,ro /system\n";
						command.append(mount_cmd);
						mtpd_binary="mtpd2";
	    				if (debug) System.out.println("VpnRoot: cmd="+command.toString());
					}
				}
				String AndroidOS = android.os.Build.VERSION.RELEASE;
				System.out.println("VpnRoot : Android OS "+AndroidOS);
				// On 5.x devices outside the excluded names, SELinux labels and /dev/ppp
				// permissions are changed in a separate command first; the one-second sleep gives
				// it time before the main command starts.
				if (AndroidOS.startsWith("5."))
				{
					if ((!getDeviceName().startsWith("Samsung")) && (!getDeviceName().startsWith("shdjkhasdjahds")))
						{	
						Log.d("vpnroot","Using Android 5.X method.");	
	                    StringBuffer command_mount = new StringBuffer();
	                    String mount_cmd="mount -o remount,rw /system \n" +
	                    				"chcon u:object_r:system_file:s0 /system/bin/mtpd \n" +
	                    				"chcon u:object_r:system_file:s0 /system/bin/pppd \n" +
	                    				"chcon u:object_r:tun_device:s0 /dev/ppp \n" +
	                    				"chmod 666 /dev/ppp \n" +
	                    				"mount -o remount,ro /system\n";
	                    	command_mount.append(mount_cmd);
	                    	Thread t= new runCommand(command_mount,0); 
	                    	t.setDaemon(true); 
	                    	t.start(); 
	                    try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						}
					
				}
				// On 6.x devices outside the excluded names, mtpd2 is used the same way, copied
				// from mtpd when absent.
				if (AndroidOS.startsWith("6."))
					{
					if (!getDeviceName().startsWith("OnePlus") && (!getDeviceName().startsWith("shdjkhasdjahds")))
						{	
							Log.d("vpnroot","Using Android 6.X method.");		
							File file = new File("/system/bin/mtpd2");
							if(file.exists()) 
							{
								if (debug) System.out.println("VpnRoot : mtpd found");
									mtpd_binary="mtpd2";
							}
						else
						{
							if (debug) System.out.println("VpnRoot : mtpd2 not found");
							String mount_cmd="mount -o remount,rw /system \n" +
							 	"cp /system/bin/mtpd /system/bin/mtpd2\n" +
							 	"mount -o remount,ro /system\n";
							command.append(mount_cmd);
							mtpd_binary="mtpd2";
		    				if (debug) System.out.println("VpnRoot: cmd="+command.toString());
						}
					}
				}
					
				// Up to SDK 10 mtpd takes pptp, host, port and an empty quoted argument; later
				// versions take the interface name first.
				if (android_version<=10)		// we are on android up to ginger bread version
		    	{
			    command.append(mtpd_binary+" pptp ");
			    command.append(shellQuote(host.trim())+" ");
				command.append(shellQuote(pptpdport.trim())+" ");
				command.append("'' ");
		    	}
		    else
		    	{		// newer versions: mtpd takes the interface name first
		    		command.append(mtpd_binary+" "+inter.trim()+" pptp ");
					command.append(shellQuote(host.trim())+" ");
					command.append(shellQuote(pptpdport.trim())+" ");			
		    	}
			    // The pppd options follow the mtpd arguments on the same line, and the trailing &
			    // runs the whole line in the background.
			    pppd_option.append(" &\n");
			    command.append(pppd_option);

			    if(this._powerManagement == null)
		        	this._powerManagement = (PowerManager) this.getSystemService(Service.POWER_SERVICE);

			    if(wakelock==true)
			    {
				    // The wake lock object is created once and reused on later connects.
				    if(this._wakeLock == null) 
				        this._wakeLock = this._powerManagement.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, String.format("%d Backup power lock", 0));
				    // We acquire the partial lock, once, as kill_vpn_kill releases it once
				    if(!this._wakeLock.isHeld()) this._wakeLock.acquire();		    	
				}
			    if(wifilock==true)
			    {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					// We try get a reference
					if(wifiManager != null)
					{
						// The wifi lock is created once and acquired only if not already held.
						if(this._wifiLock == null)
							this._wifiLock = wifiManager.createWifiLock(String.format("%d Backup wifi lock", 0));
						// We acquire the lock
						if(!this._wifiLock.isHeld()) this._wifiLock.acquire();
					}			    	
			    }
			    // run command 
			    if (((AndroidOS.equals("L")) | (AndroidOS.startsWith("5.")))
			    		&&
			    	(
			    		(!getDeviceName().startsWith("Samsung"))
			    			&&
			    		(!getDeviceName().startsWith("shdjkhasdjahds"))
			    	)
			    	)
			    	{
					Thread t= new runCommandAndroidL(command,0); 
		    		t.setDaemon(true); 
		    		t.start(); 
					
			    	 
			    	}
			    else
			    	            { 
					Thread t= new runCommand(command,0); 
		    		t.setDaemon(true); 
		    		t.start(); 
			    	}		    
			    // Resetting conn_time after the launch, which may follow the one-second sleep,
			    // makes the loop's timeouts count from the start of mtpd.
			    conn_time=System.currentTimeMillis();
			    // Copies the server's reconnect option into the global flag read by update_status.
			    if (reconn==true)
			    prefs.edit().putString("reconn","true").commit();
			    else 
			    prefs.edit().putString("reconn","false").commit();
			    // The attempt is started, so recongo is cleared; update_status sets it again when
			    // it started this call.
			    recongo=false;
		}
	}

    public String getDeviceName() {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      // Examples: manufacturer "maker" with model "X1" gives "Maker X1"; model "maker X1" gives
      // "Maker X1". The startsWith check is case-sensitive.
      if (model.startsWith(manufacturer)) {
          return capitalize(model);
      } else {
          return capitalize(manufacturer) + " " + model;
      }
  }


    // wraps a value in single quotes for the shell, escaping embedded single quotes
    private static String shellQuote(String s) {
      // Each inner quote closes the string, adds an escaped quote and reopens it: it's becomes
      // 'it'\''s'.
      return "'" + s.replace("'", "'\\''") + "'";
  }


    private String capitalize(String s) {
      // Null or empty input gives "", and only the first character is changed.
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


	protected void add_default_route() {
    StringBuffer command = new StringBuffer();

    	// Clears the IPv4 routes already on ppp100 so the table holds only the ones added below.
    	command.append("ip -4 ro flush dev ppp100 \n");
	if (debug) System.out.println("VpnRoot : We are in default route check");
	if (adddefaultroute==true)
	{
		command.append("ip ro add 0.0.0.0/1 dev ppp100 \n");
		command.append("ip ro add 128.0.0.0/1 dev ppp100 \n");
		command.append("ip ru add from all table vpn \n");
		command.append("ip ro add default dev ppp100 table vpn \n");
		android_version = android.os.Build.VERSION.SDK_INT;
		if (android_version>20)
		{
			// On SDK above 20 the same two routes also go into the table named after inter.
			command.append("ip ro add 0.0.0.0/1 dev ppp100 table "+inter+" \n");
			command.append("ip ro add 128.0.0.0/1 dev ppp100 table "+inter+" \n");
		}
	}
	else
	{
		String[] route_list= routeadd.split("\\;");
		
		for (int k=0;k<route_list.length;k++) 
		{
			command.append("ip ro add "+shellQuote(route_list[k].trim())+" dev ppp100 \n");
			android_version = android.os.Build.VERSION.SDK_INT;
			if (android_version>20)
			{
				command.append("ip ro add "+shellQuote(route_list[k].trim())+" dev ppp100 table "+inter+" \n");
			}
		}
		if (debug) System.out.println("VpnRoot : We add routes"+command.toString());
	}
	
	// The IPv6 address is added only when IPv6 is enabled and an address is configured.
	if ((ipv6enable==true) && (!ipv6address.isEmpty()))	  // if ipv6address is available we add it
	{
		command.append("ip -6 addr add "+shellQuote(ipv6address.trim())+" dev ppp100 \n");
	}
	if (ipv6enable==true) 
	{
		// 2000::/3 covers all global unicast IPv6 addresses.
		command.append("ip -6 ro add 2000::/3 dev ppp100 \n");
		String AndroidOS = android.os.Build.VERSION.RELEASE;
		if (AndroidOS.equals("L")) 
			{
					{
					command.append("ip -6 ro add 2000::/3 dev ppp100 table 1021 \n");
					command.append("ip -6 ro add 2000::/3 dev ppp100 table 1002 \n");
					}
			}
		if (((AndroidOS.startsWith("5.")) || (AndroidOS.startsWith("6."))) && (!getDeviceName().startsWith("Samsung")))
			{
					{
					command.append("ip -6 ro add 2000::/3 dev ppp100 table 1021 \n");
					command.append("ip -6 ro add 2000::/3 dev ppp100 table 1002 \n");
					}
			}
		android_version = android.os.Build.VERSION.SDK_INT;
		if (android_version>20)
		{
			command.append("ip -6 ro add 2000::/3 dev ppp100 table "+inter+" \n");
		}
	}
	
		// The flush line is always appended, so this command always runs.
		if (command.length()>0)
			{
			Thread t= new runCommand(command,0); 
			t.setDaemon(true); 
			t.start(); 
			}
	
	// DNS is changed for server DNS (0) and manual DNS (1); option 2 leaves it as is.
	if ((dnsoption==0) | (dnsoption==1)) 
		{
		Thread tt= new dnsChange(this,dnsadd,dnsoption,domainsearch); 
  		tt.setDaemon(true); 
  		tt.start(); 
		}
	SharedPreferences  prefs = new ObscuredSharedPreferences (this,this.getSharedPreferences("vpnroot.cfg",Context.MODE_PRIVATE));
	unixTime = System.currentTimeMillis();
	// "dateon" holds the connection start time in milliseconds.
	prefs.edit().putString("dateon",String.valueOf(unixTime)).commit();
	if (debug) System.out.println("VpnRoot : Debug: add default route");

		
	// runGetIP starts in the background once the routes have been requested.
	Thread tt= new runGetIP(this); 
	tt.setDaemon(true); 
	tt.start(); 

	// The connection is complete, so a later drop can start a new automatic reconnect.
	recongo=false;
}


/**
 * One option name, already suffixed with the server number, with its value from the preferences.
 */
public class ServerOption {

    private String option;
    private String value;

    public String getOption() {
        return option;
    }
    public void setOption(String option) {
        this.option = option;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    }

   /**
    * Builds 27 options for one server, each keyed by name plus server number with a default when
    * the key is absent; server 2 reads "mtu2" and gets "1396" if unset.
    */
   public void load_servers_cfg(int vpnserver,int option){

	   // we fill up the list of options and values for the given server
	    	serveroption=new ArrayList<ServerOption>();
	        ServerOption OneServer = new ServerOption();
	        OneServer.setOption("hostname"+String.valueOf(vpnserver));
	          OneServer.setValue(prefs.getString(OneServer.getOption(), ""));
	          // host is also set directly, so notifications can show it before vpn_connect runs.
	          host = prefs.getString(OneServer.getOption(), "");
	        serveroption.add(OneServer);
	        ServerOption OneServer1 = new ServerOption();
	        OneServer1.setOption("username"+String.valueOf(vpnserver));
	        OneServer1.setValue(prefs.getString(OneServer1.getOption(), ""));
	        serveroption.add(OneServer1);
	        ServerOption OneServer2 = new ServerOption();
	        OneServer2.setOption("password"+String.valueOf(vpnserver));
	        OneServer2.setValue(prefs.getString(OneServer2.getOption(), ""));
	        serveroption.add(OneServer2);
	        ServerOption OneServer3 = new ServerOption();
	        OneServer3.setOption("encrypt"+String.valueOf(vpnserver));
	        // A default of "true" makes vpn_connect require 128-bit MPPE.
	        OneServer3.setValue(prefs.getString(OneServer3.getOption(), "true"));
	        serveroption.add(OneServer3);
	        ServerOption OneServer4 = new ServerOption();
	        OneServer4.setOption("cPAP"+String.valueOf(vpnserver));
	        OneServer4.setValue(prefs.getString(OneServer4.getOption(), "true"));
	        serveroption.add(OneServer4);
	        ServerOption OneServer5 = new ServerOption();
	        OneServer5.setOption("cCHAP"+String.valueOf(vpnserver));
	        OneServer5.setValue(prefs.getString(OneServer5.getOption(), "true"));
	        serveroption.add(OneServer5);
	        ServerOption OneServer6 = new ServerOption();
	        OneServer6.setOption("cMSCHAP"+String.valueOf(vpnserver));
	        OneServer6.setValue(prefs.getString(OneServer6.getOption(), "true"));
	        serveroption.add(OneServer6);
	        ServerOption OneServer7 = new ServerOption();
	        OneServer7.setOption("cMSCHAPv2"+String.valueOf(vpnserver));
	        OneServer7.setValue(prefs.getString(OneServer7.getOption(), "true"));
	        serveroption.add(OneServer7);
	        ServerOption OneServer8 = new ServerOption();
	        OneServer8.setOption("cEAP"+String.valueOf(vpnserver));
	        OneServer8.setValue(prefs.getString(OneServer8.getOption(), "true"));
	        serveroption.add(OneServer8);
	        
	        ServerOption OneServer9 = new ServerOption();
	        OneServer9.setOption("reconnect"+String.valueOf(vpnserver));
	        OneServer9.setValue(prefs.getString(OneServer9.getOption(), "false"));
	        serveroption.add(OneServer9);
	        ServerOption OneServer10 = new ServerOption();
	        OneServer10.setOption("wifilock"+String.valueOf(vpnserver));
	        OneServer10.setValue(prefs.getString(OneServer10.getOption(), "false"));
	        serveroption.add(OneServer10);
	        ServerOption OneServer11 = new ServerOption();
	        OneServer11.setOption("wakelock"+String.valueOf(vpnserver));
	        OneServer11.setValue(prefs.getString(OneServer11.getOption(), "false"));
	        serveroption.add(OneServer11);
	        ServerOption OneServer12 = new ServerOption();
	        OneServer12.setOption("LCP"+String.valueOf(vpnserver));
	        OneServer12.setValue(prefs.getString(OneServer12.getOption(), "false"));
	        serveroption.add(OneServer12);
	        
	        ServerOption OneServer13 = new ServerOption();
	        OneServer13.setOption("lcpechointerval"+String.valueOf(vpnserver));
	        // Defaults of a 20-second echo interval and 4 failures apply only when LCP is "false".
	        OneServer13.setValue(prefs.getString(OneServer13.getOption(), "20"));
	        serveroption.add(OneServer13);
	        
	        ServerOption OneServer14 = new ServerOption();
	        OneServer14.setOption("lcpechofailure"+String.valueOf(vpnserver));
	        OneServer14.setValue(prefs.getString(OneServer14.getOption(), "4"));
	        serveroption.add(OneServer14);
	        
	        ServerOption OneServer15 = new ServerOption();
	        OneServer15.setOption("mtu"+String.valueOf(vpnserver));
	        OneServer15.setValue(prefs.getString(OneServer15.getOption(), "1396"));
	        serveroption.add(OneServer15);
	        
	        ServerOption OneServer16 = new ServerOption();
	        OneServer16.setOption("mru"+String.valueOf(vpnserver));
	        OneServer16.setValue(prefs.getString(OneServer16.getOption(), "1396"));
	        serveroption.add(OneServer16);
	        
	        ServerOption OneServer17 = new ServerOption();
	        OneServer17.setOption("pptpdport"+String.valueOf(vpnserver));
	        // 1723 is the standard PPTP control port.
	        OneServer17.setValue(prefs.getString(OneServer17.getOption(), "1723"));
	        serveroption.add(OneServer17);
	        
	        ServerOption OneServer18 = new ServerOption();
	        OneServer18.setOption("defaultroute"+String.valueOf(vpnserver));
	        // "true" sends all traffic through the tunnel; "false" uses the routes list below
	        // instead.
	        OneServer18.setValue(prefs.getString(OneServer18.getOption(), "true"));
	        serveroption.add(OneServer18);
	        
	        ServerOption OneServer19 = new ServerOption();
	        OneServer19.setOption("ipv6enable"+String.valueOf(vpnserver));
	        OneServer19.setValue(prefs.getString(OneServer19.getOption(), "false"));
	        serveroption.add(OneServer19);

	        ServerOption OneServer20 = new ServerOption();
	        OneServer20.setOption("ipv6address"+String.valueOf(vpnserver));
	        OneServer20.setValue(prefs.getString(OneServer20.getOption(), ""));
	        serveroption.add(OneServer20);

	        
	        ServerOption OneServer21 = new ServerOption();
	        OneServer21.setOption("routes"+String.valueOf(vpnserver));
	        OneServer21.setValue(prefs.getString(OneServer21.getOption(), "192.168.0.0/24;172.17.17.0/24"));
	        serveroption.add(OneServer21);
	        
	        ServerOption OneServer22 = new ServerOption();
	        OneServer22.setOption("autodns"+String.valueOf(vpnserver));
	        OneServer22.setValue(prefs.getString(OneServer22.getOption(), "true"));
	        serveroption.add(OneServer22);
	        
	        ServerOption OneServer23 = new ServerOption();
	        OneServer23.setOption("nodns"+String.valueOf(vpnserver));
	        OneServer23.setValue(prefs.getString(OneServer23.getOption(), "false"));
	        serveroption.add(OneServer23);
	        
	        ServerOption OneServer24 = new ServerOption();
	        OneServer24.setOption("manualdns"+String.valueOf(vpnserver));
	        OneServer24.setValue(prefs.getString(OneServer24.getOption(), "false"));
	        serveroption.add(OneServer24);
	        
	        ServerOption OneServer25 = new ServerOption();
	        OneServer25.setOption("dns"+String.valueOf(vpnserver));
	        // Manual DNS servers, separated by semicolons, used when dnsoption is 1.
	        OneServer25.setValue(prefs.getString(OneServer25.getOption(), "8.8.8.8;8.8.8.4"));
	        serveroption.add(OneServer25);
	        
	        ServerOption OneServer26 = new ServerOption();
	        OneServer26.setOption("domainsearch"+String.valueOf(vpnserver));
	        OneServer26.setValue(prefs.getString(OneServer26.getOption(), "google.com"));
	        serveroption.add(OneServer26);	        


   }
   
    /**
     * Takes the interface of a default-route row (destination 00000000); on L, 5.x or SDK above
     * 20, a row with gateway 00000000 also counts, and the last matching row wins.
     */
    protected void get_interface_for_vpn() {

        File netfile1 = new File("/proc/net", "route");
        try
        {
        	String AndroidOS = android.os.Build.VERSION.RELEASE;
            BufferedReader br = new BufferedReader(new FileReader(netfile1), 8192);
            String line;
            String[] fields;
            while ((line = br.readLine()) != null)
            {
                fields=line.split("\t");
                if (fields[1].equals("00000000")) inter=fields[0];
                if ((AndroidOS.equals("L")) | (AndroidOS.startsWith("5."))
                		||
                    (android.os.Build.VERSION.SDK_INT>20)
                   )
                {
                if (fields[2].equals("00000000")) inter=fields[0];
                }
            }
            br.close();
        }
        catch (IOException e)
        {
        }	
        // Stored under "interface" even when the table could not be read, in which case the
        // previous value of inter is kept.
        prefs.edit().putString("interface", inter).commit();

   }

    // returns the pid of the first process whose command line contains app, or "none"
    public String pidof(String app) {
        // Only directories under /proc with a readable cmdline are checked, in listing order.
        File dir = new File("/proc");
        File[] files = dir.listFiles();
        for (File f : files)
        {
            if (f.isFile()) continue;
            File f1 = new File(f.toString() + "/cmdline");
            if (!f1.canRead()) continue;
            try
            {
                BufferedReader br = new BufferedReader(new FileReader(f1), 8192);
                String line;
                while ((line = br.readLine()) != null)
                {
                    // Matching is by substring, so "mtpd" also matches a process running mtpd2.
                    if (line.contains(app))
                    {
                        br.close();
                        // Splitting "/proc/1234/cmdline" on "/" gives "", "proc", "1234",
                        // "cmdline", so index 2 is the pid.
                        return f1.getPath().split("\\/")[2];
                    }
                }
                br.close();
            }
            catch (IOException e)
            {
            }
        }
        return "none";
    }

    /**
     * Called while connecting; any ppp100 row in the routing table moves conn_state to 2, and this
     * method never lowers it.
     */
    protected void check_connection() {

        String gateway = "";
        File netfile = new File("/proc/net", "route");
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(netfile), 8192);
            String line;
            String[] fields;
            while ((line = br.readLine()) != null)
            {
                fields=line.split("\t");
                if (fields[0].equals("ppp100"))
                {
	            	gateway=inttoip(fields[2]); 
                }
            }
            br.close();
        }
        catch (Exception e)
        {
        }	
        if (!gateway.isEmpty()) conn_state=2;
        if (debug) System.out.println("VpnRoot : Debug: check connection from service on connect");
    }

    protected void kill_vpn_kill() {
        StringBuffer command = new StringBuffer();
        String pid=pidof("mtpd");
        // The pid found is killed first, and pkill then removes any mtpd or mtpd2 that remain.
        if (!pid.equals("none")) command.append("kill "+pid+"  \n");
        String AndroidOS = android.os.Build.VERSION.RELEASE;
        command.append("pkill mtpd \n");
        command.append("pkill mtpd2 \n");
        if (debug) System.out.println("VpnRoot we are in kill and will execute ");
        if (AndroidOS.startsWith("5.") && !getDeviceName().startsWith("Samsung"))
        {
            // restore the SELinux labels changed on connect
            String mtpd_append="mount -o remount,rw /system\n" +
            				"chcon u:object_r:mtp_exec:s0 /system/bin/mtpd\n" +
            				"chcon u:object_r:ppp_exec:s0 /system/bin/pppd\n" +
            				"chcon u:object_r:ppp_device:s0 /dev/ppp\n" +
            				"mount -o remount,ro /system\n";
            if (debug) System.out.println("VpnRoot we are in kill and will execute "+mtpd_append.replace("\n","|"));
            command.append(mtpd_append);
        }
        Thread t= new runCommand(command,0); 
        t.setDaemon(true); 
        t.start(); 
        // Starts dnsChange with a null server list and mode 5.
        Thread tt= new dnsChange(this,null,5,domainsearch); 
        tt.setDaemon(true); 
        tt.start(); 
        // conn_state and vpnon are left unchanged here; callers set vpnon, and the loop's
        // check_vpnon reads it again later.
        if (debug) System.out.println("VpnRoot : Debug: kill vpn connection "+String.valueOf(conn_state));
        // Locks are released only if the option enabled them and they are held, matching the
        // single acquire in vpn_connect.
        if(wifilock==true)
            if(_wifiLock!=null)
                if(_wifiLock.isHeld()) _wifiLock.release();
        if(wakelock==true)
            if(_wakeLock!=null)
                if(_wakeLock.isHeld()) _wakeLock.release();
    }

  }
