/*
 * Runs on a background thread and uses timestamps kept in SharedPreferences to decide two things:
 * whether to ask a server for a newer version, and whether to offer the support dialog. The
 * constructor gathers the app name, version code, device and model. run loads the stored times,
 * resets them on the first launch of each version and starts checkUpdate at most once a day. It
 * then calls checkDonateDialog, which opens SupportUsDialog at most every five days.
 */
package gr.almeto.Bubbles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class UpdateCheck extends Thread
{			
	private Activity activity;
	
	/**
	 * Built from the app name plus the version code, so each new version counts as a first run
	 * again.
	 */
	private String FIRSTTIMETAG =  ""; 
	private SharedPreferences settings;
	/**
	 * Static so that resetDonateTimer can use it; that call only saves anything after some run has
	 * created the editor.
	 */
	private  static SharedPreferences.Editor editor; 
	private long lastUpdateTime, lastDonateWeek;
	
	private int versionCode = 0;

	private String DEVICE = "", MODEL = "", APPNAME = "";
	private boolean firstTime;
	
	
	public UpdateCheck(Activity act) {
		activity = act;
		APPNAME = activity.getString(R.string.app_name);
		DEVICE = android.os.Build.DEVICE;
		MODEL = android.os.Build.MODEL;
		try {
			// If the package lookup fails, versionCode stays 0, so any positive server version
			// counts as newer.
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {	}
		FIRSTTIMETAG = APPNAME + versionCode;	
	}

	public void run() {
		if( isConnected() ) {    				
			Log.i("UpdateCheck", "Started");
			settings = activity.getSharedPreferences(APPNAME, Context.MODE_PRIVATE);
			editor = settings.edit();
    		// Defaulting to the current time means a missing key postpones the first check rather
    		// than triggering it.
    		lastUpdateTime = settings.getLong("lastUpdateTime", System.currentTimeMillis());
    		lastDonateWeek = settings.getLong("lastDonateWeek", System.currentTimeMillis());
    		firstTime = settings.getBoolean(FIRSTTIMETAG, true);
    		if( firstTime ) {
    			editor.putBoolean(FIRSTTIMETAG, !firstTime).commit();	
    			lastDonateWeek = System.currentTimeMillis();
    			lastUpdateTime = System.currentTimeMillis();
    			editor.putLong("lastDonateWeek", lastUpdateTime).commit();					
				editor.putLong("lastUpdateTime", lastUpdateTime).commit();
				Log.i("UpdateCheck", "FirstTime!");				
    		}
			
			// One day is 86,400,000 ms; the server is checked only when the last check is older
			// than that.
			if( lastUpdateTime + (1000*60*60*24*1) < System.currentTimeMillis() ) {
				checkUpdate.start();
				lastUpdateTime = System.currentTimeMillis();
				if( editor != null ) editor.putLong("lastUpdateTime", lastUpdateTime).commit();
			}
		}
		checkDonateDialog( activity );
	}
			
	public static void resetDonateTimer() {
		// Storing 1 places the last prompt near the epoch, so the five-day test in
		// checkDonateDialog passes on its next call.
		if( editor != null )
			editor.putLong("lastDonateWeek", 1).commit();
		else Log.w("UpdateCheck", "EDITOR ++ NULL    !!!!!");
	}
		
	private void checkDonateDialog(Activity act) {
		if( isConnected() ) {
			// Five days is 432,000,000 ms, which still fits in an int. The new timestamp is saved
			// before the dialog is shown.
			if( lastDonateWeek + (1000*60*60*24*5) < System.currentTimeMillis() ) {
				lastDonateWeek = System.currentTimeMillis();
				
				if( editor != null )
					editor.putLong("lastDonateWeek", lastDonateWeek).commit();
				else Log.w("UpdateCheck", "EDITOR ++ NULL    !!!!!");
				
				String urlArguments = "app=" + APPNAME + "&version=" + String.valueOf(versionCode) + "&device=" + Uri.encode(DEVICE) + "&model=" + Uri.encode(MODEL);
				SupportUsDialog.showSupportUsDialog( act, urlArguments );
			}
		}
	}
	
	/**
	 * Returns the text from startString up to the first endString found after it, or null if
	 * either is missing. For example, "a[b]c" with "[" and "]" gives "b", or "[b" when
	 * includeStartString is true.
	 */
	public static String returnSubstring(String text, String startString, String endString, Boolean includeStartString)
    {
    	int start;
    	int end;
    	
    	start = text.indexOf(startString);
    	if (start < 0)
    	{
    		return null;
    	}

    	if (includeStartString == false)
    	{
    		start = start + startString.length();
    	}

    	end = text.indexOf(endString, start);
    	if (end < 0)
    	{
    		return null;
    	}

    	return text.substring(start, end);
    }

	/**
	 * Reads the whole response one byte at a time into a buffer that grows from 50 bytes, then
	 * parses the trimmed text as an int. Any network or parse error is swallowed, so no prompt
	 * appears.
	 */
	private Thread checkUpdate = new Thread() { //An update check thread
		public void run() {
			try {
				Log.i("UpdateCheck", "Connecting");
				URL updateURL = new URL("http://www.updates.example/version.php?app="+activity.getPackageName()+"&version="+String.valueOf(versionCode) + "&device=" + Uri.encode(DEVICE) + "&model=" + Uri.encode(MODEL));
				URLConnection conn = updateURL.openConnection();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = bis.read()) != -1) baf.append((byte)current);
				bis.close();
				
				String s = new String(baf.toByteArray());
				int newVersion = Integer.valueOf( s.trim() );
				
				if (newVersion > versionCode) {
					// Dialogs must be built on the UI thread, so the prompt is posted there.
					activity.runOnUiThread(showUpdate);
				}
				
			} catch (Exception e) { }
		}
	};
		
	private Runnable showUpdate = new Runnable() { //Show the update dialog
        public void run() {
        	Log.i("UpdateCheck", "Showing run");
			new AlertDialog.Builder(activity)
			.setTitle("Update Available")
			.setMessage("An update for " + APPNAME + " is available!\n\nOpen Android Market to update the application?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Yes opens a store search for the publisher's apps; No only closes the
					// dialog.
					String MARKET_URI = "market://search?q=pub:\"Jane Developer\"";
					Uri marketUri = Uri.parse(MARKET_URI);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(marketUri);
					activity.startActivity(marketIntent);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		}
    };
    
    private boolean isConnected()
	{
    	try {
    		// Returns true only when an active network reports CONNECTED; a NullPointerException
    		// along the way counts as offline.
    		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        
    		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo(); // Network state
    		if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED)
    	 		return true;
    	} catch (NullPointerException e) {
    		return false;
    	}
    	return false;
	}
    
}
