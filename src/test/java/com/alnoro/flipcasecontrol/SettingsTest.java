/*
 * Robolectric tests that drive SettingsActivity against a SensorControl instance that is prepared
 * and set up before the screen launches. Each test clicks or moves a widget, then checks the
 * stored preference and, where one exists, the matching field on the service. The night-window
 * test also checks the alarms that are scheduled and the last mode recorded through Host.
 */
package com.alnoro.flipcasecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Collections;

/** The settings screen, with SensorControl running and bound as MainActivity leaves it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SensorControl service;
    private Activity settings;

    /**
     * Call this before any view lookup. The service is set up before the activity starts, so the
     * field checks compare against a configured instance.
     */
    private void open() throws Exception {
        service = Host.serviceForBind();
        service.setup();
        settings = Host.launch(new Intent(Host.app(), SettingsActivity.class)).get();
    }

    /**
     * Casts without checking, so an id that names some other widget type throws
     * ClassCastException.
     */
    private CheckBox box(int id) {
        return (CheckBox) settings.findViewById(id);
    }

    @Test
    public void checkboxesSavePreferencesAndReachService() throws Exception {
        open();
        // The box starts checked, so this click turns it off. Reading the preference with a
        // default of true means only a stored false passes.
        assertTrue(box(R.id.cbNotifyMode).isChecked());
        box(R.id.cbNotifyMode).performClick();
        assertFalse(Host.prefs().getBoolean("notifyMode", true));
        assertFalse(service.notifyMode);

        box(R.id.cbLaunchOnBoot).performClick();
        assertTrue(Host.prefs().getBoolean("boot", false));

        box(R.id.cbLandscapeDisable).performClick();
        assertTrue(Host.prefs().getBoolean("landscapeDisable", false));
        assertTrue(service.landscapeDisable);

        // The window follows the box both ways: 3000 when it is checked and 400 when it is cleared
        // again.
        box(R.id.cbLongTimeout).performClick();
        assertTrue(Host.prefs().getBoolean("longTimeout", false));
        assertEquals(3000, service.window);
        box(R.id.cbLongTimeout).performClick();
        assertFalse(Host.prefs().getBoolean("longTimeout", true));
        assertEquals(400, service.window);

        box(R.id.cbPreV2).performClick();
        assertTrue(Host.prefs().getBoolean("preV2Mode", false));
        assertTrue(service.preV2Mode);

        box(R.id.cbLimitedScreenOn).performClick();
        assertTrue(Host.prefs().getBoolean("limitedScreenOn", false));
        assertTrue(service.limitedScreenOn);
    }

    @Test
    public void seekBarLabelsAndSavesOnRelease() throws Exception {
        open();
        TextView label = (TextView) settings.findViewById(R.id.txtLimitedScreenOnTimeout);
        assertTrue(label.getText().toString().endsWith("5 min"));
        SeekBar bar = (SeekBar) settings.findViewById(R.id.sbScreenOnTimeout);
        assertEquals(30, bar.getMax());
        // Moving the bar relabels it at once. The preference still reads 5 until the stop-tracking
        // callback is invoked directly, so saving happens only on release.
        bar.setProgress(12);
        assertTrue(label.getText().toString().endsWith("12 min"));
        assertEquals(5, Host.prefs().getInt("limitedScreenOnTimeout", 5));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(12, Host.prefs().getInt("limitedScreenOnTimeout", 5));
        assertEquals(12, service.limitedScreenOnTimeout);
    }

    @Test
    public void pauseClosesAndReleasesBinding() throws Exception {
        // No setup call and no open() here, because only the binding lifecycle is under test.
        Host.serviceForBind();
        ActivityController<SettingsActivity> screen = Host.launch(new Intent(Host.app(), SettingsActivity.class));
        screen.pause();
        assertTrue(screen.get().isFinishing());
        screen.stop().destroy();
        // Exactly one unbound connection after destroy shows that the screen's single binding was
        // released.
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void nightWindowBoxSetsAndCancelsAlarms() throws Exception {
        // The 24-hour format makes the time labels render as "22:00" and "06:15" rather than in a
        // 12-hour form.
        ShadowSettings.set24HourTimeFormat(true);
        open();
        assertEquals("22:00", ((TextView) settings.findViewById(R.id.txtStart)).getText().toString());
        box(R.id.cbNightDisable).performClick();
        // Checking the box schedules two alarms with these request codes and sets the isSet flag.
        assertEquals(Arrays.asList(787, 878), Host.alarmCodes());
        assertTrue(Host.prefs().getBoolean("isSet", false));

        // Unchecking cancels both alarms, clears isSet and records the mode "on".
        box(R.id.cbNightDisable).performClick();
        assertEquals(Collections.emptyList(), Host.alarmCodes());
        assertFalse(Host.prefs().getBoolean("isSet", true));
        assertEquals("on", Host.lastMode());

        // The box is checked again, then the end time is tapped. The box ends up unchecked with no
        // alarms, so editing a time clears an active night window.
        box(R.id.cbNightDisable).performClick();
        settings.findViewById(R.id.txtEnd).performClick();
        assertFalse(box(R.id.cbNightDisable).isChecked());
        assertEquals(Collections.emptyList(), Host.alarmCodes());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time is stored as separate hour and minute preferences and shown zero-padded.
        picker.updateTime(6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(6, Host.prefs().getInt("endHour", 0));
        assertEquals(15, Host.prefs().getInt("endMinute", 0));
        assertEquals("06:15", ((TextView) settings.findViewById(R.id.txtEnd)).getText().toString());
    }
}
