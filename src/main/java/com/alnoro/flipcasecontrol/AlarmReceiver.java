/*
 * Turns the SensorControl service on or off when a broadcast arrives, chosen by the intent's
 * "mode" extra, and shows a long toast after each change. The modes "start" and "end" are honoured
 * only while the default shared preference "isSet" is true, and they work inversely: "start" stops
 * the service and "end" starts it. The modes "on" and "off" act whatever that preference holds.
 */
package com.alnoro.flipcasecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver  {
	
	Boolean boot;
	Context mContext;
    SensorControl mSensorControl;
	private static final int NOTIFICATION_ID = 1;
	

    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		String mode = intent.getExtras().getString("mode");
		Boolean isSet = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("isSet", false);
		
		Log.d("alarm receiver", "onReceive  isSet:" + Boolean.toString(isSet) + " Mode: " + mode);
		
		if (isSet==true) {
			// Calling equalsIgnoreCase on the literal keeps a null or unknown mode harmless,
			// because no branch matches and nothing changes.
			if ("start".equalsIgnoreCase(mode)) {
				doStopProx();	
			} 
			if ("end".equalsIgnoreCase(mode)) {
				doStartProx();	
			} 
		}
		
		if ("on".equalsIgnoreCase(mode)) {
			doStartProx();	
		}
		
		if ("off".equalsIgnoreCase(mode)) {
			doStopProx();	
		}
	}
	
	private void doStartProx() {
		Log.d("alarm receiver","hit start prox");
 	   	mContext.startService(new Intent(mContext, SensorControl.class));
 	   	CharSequence text = "Flip Case Control Started";
 	   	int duration = Toast.LENGTH_LONG;
 	   	
 	   	Toast toast = Toast.makeText(mContext, text, duration);
 	   	toast.show();
 	   	
	}
	
	
	private void doStopProx() {
 	   	mContext.stopService(new Intent(mContext, SensorControl.class));
 	   	CharSequence text = "Flip Case Control Stopped";
 	   	int duration = Toast.LENGTH_LONG;
 	   	Toast toast = Toast.makeText(mContext, text, duration);
 	   	toast.show();		
	}

}
