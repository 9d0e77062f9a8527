/*
 * Settings screen that shows and edits the app's preferences, pushing each change both to the
 * default SharedPreferences and, when bound, to the running SensorControl service. onCreate binds
 * to the service, loads every stored value into fields, then builds the layout and wires one
 * listener per control. A night schedule stores a start and end time and turns them into two daily
 * repeating broadcast alarms, which setAlarms and cancelAlarms match by request code. Opening
 * either time picker cancels an active schedule, so the user must re-enable it for the new times
 * to take effect. The activity finishes itself when paused, left, or touched outside its window.
 */
package com.alnoro.flipcasecontrol;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingsActivity extends Activity {
	
	/**
	 * Ids that onCreateDialog switches on to build the start or end time picker.
	 */
	static final int START_TIME_DIALOG_ID = 112;
	static final int END_TIME_DIALOG_ID = 221;
	/**
	 * Request code passed with the system add-device-admin screen.
	 */
	static final int ACTIVATION_REQUEST = 223;
	
	/**
	 * Service instance received through mConnection; null until the binding connects and again
	 * after a disconnect, so every use is null-checked.
	 */
	SensorControl mSensorControl;
	
	Intent mIntent = null;
	Context mContext = null;

	DevicePolicyManager devicePolicyManager;
	ComponentName demoDeviceAdmin;
	
	/**
	 * Each flag mirrors a preference key read in loadPreferences and is used to set the initial
	 * checkbox state.
	 */
	boolean notifyMode = true;
	boolean landscapeDisable = false;
	boolean nightDisable = false;
	boolean longTimeout = false;
	boolean preV2Mode = false;
	boolean limitedScreenOn = false;
	boolean launchOnBoot = false;
	
	/**
	 * Minutes for the limited screen-on option, kept in step with the seek bar (0 to 30) and saved
	 * when a drag ends.
	 */
	int limitedScreenOnTimeout = 5;
	
	/**
	 * These initial values are replaced by loadPreferences before any UI reads them; the stored
	 * defaults there are 22:00 and 07:00.
	 */
	private int startHour=10, startMinute=0, endHour=7, endMinute=0;
	/**
	 * Whether the night schedule is enabled; stored under "isSet" and shown in the night checkbox.
	 */
	private boolean isSet = false;
	
 	
    /**
     * Receives the chosen start time, saves it at once, and refreshes the displayed times.
     */
    private TimePickerDialog.OnTimeSetListener startTimePickerListener = 
    		new TimePickerDialog.OnTimeSetListener() {   
		
		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			startHour = selectedHour;
			startMinute = selectedMinute; 	
			SharedPreferences preferences = PreferenceManager
        			.getDefaultSharedPreferences(mContext); 
	     	SharedPreferences.Editor editor = preferences.edit();
	     	editor.putInt("startHour", startHour);
	     	editor.putInt("startMinute", startMinute);
	     	editor.commit();
			updateTime();
		}
	};
	
	/**
	 * Same as the start listener but for the end of the night window.
	 */
	private TimePickerDialog.OnTimeSetListener endTimePickerListener =  
			new TimePickerDialog.OnTimeSetListener() {    
		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			endHour = selectedHour;
			endMinute = selectedMinute;
		    
			SharedPreferences preferences = PreferenceManager
	    			.getDefaultSharedPreferences(mContext); 
	     	SharedPreferences.Editor editor = preferences.edit();
	     	editor.putInt("endHour", endHour);
	     	editor.putInt("endMinute", endMinute);
	     	editor.commit();
	     	updateTime();
		}
	};
	
	/**
	 * Hands the service object to mSensorControl through the binder's getService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, 
                IBinder binder) { 
        	
            mSensorControl = ((SensorControl.MyBinder) binder).getService(); 

        }

        public void onServiceDisconnected(ComponentName className) {
           
        	mSensorControl = null;
        }
    };

	/**
	 * The order matters: the admin component must exist before launchUI reads isAdminActive, and
	 * loadPreferences must fill the fields before launchUI copies them into the controls.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		mContext = this;
		
		// Initialize a variable to represent the enterprise device
		// administration capabilities provided by DevicePolicyManager
		devicePolicyManager = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
		// Initialize a new ComponentName that represents the
		// app-defined subclass of DeviceAdminReceiver
		demoDeviceAdmin = new ComponentName(this, MyDeviceAdminReceiver.class);

		// The binding is asynchronous, so mSensorControl can still be null while the UI is being
		// built.
		doStartProx();
		
		this.loadPreferences();
		
		this.launchUI();

	}
	
	/**
	 * Reads every setting with its default; a missing key yields that default, for example 5
	 * minutes for the timeout and false for "isSet".
	 */
	private void loadPreferences() {
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		notifyMode = preferences.getBoolean("notifyMode",true);
		landscapeDisable = preferences.getBoolean("landscapeDisable", false);
		launchOnBoot = preferences.getBoolean("boot", false);
		limitedScreenOn = preferences.getBoolean("limitedScreenOn", false);
		nightDisable = preferences.getBoolean("nightDisable", false);
		longTimeout = preferences.getBoolean("longTimeout", false);
		preV2Mode = preferences.getBoolean("preV2Mode", false);
		limitedScreenOnTimeout = preferences.getInt("limitedScreenOnTimeout", 5);
		startHour = preferences.getInt("startHour", 22);
		startMinute = preferences.getInt("startMinute", 0);
		endHour = preferences.getInt("endHour", 7);
		endMinute = preferences.getInt("endMinute", 0);
		isSet = preferences.getBoolean("isSet", false);
	}

	/**
	 * Inflates the layout, copies the loaded fields into the controls, and attaches a listener to
	 * each one; each listener writes its own key and, where the service is bound, applies the
	 * change live.
	 */
	private void launchUI() {
		
		setContentView(R.layout.settings);
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
				
		// One editor shared by the listeners that capture it; each commit writes only the keys put
		// since the previous commit.
		final SharedPreferences.Editor editor = preferences.edit();
		
		final CheckBox checkNotify = (CheckBox) findViewById(R.id.cbNotifyMode);
		final CheckBox checkBoot = (CheckBox) findViewById(R.id.cbLaunchOnBoot);
		final CheckBox checkLandscapeDisable = (CheckBox) findViewById(R.id.cbLandscapeDisable);
		final CheckBox checkLongTimeout = (CheckBox) findViewById(R.id.cbLongTimeout);
		final CheckBox checkPreV2 = (CheckBox) findViewById(R.id.cbPreV2);
		final CheckBox checkLimitedScreenOn = (CheckBox) findViewById(R.id.cbLimitedScreenOn);
		final CheckBox checkDeviceAdmin = (CheckBox) findViewById(R.id.cbDeviceAdmin);
		final SeekBar seekbarTimeout = (SeekBar) findViewById(R.id.sbScreenOnTimeout);
		final TextView txtTimeout = (TextView) findViewById(R.id.txtLimitedScreenOnTimeout);
		
		//Set checkboxes from loaded preferences
		checkNotify.setChecked(notifyMode);
		checkBoot.setChecked(launchOnBoot);
		checkLandscapeDisable.setChecked(landscapeDisable);
		checkLongTimeout.setChecked(longTimeout);
		checkLimitedScreenOn.setChecked(limitedScreenOn);
		// On models matched by checkForNote2 the pre-V2 option is forced on and locked; the stored
		// "preV2Mode" value is not changed here.
		if(checkForNote2()) {
			checkPreV2.setChecked(true);
			checkPreV2.setEnabled(false);
		} else {
			checkPreV2.setChecked(preV2Mode); 
		}
		checkDeviceAdmin.setChecked(devicePolicyManager.isAdminActive(demoDeviceAdmin));
		
		// Range 0 to 30; setting the progress here runs before the change listener is attached, so
		// the label is filled by hand on the next line.
		seekbarTimeout.setMax(30);
		seekbarTimeout.setProgress(limitedScreenOnTimeout);
		txtTimeout.setText(getString(R.string.ScreenOnTimeout) + Integer.toString(limitedScreenOnTimeout) + " " 
				+ getString(R.string.Minutes));
		
		checkNotify.setOnClickListener(new OnClickListener() {
		    
			@Override
		    public void onClick(View v) {
				boolean temp;
				temp = ((CheckBox) v).isChecked();
				// The notify change is sent to the service only when it is bound and reports
				// isRunning; the preference is saved either way.
				if(mSensorControl != null && mSensorControl.isRunning) {
					mSensorControl.setNotifyMode(temp);
				}
				editor.putBoolean("notifyMode", temp);
				editor.commit();
			}
		});
		
		checkBoot.setOnClickListener(new OnClickListener() {
		    
			@Override
		    public void onClick(View v) {
				boolean temp;
				temp = ((CheckBox) v).isChecked();	
				editor.putBoolean("boot", temp);
				editor.commit();
			}
		});
		
		checkLandscapeDisable.setOnClickListener(new OnClickListener() {
			
			@Override
		    public void onClick(View v) {
		    	SharedPreferences preferences = PreferenceManager
		    			.getDefaultSharedPreferences(mContext); 
		    	SharedPreferences.Editor editor = preferences.edit();
		    	
				// Both branches save the checkbox state and forward it to the service when bound.
				if(((CheckBox) v).isChecked()){
					if(mSensorControl != null) {
						mSensorControl.setLandscapeDisable(true);	
					}
					editor.putBoolean("landscapeDisable", true);
				} else {
					if(mSensorControl != null) {
						mSensorControl.setLandscapeDisable(false);
					}
					editor.putBoolean("landscapeDisable", false);
				}
				editor.commit();
			}
		});
		
		checkLongTimeout.setOnClickListener(new OnClickListener() {
			
			@Override
		    public void onClick(View v) {
		    	SharedPreferences preferences = PreferenceManager
		    			.getDefaultSharedPreferences(mContext); 
		    	SharedPreferences.Editor editor = preferences.edit();
				// Checked passes 3000 to setCloseWindow and unchecked passes 400; only the boolean
				// is stored, so the number is chosen from it again wherever the setting is read.
				if(((CheckBox) v).isChecked()){
					if(mSensorControl != null) {
						mSensorControl.setCloseWindow(3000);	
					}
					editor.putBoolean("longTimeout", true);
				} else {
					if(mSensorControl != null) {
						mSensorControl.setCloseWindow(400);
					}
					editor.putBoolean("longTimeout", false);
				}
				editor.commit();
			}
		});
		
		checkPreV2.setOnClickListener(new OnClickListener() {
			
			@Override
		    public void onClick(View v) {
		    	SharedPreferences preferences = PreferenceManager
		    			.getDefaultSharedPreferences(mContext); 
		    	SharedPreferences.Editor editor = preferences.edit();
		    	boolean temp;
		    	temp = ((CheckBox) v).isChecked();
		    	if(mSensorControl != null) {
		    		mSensorControl.preV2ModeToggle(temp);
		    	}
		    	editor.putBoolean("preV2Mode", temp);
				editor.commit();
			}
		});
		
		checkLimitedScreenOn.setOnClickListener(new OnClickListener() {
			
			@Override
		    public void onClick(View v) {
				boolean temp;
				temp = ((CheckBox) v).isChecked();
				editor.putBoolean("limitedScreenOn", temp);
				editor.commit();
				
				if(mSensorControl != null) {
					mSensorControl.setLimitedScreenOn(temp);
				}
			}
		});
		
		// Dragging updates the field and label continuously, but the value is saved and sent to
		// the service only when the touch ends.
		seekbarTimeout.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences preferences = PreferenceManager
		    			.getDefaultSharedPreferences(mContext); 
		    	SharedPreferences.Editor editor = preferences.edit();
		    	
		    	editor.putInt("limitedScreenOnTimeout", limitedScreenOnTimeout);
		    	editor.commit();
		    	if(mSensorControl != null) {
		    		mSensorControl.setLimitedScreenOnTimeout(limitedScreenOnTimeout);
		    	}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				return;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The progress is taken as minutes, e.g. 15 shows the ScreenOnTimeout text, then
				// "15", then the Minutes text.
				limitedScreenOnTimeout = progress;
				TextView txtTimeout = (TextView) findViewById(R.id.txtLimitedScreenOnTimeout);
				txtTimeout.setText(getString(R.string.ScreenOnTimeout) + Integer.toString(limitedScreenOnTimeout) + " "
						+ getString(R.string.Minutes));
			}});
		
		checkDeviceAdmin.setOnClickListener(new OnClickListener() {
			
			@Override
		    public void onClick(View v) {
				// Checking opens the system screen that asks the user to grant device admin;
				// unchecking removes the active admin directly.
				if(((CheckBox) v).isChecked()){
					// Create the Intent object for launching the add admin component
		            Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		            // Set the component name variable to Intent
		            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,demoDeviceAdmin);
		            // Set an additional message text string for the activity to launch
		            i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getString(R.string.device_admin_explanation));
		            // Launch the add admin component activity 
		            startActivityForResult(i, ACTIVATION_REQUEST);
				} else {
					ComponentName devAdminReceiver = new ComponentName(getBaseContext(), MyDeviceAdminReceiver.class);
					DevicePolicyManager dpm = (DevicePolicyManager) getBaseContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
					dpm.removeActiveAdmin(devAdminReceiver);
				}
			}
		});
		
		final View tStart = findViewById(R.id.txtStart);
		final View tEnd = findViewById(R.id.txtEnd);
		final CheckBox cbNightEnable = (CheckBox) findViewById(R.id.cbNightDisable);
	    
		// The checkbox starts from the stored "isSet" value, not from whether alarms actually
		// exist.
		cbNightEnable.setChecked(isSet);
	    
	    // Add Listener to toggle checkbox based on existence of alarms
	    cbNightEnable.setOnClickListener(new OnClickListener() {
		    
			@Override
		    public void onClick(View v) {
				//If selected then set alarms - if not then cancel existing alarms
		    	if(((CheckBox) v).isChecked()){
		    		// Cancelling first means repeated enables replace the two alarms rather than
		    		// adding more.
		    		isSet = true;
		    		cancelAlarms();		//Reset alarms to pick up any changes
		    		setAlarms();			
		    	} else {				// Set On immediately and cancel existing alarms
		    		// Disabling cancels both alarms and sends an immediate "on" broadcast.
		    		isSet = false;
		    		cancelAlarms();
		    		forceOn();				
				}
		    	
		    	SharedPreferences preferences = PreferenceManager
	        			.getDefaultSharedPreferences(mContext); 
		     	SharedPreferences.Editor editor = preferences.edit();
		     	editor.putBoolean("isSet", isSet);
		     	editor.commit();
			}
		});
	    
		// Showing the picker and turning the schedule off happen together, because alarms already
		// set still carry the old times.
		tStart.setOnClickListener(new OnClickListener() {
		    
			@Override
			public void onClick(View v) {
				Dialog d = 
					new TimePickerDialog(mContext, startTimePickerListener, startHour, startMinute,
						DateFormat.is24HourFormat(mContext));
				d.show();
				
				final CheckBox cbNightEnable = (CheckBox) findViewById(R.id.cbNightDisable);
				// Only an enabled schedule needs clearing; unchecking with setChecked does not run
				// the checkbox's click listener, so the cancel and save are repeated here.
				if(cbNightEnable.isChecked()) {
		    		cancelAlarms();
		    		cbNightEnable.setChecked(false); 
		    		isSet = false;
		    		SharedPreferences preferences = PreferenceManager
		        			.getDefaultSharedPreferences(mContext); 
		        	SharedPreferences.Editor editor = preferences.edit();
		        	editor.putBoolean("isSet", isSet);
		        	editor.commit();
		    	}
			}
		});
		
		// Mirrors the start-time handler for the end time.
		tEnd.setOnClickListener(new OnClickListener() {
		    
			@Override
			public void onClick(View v) {
				Dialog d = 
					new TimePickerDialog(mContext, endTimePickerListener, endHour, endMinute,
						DateFormat.is24HourFormat(mContext));
				d.show();
				
				final CheckBox cbNightEnable = (CheckBox) findViewById(R.id.cbNightDisable);
				if(cbNightEnable.isChecked()) {
		    		cancelAlarms();
		    		cbNightEnable.setChecked(false); 
		    		isSet = false;
		    		SharedPreferences preferences = PreferenceManager
		        			.getDefaultSharedPreferences(mContext); 
		        	SharedPreferences.Editor editor = preferences.edit();
		        	editor.putBoolean("isSet", isSet);
		        	editor.commit();
		    	}
			}
		});
		
		// Fills the start and end text views from the loaded times.
		this.updateTime();
	}
		
	// Check if we are running on a Note2
	private boolean checkForNote2() {
		if(Build.MODEL.contains("T889"))
			return true;
		if(Build.MODEL.contains("605"))
			return true;
		if(Build.MODEL.contains("R950"))
			return true;
		if(Build.MODEL.contains("317"))
			return true;
		if(Build.MODEL.contains("L900"))
			return true;
		if(Build.MODEL.contains("N719"))
			return true;
		if(Build.MODEL.contains("N025"))
			return true;
		if(Build.MODEL.contains("E250"))
			return true;
				
		return false;
	}
	
	/**
	 * Sends the alarm action with mode "on" as an ordered broadcast, so it reaches the same
	 * receivers as the scheduled alarms.
	 */
	private void forceOn() {
		Intent myIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		myIntent.putExtra("mode", "on");
		mContext.sendOrderedBroadcast(myIntent,null);
	}
	
	/**
	 * Same as forceOn with mode "off"; setAlarms uses it when the current time already falls
	 * inside the night window.
	 */
	private void forceOff() {
		Intent myIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		myIntent.putExtra("mode", "off");
		mContext.sendOrderedBroadcast(myIntent,null);
	}
	
	
	//Sets alarms based to next start time and end time
	//But first inspects time mismatch between the two and adjusts mismatch in offset
	//Goal is to adjust for if we are in the window to ensure we set appropriate parameters to start alarms
	private void setAlarms() {
		Intent intent_start = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		Intent intent_end = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		PendingIntent pendingIntent_start;
		PendingIntent pendingIntent_end; 
		AlarmManager alarmManager;
		Calendar calendar_start, calendar_end;
		
		long offset_start = 0;												//Tells us if we should offset by one day
		long offset_end = 0;
		long interval = AlarmManager.INTERVAL_DAY;
		long startTime, stopTime, timeNow;
		
		calendar_start = Calendar.getInstance();
		calendar_end = Calendar.getInstance();
		
		//Set the flags
		intent_start.putExtra("mode", "start");
    	calendar_start.set(Calendar.HOUR_OF_DAY, startHour);
 	   	calendar_start.set(Calendar.MINUTE,startMinute);
 	   	Log.d("start time", calendar_start.toString());
 	   	
 	   	intent_end.putExtra("mode", "end");
 	   	calendar_end.set(Calendar.HOUR_OF_DAY, endHour);
 	   	calendar_end.set(Calendar.MINUTE, endMinute);
 	   	
 	   	startTime=calendar_start.getTimeInMillis();
 	   	stopTime=calendar_end.getTimeInMillis();
 	   	long window = stopTime-startTime;
 	   	timeNow = System.currentTimeMillis();
 	   	
 	   	// Here stopTime is earlier today than startTime.
 	   	if(window<0) {
 	   		// Before today's end time, so still inside the window that began last night.
 	   		if(timeNow<stopTime){
 	   			forceOff();
 	   		} else if (timeNow>startTime) {
 	   			forceOff();
 	   			offset_end = AlarmManager.INTERVAL_DAY;
 	   		} else  {
 	   			offset_end = AlarmManager.INTERVAL_DAY;
 	   		}
 	   	} else if (timeNow>stopTime) {
 	   		offset_start = AlarmManager.INTERVAL_DAY;
 	   		offset_end = AlarmManager.INTERVAL_DAY;
 	   	} else if (timeNow < startTime) {
 	   		offset_start = 0;
 	   		offset_end = 0;
 	   	} else {
 	   		offset_start = 0;
 	   		offset_end = 0;
 	   	}
		
		intent_start.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		intent_end.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		
		// The request codes 787 and 878 keep the two pending intents distinct even though both use
		// the same action; cancelAlarms must use the same codes to find them.
		pendingIntent_start = PendingIntent.getBroadcast(mContext,787,intent_start,PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		pendingIntent_end = PendingIntent.getBroadcast(mContext,878, intent_end,PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		
		alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// Each alarm repeats every INTERVAL_DAY from its first trigger and wakes the device.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar_start.getTimeInMillis()+offset_start, interval, pendingIntent_start);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar_end.getTimeInMillis()+offset_end, interval, pendingIntent_end);
 
    }
	
	//Cancels any set alarms
	private void cancelAlarms() {
		Intent intent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		PendingIntent sender;
		AlarmManager alarmManager;
		
		intent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		//mode not required
		sender = PendingIntent.getBroadcast(mContext, 787, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		
		sender = PendingIntent.getBroadcast(mContext, 878, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		alarmManager.cancel(sender);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		TimePickerDialog dialog = null;
        switch (id) {
        case START_TIME_DIALOG_ID:
            dialog =     	new TimePickerDialog(mContext, startTimePickerListener, startHour, startMinute,
            		DateFormat.is24HourFormat(mContext));  
            	break;
        case END_TIME_DIALOG_ID:
            dialog =     	new TimePickerDialog(mContext, endTimePickerListener, endHour, endMinute,
            		DateFormat.is24HourFormat(mContext));
            break;
        }
        return dialog;
    }
	
	//Refreshes the time shown on the start and end time boxes
	private void updateTime( ) {
        Calendar c;
        TextView tStart = (TextView) findViewById(R.id.txtStart);
		TextView tEnd = (TextView) findViewById(R.id.txtEnd);
		String curTime;
		SimpleDateFormat timeFormat;
		c = Calendar.getInstance();
		
		if(DateFormat.is24HourFormat(mContext)) {
			timeFormat = new SimpleDateFormat("HH:mm");
		} else {
			timeFormat = new SimpleDateFormat("hh:mm aa");
		}
		
		//Set start alarm		
		c.set(Calendar.HOUR_OF_DAY, startHour);
		c.set(Calendar.MINUTE,startMinute);
		curTime = timeFormat.format(c.getTime());
		tStart.setText(curTime);
		
		//Set end alarm
		c.set(Calendar.HOUR_OF_DAY, endHour);
		c.set(Calendar.MINUTE,endMinute);
		curTime = timeFormat.format(c.getTime());
		tEnd.setText(curTime);
	}
	
	private void finishUI() {
		finish();
	}
	
	 @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        Rect dialogBounds = new Rect();
	        getWindow().getDecorView().getHitRect(dialogBounds);
	        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
	            // Tapped outside so we finish the activity
	            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	                finishUI();
	            }
	        }
	        return super.dispatchTouchEvent(ev);
	    }
	 
	 @Override
	    protected void onPause() {
		 super.onPause();
		 finishUI();
	 }
	 
	 @Override
	    protected void onUserLeaveHint() {
	        finishUI();
	    }
	 
	 @Override
	    protected void onDestroy() {
		 // Unbinds through the application context because doStartProx bound through it; the two
		 // calls must use the same context.
		 getApplicationContext().unbindService(mConnection);
		 super.onDestroy();
	 }
	 
	 /**
	  * Binds without BIND_AUTO_CREATE, so a connection is made only if SensorControl is already
	  * running; otherwise mSensorControl stays null.
	  */
	 private void doStartProx() {
			Intent i = new Intent(getApplicationContext(),SensorControl.class);	
			getApplicationContext().bindService(i, mConnection, Context.BIND_ABOVE_CLIENT);
	 }
	 
	 /**
	  * Shows a one-button dialog with the device-admin message; the button only dismisses it.
	  */
	 private void launchAdminNotice() {
		 AlertDialog alertDialog;
		 
		 alertDialog = new AlertDialog.Builder(this).create();
		 alertDialog.setTitle(R.string.ScreenOffOption);
		 alertDialog.setMessage(getResources().getText(R.string.DeviceAdminMsg));
		 alertDialog.setButton("Ok",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			      dialog.dismiss();
			   }
		});
		alertDialog.show();
	 }
	 
	
}
