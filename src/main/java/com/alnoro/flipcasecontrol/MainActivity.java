/*
 * Serves as the entry activity that binds to SensorControl, limits the trial build to one day, and
 * then either shows UIActivity or leaves the service running in the background, finishing itself
 * once the binding is made. onCreate reads preferences and the isBoot extra, sets isPro from the
 * build flavor and calls doStartProx unless the trial has expired. The connection callback either
 * shows the UI for a service that is already running or starts the service and calls setup. The
 * expired path shows a purchase dialog instead of binding.
 */
package com.alnoro.flipcasecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class MainActivity extends Activity {
    private SensorControl mSensorControl = null;
    private static int NOTIFICATION_ID = 111;
    private boolean isPro = false;
	private boolean launchBackground = false;
	private boolean notifyMode = false;

    private boolean isBound=false;
    private boolean isBoot=false;
    
	Context mContext;

    private ServiceConnection mConnection = new ServiceConnection() {
    	// Called when the connection with the service is established
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		mSensorControl = ((SensorControl.MyBinder) service).getService();
    		// isPro is handed to the service before any other call, so the code that follows sees
    		// the right edition.
    		mSensorControl.setIsPro(isPro);
            isBound=true;
           
            // If the service is already running, only the UI is shown, and not for a boot launch.
            // Otherwise the service is started first, and the UI appears only when neither
            // launchBackground nor isBoot is set.
            if (mSensorControl.isRunning()) {
            	if (!isBoot) {
            		LaunchUI();
            	}
           } else {
			    startProxService();
			    if ((!launchBackground) && (!isBoot)) {
			    	LaunchUI();
			    }
            }
            // The activity finishes in every case. The binding was made through the application
            // context in doStartProx, so it is not tied to this activity's lifetime.
            finish();
    	}

    	// Called when the connection with the service disconnects unexpectedly
    	public void onServiceDisconnected(ComponentName className) {
    		mSensorControl = null;
    	    isBound=false;
    		
    	}
    };  


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	mContext = getApplicationContext(); 
    	loadPreferences();
    	
	    // The isBoot extra is set to true by BootReceiver.LaunchMain and suppresses the UI
	    // launches below.
	    isBoot = getIntent().getBooleanExtra("isBoot", false);
	    
	    /*
	     *  The 'Full' build flavor enables the pro version
	     */
	    
		if ("Full".equals(BuildConfig.FLAVOR)) {
			isPro = true;
		}
		
		if (!isPro) {
			Boolean isExpired = checkTrialExpired();
			if (! isExpired) {
				doStartProx();
			}
		} else {
			doStartProx();
		}
	}
	
	/**
	 * On the first call no install_time is stored, so the current time is saved and the trial
	 * counts from then. The trial expires once more than 86,400,000 ms (one day) have passed. For
	 * example, 25 hours after install the difference is 90,000,000 ms, so the purchase dialog
	 * opens and true is returned.
	 */
	private boolean checkTrialExpired() {
		boolean expiredFlag = false;
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    long when = p.getLong("install_time", 0);
		
	    if (when == 0) {
	    	 SharedPreferences.Editor editor = p.edit();
	    	 when = System.currentTimeMillis();
	    	 editor.putLong("install_time", when);
	    	 // commit writes synchronously, so the install time is saved before the comparison
	    	 // below.
	    	 editor.commit();
	    }
		
		long now = System.currentTimeMillis();
	    
	    long diff = now - when;
	    if (diff > (1000 * 60 * 60 * 24)) {
	    	launchPurchaseDialog();
	    	expiredFlag = true;
	    }
		
		return expiredFlag;
	}
	
	private void doStartProx() {
		 Intent i = new Intent(getApplicationContext(), SensorControl.class);
		 i.putExtra("isPro", isPro);
		 // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives later
		 // in mConnection.onServiceConnected.
		 getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	
    
	private void doStopProx() {
		stopService(new Intent(this, SensorControl.class));	
	}
	
	/**
	 * This must run only after the connection is made, because both branches and the final setup
	 * call dereference mSensorControl.
	 */
	private void startProxService() {
		
		int icon = R.drawable.status_bar;   
		CharSequence tickerText = "Flip Case Control";   
		long when = System.currentTimeMillis();  
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);		
		CharSequence contentTitle = "Flip Case Control";  
		CharSequence contentText = getString(R.string.TapToReLaunch);    
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Context tContext = getApplicationContext();
		PendingIntent contentIntent = PendingIntent.getActivity(tContext, 0, notificationIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	    Notification notification;  
	    builder.setAutoCancel(false);	  
	    builder.setTicker(tickerText);	  
	    builder.setContentTitle(contentTitle);	  
	    builder.setContentText(contentText);	  
	    builder.setSmallIcon(icon);	  
	    builder.setContentIntent(contentIntent);	  
	    builder.setOngoing(true);	  
	    builder.setNumber(NOTIFICATION_ID);	  
	    notification = builder.build();	  
	        
	    // notifyMode defaults to true in loadPreferences, so unless the user has turned it off,
	    // the service goes to the foreground with an ongoing notification that reopens this
	    // activity. Otherwise it is started as a plain service and a short toast is shown.
	    if (notifyMode) {  	
	    	notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;  
	    	mSensorControl.startForeground(NOTIFICATION_ID, notification);  
	    } else {  
	    	Intent i = new Intent(this, SensorControl.class);
	    	i.putExtra("com.ExampleStudio.WaveMultiTasker.isPro", isPro);
	    	startService(i);
	 	   	
		   	CharSequence text = "Flip Case Control Started";
	    	int duration = Toast.LENGTH_SHORT;
	    	Toast toast = Toast.makeText(this, text, duration);
	    	toast.show();	    	
	    }       
	    
    	mSensorControl.setup();

	}  
	
	
	private void LaunchUI() {
		Intent intentUI = new Intent(getBaseContext(), UIActivity.class);	
		intentUI.putExtra("com.ExampleStudio.FlipCaseControl.isPro", isPro);
		startActivity(intentUI);		
	}
	
	private void loadPreferences() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		notifyMode = p.getBoolean("notifyMode", true);
	}   
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resuming relaunches the UI only after the connection callback has set isBound, and not
		// for a boot launch.
		if (isBound) {
			if (!isBoot) {
				LaunchUI();
			}
			
		}
	}
	
	private void launchPurchaseDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Trial Period Expired");
		alertDialog.setMessage("The trial period for Flip Case Control has ended.\n\nIf you like how the app works, please purchase the full version.\n\nThanks for the support!");
		alertDialog.setButton("Play Store", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				   final String appPackageName = "com.ExampleStudio.FlipCaseControl";
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
				            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				    startActivity(intent);					
			}
		});
		
		// Close shows a toast, finishes the activity and then kills the app's own process at once.
		alertDialog.setButton2("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		   	   	CharSequence text = "Flip Case Control Stopped";
		   	   	int duration = Toast.LENGTH_LONG;
		   	   	
		   	   	Toast toast = Toast.makeText(mContext, text, duration);
		   	   	toast.show();	
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
		});
		

		alertDialog.show();  	
		
	}
	
}
