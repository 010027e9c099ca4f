/*
 * Starts the polling service with ACTION_START on any broadcast it receives, without checking the
 * intent's action, but only while the service-enabled setting is on. Android 8.0 and later require
 * the foreground-start call, which obliges the service to call startForeground shortly after.
 */
package com.quanerel.deeplink.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.AppLog;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppConfig.isServiceEnabled(context)) {
            return;
        }
        Intent svc = new Intent(context, TaskForegroundService.class);
        svc.setAction(TaskForegroundService.ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, svc);
        } else {
            context.startService(svc);
        }
        AppLog.i("开机后自动启动后台服务");
    }
}
