/*
 * Robolectric tests drive the app's entry points: the launcher intent, the boot broadcast, the
 * alarm "mode" broadcasts, the info screen's buttons and the device-admin checkbox. In each test,
 * Host plays the OS's part: it creates SensorControl and routes bindService to its binder,
 * launches activities and idles the main looper. The test then reads what the ShadowApplication
 * recorded, such as activities and services started or stopped, toasts and the service's
 * foreground notification. Preferences choose the branch under test, so each one is committed
 * before the launch or broadcast it affects.
 */
package com.alnoro.flipcasecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Action of the alarm broadcast sent by sendMode; the start and stop assertions in
     * modeBroadcastsStartAndStopService depend on it matching the action the app's receiver
     * listens for.
     */
    private static final String ALARM_FIRE = "com.AlnoRo.FlipCaseControl.ALARM_FIRE";

    /**
     * Shadow of the application shared by every test; each getNext... call removes and returns the
     * oldest recorded intent, so the order of those calls within a test matters.
     */
    private final ShadowApplication os = shadowOf(Host.app());

    /** The README's start command: the launcher intent, as the home screen sends it. */
    @Test
    public void launchBindsForegroundsAndOpensUI() throws Exception {
        // Created before the launch so that the launch's bindService receives this instance's
        // binder; isRunning and the foreground notification are then checked on the same object.
        SensorControl service = Host.serviceForBind();
        Intent main = Host.launcher();
        // Host.launch runs create, start and resume, then idles the looper so the service
        // connection and any posted work finish before the assertions.
        Activity activity = Host.launch(main).get();

        // The first activity started after the launch must be UIActivity while the launcher
        // activity is finishing, so the launcher screen only hands off.
        Intent opened = os.getNextStartedActivity();
        System.out.println("Launcher intent started " + main.getComponent().getClassName()
                + ", which opened " + opened.getComponent().getClassName());
        assertEquals(UIActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(service.isRunning());
        // 111 is the notification id the test expects; the title and text are read from the
        // notification's extras rather than from its views.
        assertEquals(111, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Flip Case Control", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to Re-Launch", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void launchWithoutNotifyModeStartsServiceAndToasts() throws Exception {
        // With notifyMode false, the launch is expected to start the service with a toast and no
        // foreground notification.
        Host.prefs().edit().putBoolean("notifyMode", false).commit();
        SensorControl service = Host.serviceForBind();
        Host.launch(Host.launcher());

        // The queue is first in, first out: the first entry is the bind intent carrying "isPro",
        // and the second is the explicit start of SensorControl.
        assertTrue(os.getNextStartedService().hasExtra("isPro")); // the bind
        assertEquals(SensorControl.class.getName(), os.getNextStartedService().getComponent().getClassName());
        assertEquals("Flip Case Control Started", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.isRunning());
    }

    @Test
    public void launchWithServiceRunningOnlyOpensUI() throws Exception {
        SensorControl service = Host.serviceForBind();
        // Running setup() beforehand makes the service already running, so the launch should only
        // open UIActivity, post no notification and issue no start after the bind.
        service.setup();
        Host.launch(Host.launcher());

        assertEquals(UIActivity.class.getName(), os.getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(os.getNextStartedService().hasExtra("isPro")); // the bind
        assertNull(os.getNextStartedService());
    }

    /** The boot broadcast starts the service, which sets up and posts its notification. */
    @Test
    public void bootStartsServiceOnlyWhenPreferenceSet() {
        // Without the "boot" preference, the boot broadcast must start nothing.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(os.getNextStartedService());

        Host.prefs().edit().putBoolean("boot", true).commit();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // Robolectric only records startService, so the recorded intent, with boot=true, is handed
        // to buildService to run the real create and start.
        Intent started = os.getNextStartedService();
        assertTrue(started.getBooleanExtra("boot", false));
        assertEquals("Flip Case Control Started", ShadowToast.getTextOfLatestToast());

        // Sensors are registered here because this test creates the service without
        // serviceForBind.
        Host.addSensors();
        SensorControl service = Robolectric.buildService(SensorControl.class, started).create().startCommand(0, 1).get();
        assertTrue(service.isRunning());
        assertEquals("Flip Case Control Enabled",
                shadowOf(service).getLastForegroundNotification().tickerText.toString());
    }

    /** "on"/"off" always act; "start" stops and "end" starts only while the night window is set. */
    @Test
    public void modeBroadcastsStartAndStopService() {
        // "on" and "off" start and stop the service whatever the preferences hold.
        sendMode("on");
        assertEquals(SensorControl.class.getName(), os.getNextStartedService().getComponent().getClassName());
        sendMode("off");
        assertEquals(SensorControl.class.getName(), os.getNextStoppedService().getComponent().getClassName());

        // While "isSet" is unset, "start" and "end" are expected to do nothing, so both queues
        // stay empty.
        sendMode("start");
        sendMode("end");
        assertNull(os.getNextStoppedService());
        assertNull(os.getNextStartedService());

        // Once "isSet" is true, "start" stops the service with a toast and "end" starts it again.
        Host.prefs().edit().putBoolean("isSet", true).commit();
        sendMode("start");
        assertEquals("Flip Case Control Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(SensorControl.class.getName(), os.getNextStoppedService().getComponent().getClassName());
        sendMode("end");
        assertEquals(SensorControl.class.getName(), os.getNextStartedService().getComponent().getClassName());
    }

    private void sendMode(String mode) {
        // Idling right after sending lets the receiver run before the caller asserts.
        Host.app().sendBroadcast(new Intent(ALARM_FIRE).putExtra("mode", mode));
        Host.idle();
    }

    /** The version line, and each button's intent. */
    @Test
    public void infoShowsVersionAndStartsIntents() throws Exception {
        // Kept as a controller so the test can pause the screen at the end.
        ActivityController<Activity> screen = Host.launch(new Intent(Host.app(), InfoActivity.class));
        Activity info = screen.get();
        assertEquals("Version: 2.13", ((TextView) info.findViewById(R.id.txtVersion)).getText().toString());

        info.findViewById(R.id.ButtonRate).performClick();
        // Each click's intent is taken from the activity's own shadow; the share and feedback
        // intents are wrapped, so their content is read from EXTRA_INTENT.
        Intent rate = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ExampleStudio.FlipCaseControl", rate.getDataString());

        info.findViewById(R.id.ButtonShare).performClick();
        Intent share = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.ExampleStudio.FlipCaseControl"));

        info.findViewById(R.id.ButtonFBack).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The feedback body must begin with the same version line the screen shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version: 2.13\n"));

        info.findViewById(R.id.img_5).performClick();
        assertEquals("market://details?id=com.ExampleStudio.DataSleep",
                shadowOf(info).getNextStartedActivity().getDataString());
        // Pausing is expected to finish the info screen.
        screen.pause();
        assertTrue(info.isFinishing());
    }

    /** The admin box asks the system to add MyDeviceAdminReceiver, and unchecking removes it. */
    @Test
    public void deviceAdminBoxAsksForAndRemovesAdmin() throws Exception {
        Host.serviceForBind();
        Activity settings = Host.launch(new Intent(Host.app(), SettingsActivity.class)).get();
        // With the admin inactive, the click asks the system to add the receiver through
        // ACTION_ADD_DEVICE_ADMIN, naming the component in EXTRA_DEVICE_ADMIN.
        settings.findViewById(R.id.cbDeviceAdmin).performClick();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = new ComponentName(Host.app(), MyDeviceAdminReceiver.class);
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager dpm = (DevicePolicyManager) Host.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marks the admin active, as if the user had accepted, so the second click takes the
        // removal path.
        shadowOf(dpm).setActiveAdmin(admin);
        settings.findViewById(R.id.cbDeviceAdmin).performClick();
        assertTrue(!dpm.isAdminActive(admin));
    }
}
