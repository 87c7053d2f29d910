package com.galberia.applocker.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that keeps the app from being uninstalled while "prevent uninstall" is on.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
