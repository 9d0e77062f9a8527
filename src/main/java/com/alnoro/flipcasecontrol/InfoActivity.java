/*
 * Shows an info screen with the app version, a share button, a rate button, a feedback email
 * button and icons that open store pages of other apps. onCreate keeps the context and builds all
 * of this in launchUI, where each click handler starts another activity by intent. The activity
 * finishes itself on pause, on a user-leave hint and on a tap outside its window, so it does not
 * outlive being covered or dismissed.
 */
package com.alnoro.flipcasecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class InfoActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;
		launchUI();

	} 
	

	
	Intent mIntent = null;
	Context mContext=null;
	boolean notifyMode=false;
	boolean launchBackground=false;
	boolean launchOnBoot=false;
	boolean showVoiceSearch=false;
	boolean useCycle=true;

	/**
	 * Reads two flags from the default shared preferences, and both fall back to false when they
	 * are absent.
	 */
	private void loadPreferences() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		notifyMode = p.getBoolean("notifyMode", false);
		launchOnBoot = p.getBoolean("launchOnBoot", false);

	}   
	

	private void launchUI() {
		setContentView(R.layout.info);
		TextView tVersion = (TextView) findViewById(R.id.txtVersion);
		String version = "";

		// If the package lookup fails, version stays empty and the label shows only the "Version"
		// prefix.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		// A final copy lets the anonymous feedback listener below capture the version string.
		final String fversion = version;
				
		tVersion.setText(getString(R.string.Version) + version);
		
		
		View temp = findViewById(R.id.img_3);
		temp.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View v) {  
				 final String appPackageName = "com.ExampleStudio.WaveControl";
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
				            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				    startActivity(intent);
			} 
		});	
		   
		
		Button but_rate = (Button) findViewById(R.id.ButtonRate);
		Button but_feedback = (Button) findViewById(R.id.ButtonFBack);
		ImageButton but_share = (ImageButton) findViewById(R.id.ButtonShare);
		final View around_icon = findViewById(R.id.img_1);
		final View sleep_icon = findViewById(R.id.img_2);
		final View mt_icon = findViewById(R.id.img_4);
		final View ds_icon = findViewById(R.id.img_5);
		
		
		but_share.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {
				String shareApp = "Check out Flip Case Control for Android:\n\nhttps://play.google.com/store/apps/details?id=com.ExampleStudio.FlipCaseControl";
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareApp);
				// createChooser shows a picker on every tap instead of letting one default app
				// take the share.
				startActivity(Intent.createChooser(share, "Share with..."));
			} 
		});     
		
		
		but_rate.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {
				   final String appPackageName = "com.ExampleStudio.FlipCaseControl";
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
				            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				    startActivity(intent);
				
			} 
		});     
		
		
		but_feedback.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				// EXTRA_EMAIL takes an array of recipients, here a single address.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@studio.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Flip Case Control Feedback");
				
				// Prefills the body with the app version and the device manufacturer and model,
				// followed by a prompt for the user's text.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Version: " + fversion + "\n" + Build.MANUFACTURER + " " + Build.MODEL + "\n\nYour Feedback:");
		
				startActivity(Intent.createChooser(emailIntent, ""));
				
				
			} 
		});     
		
		
		
		// The four icon handlers below follow the same store-page pattern as img_3 and differ only
		// in the package they open.
		around_icon.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {

			   final String appPackageName = "com.ExampleStudio.AroundSound";
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
			            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    startActivity(intent);				
				
			} 
		});     
		
		

		sleep_icon.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {

			   final String appPackageName = "com.ExampleStudio.SoundAsleep";
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
			            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    startActivity(intent);				
				
			} 
		});     
		
		
		mt_icon.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {

			   final String appPackageName = "com.ExampleStudio.WaveMultiTaskerTrial";
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
			            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    startActivity(intent);				
				
			} 
		});     
		
		
		ds_icon.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {

			   final String appPackageName = "com.ExampleStudio.DataSleep";
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
			            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    startActivity(intent);				
				
			} 
		});     		

	} 
	
	private void finishUI() {
		this.finish();
	}
	
	/**
	 * Only ACTION_DOWN is tested, so a tap that starts outside the window's hit rectangle closes
	 * the screen. The event is still passed to super afterwards, so normal touch handling
	 * continues.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	          Rect dialogBounds = new Rect();
	          getWindow().getDecorView().getHitRect(dialogBounds);
	          // The float coordinates are truncated to int before the rectangle test.
	          if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
	           //tapped outside
	              finishUI();
	          }

	    }
	    return super.dispatchTouchEvent(ev);
	}

	
	/**
	 * Finishing on pause means any activity launched from the buttons above replaces this screen
	 * instead of stacking on it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		finishUI();
	}
	/**
	 * Called when the user leaves deliberately, for example with the Home key, and closes the
	 * screen the same way.
	 */
	@Override
	protected void onUserLeaveHint() {
		finishUI();
	}
	 
	
}
