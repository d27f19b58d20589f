/*
 * Listens for broadcasts and, when an app-crash action arrives naming one fixed package in its
 * "package" extra, stores the current wall-clock time in the private "crash" preference file,
 * where it can be read back later.
 */
package com.soltevio.soilTester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class CrashReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("crash", intent.getAction());
        if (intent.getAction().equals("android.intent.action.APP_CRASH")) {
            String packageName = intent.getStringExtra("package");
            Log.e("crash", packageName);

            if ("com.microsoft.office.excel".equals(packageName)) {
                Log.e("EXCEL_CRASH", "Excel已崩溃");
                // 保存崩溃时间
                SharedPreferences sp = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Each matching crash overwrites the previous timestamp, so only the latest time
                // is kept; apply() writes in the background, so onReceive does not wait on
                // storage.
                editor.putLong("excel_crash_time", System.currentTimeMillis());
                editor.apply();
            }
        }
    }
}
