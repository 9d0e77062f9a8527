/*
 * Hosts the app's main screen and manages the bound SensorControl service. onCreate reads the
 * stored version and calibration values and then binds the service. The layout, pager and buttons
 * are built only in the connection callback, so setupUI can rely on mSensorControl being set.
 * onResume, onPause and onUserLeaveHint report to the service whether this screen is in front.
 * Exits go through onBackPressed, where backPress acts as a two-press guard and exitUIOnly chooses
 * between closing just the activity and stopping the service and the process.
 */
package com.alnoro.flipcasecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

// Main user interface activity
public class UIActivity extends FragmentActivity {
    /**
     * The condition in onCreate compares two equal literals, so this is always true once onCreate
     * runs, unless setIsPro changes it later.
     */
    boolean isPro = false;   // Is this the Pro or Lite Version?
    boolean isTesting = false;

    final static int NUM_ITEMS = 3;
    /**
     * These equal the platform's View.VISIBLE and View.INVISIBLE values.
     */
    private static final int VISIBLE = 0;
    private static final int INVISIBLE = 4;

    long time1 = 0, now = 0;
    int sensorMax = 0;
    int sensorMin = 0;
    float currentVal = 0;
    float lastVal = 0;
    int count = 0;

    int code = 0;
    int error_code = 0;
    boolean pause = false;

    boolean inFront = true;

    boolean isRunning = false;
    boolean UIloaded = false;

    int cmd_hover = 0;
    int cmd_1wave = 1;
    int cmd_2wave = 2;
    int cmd_3wave = 5;
    int cmd_4wave = 99;

    int cmd_hover_phone = 0;
    int cmd_1wave_phone = 1;
    int cmd_2wave_phone = 2;
    int cmd_3wave_phone = 3;

    Context mContext;

    // Handler for the looper thread
    Handler handler = null;
    Handler sHandler = null;
    // Bound sensor service
    private SensorControl mSensorControl = null;

    // field for last action
    TextView lastAction = null;

    private static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    private int phoneState = 0;
    private static final int IDLE = 0;
    private static final int RINGING = 1;
    private static final int OFF_HOOK = 2;

    private static final int FAVORITES = 555;

    private int ringerState = 0;

    private boolean silenced = false;

    private int version = 0;

    /**
     * A value of -1 means no calibration value was stored; setupUI treats sensor_far == -1 as a
     * first launch.
     */
    private float sensor_near = -1;
    private float sensor_far = -1;

    /**
     * While true, the next onBackPressed call exits instead of showing the hint; resetBackPress
     * clears it 3500 ms after a first press.
     */
    private boolean backPress = false;

    int savedVersion = 0;
    boolean launchBackground = false;
    boolean phoneFlatMode = false;
    int launchCount = 0;

    /**
     * When true, onBackPressed closes only the activity and leaves the service and process
     * running.
     */
    boolean exitUIOnly = false;

