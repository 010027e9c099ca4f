/*
 * Opens the profile and log screens, and starts or stops TaskForegroundService by intent action. A
 * start first records the enabled flag in AppConfig, which the boot handling checks before it
 * restarts the service.
 */
package com.quanerel.deeplink;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.service.TaskForegroundService;

/**
 * Main menu after login: profile, log center, and the background service's start and stop.
 */
public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        findViewById(R.id.btnUserInfo).setOnClickListener(v -> startActivity(new Intent(this, UserInfoActivity.class)));
        findViewById(R.id.btnLogCenter).setOnClickListener(v -> startActivity(new Intent(this, LogCenterActivity.class)));
        findViewById(R.id.btnStartService).setOnClickListener(v -> startTaskService());
        findViewById(R.id.btnStopService).setOnClickListener(v -> {
            // The screen is in the foreground, so a plain start delivers the stop; the service
            // never has to call startForeground for it.
            Intent svc = new Intent(this, TaskForegroundService.class);
            svc.setAction(TaskForegroundService.ACTION_STOP);
            startService(svc);
        });
    }

    private void startTaskService() {
        // Set before the start, so a reboot restarts the service even if this start is cut short;
        // handling ACTION_STOP clears the flag again.
        AppConfig.setServiceEnabled(this, true);
        Intent svc = new Intent(this, TaskForegroundService.class);
        svc.setAction(TaskForegroundService.ACTION_START);
        // From API 26 the service is started as a foreground service, which obliges it to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, svc);
        } else {
            startService(svc);
        }
    }
}
