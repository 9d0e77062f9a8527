/*
 * Robolectric tests cover UIActivity: its pager pages, buttons, first-launch dialogs and the ways
 * it closes or exits. open() creates the bound SensorControl, launches MainActivity and the
 * UIActivity it starts, then clears the started-activity queue so nextActivity() reports only what
 * a test's clicks open. A test that wants no first-launch dialogs calls returningUser() before
 * open(). Views inside a page are found after switching the pager to that page and looking up its
 * fragment by the adapter's tag. Assertions read preferences, scheduled alarm codes, toasts, the
 * pager position, stopped services and whether the process was killed.
 */
package com.alnoro.flipcasecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PagerUITest {
    /**
     * Set by open(); JUnit makes a new test instance per test, so nothing carries over between
     * tests.
     */
    private SensorControl service;
    private ActivityController<UIActivity> screen;
    private UIActivity ui;
    private ViewPager pager;

    private void open() throws Exception {
        // The service must exist before launchUI so that the bindings of both activities receive
        // its binder.
        service = Host.serviceForBind();
        screen = Host.launchUI();
        ui = screen.get();
        pager = (ViewPager) ui.findViewById(R.id.viewpager);
        shadowOf(Host.app()).clearNextStartedActivities();
    }

    private void returningUser() {
        // versionCode 16 is the value backTwiceExitsAndStoresVersion shows the app storing, and
        // near 0 with far 5 is a finished calibration; with both in place no first-launch dialog
        // is expected.
        Host.prefs().edit().putInt("versionCode", 16).putFloat("sensor_near", 0f).putFloat("sensor_far", 5f).commit();
    }

    private View onPage(int page, int id) {
        // Selecting the page and idling lets the pager attach that page's fragment before it is
        // looked up by the FragmentPagerAdapter tag, for example "android:switcher:<viewpager
        // id>:2" for page 2.
        pager.setCurrentItem(page);
        Host.idle();
        return ui.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page)
                .getView().findViewById(id);
    }

    private String nextActivity() {
        // Returns null when nothing was started, so a test can check that a click opened no
        // activity.
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The main page's version, OK, and the arrows and icons. */
    @Test
    public void mainPageShowsVersionAndNavigates() throws Exception {
        returningUser();
        open();
        // The pager opens on page 1, the main page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Version: 2.13", ((TextView) onPage(1, R.id.txtVersion)).getText().toString());

        // onPage(1, ...) returns to page 1 on each pass, so both the right arrow and the clock are
        // shown to move to page 2 on their own.
        for (int id : new int[] {R.id.iv_right, R.id.iv_clock}) {
            onPage(1, id).performClick();
            assertEquals(2, pager.getCurrentItem());
        }
        // The left arrow and the settings icon both open SettingsActivity and leave the pager on
        // page 1.
        for (int id : new int[] {R.id.iv_left, R.id.iv_settings}) {
            onPage(1, id).performClick();
            Host.idle();
            assertEquals(SettingsActivity.class.getName(), nextActivity());
            assertEquals(1, pager.getCurrentItem());
        }

        // OK shows the running toast and finishes the UI, with no stop or kill asserted.
        onPage(1, R.id.button_ok).performClick();
        assertEquals("Flip Case Control Running", ShadowToast.getTextOfLatestToast());
        assertTrue(ui.isFinishing());
    }

    /** Stop stops the service, finishes and ends the process. */
    @Test
    public void mainPageStopEndsEverything() throws Exception {
        returningUser();
        open();
        // Unlike the Cancel in buttonsToggleSensingAndOpenScreens, this Stop also stops the
        // service and kills the process.
        onPage(1, R.id.button_cancel).performClick();
        assertEquals("Flip Case Control Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(SensorControl.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ui.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Times, the enable box, the pickers and the arrow of the night page. */
    @Test
    public void nightPageSetsAndCancelsWindow() throws Exception {
        returningUser();
        // 24-hour format is set before open so the default window shows as 22:00 and 07:00; it is
        // switched to 12-hour later so the picked time shows as 11:30 PM.
        ShadowSettings.set24HourTimeFormat(true);
        open();
        assertEquals("22:00", ((TextView) onPage(2, R.id.txtStart)).getText().toString());
        assertEquals("07:00", ((TextView) onPage(2, R.id.txtEnd)).getText().toString());

        CheckBox box = (CheckBox) onPage(2, R.id.cbNightEnable);
        // Checking the box schedules alarms with request codes 787 and 878 and sets "isSet";
        // unchecking cancels both, clears "isSet" and broadcasts mode "on".
        box.performClick();
        Host.idle();
        assertEquals(Arrays.asList(787, 878), Host.alarmCodes());
        assertTrue(Host.prefs().getBoolean("isSet", false));
        box.performClick();
        Host.idle();
        assertEquals(Collections.emptyList(), Host.alarmCodes());
        assertFalse(Host.prefs().getBoolean("isSet", true));
        assertEquals("on", Host.lastMode());

        // The box is checked again, then tapping the start time is expected to uncheck it, clear
        // "isSet" and cancel the alarms before the picker is used.
        box.performClick();
        ShadowSettings.set24HourTimeFormat(false);
        onPage(2, R.id.txtStart).performClick();
        assertFalse(box.isChecked());
        assertFalse(Host.prefs().getBoolean("isSet", true));
        assertEquals(Collections.emptyList(), Host.alarmCodes());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming 23:30 stores startHour 23, and the label follows the 12-hour setting now in
        // effect.
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(23, Host.prefs().getInt("startHour", 0));
        assertEquals("11:30 PM", ((TextView) onPage(2, R.id.txtStart)).getText().toString());

        // The night page's left arrow returns to the main page.
        onPage(2, R.id.iv_night_left).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    /** First launch shows the notice and the change log; a Note 2 model is forced to pre-V2. */
    @Test
    public void firstLaunchShowsNoticeAndChangeLog() throws Exception {
        // The model is set before open so the first launch sees it; without returningUser(), both
        // dialogs appear, and preV2Mode is stored and also set on the bound service.
        ShadowBuild.setModel("SGH-T889");
        open();
        String titles = "";
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Joining the titles with "|" lets one assertion check both the order and the number
            // of dialogs shown.
            titles += shadowOf((AlertDialog) d).getTitle() + "|";
        }
        assertEquals("Getting Started and Notice|What's New:|", titles);
        assertTrue(Host.prefs().getBoolean("preV2Mode", false));
        assertTrue(service.preV2Mode);
    }

    /** A returning user with this version sees no dialog. */
    @Test
    public void returningUserSeesNoDialog() throws Exception {
        returningUser();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The toggle, Help, Settings and Cancel. */
    @Test
    public void buttonsToggleSensingAndOpenScreens() throws Exception {
        returningUser();
        open();
        View toggle = ui.findViewById(R.id.button_toggle);
        // Each toggle flips the service's sensing, and the button's background resource shows the
        // new state.
        toggle.performClick();
        assertFalse(service.getSensor_on());
        assertEquals(R.drawable.icon_300_dis, shadowOf(toggle.getBackground()).getCreatedFromResId());
        toggle.performClick();
        assertTrue(service.getSensor_on());
        assertEquals(R.drawable.icon_300, shadowOf(toggle.getBackground()).getCreatedFromResId());

        ui.findViewById(R.id.button_help).performClick();
        assertEquals(InfoActivity.class.getName(), nextActivity());
        ui.findViewById(R.id.button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextActivity());

        ui.findViewById(R.id.button_cancel).performClick();
        assertTrue(ui.isFinishing());
        // With sensing on, Cancel finishes the UI without killing the process;
        // cancelWithSensingOffExits covers the case with sensing off.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** A tap outside the dialog closes the UI and leaves the service running. */
    @Test
    public void outsideTapClosesUI() throws Exception {
        returningUser();
        open();
        // A down event at (-10, -10) lies outside the window, which is what finishes the UI.
        ui.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -10f, -10f, 0));
        assertTrue(ui.isFinishing());
        assertTrue(service.isRunning());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Closing the UI releases its binding, and the service keeps running. */
    @Test
    public void destroyedUIUnbindsService() throws Exception {
        returningUser();
        open();
        // Runs pause, stop and destroy in lifecycle order so both bindings are released as on a
        // real close.
        screen.pause().stop().destroy();
        // UIActivity's own binding and its MainFragment's
        assertEquals(2, shadowOf(Host.app()).getUnboundServiceConnections().size());
        assertTrue(service.isRunning());
    }

    /** Before the service connects, an outside tap closes the UI and Back twice still exits. */
    @Test
    public void uiBeforeServiceConnectsClosesAndExits() throws Exception {
        // Built directly rather than through open(), so no service is bound; the outside tap, then
        // two Backs, must still finish, kill the process and stop SensorControl.
        UIActivity early = Robolectric.buildActivity(UIActivity.class).create().start().resume().get();
        early.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -10f, -10f, 0));
        assertTrue(early.isFinishing());
        early.onBackPressed();
        early.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(SensorControl.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    /** Cancel with sensing off is a full exit. */
    @Test
    public void cancelWithSensingOffExits() throws Exception {
        returningUser();
        open();
        ui.findViewById(R.id.button_toggle).performClick();
        ui.findViewById(R.id.button_cancel).performClick();
        assertEquals(SensorControl.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Back hints first, and a second Back within 3.5 s exits and stores versionCode. */
    @Test
    public void backTwiceExitsAndStoresVersion() throws Exception {
        // No returningUser() here, so versionCode starts unset and only the second Back stores 16.
        open();
        ui.onBackPressed();
        // The first Back only shows the hint and leaves the activity open.
        assertEquals(ui.getString(R.string.BackHint), ShadowToast.getTextOfLatestToast());
        assertFalse(ui.isFinishing());
        ui.onBackPressed();
        assertEquals(16, Host.prefs().getInt("versionCode", 0));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(SensorControl.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }
}