    // Called when UI first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if("Full".equals("Full")) {
            isPro = true;
        }
        // Preferences are read before binding, because setupUI, reached from the connection
        // callback, compares savedVersion and sensor_far.
        loadPreferences();
        // Binding is asynchronous, so the UI is not built here; mConnection.onServiceConnected
        // calls setupUI once the service is available.
        doStartProx();
        mContext = this;

    }

    public void setIsPro(boolean temp) {
        isPro = temp;
    }

    private void setupUI() {
        setContentView(R.layout.main_ui);
        IntentFilter filter = new IntentFilter(SensorControl.CODE_UPDATE);
        // Each setupUI call registers a new receiver instance for SensorControl.CODE_UPDATE
        // broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(new ProxServiceReceiver(), filter);

        // Starts a thread with its own Looper and publishes its Handler in the handler field;
        // handler stays null until the thread runs, which is why onDestroy checks it before
        // quitting the looper.
        Thread t = new Thread() {
            Object sync = new Object();

            public void run() {
                Log.d("thread", "Creating handler ...");
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
                Log.d("thread", "Looper thread ends");
            }
        };
        t.start();

        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) getSystemService(ns);
        try {
            // If the package lookup fails, version falls back to 0, which matches the savedVersion
            // default, so the change log is skipped.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            version = 0;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        // No calibration stored yet: first launch
        if (sensor_far == -1) {
            launchFirstLaunchNotice();
        }

        // savedVersion is written only when onBackPressed exits, so the change log and the model
        // check repeat on each launch until the app has been exited once with the new version.
        if (savedVersion != version) {
            editor.putBoolean("isPro", isPro);
            editor.commit();
            launchChangeLog();

            // check for Note 2 models
            if (checkForNote2()) {
                // This needs a connected service; setupUI is reached from onServiceConnected,
                // where mSensorControl has just been assigned.
                mSensorControl.preV2ModeToggle(true);
                editor.putBoolean("preV2Mode", true);
                editor.commit();
            }
        }

        setContentView(R.layout.main_ui);

        // Pages: 0 opens SettingsActivity, 1 is MainFragment (shown first), 2 is NighttimeFragment
        final ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return NUM_ITEMS;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 1) {
                    return new MainFragment();
                } else if (position == 2) {
                    return new NighttimeFragment();
                }
                return new Fragment();
            }
        });
        // Page 1 is shown first, so a swipe to the left reaches page 0, which opens settings.
        vp.setCurrentItem(1);
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    startActivity(new Intent(getBaseContext(), SettingsActivity.class));
                    // Snapping back to page 1 keeps page 0's empty Fragment out of sight when the
                    // user returns from SettingsActivity.
                    vp.setCurrentItem(1);
                }
            }
        });

        setupButtonListeners();
    }

    /**
     * Matches substrings anywhere in Build.MODEL, so any model name containing one of these
     * fragments, for example one ending in "R950", returns true; the short fragments "605" and
     * "317" can also match unrelated models.
     */
    private boolean checkForNote2 () {
        if (Build.MODEL.contains("T889") || Build.MODEL.contains("605") || Build.MODEL.contains("R950") || Build.MODEL.contains("317") ||
                Build.MODEL.contains("L900") || Build.MODEL.contains("N719") || Build.MODEL.contains("N025") || Build.MODEL.contains("E250"))
            return true;
        else
            return false;
    }

    private void loadPreferences() {
        //get the app's SharedPreferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key yields 0, which differs from any nonzero installed versionCode and so
        // triggers the change log.
        if (preferences.contains("versionCode"))
            savedVersion = preferences.getInt("versionCode", 0);
        else
            savedVersion = 0;
        sensor_near = preferences.getFloat("sensor_near", -1);
        sensor_far = preferences.getFloat("sensor_far", -1);
    }

    private void setupButtonListeners() {
        View BToggle = findViewById(R.id.button_toggle);
        Button BCancel = (Button) findViewById(R.id.button_cancel);
        Button BHelp = (Button) findViewById(R.id.button_help);
        Button BSettings = (Button) findViewById(R.id.button_settings);

        BToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service holds the on/off state; the button image is swapped to match the
                // state just set.
                if(mSensorControl.getSensor_on()) {
                    mSensorControl.enable_disable_sensor(false);
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_300_dis));
                } else {
                    mSensorControl.enable_disable_sensor(true);
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_300));
                }
            }
        });

        BCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishUI();
            }
        });

        BHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentUI = new Intent(getBaseContext(), InfoActivity.class);
                startActivity(intentUI);
            }
        });

        BSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentUI = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intentUI);
            }
        });
    }

    private void launchChangeLog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("What's New:");
        // The OK button below only dismisses the dialog.
        alertDialog.setMessage("V2.13 - Update notice for Device Administrator Policy: Screen Lock\n\nV2.12 -  Not active during active phone call, Fix for screen not turning off occasionally on Samsung phones\n\nV2.11 - Bug Fixes\n\nV2.1 - Updated logic for shutting off screen. Should work much better. Tested on Galaxy S7.\n\nV1.36 - Reverted to older version due to issues with Note 2\n\nV2.02: Force Note 2 to old method, bug fixes\n\nV2.01: Added option to go back to old sensing method. I got a report of issues on the Note 2.\n\nV2.0: New UI, New Battery Saver Features, New Sensing Method, Option to use alternate screen off method, Notification Bar Icon Option");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    private void launchFirstLaunchNotice() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Getting Started and Notice");
        // The training text is followed by the device admin message from the app's string
        // resources.
        alertDialog.setMessage("Open and close your phone case 2 to 3 times to train Flip Case Control\n\n" + getResources().getText(R.string.DeviceAdminMsg));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    // Closes only the UI, leaving the sensor service running
    private void exitUI() {
        // Setting both flags sends onBackPressed straight to its exit branch, which saves
        // versionCode and finishes without stopping the service.
        exitUIOnly = true;
        backPress = true;
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // With backPress false, this press only shows the hint toast and arms the guard.
        if (!backPress) {
            // First press only shows a hint; a second press within the timeout exits
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.BackHint);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();

            backPress = true;
            Timer timer = new Timer();
            // The timer thread clears backPress after 3500 ms, so a second press has to come
            // within that window to exit.
            timer.schedule(new resetBackPress(), 3500);
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            // Storing the current versionCode here stops setupUI from showing the change log again
            // for this version.
            editor.putInt("versionCode", version);
            editor.commit();

            if (!exitUIOnly) {
                if (mSensorControl != null) {
                    // The service is destroyed, stopped, removed from the foreground and told to
                    // stop itself before the process is killed, so no sensor work stays active;
                    // killProcess ends the app, and the finish() below matters only when
                    // exitUIOnly is set.
                    mSensorControl.destroy();
                }
                doStopProx();
                if (mSensorControl != null) {
                    mSensorControl.stopForeground(true);
                    mSensorControl.stopSelf();
                }

                android.os.Process.killProcess(android.os.Process.myPid());
            }

            finish();
        }
    }

    /**
     * Runs on the Timer's thread, not the UI thread.
     */
    private class resetBackPress extends TimerTask
    {
        @Override
        public void run()
        {
            backPress = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        inFront = false;
        if (mSensorControl != null)
            mSensorControl.setUIinFront(inFront);

    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        if (mSensorControl != null) {
            mSensorControl.setUIinFront(inFront);
        }

        // isRunning is not set to true anywhere in this class, so in the code shown the UI is
        // built only from onServiceConnected.
        if (!UIloaded && isRunning) {
            setupUI();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        inFront = false;
        if (mSensorControl != null)
            mSensorControl.setUIinFront(inFront);
    }

    @Override
    protected void onDestroy() {
        // exitUI routes through onBackPressed with exitUIOnly set, so destroying the activity
        // saves versionCode and calls finish without stopping the service.
        exitUI();
        // Unbinding uses the application context because doStartProx bound through that same
        // context.
        getApplicationContext().unbindService(mConnection);
        if (handler != null) {
            // Quitting the looper lets the thread started in setupUI leave Looper.loop() and end.
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

    private void doStartProx() {
        // BIND_AUTO_CREATE creates SensorControl if it is not already running; onServiceConnected
        // follows later on the main thread.
        getApplicationContext().bindService(new Intent(getApplicationContext(), SensorControl.class),
                mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doStopProx() {
        stopService(new Intent(this, SensorControl.class));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Compares the touch point with the bounds of the window's decor view, which is meant for
        // a dialog-styled window.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            // Tap happened outside dialog's window
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the initial ACTION_DOWN closes the UI; the event is still dispatched
                // normally below.
                finishUI();
          }
        }

        return super.dispatchTouchEvent(event);
    }

    private void finishUI() {
        // With the sensor on, or no service connected, only the activity closes and monitoring
        // continues. With it off, the full exit runs, unless exitUIOnly was set earlier.
        if(mSensorControl == null || mSensorControl.getSensor_on()) {
            finish();
        } else {
            // Setting backPress first skips the hint, so this call goes straight to the exit
            // branch.
            backPress = true;
            onBackPressed();
        }
    }

    public class ProxServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The latest code and error code are kept in fields; missing extras read as 0.
            code = intent.getIntExtra(SensorControl.CODE, 0);
            error_code = intent.getIntExtra(SensorControl.ERROR_CODE, 0);

            if (error_code != 0) {
            }

            if (code == -99) {
            } else if (code == -100) {
            } else if (code == -201) {
            } else if (code == -200) {
            }
        }
    }

    // Connection to the SensorControl service
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast works only when the binder is the service's local MyBinder, so the service
            // must run in this process.
            mSensorControl = ((SensorControl.MyBinder) service).getService();
            // setup runs only when the service is not already running, so rebinding to a live
            // service keeps its state.
            if (!mSensorControl.isRunning()) {
                mSensorControl.setup();
            }

            if (isRunning) {

            }

            inFront = true;
            mSensorControl.setUIinFront(inFront);

            // Called on each connection, so a reconnect builds the UI again and registers another
            // receiver.
            setupUI();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the null checks in the lifecycle methods skip the
            // service until it reconnects.
            mSensorControl = null;
        }
    };

}
