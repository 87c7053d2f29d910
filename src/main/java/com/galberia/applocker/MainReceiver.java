/*
 * Reacts to broadcasts by keeping MyService's running state in line with the granted permissions.
 * On a package-replaced action it first reloads LockManager and updates the app's own package.
 */
package com.galberia.applocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MainReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction()))
        {
            Log.d("test1", "onReceive: ");
            LockManager.getInstance(context).refresh();
            LockManager.getInstance(context).updatePackage(context.getPackageName());
        }
        // This check runs for every received intent, not only after a package replacement, and
        // starting the service needs both usage access and overlay permission.
        if ((!DeviceUtils.hasUsageAccess(context)) || (!DeviceUtils.hasOverlayPermission(context))) {
            context.stopService(new Intent(context, MyService.class));
        } else {
            context.startService(new Intent(context, MyService.class));
        }
    }
}
