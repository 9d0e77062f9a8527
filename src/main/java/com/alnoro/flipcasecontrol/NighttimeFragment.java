/*
 * Lets the user pick a nightly start and end time and turn a daily schedule on or off, saving all
 * choices in the default shared preferences. onCreate loads the stored times and flag, and
 * onCreateView wires the checkbox, the two time labels and a navigation arrow. Checking the box
 * cancels any existing alarms, then setAlarms schedules two daily RTC_WAKEUP broadcasts whose
 * "mode" extra is "start" or "end". Unchecking cancels them and broadcasts "on" right away.
 * Picking a new time clears the checkbox, so the user must check it again to schedule the new
 * times.
 */
package com.alnoro.flipcasecontrol;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Nighttime ForceOn
 */
public class NighttimeFragment extends Fragment {

	/**
	 * Hosting activity, set in onCreate; preferences, dialogs, broadcasts and the alarm service
	 * all go through it, so every other method relies on onCreate having run first.
	 */
	private Context mContext;
	/**
	 * Kept so the click handlers and updateTime can look up child views after onCreateView has
	 * returned.
	 */
	private View view; // persists current view
	
	
	// preferences
	private int startHour = 10;
	/**
	 * The hour and minute fields mirror preference keys of the same names; onCreate replaces these
	 * initial values, using 22:00 and 07:00 when nothing is stored.
	 */
	private int startMinute = 0;
	private int endHour = 7;
	private int endMinute = 0;
	/**
	 * Mirrors the checkbox and the "isSet" key; true means setAlarms has scheduled the two daily
	 * alarms.
	 */
	private boolean isSet = false;
	
	//dialog ids
	static final int START_TIME_DIALOG_ID = 112;
	/**
	 * These ids are only looked up by the switch in onCreateDialog.
	 */
	static final int END_TIME_DIALOG_ID = 221;
	
	
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        
        mContext = getActivity();
        
