/*
 * Watches the proximity and light sensors and switches the screen off when the proximity sensor
 * reports near and back on when it reports far. In the default mode the light sensor listens while
 * the screen is on, and darkness lasting past a grace window starts the proximity listener. Its
 * near/far changes schedule Timer tasks that call screenOff or screenOn. Screen off uses
 * device-admin lockNow when active, otherwise it swaps the system screen timeout for short_timeout
 * and writes the saved value back on screen on. Sensor callbacks run on a HandlerThread and Timer
 * tasks on their own threads, all sharing these fields. setup must run first, since later methods
 * rely on the manager, timers and handler it creates.
 */
package com.alnoro.flipcasecontrol;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound clients reach this instance through MyBinder; onStartCommand calls setup only while
 * isRunning is still false, so repeated start commands reuse the same listeners and timers.
 */
public class SensorControl extends Service implements SensorEventListener 
{
	//Variables
	private final IBinder mBinder = new MyBinder();
	/**
	 * While true, announceCode broadcasts nothing and opens no dead zone.
	 */
	private boolean phoneBusy = false;
	Handler handler = null;
	/**
	 * Assigned by the toast thread started in setup once its looper is prepared; makeToast posts
	 * to it.
	 */
	Handler sHandler = null;
	/**
	 * Sensor listeners are registered with this thread's handler, so onSensorChanged runs on it
	 * rather than on the main thread.
	 */
	SensorDataThread sdt = null;
	private boolean isPro = false;
	private boolean isTesting = false;
	
	/**
	 * When true, screenOff and the check tasks post diagnostic toasts through makeToast.
	 */
	private boolean isDebugging = false;
	
	//User changeable vars
	boolean notifyMode = true;
	/**
	 * Delays in ms before processTaskOpen and processTaskClose run after a far or near edge in
	 * pre-V2 mode.
	 */
	int window_open = 300;
	int window_close = 500;
	int touch_timeout = 250;
	/**
	 * Timeout in ms written to system settings to force the screen off; a saved timeout equal to
	 * this is treated as left over and replaced by 30000.
	 */
	int short_timeout = 1000;
	
	//State vars
	int count = 0;
	int error_code = 0;
	
	//Tunable Variables
	int window = 500;
	/**
	 * Delay in ms between announceCode and deadzoneTask, during which mode 3 ignores proximity
	 * events.
	 */
	int deadzone = 400;
	/**
	 * Delay in ms before processTaskExtra when three or more edges arrived within one window.
	 */
	int extra = 1500;
	/**
	 * screenOff acquires the wake lock only when this is a multiple of three; both screen
	 * broadcasts reset it to 0.
	 */
	int screenOffTryCount = 0;
	int window_prox = 750;
	int extra_prox = 500;
	int window_light = 900;
	int extra_light = 800;
	int lightIndex = 0;
	int lightIndex2 = 0;
	/**
	 * Light sampling period in microseconds passed to registerListener, so 200000 asks for a
	 * reading about every 0.2 s.
	 */
	int lightRate = 200000;
	boolean check_near = false;
	Timer screenOffTimer = new Timer();
	Timer screenOnTimer = new Timer();
	int proxIndex = 0;
	/**
	 * True while startProxListener has the proximity listener registered; in V2 mode a proximity
	 * event arriving while this is false unregisters the listener.
	 */
	boolean prox_active = false;
	boolean app_screenOn = false;
	/**
	 * Marks that this service turned the screen off; a far reading then re-arms proxTimer, and the
	 * first dark reading skips the grace timer. Cleared on each screen-on broadcast.
	 */
	boolean app_screenOff = false;
	Timer proxTimer = new Timer();
	/**
	 * Set once light stays dark for a while; proxTimerTask then keeps the proximity listener on
	 * after a far reading instead of switching back to light.
	 */
	boolean darkMode = false;
	boolean sensor_on = true;
	/**
	 * Latest lux reading; each listener start or stop resets it to 1000 so an old dark value
	 * cannot satisfy the light_limit test in screenToggle or processTaskExtra.
	 */
	float light_value = 1000f;
	float light_limit = 3f;
	
	/**
	 * Change in the accelerometer's first axis between consecutive events, and below it the
	 * largest absolute change seen.
	 */
	float acceleration_delta = 0.0f;
	float acceleration_last = 0.0f;
	float acceleration_limit = 0.2f;
	float acceleration_delta_max = 0.0f;
	
	/**
	 * While true, mode 3 ignores proximity events; announceCode sets it and deadzoneTask clears
	 * it.
	 */
	boolean dead = false;
	boolean ignore = false;
	boolean pause = false;
	boolean prox_first = false;
	boolean cal_mode = false;
	boolean no_prox = false;
	/**
	 * A value of -1 means not calibrated; getCalStatus needs both values set, different and not
	 * above 300000000 to choose mode 1.
	 */
	float sensor_far = -1f;
	float sensor_near = -1f;
	/**
	 * Previous reading in mode 0; starting at -100 means a first non-negative reading is only
	 * taken as near if it exceeds 300000000.
	 */
	float sensor_last = -100f;
	long sensor_time0 = 0;
	long sensor_time1 = 0;
	float default_far = 5f;
	float default_near = 0f;
	float near = 0f;
	float far = 5f;
	/**
	 * Current state, true after near and false after far; screenOn and screenOff test it again
	 * before acting, so a reading that reverses the state voids a pending switch.
	 */
	boolean near_event = false;
	boolean process_near = false;
	/**
	 * The user's screen-off timeout in ms, saved before short_timeout replaces it and written back
	 * when the screen comes on.
	 */
	int screenTimeout = 30000;
	/**
	 * 0 learns near and far from raw readings, 1 compares against stored near and far values, 3
	 * treats any reading below 5 or above 1000 as near.
	 */
	int proxMode = 0;
	boolean isRunning = false;
	boolean UIinFront = false;
	float[] history = new float[10];
	int hisIndex = 0;
	/**
	 * When true, each proximity event broadcasts its near/far state and mode 3 schedules no
	 * gesture task.
	 */
	boolean sensorTest = false;
	boolean useLight = true;
	boolean landscapeDisable = false;
	/**
	 * When true, a screen-off arms an alarm that stops sensing after limitedScreenOnTimeout
	 * minutes, and setup leaves proximity off while the screen is off.
	 */
	boolean limitedScreenOn = false;
	boolean longTimeout = false;
	int limitedScreenOnTimeout = 5;
	int startHour,startMinute;
	int endHour,endMinute;
	/**
	 * Selects the proximity-only path with processTaskOpen/Close timers instead of the
	 * light-then-proximity path.
	 */
	boolean preV2Mode = false;
	boolean isNote2 = false;
	/**
	 * Light and proximity events are handled only while this is CALL_STATE_IDLE, so ringing or an
	 * active call suspends screen switching.
	 */
	private int phoneState = 0;
	/**
	 * Light readings at or below this many lux count as dark.
	 */
	private int lightThreshold = 3;
	RollingAvg lightAvg = new RollingAvg(10);
	
