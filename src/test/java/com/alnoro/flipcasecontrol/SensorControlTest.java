/*
 * Robolectric tests check SensorControl's sensor logic on real service instances, with a proximity
 * and a light sensor registered and a 60000 ms screen-off timeout. Readings go straight into
 * onSensorChanged through Host.feed. The service acts on its own threads, so tests either poll
 * with eventually() or sleep past the 500 ms window to show that something did not happen. Results
 * are read from the timeout setting, the sensors that have listeners, the wake lock, scheduled
 * alarm codes, toasts, preferences and the service's own fields. Preferences such as calibration
 * are committed before start(), because a newly started service is shown to pick up stored values.
 */
package com.alnoro.flipcasecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SensorControlTest {
    /**
     * Sensor types passed to Host.feed and to listening().
     */
    private static final int PROX = Sensor.TYPE_PROXIMITY;
    private static final int LIGHT = Sensor.TYPE_LIGHT;
    /** Past the service's `window` (500 ms), for what must not happen. */
    private static final long PAST_WINDOW = 800;

    @Before
    public void device() {
        Host.addSensors();
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
    }

    /** Started as BootReceiver, AlarmReceiver and MainFragment have the OS start it. */
    private SensorControl start() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(SensorControl.class).create().startCommand(0, 1).get();
    }

    private void calibrated() {
        // Near 0 and far 5 are the values calibrationLearnsNearAndFarAndIsRestored shows the
        // service learning; with both stored, the service starts in proxMode 1 instead of
        // calibrating.
        Host.prefs().edit().putFloat("sensor_near", 0f).putFloat("sensor_far", 5f).commit();
    }

    private static int timeout() {
        // Returns -1 if the setting is missing.
        return Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private static void screen(boolean on) {
        // Sets what PowerManager reports; tests turn it off before a far reading to mimic the
        // screen going dark.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    private static boolean listening(SensorControl s, int type) {
        return shadowOf(Host.sensors()).hasListener(s, Host.sensors().getDefaultSensor(type));
    }

    private static boolean listeningToNothing() {
        // True only when no listener remains for any sensor.
        return shadowOf(Host.sensors()).getListeners().isEmpty();
    }

    private static void send(String action, String mode) {
        Host.app().sendBroadcast(new Intent(action).putExtra("mode", mode));
        Host.idle();
    }

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Waits up to 3 s for the service's timer threads to bring the condition about. */
    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 60 times, every 50 ms, idling the looper each round so work posted by the
        // service's threads runs. The condition is checked once more after the loop, so success on
        // the last round still counts.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            sleep(50);
            Host.idle();
        }
        return condition.getAsBoolean();
    }

    private static boolean wakeLockHeld() {
        // Uses the most recently created wake lock, which these tests treat as the service's.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void calibrationLearnsNearAndFarAndIsRestored() {
        SensorControl s = start();
        // An uncalibrated service stays in mode 0 after a far reading alone; the later near
        // reading completes calibration and switches it to mode 1.
        assertEquals(0, s.proxMode);
        Host.feed(s, PROX, 5f);
        assertEquals(0, s.proxMode);
        Host.feed(s, PROX, 0f);
        assertEquals(1, s.proxMode);

        // Destroying stores the learned near and far values, so a new service starts in mode 1
        // with 0 and 5.
        s.destroy();
        assertEquals(0f, Host.prefs().getFloat("sensor_near", -1f), 0f);
        assertEquals(5f, Host.prefs().getFloat("sensor_far", -1f), 0f);
        SensorControl next = start();
        assertEquals(1, next.proxMode);
        assertEquals(0f, next.getSensorNear(), 0f);
        assertEquals(5f, next.getSensorFar(), 0f);
    }

    @Test
    public void calibrationDropsOutOfRangeReadings() {
        SensorControl s = start();
        // 150 is rejected as a far value and -1 means none stored yet; after the manufacturer
        // changes, 10 is rejected but 8 is kept, so the accepted range depends on the
        // manufacturer.
        Host.feed(s, PROX, 150f);
        assertEquals(-1f, s.getSensorFar(), 0f);
        ShadowBuild.setManufacturer("Samsung");
        Host.feed(s, PROX, 10f);
        assertEquals(-1f, s.getSensorFar(), 0f);
        Host.feed(s, PROX, 8f);
        assertEquals(8f, s.getSensorFar(), 0f);
        assertEquals(0, s.proxMode);
    }

    /** Dark, then near held past the window: off; then far: on. */
    @Test
    public void closingTurnsScreenOffAndOpeningBringsItBack() throws Exception {
        calibrated();
        SensorControl s = start();
        // Only the light sensor is listened to at first; after a dark reading of 1, proximity
        // starts only after a delay, hence the immediate false followed by the wait.
        assertTrue(listening(s, LIGHT));
        Host.feed(s, LIGHT, 1f);
        assertFalse(listening(s, PROX));
        assertTrue(eventually(() -> listening(s, PROX)));

        Host.feed(s, PROX, 0f);
        // A held near reading drops the timeout to 1000 to turn the screen off, while
        // screenTimeout keeps 60000 for restoring later.
        assertTrue(eventually(() -> timeout() == 1000));
        assertEquals(60000, s.screenTimeout);

        // With the screen reported off, a far reading restores 60000, goes back to light and holds
        // a wake lock.
        screen(false);
        Host.feed(s, PROX, 5f);
        assertTrue(eventually(() -> listening(s, LIGHT)));
        assertEquals(60000, timeout());
        assertTrue(wakeLockHeld());
    }

    /** Closing with MyDeviceAdminReceiver active: the screen is locked and the timeout left alone. */
    @Test
    public void closingLocksScreenWithDeviceAdmin() throws Exception {
        calibrated();
        DevicePolicyManager dpm = (DevicePolicyManager) Host.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With MyDeviceAdminReceiver active, a near reading locks the keyguard instead of lowering
        // the timeout.
        shadowOf(dpm).setActiveAdmin(new ComponentName(Host.app(), MyDeviceAdminReceiver.class));
        SensorControl s = start();
        Host.feed(s, LIGHT, 1f);
        assertTrue(eventually(() -> listening(s, PROX)));
        Host.feed(s, PROX, 0f);
        KeyguardManager keyguard = (KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(eventually(keyguard::isKeyguardLocked));
        screen(false);
        assertEquals(60000, timeout());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDisableIgnoresClosingInLandscape() throws Exception {
        calibrated();
        Host.prefs().edit().putBoolean("landscapeDisable", true).commit();
        SensorControl s = start();
        Host.feed(s, LIGHT, 1f);
        assertTrue(eventually(() -> listening(s, PROX)));
        Host.feed(s, PROX, 0f);
        // In landscape with landscapeDisable set, the near reading is ignored, which is shown by
        // the unchanged timeout after the window has passed.
        sleep(PAST_WINDOW);
        assertEquals(60000, timeout());
    }

    @Test
    public void preV2NearThenFarClosesThenOpens() throws Exception {
        calibrated();
        Host.prefs().edit().putBoolean("preV2Mode", true).commit();
        SensorControl s = start();
        // In preV2Mode the service listens to proximity straight away and never to light; near
        // then far lowers and then restores the timeout and wakes the screen.
        assertTrue(listening(s, PROX));
        assertFalse(listening(s, LIGHT));

        Host.feed(s, PROX, 0f);
        assertTrue(eventually(() -> timeout() == 1000));
        screen(false);
        Host.feed(s, PROX, 5f);
        assertTrue(eventually(SensorControlTest::wakeLockHeld));
        assertEquals(60000, timeout());
    }

    /** An ADR6425LVW's garbage near values, counted and announced to UIActivity. */
    @Test
    public void garbageValueTransitionsReachUI() throws Exception {
        // The model set before the service is created puts it in proxMode 3. Readings of 1 and
        // then 9 send codes 2, -99 and -100 through LocalBroadcastManager, under action
        // CODE_UPDATE with extra CODE, and UIActivity keeps the last one.
        ShadowBuild.setModel("ADR6425LVW");
        SensorControl s = Host.serviceForBind();
        UIActivity ui = Host.launchUI().get();
        assertEquals(3, s.proxMode);
        final List<Integer> codes = new ArrayList<>();
        // Registered after the UI launch, so only codes caused by the two readings below are
        // collected.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra(SensorControl.CODE, 0));
            }
        }, new IntentFilter(SensorControl.CODE_UPDATE));

        Host.feed(s, PROX, 1f);
        Host.feed(s, PROX, 9f);
        assertTrue(eventually(() -> codes.size() == 3));
        assertEquals(Arrays.asList(2, -99, -100), codes);
        assertEquals(-100, ui.code);
    }

    @Test
    public void screenOffStartsProximityAndScreenOnRestores() {
        calibrated();
        // With limitedScreenOn set, the screen-off broadcast switches listening to proximity and
        // schedules alarm 222.
        Host.prefs().edit().putBoolean("limitedScreenOn", true).commit();
        SensorControl s = start();
        screen(false);
        send(Intent.ACTION_SCREEN_OFF, null);
        assertTrue(listening(s, PROX));
        assertFalse(listening(s, LIGHT));
        assertEquals(Collections.singletonList(222), Host.alarmCodes());

        // The timeout is lowered to 1000 first so the screen-on restore to 60000 can be seen; the
        // alarm is cancelled and listening goes back to light.
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
        screen(true);
        send(Intent.ACTION_SCREEN_ON, null);
        assertEquals(60000, timeout());
        assertEquals(Collections.emptyList(), Host.alarmCodes());
        assertTrue(listening(s, LIGHT));
        assertFalse(listening(s, PROX));
    }

    @Test
    public void modeBroadcastsStopAndStartListening() {
        SensorControl s = start();
        String alarm = "com.AlnoRo.FlipCaseControl.ALARM_FIRE";
        // "start" and "end" pause and resume sensing with toasts; "off" and "on" do the same
        // without toasts being checked.
        send(alarm, "start");
        assertTrue(listeningToNothing());
        assertTrue(ShadowToast.showedToast("Flip Case Control: Sensor Off"));
        send(alarm, "end");
        assertTrue(listening(s, LIGHT));
        assertTrue(ShadowToast.showedToast("Flip Case Control: Sensor On"));
        send(alarm, "off");
        assertTrue(listeningToNothing());
        send(alarm, "on");
        assertTrue(listening(s, LIGHT));
    }

    /** A window that holds the present hour, across midnight. */
    @Test
    public void nightWindowAtStartSchedulesAlarmsAndStopsInside() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window always contains the current hour: at 10 it is 12:00 to 11:00 across midnight;
        // at 22 it is 21:00 to 00:00.
        Host.prefs().edit().putBoolean("isSet", true)
                .putInt("startHour", h <= 21 ? h + 2 : h - 1).putInt("endHour", h <= 21 ? h + 1 : 0).commit();
        // Starting inside the window schedules both alarms and leaves no sensor listened to.
        start();
        assertEquals(Arrays.asList(787, 878), Host.alarmCodes());
        assertTrue(listeningToNothing());
    }

    @Test
    public void pauseResumeAndNotifyModeUpdateNotification() {
        SensorControl s = start();
        // Disabling removes all listeners and posts the disabled ticker and icon; enabling
        // restores the light listener and the enabled ones.
        s.enable_disable_sensor(false);
        assertTrue(listeningToNothing());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Flip Case Control Disabled", n.tickerText.toString());
        assertEquals(R.drawable.status_bar_dis, n.icon);

        s.enable_disable_sensor(true);
        assertTrue(listening(s, LIGHT));
        n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Flip Case Control Enabled", n.tickerText.toString());
        assertEquals(R.drawable.status_bar, n.icon);
        assertFalse(shadowOf(s).isForegroundStopped());

        // Turning notifyMode off takes the service out of the foreground.
        s.setNotifyMode(false);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void readingsAreIgnoredDuringCalls() {
        SensorControl s = start();
        TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone is ringing or off hook, far readings are ignored and sensorFar stays -1;
        // once idle, the same reading is kept.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(tm).setCallState(state);
            Host.feed(s, PROX, 5f);
            assertEquals(-1f, s.getSensorFar(), 0f);
        }
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.feed(s, PROX, 5f);
        assertEquals(5f, s.getSensorFar(), 0f);
    }

    @Test
    public void sensorInfoListsDeviceSensorsAndCalibration() {
        calibrated();
        // The info starts with the manufacturer and model on one line, names each sensor, and
        // gives the calibration as "0.0 5.0" followed by a blank line.
        String info = start().getSensorInfo();
        assertTrue(info.startsWith(Build.MANUFACTURER + ", " + Build.MODEL + "\n"));
        assertTrue(info.contains("Proximity"));
        assertTrue(info.contains("Light"));
        assertTrue(info.contains("\n0.0 5.0\n\n"));
    }
}
