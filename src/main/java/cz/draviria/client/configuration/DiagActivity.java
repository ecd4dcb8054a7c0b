/*
 * Shows a diagnostics screen for the device and follows today's log file live. onCreate fills the
 * views from the launching Intent's extras, the package version, Wi-Fi state, IPv4 address, boot
 * time and screen size, and builds the broadcast filter. onResume empties the log list, registers
 * the receiver, reads the log file and starts a FileObserver whose MODIFY events read the file
 * again. Log lines reach the list only as handler messages, so the main thread does all list and
 * adapter changes. onPause stops the observer, unregisters the receiver and finishes the activity,
 * so each visit starts from onCreate.
 */
package cz.draviria.client.configuration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.draviria.client.R;
import cz.draviria.client.logs.LogSystem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class DiagActivity extends Activity {
    /**
     * Upper bound on rows in the log list; the handler removes the oldest row as soon as a new one
     * pushes the count past this.
     */
    private final static int MAX_LOGCAT_LINES = 90;
    private static final String TAG = "Diag";
    /**
     * Keys of the extras onCreate reads; the Intent must carry extras and a non-null string array
     * under KEY_PLAY_CONTENT, since both are used without null checks.
     */
    public static final String KEY_DEVID = "id";
    public static final String KEY_RABBITMQ = "mq";
    public static final String KEY_CURR_MEDIA = "curmedia";
    public static final String KEY_PLAY_CONTENT = "content";
    private WifiManager wifi = null;
	private boolean finishapp;
	private ArrayList<String> list;
	private ArrayAdapter<String> adapter;
	private ArrayList<String> listContent;
	private ArrayAdapter<String> adapterContent;
    private ListView lvLogcat;
    private TextView tvIpaddrV;
    private TextView tvVersionV;
    private TextView tvDevidV;
    private TextView tvUptimeV;
    private TextView tvRabbitmqV;
    private TextView tvWifiV;
    private TextView tvBatV;
    private TextView tvScreenV;
    private Spinner spContent;
    /**
     * Created in startLogFile and set to null in onPause while holding this object's lock;
     * getLogFile holds the same lock and stops and restarts watching around its read.
     */
    private FileObserver fileObserver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diag);
        Bundle b = getIntent().getExtras();
        tvIpaddrV = (TextView)findViewById(R.id.tvIpaddrV);
        tvVersionV = (TextView) findViewById(R.id.tvVersionV);
        tvDevidV = (TextView)findViewById(R.id.tvDevidV);
        tvUptimeV = (TextView)findViewById(R.id.tvUptimeV);
        tvRabbitmqV = (TextView)findViewById(R.id.tvRabbitmqV);
        tvWifiV = (TextView)findViewById(R.id.tvWifiV);
        tvBatV = (TextView)findViewById(R.id.tvBatV);
        tvScreenV = (TextView) findViewById(R.id.tvScreenV);
        spContent = (Spinner)findViewById(R.id.lvContent);
        lvLogcat = (ListView)findViewById(R.id.lvLogcat);
        // content
        String[] lc = b.getStringArray(KEY_PLAY_CONTENT);
        String curMedia = b.getString(KEY_CURR_MEDIA, "");
        listContent = new ArrayList<String>();
        for (String s : lc)
        	listContent.add(s);
        adapterContent = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listContent);
        adapterContent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spContent.setAdapter(adapterContent);
        // The guards skip selection when there are no items or no current media; otherwise the
        // spinner moves to the position of the matching item.
        if (!adapterContent.isEmpty() && !curMedia.isEmpty())
        	spContent.setSelection(adapterContent.getPosition(curMedia));
        // logcat
		list = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
		lvLogcat.setAdapter(adapter);
        tvDevidV.setText(b.getString(KEY_DEVID, "?"));
        tvRabbitmqV.setText(b.getString(KEY_RABBITMQ, "?"));
	      // version
		String vesionInfo="UNKNOWN";
		try {
		    PackageInfo pi;
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		    int versionCode = pi.versionCode;
		    vesionInfo = versionCode+", "+pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception", e);;
		}	    
		Log.d(TAG, "ver.: "+vesionInfo);
		tvVersionV.setText(vesionInfo);
        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Starting text only; the receiver replaces it with state, connection or SSID text as
        // Wi-Fi broadcasts arrive.
        tvWifiV.setText(wifi.isWifiEnabled() ? "ENABLED" : "DISABLED");
        tvBatV.setText("?");
        // Sets tvUptimeV itself; on any failure the view keeps its layout text.
        getUptimeValue();
        tvIpaddrV.setText(getLocalIpAddress());
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    tvScreenV.setText(width+" x "+height);
        // Built once here but registered only in onResume and unregistered in onPause, so
        // broadcasts update the views only while the screen is in front.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        receiverFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        receiverFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        receiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        receiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    private IntentFilter receiverFilter;
	@Override
	protected void onResume() {
		super.onResume();
		finishapp = false;
		// Clearing before reading means the list shows only lines read during this visit.
		list.clear();
		adapter.notifyDataSetChanged();
		registerReceiver(broadcastReceiver, receiverFilter);
		// On the first resume fileObserver is still null, so getLogFile skips its stop/start
		// calls; startLogFile then creates the observer.
		getLogFile();
		startLogFile();
	}

	@Override
	public void onPause() {
		super.onPause();
		finishapp=true; 
		// Same lock as the synchronized getLogFile, so the observer is not set to null between
		// that method's null checks.
		synchronized (this) {
			fileObserver.stopWatching();
			fileObserver=null;
		}
		unregisterReceiver(broadcastReceiver);
		// Ends the activity on every pause; coming back needs a new launch, which runs onCreate
		// with fresh extras.
		finish();
	}

    // get IP address of the DEVICE
    private String getLocalIpAddress() {
    	// Returns the first non-loopback IPv4 address over all interfaces, so IPv6 and 127.x
    	// addresses are passed over; only if none is found or the enumeration throws does it use
    	// the Wi-Fi connection's address, formatted as dotted text.
    	String ipAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    ipAddress=inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ipAddress)) { 
                        LogSystem.d("IP Address: "+ipAddress);
                        return ipAddress;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "IP Address", ex);
        }
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        return ipAddress;
    }

 /**
  * Starts a su shell, writes the cat command to its stdin and closes it so the shell ends after
  * one command, then keeps the last stdout line. The first field of /proc/uptime is seconds since
  * boot: "3600.50 7000.00" gives 3600500 ms, and the view shows now minus that as dd.MM.yyyy
  * HH:mm. Output with fewer than two fields or an unparsable number leaves
  * SystemClock.uptimeMillis as the fallback. Stdout is read to the end before stderr is read and
  * logged.
  */
 private void getUptimeValue() {
		try {
			// run cat command
			String mLine = "cat /proc/uptime";
			Process process = Runtime.getRuntime().exec("su");
			OutputStream stdin = process.getOutputStream();
			InputStream stderr = process.getErrorStream();
			InputStream stdout = process.getInputStream();

			stdin.write((mLine + "\n").getBytes());
			stdin.flush();
			stdin.close();
			mLine = "";

			// get info
			BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
			String line = "";
			while ((line = brCleanUp.readLine()) != null) {
				mLine = line;
			}
			brCleanUp.close();
			long uptime = SystemClock.uptimeMillis();
			long ct = new Date().getTime();
			try{
				String[] parts = mLine.split(" ");
				if (parts.length>1)
					uptime = (long)(Float.parseFloat(parts[0])*1000);
			}
			catch(Exception e){
			}
			SimpleDateFormat formatter = new SimpleDateFormat(
					  "dd.MM.yyyy HH:mm", Locale.US);
			String dateString = formatter.format(new Date(ct-uptime));
			tvUptimeV.setText(dateString);
			
			// read stderr
			brCleanUp = new BufferedReader(new InputStreamReader(stderr));
			while ((line = brCleanUp.readLine()) != null) {
				Log.e(TAG, "[Stderr] " + line);
			}
			brCleanUp.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
		}
	}

 	private static final int LOGCAT_PROGRESS = 1;
    /**
     * Made during construction on the main thread, so handleMessage runs there; FileObserver
     * events run on another thread and reach the list only through this.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case LOGCAT_PROGRESS:
        		final String l = (String)msg.obj;
        		list.add(l);
        		// Example: the 91st row makes the size 91, index 0 is removed and 90 remain.
        		if (list.size() > MAX_LOGCAT_LINES) {
        			list.remove(0);
        		}
        		adapter.notifyDataSetChanged();
        		break;
        	}
        }
    };

	/**
	 * Reads logs/<date>, under the kiwi folder on external storage, with the date from
	 * LogSystem.df, and posts every line as one LOGCAT_PROGRESS message. Each call reads the file
	 * from the start, so after a MODIFY event earlier lines are posted again and the 90-row cap
	 * keeps only the latest rows. A missing or unreadable file is logged and adds nothing.
	 */
	private synchronized void getLogFile(){
		String dat = LogSystem.df.format(new Date());
		String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/kiwi/logs/"+dat;
		Log.i(TAG, "logfile: "+path);
		if (fileObserver!=null)
			fileObserver.stopWatching();
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
		    String line;
			while ((line = br.readLine()) != null) {
				  final String l = line;
		          Message msg = handler.obtainMessage(LOGCAT_PROGRESS, 0, 0);
		          msg.obj = l;
		          handler.sendMessage(msg);
		    }
	    br.close();
		} catch (FileNotFoundException e) {
			LogSystem.e("Exception: "+e.getMessage());
		} catch (Exception e) {
			LogSystem.e("Exception: "+e.getMessage());
		} finally {
			if (fileObserver!=null)
				fileObserver.startWatching();
		}
	}

    private void startLogFile() {
        Log.i(TAG, "start logfile");
		String dat = LogSystem.df.format(new Date());
		String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/kiwi/logs/"+dat;
        // Watches the single file path; only MODIFY is handled, and onEvent runs on the observer's
        // thread, which is why getLogFile is synchronized.
        fileObserver=new FileObserver (path){
            @Override
            public void onEvent(int event, String path) {
                switch (event) {
                    case FileObserver.MODIFY:
                        getLogFile();
                        break;
                }
            }
        };
        fileObserver.startWatching();
    }

    /**
     * Every branch except the battery one writes tvWifiV, so the text shows whichever Wi-Fi
     * broadcast came last.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null){
                final String action = intent.getAction();
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equalsIgnoreCase(action)) {
                    tvWifiV.setText("?");
                    try {
                        final WifiInfo wi=wifi.getConnectionInfo();
                        if (wi == null) {
                            tvWifiV.setText("?");
                        }
                        else {
                            tvWifiV.setText(wi.getSSID()+", speed: "+wi.getLinkSpeed());
                        }
                    }
                    catch (Exception exc){
                        Log.e(TAG, "Exception", exc);
                    }
                }else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equalsIgnoreCase(action)) {
                    final boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    tvWifiV.setText(connected ? "ON" : "OFF");
                }else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equalsIgnoreCase(action)){
                    final int ws = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    // Any state but ENABLED, including enabling and unknown, shows "OFF".
                    tvWifiV.setText(ws==WifiManager.WIFI_STATE_ENABLED ? "ENABLED" : "OFF");
                }else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equalsIgnoreCase(action)){
                    final NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (ni==null){
                        tvWifiV.setText("?");
                    }
                    else {
                        tvWifiV.setText(ni.isConnected() ? "ON" : "OFF");
                    }
                }
                else if (WifiManager.RSSI_CHANGED_ACTION.equalsIgnoreCase(action)){
                    final WifiInfo wi=wifi.getConnectionInfo();
                    if (wi==null)
                        tvWifiV.setText("?");
                    else if (wifi.isWifiEnabled())
                        tvWifiV.setText(wi.getSSID()+", speed: "+wi.getLinkSpeed());
                    else
                        tvWifiV.setText("DISABLED");
                }
                else if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(action)){
                    // On battery (plugged source 0), "PLUGGED" is omitted.
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    // Example: level 57 while plugged gives "57% PLUGGED".
                    tvBatV.setText(level+"% "+(plugged==0?"":"PLUGGED"));
                }
            }
        }
    };
}