	Context mContext;
	SensorManager mySensorManager;
	Sensor myProximitySensor;
	Sensor myLightSensor;
	Timer timer;
	Timer timer_near;
	Timer timer_touch_timeout;
	Timer timer_touch_timeout_note2;
	Timer LightTimer;
	Timer ProxTimer;
	PowerManager pm;
	/**
	 * Dim wake lock that also wakes the screen; it is not reference counted, so one release frees
	 * it however many acquires came before.
	 */
	PowerManager.WakeLock screenLock;
	ComponentName demoDeviceAdmin;
	DevicePolicyManager devicePolicyManager;
	static final int ACTIVATION_REQUEST = 223;
	private ScreenStateListener mScreenStateReceiver;
	/**
	 * Id of the foreground notification, also passed to setNumber.
	 */
	private static int NOTIFICATION_ID = 111199;


    /**
     * Keys and action for the local broadcasts. CODE carries count or a marker: -99 starts the
     * dead zone, -100 ends it, -200 is near and -201 is far.
     */
    public static final String CODE = "com.AlnoRo.WaveControl.ProximityControl.CODE";//Increment code
    public static final String ERROR_CODE = "com.AlnoRo.WaveControl.ProximityControl.ERROR_CODE";//Error code
    public static final String CODE_UPDATE = "com.AlnoRo.WaveControl.ProximityControl.CODE_UPDATE";//Keyword 
    public static final String NEAR_EVENT = "com.AlnoRo.WaveControl.ProximityControl.NEAR_EVENT";//Is near event triggered
    public static final String ENABLE_FLAG = "com.AlnoRo.WaveControl.ProximityControl.ENABLE_FLAG";//Enable services
							   
    
 	/**
 	 * Returns 2 after tearing down when the trial has run out, otherwise 1; an intent with the
 	 * boot extra also posts the notification.
 	 */
 	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int temp;
		super.onStartCommand(intent, flags, startId);
		
		//******PRO VERSION FLAG*******
		if("Full".equals("Full")){
    		isPro = true;
    	}
		
		// On expiry destroy only runs if setup had already set isRunning, because onDestroy checks
		// that flag.
		if(!isPro && checkTrialExpired()){
			onDestroy();
			temp = 2;
		}
		else{
			if(!isRunning){
				setup();
			}
			isRunning = true;
			if(intent != null && intent.getBooleanExtra("boot", false)){
				updateIcon(pause);
			}
			temp = 1;
		}
    	
