package com.alnoro.flipcasecontrol;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator component. SettingsActivity asks the system to activate it, and while it is
 * active SensorControl turns the screen off with lockNow (the force-lock policy in
 * res/xml/device_admin.xml).
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
