/*
 * Starts the SensorControl service when a broadcast arrives, but only if the default shared
 * preference "boot" is true. The start intent carries a true "boot" extra, and a long toast
 * confirms the start. The class also holds a ServiceConnection that, once connected, builds an
 * ongoing notification that reopens UIActivity, moves the service to the foreground with it and
 * then calls setup.
 */
package com.alnoro.flipcasecontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class BootReceiver extends BroadcastReceiver  {
	
	Boolean boot;
	Context mContext;
    SensorControl mSensorControl;
	private static final int NOTIFICATION_ID = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		// A missing preference reads as false, so nothing starts until the user has enabled it.
		Boolean boot = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("boot", false);
		
		if (boot) {
			doStartProx();	
		}
		
	}
	

	/**
	 * Opens MainActivity with isBoot set to true, which makes MainActivity skip showing UIActivity
	 * after it binds.
	 */
	private void LaunchMain() {
		Intent intentUI = new Intent(mContext, MainActivity.class);
		intentUI.putExtra("isBoot",true);		
		mContext.startActivity(intentUI);
	}
	
	private void doStartProx() {
		Intent bootLaunch = new Intent(mContext, SensorControl.class);
		bootLaunch.putExtra("boot", true);
	   	mContext.startService(bootLaunch);		
	
	   	
	   	CharSequence text = "Flip Case Control Started";
    	int duration = Toast.LENGTH_LONG;
    	
    	Toast toast = Toast.makeText(mContext, text, duration);
    	toast.show();	    	
	}
	
    private ServiceConnection mConnection = new ServiceConnection() {
    	// Called when the connection with the service is established
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// The binder must be a SensorControl.MyBinder, and the cast gives direct access to the
    		// service instance that the rest of this callback uses.
    		mSensorControl = ((SensorControl.MyBinder) service).getService();
    		
    	    int icon = R.drawable.status_bar;   
	    	CharSequence tickerText = "Flip Case Control";   
	    	long when = System.currentTimeMillis();  
	    	final NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);		
	    	CharSequence contentTitle = "Flip Case Control";  
	    	CharSequence contentText = "Tap to Re-Launch";    
	    	Intent notificationIntent = new Intent();
	    	notificationIntent.setAction(Intent.ACTION_MAIN);
	    	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    	ComponentName cn = new ComponentName(mContext, UIActivity.class);
	    	notificationIntent.setComponent(cn);
	    	// Request code 0 and flags 0 mean a later call with an equal intent gets the same
	    	// PendingIntent back.
	    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
	    	
	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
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
		    
	    	boolean notifyMode = true;
		    if (notifyMode) {  	
		    	// Assigning flags replaces whatever the builder set, leaving only the ongoing and
		    	// no-clear bits, so the user cannot swipe the notification away.
		    	notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;  
		    	mSensorControl.startForeground(NOTIFICATION_ID, notification);  
		    } else {  
		    	mSensorControl.startService(notificationIntent);  
		    }      
		    
	    	// setup runs only after the service is in the foreground, and it works on the instance
	    	// received above.
	    	mSensorControl.setup();

    	}
    	public void onServiceDisconnected(ComponentName className) {
    		// Called when the connection with the service has been unexpectedly lost
    		mSensorControl = null;
    	}
};

}