    	return temp;
	}
 	
 	
 	/**
 	 * Builds a text block with the device, whichever sensors exist, near and far bounds and the
 	 * ten history values; the proximity-only branch also shows proxMode.
 	 */
 	public String getSensorInfo(){
 		String temp = new String();
 		if(myProximitySensor == null){
 			temp = Build.MANUFACTURER + ", " +
	 				Build.MODEL + "\n" +
	 				myLightSensor.getVendor() + ", " +
	 				myLightSensor.getName() + ", " +
	 				myLightSensor.getVersion() + "\n" +
	 				Float.toString(near) + " " + Float.toString(far) + "\n\n";
 		}
 		else if(myLightSensor == null){
 			temp = Build.MANUFACTURER + ", " +
	 				Build.MODEL + "\n" +
	 				myProximitySensor.getVendor() + ", " +
	 				myProximitySensor.getName() + ", " +
	 				myProximitySensor.getVersion() + "\n" +
	 				Float.toString(near) + " " + Float.toString(far) + "\n" +
	 				"Mode: " + Integer.toString(proxMode) + "\n\n" ;
 		}
 		else{
	 		temp = Build.MANUFACTURER + ", " +
	 				Build.MODEL + "\n" +
	 				myProximitySensor.getVendor() + ", " +
	 				myProximitySensor.getName() + ", " +
	 				myProximitySensor.getVersion() + "\n" +
	 				myLightSensor.getVendor() + ", " +
	 				myLightSensor.getName() + ", " +
	 				myLightSensor.getVersion() + "\n" +
	 				Float.toString(near) + " " + Float.toString(far) + "\n\n";
 		}
 		
 		for(int i=0;i<10;i++){
 			temp = temp + Float.toString(history[i]) + ",";
 		}
 		
 		return temp;
 	}
 	
 	/**
 	 * getCalStatus first picks the mode from the stored calibration, then exact model matches
 	 * override near, far, proxMode and window. Because this runs after the preferences load in
 	 * setup, these overrides win over stored values.
 	 */
 	private void setModelMode(){
 		
 		getCalStatus();

 		//Models with known sensor quirks
 		if(("HTC ONE X").equalsIgnoreCase(Build.MODEL)){
 			useLight = false;
 		}
 
 		//5 cm window
 		if(("GT-N7000").equalsIgnoreCase(Build.MODEL)){
	 		sensor_near = 0f;
	 		sensor_far = 5f;
	 		proxMode = 1;
 		}
 		
 		//9 cm window
 		if(("ADR6400L").equalsIgnoreCase(Build.MODEL)){
	 		sensor_near = 0f;
	 		sensor_far = 9f;
	 		proxMode = 1;
	 		window = 650;
 		}
 		
 		//9 cm far, any near
 		if(("ADR6425LVW").equalsIgnoreCase(Build.MODEL)){
	 		sensor_far = 9f;
	 		sensor_near = -1f;
	 		proxMode = 3;
	 		window = 750;
 		}
 		
 		
 	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Runs on the sensor thread; accelerometer events are handled even during a call, the other
	 * two sensors only while idle.
	 */
	public void onSensorChanged(SensorEvent event) {
		
		if(event.sensor.getType() == Sensor.TYPE_PROXIMITY && phoneState == TelephonyManager.CALL_STATE_IDLE){
			proxIndex++;
			
			switch(proxMode){
			
			// Learns the bounds: a reading lower than the last becomes near, otherwise far. E.g.
			// readings 5 then 0 store far 5, then near 0, and getCalStatus switches to mode 1
			// since both are set and differ. For one manufacturer readings above 9 are skipped.
			case 0://Use sensor_far, and sensor_near. OLD
				
				//Samsung only has Near/Far mode
				if(("Samsung").equalsIgnoreCase(Build.MANUFACTURER)){
					
					//Ignore values above 9
					if(event.values[0]>9f){
						
					}
					else if(event.values[0] < sensor_last){
						sensor_near = event.values[0];
						sensor_last = event.values[0];
					}
					else {
						sensor_far = event.values[0];
						sensor_last = event.values[0];
					}
				}
				else if(event.values[0] < sensor_last || event.values[0] > 300000000f){
					sensor_near = event.values[0];
					sensor_last = event.values[0];
				}
				else if(event.values[0] > 100f && event.values[0] < 200000000f){
					//Ignore values in this range
				}	
				else {
					sensor_far = event.values[0];
					sensor_last = event.values[0];
				}
				getCalStatus();
				break;
				
			// Readings are matched to the stored bounds by exact float equality; any other value
			// changes nothing.
			case 1://Use sensor_far, and sensor_near
				if(!preV2Mode){
					
					// Each near reading restarts proxTimer, so proxTimerTask acts window ms after
					// the last change. A far reading cancels it and reschedules only if this
					// service turned the screen off, so that the task can turn it back on.
					if(prox_active){
						if(landscapeDisable && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							break;	
						}
						else if(event.values[0] == sensor_near){
							proxTimer.cancel();
							proxTimer.purge();
							proxTimer = new Timer();
							proxTimer.schedule(new proxTimerTask(), window);
							near_event = true;
							break;
						}
						else if (event.values[0] == sensor_far){
							proxTimer.cancel();
							proxTimer.purge();
							if(app_screenOff){
								proxTimer = new Timer();
								proxTimer.schedule(new proxTimerTask(), window);
							}
							near_event = false;
							break;
						}
					}
					else{
						stopProxListener();
						check_near = true;
						break;
					}
				}
				else{//Pre-V2 mode
				
					// A near reading counts only when the state was far and a far reading only
					// when it was near, so repeated equal readings do not reschedule. Each
					// accepted edge replaces the pending open or close task. In landscape with
					// landscapeDisable the reading is dropped and near_event keeps its value.
					if(event.values[0] == sensor_near && !near_event){
						
						if(landscapeDisable){
							if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
								timer_near.cancel();
								timer_near.purge();
								timer_near = new Timer();
								timer_near.schedule(new processTaskClose(), window_close);
								count++;
								near_event = true;
							}
							
							break;
						}
						else{
							timer_near.cancel();
							timer_near.purge();
							timer_near = new Timer();
							timer_near.schedule(new processTaskClose(), window_close);
							count++;
							near_event = true;
							break;
						}
					}
					else if (event.values[0] == sensor_far && near_event){
						
						if(landscapeDisable){
							if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
								timer_near.cancel();
								timer_near.purge();
								timer_near = new Timer();
								timer_near.schedule(new processTaskOpen(), window_open);
								count++;
								near_event = false;
							}	
							break;
						}
						else{
							timer_near.cancel();
							timer_near.purge();
							timer_near = new Timer();
							timer_near.schedule(new processTaskOpen(), window_open);
							count++;
							near_event = false;
						}	
					}
							
				}
				break;
			
			// count counts edges. The first near edge makes it 1 and schedules processTaskHTC
			// after window ms; later edges in that window raise it. E.g. near, far, near gives 3,
			// which processTaskHTC hands to processTaskExtra. A far edge while count is 0 does not
			// count.
			case 3://Use sensor_far only. For garbage "near" values like < 5 or > 1000.
				
				if(!dead){
					
					if((event.values[0] < 5f || event.values[0] > 1000f) && !near_event){
						count++;
						near_event = true;
					}
					else{
						if(near_event){
							if(count > 0){
								count++;
							}
							near_event = false;
						}
					}

					if(!sensorTest){
						if(count == 1){
							timer = new Timer();
							timer.schedule(new processTaskHTC(), window);
						}
					}
				}
				break;
			
			default: break;
			}
			
			// In test mode every proximity event reports the current state and clears count, so no
			// gesture builds up.
			if(sensorTest){
				announceNearFar();
			}
		}

				
		if (event.sensor.getType() == Sensor.TYPE_LIGHT && phoneState == TelephonyManager.CALL_STATE_IDLE){
			// In pre-V2 mode light events only unregister the light listener.
			if(preV2Mode){
				stopLightListener();
			}
			else{
				light_value = event.values[0];
				// The first dark reading starts a grace timer of window ms that starts proximity.
				// After that every 30th consecutive dark reading sets darkMode and starts it
				// again, about every 6 s at 0.2 s sampling. If this service turned the screen off,
				// the first reading takes the second branch at once, since 0 % 30 is 0.
				if((event.values[0] <= lightThreshold)){
					if(lightIndex == 0 && !app_screenOff){
						//first for grace period
						darkMode = false;
						LightTimer = new Timer();
						LightTimer.schedule(new lightTimerTask(), window);
					}
					else if(lightIndex % 30 == 0){
						darkMode = true;
						startProxListener();
					}
					lightIndex2 = 0;
					lightIndex++;
				}
				else {//If light level high
					darkMode = false;
					lightIndex = 0;
						check_near = true;
						LightTimer.cancel();
						LightTimer.purge();
						lightIndex2++;
						if(lightIndex2 > 10 && !pm.isScreenOn()){
							check_near = false;
							startProxListener();
						}
				}
			}
								
		}
		
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			
			// Stores the change from the previous sample before replacing it; the first event
			// measures against 0.
			acceleration_delta = acceleration_last - event.values[0];
			acceleration_last = event.values[0];
			
			if(Math.abs(acceleration_delta) > acceleration_delta_max){
				acceleration_delta_max = Math.abs(acceleration_delta);
			}
			
		}
	}
	
	
	
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void setPreV2Mode(boolean temp){
		preV2Mode = temp;
	}
	
	public void setLimitedScreenOnTimeout(int temp){
		limitedScreenOnTimeout = temp;
	}
	
	public void setLimitedScreenOn(boolean temp){
		limitedScreenOn = temp;
	}
	
	public void setUIinFront(boolean temp){
		UIinFront = temp;
	}
	
	public void setIsPro(boolean temp){
		isPro = temp;
	}
	
	public boolean isRunning(){
		return isRunning;
	}
	
	public void setDead(boolean temp){
		dead = temp;
	}
	
	public void setCloseWindow(int temp){
		window = temp;
	}
	
	public void setTouch_timeout(int temp){
		touch_timeout = temp;
	}
	
	public void setUseLight(boolean temp){
		useLight = temp;
	}
	
	public void setLandscapeDisable(boolean temp){
		landscapeDisable = temp;
	}
	
	public void setSensorTest(boolean temp){
		sensorTest = temp;
	}
	
	public boolean getSensorTest(){
		return sensorTest;
	}
	
	/**
	 * Sets proxMode as a side effect, 1 when both bounds are usable and 0 otherwise, and returns
	 * whether mode 1 was chosen.
	 */
	public boolean getCalStatus(){
		
		boolean temp = true;
		
		if(sensor_near != -1f && sensor_far != -1f && !(sensor_far > 300000000f) && !(sensor_near > 300000000f) 
    			&& sensor_near != sensor_far){
			proxMode = 1;
		}
		else {
			proxMode = 0;
			temp = false;
		}
		
		return temp;
	}
	
	public boolean getCalMode(){
		return cal_mode;
	}
	
	public float getSensorNear(){
		return sensor_near;
	}
	
	public float getSensorFar(){
		return sensor_far;
	}
	
	public void setSensorNear(float val){
		sensor_near = val;
	}
	
	public void setSensorFar(float val){
		sensor_far = val;
	}
	
	
	
	/**
	 * Order matters: the sensor thread and its handler exist before any listener registers, since
	 * registration passes sdt.mThreadHandler. The timers are created before the listeners start,
	 * and calibration loads before setModelMode.
	 */
	public void setup(){
		
		//Vars
	 	mContext = this;
	 	
	 	isRunning = true;
	 	
	 	pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	 	mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
 	 	myProximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
 	 	myLightSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
 	 	
 	 	//Receivers
 	 	IntentFilter mFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenStateReceiver = new ScreenStateListener();  
		registerReceiver(mScreenStateReceiver, mFilter);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			registerReceiver(receiver, filter);
		}
		
		//Phone state listener -- To detect on phone calls / ringing
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
 	 	
 	 	//Create thread for sensor updates
 	 	sdt = new SensorDataThread(this);
 	 	sdt.start();
 	 	// Attached after start because getLooper waits until the thread has created its looper.
 	 	sdt.mThreadHandler = new Handler(sdt.getLooper(), sdt);
 	 	
 	 	//Create thread for service toasts
 	 	Thread sThread = new Thread(){
			Object sync = new Object();
			 
			@Override
			public void run() {
				Looper.prepare();
				sHandler = new Handler();
				Looper.loop();
			}
		};
		sThread.start();
		
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        demoDeviceAdmin = new ComponentName(this, MyDeviceAdminReceiver.class);			
		ContentResolver cr = getContentResolver();
		
		//Set vars
		screenTimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		// A saved timeout equal to short_timeout is left over from a forced screen off, so 30000
		// ms is written back instead.
		if(this.screenTimeout == short_timeout){
			Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,30000);
			screenTimeout = 30000;
		}
		screenLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        screenLock.setReferenceCounted(false);
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sensor_near = preferences.getFloat("sensor_near", -1f);
        sensor_far = preferences.getFloat("sensor_far", -1f);
        this.useLight = preferences.getBoolean("light", true);
        notifyMode = preferences.getBoolean("notifyMode", true);
        landscapeDisable = preferences.getBoolean("landscapeDisable", false);
        longTimeout = preferences.getBoolean("longTimeout", false);
        limitedScreenOn = preferences.getBoolean("limitedScreenOn", false);
        limitedScreenOnTimeout = preferences.getInt("limitedScreenOnTimeout", 5);
        setModelMode();
        // Applied after the model overrides, so a long timeout always sets window to 3000 ms.
        if(longTimeout){
        	window = 3000;
        }
        
        // Matching models get a longer touch timeout, no light sensor and forced pre-V2 mode,
        // ignoring the stored preference.
        if(checkForNote2()){
        	this.touch_timeout = 3000;
        	useLight = false;
        	isNote2 = true;
        	preV2Mode = true;
        }
        else{
        	preV2Mode = preferences.getBoolean("preV2Mode", false);
        }
        
        //Timers
        LightTimer = new Timer(); 
        proxTimer = new Timer();
        timer_near = new Timer();
        // Pre-V2 mode starts on proximity, otherwise light when the screen is on, or proximity
        // when it is off unless limitedScreenOn.
        if(preV2Mode){
        	startProxListener();
        	stopLightListener();
        }
        else if(pm.isScreenOn()){
 	 		startLightListener();
 	 	}
 	 	else {
 	 		if(!limitedScreenOn){
 	 			startProxListener();
 	 		}
 	 	}
 	 
        // Quiet hours default to 22:00 to 07:00 when isSet is stored but the times are not.
        if(preferences.getBoolean("isSet", false)){
        	startHour = preferences.getInt("startHour", 22);
			startMinute = preferences.getInt("startMinute", 0);
			endHour = preferences.getInt("endHour", 7);
			endMinute = preferences.getInt("endMinute", 0);
			setAlarms();
        }
	}
	
	
	
	
	
	/**
	 * Turning it off while the screen is off leaves proximity running; the next screen-on
	 * broadcast switches to light.
	 */
	public void preV2ModeToggle(boolean on){
		preV2Mode = on;
		if(on){
			 stopLightListener();
			 startProxListener();
		}
		else{
			if(pm.isScreenOn()){
				stopProxListener();
				startLightListener();
			}
		}
	}
 	
	/**
	 * Schedules two daily alarms on today's calendar: start sends mode start, which stops sensing,
	 * and end sends mode end, which restarts it. A negative window means the quiet period crosses
	 * midnight, and offsets push an alarm whose time already passed to the next day.
	 */
	private void setAlarms(){
		Intent startIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		Intent stopIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		
		long start_offset = 0;
		long stop_offset = 0; 
		 
		Calendar calendar_start = Calendar.getInstance();
		Calendar calendar_stop = Calendar.getInstance();
		
		startIntent.putExtra("mode", "start");
		calendar_start.set(Calendar.HOUR_OF_DAY, startHour);
		calendar_start.set(Calendar.MINUTE, startMinute);
		
		stopIntent.putExtra("mode", "end");
		calendar_stop.set(Calendar.HOUR_OF_DAY, endHour);
		calendar_stop.set(Calendar.MINUTE, endMinute);
		
		long window = calendar_stop.getTimeInMillis() - calendar_start.getTimeInMillis();
		long now = System.currentTimeMillis();
		long delay = AlarmManager.INTERVAL_DAY;
		
		// With start 22:00 and end 07:00: at 03:00 sensing stops and both alarms keep today's
		// times; at 23:00 sensing stops and the end alarm moves to tomorrow; at 12:00 only the end
		// alarm moves.
		if(window < 0){
			if(now < calendar_stop.getTimeInMillis()){
				stopListener();
			}
			else if(now > calendar_start.getTimeInMillis()){
				stopListener();
				stop_offset = delay;
			}
			else{
				stop_offset = delay;
			}
		}
		else{
			// The quiet period is already over today, so both alarms start tomorrow, one day
			// later.
			if(now > calendar_stop.getTimeInMillis()){
				start_offset = delay;
				stop_offset = delay;
			}
			else if(now < calendar_start.getTimeInMillis()){
				
			}
			else{
				
			}
		}
		
		startIntent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		stopIntent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		
        //assign tasks to broadcast receiver when alarm executes
        PendingIntent startPendingIntent = PendingIntent.getBroadcast( this, 787, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast( this, 878, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar_start.getTimeInMillis() + start_offset , delay, startPendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar_stop.getTimeInMillis() + stop_offset, delay, stopPendingIntent );
	}
	
	/**
	 * Mode start stops sensing and end restarts it. Mode off also nulls mySensorManager, which
	 * turns the listener methods into no-ops until on or a screen-on in limitedScreenOn mode
	 * restores it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if("com.AlnoRo.FlipCaseControl.ALARM_FIRE".equals(intent.getAction()))
			{
				String action = intent.getStringExtra("mode");
				if("start".equalsIgnoreCase(action)){
					stopListener();
				}
				if("end".equalsIgnoreCase(action)){
					startListener();
				}
				if("off".equalsIgnoreCase(action)){
					stopListener();
					mySensorManager = null;
				}
				if("on".equalsIgnoreCase(action)){
					mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
					startListener();
				}
			}
		}
	};
	
	/**
	 * Broadcasts the edge count, then opens a dead zone: dead blocks mode 3 for deadzone ms, and
	 * count is set to -99 and sent again to mark the start. The first send uses a copy so it keeps
	 * the original count after the intent is changed.
	 */
	private void announceCode(){
	    final Intent intent = new Intent(CODE_UPDATE);
	    intent.putExtra(CODE, count);
	    intent.putExtra(ERROR_CODE, error_code);
	    intent.putExtra(NEAR_EVENT, near_event);
	    if(!phoneBusy){
		    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(intent));
		
		    //Reset count
		    Timer timer = new Timer();
		    timer.schedule(new deadzoneTask(), deadzone);
		    dead = true;
		
		    //announce start of dead zone
		    count = -99;
		    intent.putExtra(CODE, count);
		    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    }
	}
	
	/**
	 * Clears count so test readings never add up to a gesture.
	 */
	private void announceNearFar(){
	    final Intent intent = new Intent(CODE_UPDATE);
	    count = 0;
	    if(near_event){
	    	intent.putExtra(CODE, -200);
	    }
	    else{
	    	intent.putExtra(CODE, -201);
	    }
	    intent.putExtra(ERROR_CODE, error_code);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void disable(){
	    stopListener();
	}
	
	/**
	 * With the screen on, prox_active is cleared so V2 mode waits for darkness on the light
	 * listener; with it off, proximity listens at once.
	 */
	public void enable(){
		if (pm.isScreenOn()){
	    	prox_active = false;
	    	if(preV2Mode){
	    		startProxListener();
	    	}
	    	else{
	    		startLightListener();
	    	}
	    }
		else{
	    	prox_active = true;
	    	startProxListener();
	    }
	}
	
	/**
	 * pause drives the notification text and icon; sensor_on is what getSensor_on reports.
	 */
	public void enable_disable_sensor(boolean state){
		if(state){
			enable();
			pause = false;
			sensor_on = true;
		}
		else{
			disable();
			pause = true;
			sensor_on = false;
		}
		updateIcon(pause);
	}
	
	/**
	 * Rebuilds the notification on every call. With notifyMode the service stays in the foreground
	 * with it; otherwise it enters the foreground and at once leaves it with removal, so no
	 * notification stays.
	 */
	private void updateIcon(boolean paused){
		
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence tickerText = null;
		int icon;
		
		if(paused){
			tickerText = "Flip Case Control " + getString(R.string.Disabled);
			icon = R.drawable.status_bar_dis;
		}
		else{
			tickerText = "Flip Case Control " + getString(R.string.Enabled);
			icon = R.drawable.status_bar;
		}
		
		//Setup notification
		long when = System.currentTimeMillis();
		NotificationManager mNotificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Context tContext = getApplicationContext();
		CharSequence contentTitle = "Flip Case Control";
		CharSequence contentText = getString(R.string.TapToReLaunch);
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(tContext, UIActivity.class);
		notificationIntent.setComponent(cn);
		notificationIntent.putExtra("com.AlnoRo.FlipCaseControl.isPro", isPro);
		PendingIntent contentIntent = PendingIntent.getActivity(tContext, 0, notificationIntent, 0);
		
		NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this)
			        .setAutoCancel(false)
			        .setTicker(tickerText)
			        .setContentTitle(contentTitle)
			        .setContentText(contentText)
			        .setSmallIcon(icon)
			        .setContentIntent(contentIntent)
			        .setOngoing(true)
			        .setNumber(NOTIFICATION_ID);
					
		Notification notification = mBuilder.build();
		
	    mNotificationManager.cancel(NOTIFICATION_ID);
		
		if(notifyMode){	
			stopForeground(true);
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			startForeground(NOTIFICATION_ID, notification);
		}
		else{
			stopForeground(true);
			startForeground(NOTIFICATION_ID, notification);
			stopForeground(true);
		}
	}
	
	public boolean getSensor_on(){
	    return sensor_on;
	}
	
	/**
	 * Unregisters every sensor in one call; the toast appears only while the screen is on.
	 */
	public void stopListener(){
		if(mySensorManager != null){
			mySensorManager.unregisterListener(this);
			if(pm.isScreenOn()){
		        CharSequence text = "Flip Case Control: Sensor Off";
		        int duration = Toast.LENGTH_LONG;
		        Toast toast2 = Toast.makeText(this, text, duration);
		        toast2.show();
			}
	      }
	}
	
	/**
	 * Proximity is unregistered too, so only the light listener remains.
	 */
	public void refreshListener(){
	    if(mySensorManager != null){
		    mySensorManager.unregisterListener(this);
		    startLightListener();
	    }
	}
	
	public void startListener(){
		if(mySensorManager != null){
			enable();
			CharSequence text = "Flip Case Control: Sensor On";
		    int duration = Toast.LENGTH_LONG;
		    Toast toast2 = Toast.makeText(this, text, duration);
		    toast2.show();
		}
	}
	
	/**
	 * Events are delivered on the sensor thread's handler.
	 */
	public void startLightListener(){
		if(mySensorManager != null){
		   light_value = 1000f;
		   mySensorManager.registerListener(this, myLightSensor, lightRate, sdt.mThreadHandler); // inter sample time
		}
	}
	
	/**
	 * Also zeroes count, so an unfinished edge sequence is discarded.
	 */
	public void stopLightListener(){
		if(mySensorManager != null){
			mySensorManager.unregisterListener(this, myLightSensor);
		    count = 0;
		    light_value = 1000f;
		}
	}
	
	/**
	 * Clears near_event, so each start begins from far and the next near reading is treated as a
	 * change.
	 */
	public void startProxListener(){
		if(mySensorManager != null){
		   light_value = 1000f;
		   prox_active = true;
		   near_event = false;
		   mySensorManager.registerListener(this, myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL, sdt.mThreadHandler);
		}
	}
	
	public void stopProxListener(){
		if(mySensorManager != null){
			mySensorManager.unregisterListener(this, myProximitySensor);
		    count = 0;
		    light_value = 1000f;
		    prox_active = false;
		}
	}
	
	/**
	 * Converts minutes to ms, e.g. 5 to 300000, and sets a one-shot off alarm. Request code 222 is
	 * shared with cancelDelayedDisable, so arming again replaces the old alarm.
	 */
	private void setDelayedDisable(int time_min) {
		cancelDelayedDisable();
		Intent myIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		long time = time_min * 60 * 1000;
		Calendar calendar_start = Calendar.getInstance();
		myIntent.putExtra("mode", "off");
		calendar_start.setTimeInMillis(System.currentTimeMillis() + time);
		myIntent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast( this.mContext, 222, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent );
	}
	
	/**
	 * The match uses action and request code 222 and ignores extras, so this finds the off alarm
	 * even though this intent has no mode.
	 */
	private void cancelDelayedDisable(){
		Intent myIntent = new Intent("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
		myIntent.setAction("com.AlnoRo.FlipCaseControl.ALARM_FIRE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast( this.mContext, 222, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
	}
	
	@Override
	public void onDestroy() {
		if(isRunning){
			destroy();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Saves calibration first so it survives, then releases the wake lock, cancels timers, drops
	 * the sensors, receivers and phone listener, and quits the sensor thread. The fields it nulls
	 * are needed by the listener and screen methods afterwards.
	 */
	public void destroy(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("sensor_near", sensor_near);
		editor.putFloat("sensor_far", sensor_far);
		editor.commit();
		if(screenLock != null && screenLock.isHeld()){
	    	screenLock.release();
	    }
		
		//Kill timers
		proxTimer.cancel();
		timer_near.cancel();
		screenOffTimer.cancel();
		screenOnTimer.cancel();
		
		//Kill sensors
		myProximitySensor = null;
		myLightSensor = null;
		if(mySensorManager != null){
			mySensorManager.unregisterListener(this);
		}
		mySensorManager = null;
		devicePolicyManager = null;
		unregisterReceiver(mScreenStateReceiver);
		unregisterReceiver(receiver);
		
		//kill consumers
		pm = null;
		
		//Kill phone listener
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = null;
		
		//Kill sensor handler thread
		sdt.quit();

	}
	
	//Without a stored install time the trial counts as expired
	private boolean checkTrialExpired(){
		boolean temp = true;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long install_time = preferences.getLong("install_time", 0);
        if(install_time != 0){
			long now = System.currentTimeMillis();
	    	// 86400000 ms is one day; past that a toast is shown and true is returned.
	    	if((now - install_time) > 86400000){
	    		CharSequence text = "Flip Case Control Trial Expired";
	            int duration = Toast.LENGTH_LONG;

	            Toast toast = Toast.makeText(this, text, duration);
	            toast.show();
	    	}
	    	else{
	    		temp = false;
	    	}
        }
        
        return temp;
    }
	
	//Switches the screen according to the near state
	private void screenToggle(){
	 	if(pm.isScreenOn() && near_event){
			// With the light sensor in use, the screen goes off only if the last reading is below
			// light_limit lux.
			if(useLight){
				if(light_value < light_limit){
					screenOff();
				}
			}
			else{
				screenOff();
			}
		}
		else if(!pm.isScreenOn() && !near_event) {
			screenOn();
		}
	}
	
    //Turn screen on
    private synchronized void screenOn(){
    	screenOffTimer.cancel();
    	screenOffTimer.purge();
    	if(!near_event){
	    	app_screenOn = true;
	    	ContentResolver cr = getContentResolver();
			int current_timeout = Settings.System.getInt(cr,Settings.System.SCREEN_OFF_TIMEOUT, 30000);
			if(screenLock.isHeld()){
				screenLock.release();
			}	
			if(current_timeout == short_timeout){
				// If the saved timeout is itself short_timeout, 30000 is written so the screen
				// does not keep going off after about a second.
				if(this.screenTimeout == short_timeout){
					Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,30000);
					this.screenTimeout = 30000;
				}
				else{
					Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,screenTimeout);
				}
			}	
			screenLock.acquire();
			
			if(!isPro && checkTrialExpired()){
				onDestroy();
			}
			
			Timer releaseTimer = new Timer();
			KeyguardManager kgMgr =
				    (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			boolean showing = kgMgr.inKeyguardRestrictedInputMode();
			// On the lock screen the wake lock is released after 5 s; otherwise after the saved
			// timeout.
			if(showing){
				releaseTimer.schedule(new releaseScreenWakeLock(), 5000);
			}
			else {
				releaseTimer.schedule(new releaseScreenWakeLock(), this.screenTimeout);
			}	
			
			screenOnTimer.cancel();
			screenOnTimer.purge();
			screenOnTimer = new Timer();
			screenOnTimer.schedule(new checkScreenOn(), 500);				
	    }
    }
    
    private void screenOff2(){
		screenLock.acquire();
		screenLock.release();
    }
	
	//Turn screen off with short timeout (~ 1 second).
    private synchronized void screenOff(){
		screenOnTimer.cancel();
    	screenOnTimer.purge();
		if(near_event){
			app_screenOff = true;
			lightIndex = 0;
			lightIndex2 = 0;
			darkMode = false;
			
			// The wake lock is acquired only on attempts 0, 3, 6 and so on, and released whenever
			// it is held.
			if(screenOffTryCount % 3 == 0){
				screenLock.acquire();
			}	
			if(screenLock.isHeld()){
				screenLock.release();
			}
			// With device admin active, lockNow turns the screen off at once. Otherwise the
			// current timeout is saved, unless it already equals short_timeout from an earlier
			// attempt, and short_timeout is written so the system turns the screen off.
			if(devicePolicyManager.isAdminActive(demoDeviceAdmin)) {
	  		 devicePolicyManager.lockNow();
		    }
		    else{
		    	ContentResolver cr = getContentResolver();
		    	int current_timeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		    	if(current_timeout != short_timeout){
		    		screenTimeout = current_timeout;
		    	}
				if(isDebugging){
					makeToast("ScreenOff, screenTimeout: " + Integer.toString(screenTimeout));
				}
		    	Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, short_timeout);
		    }
		    
		    // checkScreenOff runs after 500 ms and calls this again if the screen is still on.
		    screenOffTimer.cancel();
	    	screenOffTimer.purge();
			screenOffTimer = new Timer();
			screenOffTimer.schedule(new checkScreenOff(), 500);	
			
			screenOffTryCount++;
		}
    }
	
	/**
	 * Runs on each screen on. It writes the saved timeout back, or 30000 if the saved value is
	 * short_timeout, but only while short_timeout is still in place, so a timeout changed
	 * meanwhile is kept.
	 */
	private void checkAndReturnTimeout(){
		ContentResolver cr = getContentResolver();
		int current_timeout = Settings.System.getInt(cr,Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		if(current_timeout == short_timeout){
			if(this.screenTimeout == short_timeout){
				Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,30000);
			}
			else{
				Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,screenTimeout);
			}
		}
	}
	
	/**
	 * Matches substrings of the model string, so any model containing one of these fragments
	 * counts.
	 */
	private boolean checkForNote2(){
		
		return (Build.MODEL.contains("T889") || Build.MODEL.contains("605") || Build.MODEL.contains("R950") || 
				Build.MODEL.contains("317") || Build.MODEL.contains("L900") || Build.MODEL.contains("N719") ||
				Build.MODEL.contains("N025") || Build.MODEL.contains("E250"));
	}
	
	/**
	 * Stops the proximity listener unless this service turned the screen off.
	 */
	private class proxCheck extends TimerTask{
		@Override
		public void run() {
			if(!app_screenOff){
				stopProxListener();
			}
   	     }
	}
	
	/**
	 * Fires window ms after the first dark reading; a bright reading that cancels LightTimer first
	 * keeps it from running.
	 */
	private class lightTimerTask extends TimerTask{
		@Override
        public void run() {
			check_near = true;
			startProxListener();
   	     }
	}
	
	/**
	 * Acts on the state window ms after the last proximity change. Near turns the screen off and
	 * stops light; far turns it on and, unless it is dark, returns to the light listener. Both
	 * light counters reset either way.
	 */
	private class proxTimerTask extends TimerTask{
		@Override
        public void run() {
			if(near_event){
				if(pm.isScreenOn()){
					screenOff();
				}
			    stopLightListener();
			    app_screenOff = true;
			}
			else{
				if(!pm.isScreenOn()){
					screenOn();
				}
				if(!darkMode){
					stopProxListener();
					startLightListener();
				}
			}
			lightIndex = 0;
			lightIndex2 = 0;
   	     }
	}
	
	/**
	 * Posts to the toast thread because callers may run on Timer or sensor threads that have no
	 * looper.
	 */
	private void makeToast(String message){
		final String m = message;
		sHandler.post(new Runnable() {
	           @Override
	           public void run() {
	                Toast toast = Toast.makeText(SensorControl.this.mContext, m, Toast.LENGTH_SHORT);
                  	toast.show();
	           }
	    });
	}
	
	public void setNotifyMode(boolean temp){
		notifyMode = temp;
		updateIcon(pause);
	}
	
	/**
	 * On screen off: V2 mode starts proximity from far, light stops, and limitedScreenOn arms the
	 * delayed off alarm. On screen on: the timeout is restored and, with limitedScreenOn, the
	 * sensor manager comes back and the off alarm is cancelled. Then pre-V2 mode listens on
	 * proximity and V2 mode returns to light.
	 */
	private class ScreenStateListener extends BroadcastReceiver  
    {  
		
		@Override  
        public void onReceive(Context context, Intent intent) {  
			  
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){  
            	 screenOffTryCount = 0;
            	 if(app_screenOn){
            		 //app is changing screen ON
            		 app_screenOn = false;
            	 }
            	 //Prox sensor works when screen off in the optimized mode
            	 if(!preV2Mode){
            		 near_event = false;
            		 startProxListener();
            	 }
            	 stopLightListener();
            	 if(limitedScreenOn){
					 setDelayedDisable(limitedScreenOnTimeout);
				 }
            } 
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){  
            	screenOffTryCount = 0;
            	checkAndReturnTimeout();
            	if(limitedScreenOn){
            		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            		cancelDelayedDisable();
            	}
            	if(app_screenOff){
            		app_screenOff = false;
            	}            	
            	if(preV2Mode){
       	    		 startProxListener();
       	    	}
       	    	else{
       	    		stopProxListener();
       	    		startLightListener();
       	    	}
            }
        }  
          
    }  
	
	/**
	 * Only owns a background looper for sensor callbacks; handleMessage handles no messages.
	 */
	private class SensorDataThread extends HandlerThread implements Handler.Callback{
		
		Handler mThreadHandler;
        private SensorDataThread(Context ctx) {
            super("SensorDataThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            SensorManager sensorManager = (SensorManager)ctx.getSystemService(SENSOR_SERVICE);
        }
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                default: return false;
            }
        }
    }
	
	/**
	 * Pre-V2 far action, window_open ms after the far edge; screenOn still requires near_event to
	 * be false.
	 */
	private class processTaskOpen extends TimerTask{
		@Override
		public void run() {
			if(!pm.isScreenOn()){
				screenOn();
			}
			count = 0;
			if(isDebugging){
				makeToast("ProcessTaskOpen");
			}
		}
	}
	
	/**
	 * Pre-V2 near action, window_close ms after the near edge; the flags are set even if the
	 * screen was already off, so the state stays near.
	 */
	private class processTaskClose extends TimerTask{
		@Override
		public void run() {
			if(pm.isScreenOn()){
				app_screenOff = true;
				screenOff();
			}
			check_near = false;
			near_event = true;
			prox_active = true;
			if(!preV2Mode){
				stopLightListener();
    		}
		}
	}
	
	/**
	 * Runs extra ms after three or more edges; it turns the screen off only if still near, dark
	 * and on, then clears count and stops light.
	 */
	private class processTaskExtra extends TimerTask{
		
		@Override
		public void run() {
			if(near_event && light_value < light_limit && pm.isScreenOn()){
				screenOff();
			}
			process_near = false;
			count = 0;
			stopLightListener();
		}
	}
	
	/**
	 * Runs window ms after the first near edge in mode 3. Fewer than three edges are announced as
	 * a gesture, e.g. near then far gives 2; a single edge also sets ignore. With three or more,
	 * count is cleared later by processTaskExtra.
	 */
	private class processTaskHTC extends TimerTask{
		
		@Override
		public void run() {
			if(count == 1){
				ignore = true; 
			}
			if(count < 3){
				announceCode();
				count = 0;
			}
			else{
				Timer timer = new Timer();
				timer.schedule(new processTaskExtra(), extra);
			}
		}
	}
	
	private class resetCountTask extends TimerTask{
		
		@Override
		public void run() {
			count = 0;
			ignore = false;
		}
	}
	
	/**
	 * Stops all sensing, but only in limitedScreenOn mode.
	 */
	private class turnOffProxTask extends TimerTask{
		
		@Override
		public void run() {
			if(limitedScreenOn){
				prox_active = false;
				stopListener();
			}
		}
	}
	
	/**
	 * Ends the dead zone: clears dead, broadcasts -100, then zeroes count so the next near edge
	 * starts a new sequence.
	 */
	private class deadzoneTask extends TimerTask{

		@Override
		public void run() {
			dead = false;
			count = -100;
			final Intent intent = new Intent(CODE_UPDATE);
			intent.putExtra(CODE, count);
			LocalBroadcastManager.getInstance(SensorControl.this).sendBroadcast(intent);
			
			count = 0;
		}
	}
	
	/**
	 * Because screenOff schedules this task again, it keeps retrying every 500 ms while the screen
	 * stays on and the state is near.
	 */
	private class checkScreenOff extends TimerTask{
		@Override
		public void run () {
			
				if(pm.isScreenOn()){
					app_screenOff = true;
					screenOff();
				}
				if(isDebugging){
					String message = "checkScreenOff, sceenlock: " + Boolean.toString(screenLock.isHeld());
					makeToast(message);
				}
		}
	}
	
	/**
	 * If the screen is still off 500 ms after screenOn, the wake lock is acquired again.
	 */
	private class checkScreenOn extends TimerTask{
		@Override
		public void run () {
			
			if(!pm.isScreenOn() && !process_near){
				app_screenOn = true;
				screenLock.acquire();
			}
			if(isDebugging){
				String message = "checkScreenOn, sceenlock: " + Boolean.toString(screenLock.isHeld());
				makeToast(message);
			}
		}
	}

	/**
	 * Lets the screen follow the normal timeout again after the wake-up.
	 */
	private class releaseScreenWakeLock extends TimerTask {
		@Override
		public void run () {
			if(screenLock.isHeld()){
				screenLock.release();
			}
			if(isDebugging){
				String message = "releaseScreenWakeLock, sceenlock: " + Boolean.toString(screenLock.isHeld());
				makeToast(message);
			}
				
		}
	}
	
	/**
	 * Outside testing, if the screen is on and still near, the restore is retried later on
	 * timer_near by a follow-up task; otherwise the saved timeout, or 30000 when it equals
	 * short_timeout, is written back.
	 */
	private class returnScreenTimeout extends TimerTask{
		
		@Override
		public void run() {
			if(isTesting){
				ContentResolver cr = getContentResolver();
				if(screenTimeout == 0){
					Settings.System.putInt(cr,Settings.System.SCREEN_BRIGHTNESS,100);
				}
				else{
					Settings.System.putInt(cr,Settings.System.SCREEN_BRIGHTNESS,screenTimeout);
				}
				
			}
			else{
				if(pm.isScreenOn() && near_event){
					if(isNote2){
						timer_near.schedule(new returnScreenTimeoutNote2(), 1000);
					}
					else{
						timer_near.schedule(new returnScreenTimeout2(), 1000);
					}
				}
				else{
					ContentResolver cr = getContentResolver();
					if(screenTimeout == short_timeout){
						Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,30000);
					}
					else{
						Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,screenTimeout);
					}
				}
			}
		}
	}
	
	/**
	 * Writes back the saved timeout without checking state, or 30000 when the saved value is
	 * short_timeout.
	 */
	private class returnScreenTimeout2 extends TimerTask{
		
		@Override
		public void run() {
			ContentResolver cr = getContentResolver();
			if(screenTimeout == short_timeout){
				Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,30000);
			}
			else{
				Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,screenTimeout);
			}
			
		}
	}
	
	/**
	 * Like returnScreenTimeout, but while still near it waits 2 s before the restore that does not
	 * check state.
	 */
	private class returnScreenTimeoutNote2 extends TimerTask{
		
		@Override
		public void run() {
			if(isTesting){
				ContentResolver cr = getContentResolver();
				if(screenTimeout == 0){
					Settings.System.putInt(cr,Settings.System.SCREEN_BRIGHTNESS,100);
				}
				else{
					Settings.System.putInt(cr,Settings.System.SCREEN_BRIGHTNESS,screenTimeout);
				}
				
			}
			else{
				if(pm.isScreenOn() && near_event){
					timer_near.schedule(new returnScreenTimeout2(), 2000);
				}
				else{
					ContentResolver cr = getContentResolver();
					if(screenTimeout == short_timeout){
						Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,30000);
					}
					else{
						Settings.System.putInt(cr,Settings.System.SCREEN_OFF_TIMEOUT,screenTimeout);
					}
				}
			}
		}
	}
	
	/**
	 * Copies the three call states into phoneState, which gates light and proximity handling.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener(){     
	        public void onCallStateChanged(int state, String incomingNumber) {
	            if(state == TelephonyManager.CALL_STATE_RINGING){
	            	phoneState = TelephonyManager.CALL_STATE_RINGING;
	            }
	            else if(state == TelephonyManager.CALL_STATE_IDLE){
	            	phoneState = TelephonyManager.CALL_STATE_IDLE;
	            }
	            else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
	            	phoneState  = TelephonyManager.CALL_STATE_OFFHOOK;
	            }
	            
	            super.onCallStateChanged(state, incomingNumber);
	        }
	    };
	    
	    /**
	     * Fixed-size ring buffer: each add replaces the oldest sample and adjusts the running
	     * total, so getAverage needs no loop. It divides by size, so the zero-filled slots count
	     * until size adds; e.g. size 10 after adding 5 and 7 gives 1.2.
	     */
	    class RollingAvg {
	    	  private double total = 0.0;
	    	  private int index = 0;
	    	  private double samples[];
	    	  private int size;

	    	  public RollingAvg(int size) {
	    	    this.size = size;
	    	    samples = new double[size];
	    	    for (int i = 0; i < size; i++) samples[i] = 0.0;
	    	  }

	    	  public void add(double x) {
	    	    total -= samples[index];
	    	    samples[index] = x;
	    	    total += x;
	    	    if (++index == size) index = 0;
	    	  }

	    	  public double getAverage() {
	    	    return total / size;
	    	  }
	    	}
	    
		/**
		 * Returns this service instance itself, so bound clients call its setters and getters
		 * directly.
		 */
		public class MyBinder extends Binder {
			public SensorControl getService() {
	            return SensorControl.this;
			}		
		}

}
