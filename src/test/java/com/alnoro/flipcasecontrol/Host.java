package com.alnoro.flipcasecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Does the OS's part for the tests: sensors, the bound service, launching what the app starts. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's proximity and light sensors. */
    static void addSensors() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(proximity).setName("Proximity");
        shadowOf(light).setName("Light");
        shadowOf(sensors()).addSensor(proximity);
        shadowOf(sensors()).addSensor(light);
    }

    static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Application.SENSOR_SERVICE);
    }

    /** A reading of the sensor of that type, as the sensor thread hands it to the listener. */
    static void feed(SensorControl s, int type, float value) {
        s.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors().getDefaultSensor(type))
                .setValues(new float[] {value}).setTimestamp(System.nanoTime()).build());
    }

    /** Creates SensorControl and hands its binder to every bindService for it, as the OS does. */
    static SensorControl serviceForBind() {
        addSensors();
        SensorControl s = Robolectric.buildService(SensorControl.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), SensorControl.class),
                new ComponentName(app(), SensorControl.class), s.onBind(null));
        return s;
    }

    /** Starts the activity that the given intent names and lets its bindings connect. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        idle();
        return controller;
    }

    /** The manifest's launcher intent, as the home screen sends it. */
    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** MainActivity from the launcher intent, then the UIActivity it opens. */
    static ActivityController<UIActivity> launchUI() throws Exception {
        launch(launcher());
        Intent ui = shadowOf(app()).getNextStartedActivity();
        return launch(ui);
    }

    /** Request codes of the alarms now scheduled, in order. */
    static List<Integer> alarmCodes() {
        AlarmManager am = (AlarmManager) app().getSystemService(Application.ALARM_SERVICE);
        List<Integer> codes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            codes.add(shadowOf(a.operation).getRequestCode());
        }
        Collections.sort(codes);
        return codes;
    }

    /** The "mode" of the last broadcast the app sent. */
    static String lastMode() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getStringExtra("mode");
    }
}