        // load preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // Keys read here must match the keys written by the picker listeners and checkbox handler,
        // or saved values will not load.
        startHour = prefs.getInt("startHour", 22); 
        startMinute = prefs.getInt("startMinute", 0);
        endHour = prefs.getInt("endHour", 7); 
        endMinute = prefs.getInt("endMinute", 0);
        isSet = prefs.getBoolean("isSet", false);     
    } 
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState); 
    } 
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	view = inflater.inflate(R.layout.nighttime_fragment, container, false);
    	
    	
    	
    	View tStart = view.findViewById(R.id.txtStart);
    	View tEnd = view.findViewById(R.id.txtEnd);
    	CheckBox cbNightEnable = (CheckBox) view.findViewById(R.id.cbNightEnable); 
    	View night_left = view.findViewById(R.id.iv_night_left);
    	
    	// The pager belongs to the activity layout, not this fragment, so it is looked up from the
    	// activity; it is final so the arrow listener can capture it.
    	final ViewPager vp = ((ViewPager)getActivity().findViewById(R.id.viewpager)); // find viewPager
    	
    	// restore checkbox state from preferences
    	cbNightEnable.setChecked(isSet); 
    	
    	// checkbox listener
    	cbNightEnable.setOnClickListener(new View.OnClickListener() { 
    		 
			@Override
			public void onClick(View v) {
		    		CheckBox cbNightEnable = (CheckBox) v;

					// Alarms are cancelled before they are set, so re-enabling replaces the
					// earlier schedule instead of adding to it. Unchecking sends "on" at once,
					// because no further "end" alarm will arrive.
					if(cbNightEnable.isChecked()){
						isSet = true;
						cancelAlarms();
						setAlarms();
					} else {
						isSet = false;
						cancelAlarms();
						forceOn(); // force day mode if checkbox unchecked
					}
					
					// save isSet
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
	        		// commit writes synchronously, so the flag is stored before the handler
	        		// returns.
	        		SharedPreferences.Editor editor = prefs.edit(); 
	        		editor.putBoolean("isSet", isSet);        		
	        		editor.commit();
				 
			} 
    		 
    	});
    	// listen for time view press
    	tStart.setOnClickListener(new View.OnClickListener() { 
    		 
			@Override
			public void onClick(View v) {
				// The picker opens at the current values, and the chosen time comes back through
				// startTimePickerListener.
				Dialog d = new TimePickerDialog(mContext,
	                    startTimePickerListener, startHour, startMinute, DateFormat.is24HourFormat(mContext));
				d.show();
				//disable alarm checkbox
				CheckBox cbNightEnable = (CheckBox) view.findViewById(R.id.cbNightEnable);
				// Any pending schedule is dropped while a time is edited. setChecked does not run
				// the click listener, so no "on" broadcast is sent here.
				if (cbNightEnable.isChecked()) {
					cancelAlarms();
					cbNightEnable.setChecked(false);
					isSet = false;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
	        		SharedPreferences.Editor editor = prefs.edit(); 
	        		editor.putBoolean("isSet", isSet);        		
	        		editor.commit(); // save preference
					
				}
				
			} 
    		 
    	});
    	// Same flow as the start label, but for the end time and endTimePickerListener.
    	tEnd.setOnClickListener(new View.OnClickListener() { 
   		 
			@Override
			public void onClick(View v) {
				Dialog d = new TimePickerDialog(mContext,
	                    endTimePickerListener, endHour, endMinute, DateFormat.is24HourFormat(mContext));
				d.show(); 
				//disable alarm checkbox
				CheckBox cbNightEnable = (CheckBox) view.findViewById(R.id.cbNightEnable);
				if (cbNightEnable.isChecked()) {
					cancelAlarms();
					cbNightEnable.setChecked(false);
					isSet = false;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
	        		SharedPreferences.Editor editor = prefs.edit(); 
	        		editor.putBoolean("isSet", isSet);        		
	        		editor.commit(); // save preference
					
				}
				
			} 
    		 
    	});
    	// Fills both labels from the fields loaded in onCreate.
    	updateTime();

    	
    	//nav arrow click listeners
    	night_left.setOnClickListener(new View.OnClickListener() { 
    		 
			@Override
			public void onClick(View v) {
				// Moves the activity's pager to page index 1.
				vp.setCurrentItem(1);
			} 
    		 
    	});
    	
    	return view;
    }


    
    
	  // new time picker listeners
    private TimePickerDialog.OnTimeSetListener startTimePickerListener =  
	        new TimePickerDialog.OnTimeSetListener() { 
	        	// Stores the new start time and refreshes the label; nothing is rescheduled,
	        	// because opening the picker already cleared the schedule.
	        	public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) { 
	                startHour = selectedHour; 
	                startMinute = selectedMinute;		               

	                // save preference
	        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
	        		
	        		SharedPreferences.Editor editor = prefs.edit(); 
	        		editor.putInt("startHour", startHour); 
	        		editor.putInt("startMinute", startMinute); 
	        		editor.commit();

	                
	                // set time display
	                updateTime();

	            } 
	        }; 

    private TimePickerDialog.OnTimeSetListener endTimePickerListener =  
	        new TimePickerDialog.OnTimeSetListener() { 
	        	public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) { 
	                endHour = selectedHour; 
	                endMinute = selectedMinute;	

	                // save preference
	        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
	        		
	        		SharedPreferences.Editor editor = prefs.edit(); 
	        		editor.putInt("endHour", endHour); 
	        		editor.putInt("endMinute", endMinute); 
	        		editor.commit();

	                
	                // set time display
	                updateTime();

	            } 
	        }; 
    
    /* Event triggers for setting alarms */

    private void forceOn() {
	    Intent myIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
	    myIntent.putExtra("mode", "on");
	    
	    // Ordered broadcast with no receiver permission; the listening receiver acts on the "mode"
	    // extra.
	    mContext.sendOrderedBroadcast(myIntent,null);
	}	

    private void forceOff() {
	    Intent myIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
	    myIntent.putExtra("mode", "off");
	    
	    mContext.sendOrderedBroadcast(myIntent,null);
	}	

	// Set alarms to start and stop force on.
	private void setAlarms() {	
	    // Both intents share one action and differ only in the "mode" extra and, below, in their
	    // request codes.
	    Intent start_intent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
	    Intent stop_intent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
	    Calendar calendar_start = Calendar.getInstance();
	    Calendar calendar_stop = Calendar.getInstance();
	    long window; // the span of elapsed time between start and stop (negative if stop before start)
	    long now;
	    long start_offset;
	    long stop_offset;

	    // Handle Start Time
	    start_intent.putExtra("mode", "start");
	    // Only hour and minute are set, so each calendar keeps today's date and the current
	    // seconds.
	    calendar_start.set(Calendar.HOUR_OF_DAY, startHour); 
	    calendar_start.set(Calendar.MINUTE, startMinute);
	    Log.d("start time",calendar_start.toString());
	    
	    // Handle Stop Time
	    stop_intent.putExtra("mode", "end");
	    calendar_stop.set(Calendar.HOUR_OF_DAY, endHour); 
	    calendar_stop.set(Calendar.MINUTE, endMinute);

		// For 22:00 to 07:00, window is 07:00 minus 22:00, which is minus 15 hours and marks a
		// span crossing midnight. For 01:00 to 06:00 it is plus 5 hours.
		window = calendar_stop.getTimeInMillis() - calendar_start.getTimeInMillis();
		now = System.currentTimeMillis();
        
		// These if statements handle when the stop -> start time occurs over midnight
        // these offsets help make sure alarm triggers
		if (window < 0) { // start occurs over midnight
			// Example 03:00 with 22:00–07:00: "off" is sent now, the stop alarm fires at 07:00
			// today and the start alarm at 22:00 today.
			if ( now < calendar_stop.getTimeInMillis() ) { // before stop occurs (today)
				forceOff(); // force off to be safe
				start_offset = 0;
				stop_offset = 0;
			} else if ( now > calendar_start.getTimeInMillis()) { // after start occurs (today)
				forceOff(); // force off to be safe
				start_offset = 0;
				// At 23:00 with 22:00–07:00, the stop alarm moves to 07:00 tomorrow, while the
				// start alarm at 22:00 today is already past.
				stop_offset = AlarmManager.INTERVAL_DAY; // adjusts alarm time to next day
			} else { // between end & start times
				// Example 12:00 with 22:00–07:00: start at 22:00 today, stop at 07:00 tomorrow.
				start_offset = 0;
				stop_offset = AlarmManager.INTERVAL_DAY;
			}

		} else { // before midnight
			// Example 08:00 with 01:00–06:00: both times have passed today, so both alarms move to
			// tomorrow.
			if (now > calendar_stop.getTimeInMillis()) {// after stop occurs (today)
				start_offset = AlarmManager.INTERVAL_DAY;
				stop_offset = AlarmManager.INTERVAL_DAY; // adjust both alarms to start tomorrow
			} else if ( now < calendar_start.getTimeInMillis() ) { // before start occurs (today)
				start_offset = 0;
				stop_offset = 0;
			} else { // between start & stop times
				// Here the start time is already past; AlarmManager delivers a repeating alarm
				// whose first trigger is in the past right away, then daily.
				start_offset = 0;
				stop_offset = 0;
			}
		}
		
		start_intent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		stop_intent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		// Separate request codes (787 and 878) keep two distinct pending intents for the same
		// action; FLAG_UPDATE_CURRENT replaces their extras with the ones set above.
		PendingIntent startPendingIntent = PendingIntent.getBroadcast(mContext, 787, start_intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
	    PendingIntent stopPendingIntent = PendingIntent.getBroadcast(mContext, 878, stop_intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);		
	    AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	    // Each alarm repeats every INTERVAL_DAY from its first trigger and wakes the device.
	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar_start.getTimeInMillis()+start_offset, AlarmManager.INTERVAL_DAY, startPendingIntent);
	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar_stop.getTimeInMillis()+stop_offset, AlarmManager.INTERVAL_DAY, stopPendingIntent);

	}

	/**
	 * Pending intents match on action and request code and ignore extras, so one extra-less intent
	 * with codes 787 and 878 finds both alarms from setAlarms.
	 */
	private void cancelAlarms() {
		// get pending so that matching alarms can be cancelled
		Intent myIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
	    myIntent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 787, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);	
	    AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);

	    pendingIntent = PendingIntent.getBroadcast(mContext, 878, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);	
	    alarmManager.cancel(pendingIntent);
	}
	
	/**
	 * Maps START_TIME_DIALOG_ID and END_TIME_DIALOG_ID to pickers seeded with the current fields;
	 * any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog d = null; 
	    switch (id) { 
	        case NighttimeFragment.START_TIME_DIALOG_ID: 
	            d =  new TimePickerDialog(mContext,
                        startTimePickerListener, startHour, startMinute, DateFormat.is24HourFormat(mContext));
	            break;
	         
	       case NighttimeFragment.END_TIME_DIALOG_ID: 
	            d =  new TimePickerDialog(mContext,
	                        endTimePickerListener, endHour, endMinute, DateFormat.is24HourFormat(mContext));
	            break;
	    } 
	    return d; 
	} 

	/**
	 * Reads from view, so it can only run after onCreateView has inflated the layout.
	 */
	private void updateTime() { 
	        TextView tStart = (TextView) view.findViewById(R.id.txtStart);
	        TextView tEnd = (TextView) view.findViewById(R.id.txtEnd);
	        Calendar c = Calendar.getInstance();
	        
	    	SimpleDateFormat timeFormat;
	    	if (DateFormat.is24HourFormat(mContext)) {
	    		// 22:05 shows as "22:05" in 24-hour mode and as "10:05 PM" (in an English locale)
	    		// otherwise.
	    		timeFormat = new SimpleDateFormat("HH:mm");
	    	} else {
	    		timeFormat = new SimpleDateFormat("hh:mm aa");
	    	}
	    	
	        c.set(Calendar.HOUR_OF_DAY, startHour); 
	        c.set(Calendar.MINUTE, startMinute);
	        String curTime = timeFormat.format(c.getTime());
	        tStart.setText(curTime);

	        // The same calendar is reused; only hour and minute change between the two labels.
	        c.set(Calendar.HOUR_OF_DAY, endHour); 
	        c.set(Calendar.MINUTE, endMinute);
	        curTime = timeFormat.format(c.getTime());
	        tEnd.setText(curTime);
	} 
	

	    
}
