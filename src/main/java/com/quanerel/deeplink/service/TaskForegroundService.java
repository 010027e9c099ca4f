/*
 * Runs a foreground service whose single worker thread repeatedly polls a server for a task,
 * caches any task it finds through TaskStore, and posts a reminder. Reminders are rate-limited and
 * are allowed only inside a configured daily clock window. onCreate sets up the channels, the
 * executor and a non-exported receiver; onStartCommand posts the ongoing notification and starts
 * the loop once, guarded by the running flag shared with stopSelfSafe and onDestroy. When a
 * publish-result broadcast reports success for the cached task id, the receiver acknowledges
 * completion to the server and clears the cache only if that call succeeds. Each server exchange
 * may return a new session id, which is saved back to AppConfig.
 */
package com.quanerel.deeplink.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quanerel.deeplink.DouyinBrowserActivity;
import com.quanerel.deeplink.R;
import com.quanerel.deeplink.core.ApiClient;
import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.AppLog;
import com.quanerel.deeplink.core.TaskPoller;
import com.quanerel.deeplink.core.TaskStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TaskForegroundService extends Service {
    /**
     * START and STOP arrive as actions on intents sent to onStartCommand. PUBLISH_RESULT is a
     * broadcast carrying the three extras below, and the receiver for it is registered as not
     * exported.
     */
    public static final String ACTION_START = "com.quanerel.deeplink.START";
    public static final String ACTION_STOP = "com.quanerel.deeplink.STOP";
    public static final String ACTION_PUBLISH_RESULT = "com.quanerel.deeplink.PUBLISH_RESULT";

    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TASK_ID = "task_id";

    private static final String CHANNEL_ID_SERVICE = "zkjz_service_channel";
    private static final String CHANNEL_ID_TASK = "zkjz_task_channel";
    /**
     * The reminder uses one fixed id, so each new post replaces the shown one, and
     * hasCurrentAppNotification searches for this id.
     */
    private static final int FOREGROUND_NOTIFY_ID = 1001;
    private static final int TASK_NOTIFY_ID = 1002;

    /**
     * The loop checks this flag once per pass, so clearing it alone stops the loop only after the
     * current sleep ends.
     */
    private volatile boolean running;
    private ExecutorService executor;
    /**
     * A value of 0 means no reminder has been posted by this instance, so the first reminder
     * always meets the interval check.
     */
    private volatile long lastTaskNotifyAtMs = 0L;

    private static void logSvc(String msg) {
        AppLog.i("后台服务 " + (msg == null ? "" : msg));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // With a single thread, a second submitted loop could never run alongside the first, and
        // the running check in onStartCommand already prevents a second submit.
        executor = Executors.newSingleThreadExecutor();
        IntentFilter filter = new IntentFilter(ACTION_PUBLISH_RESULT);
        // Only broadcasts from this app reach the receiver; it stays registered until onDestroy.
        ContextCompat.registerReceiver(this, publishReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system sends when it recreates a sticky service, is treated as
        // a start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelfSafe();
            return START_NOT_STICKY;
        }

        // The ongoing notification shows the cached task's trimmed title, or a placeholder when
        // there is none. Every start command calls startForeground again, which also refreshes
        // this text.
        TaskPoller.TaskPayload pendingAtStart = TaskStore.getPending(this);
        String startContent = (pendingAtStart != null && pendingAtStart.title != null && !pendingAtStart.title.trim().isEmpty())
                ? pendingAtStart.title.trim()
                : "任务标题获取中";
        Notification fg = buildServiceNotification("后台服务运行中", startContent);
        startForeground(FOREGROUND_NOTIFY_ID, fg);
        // Only the first start submits the loop; later starts just refresh the notification.
        if (!running) {
            running = true;
            executor.submit(this::loop);
            logSvc("service started");
        }
        return START_STICKY;
    }

    private void loop() {
        while (running) {
            try {
                // Settings are read again on every pass, so a new base URL, session id or poll
                // interval takes effect from the next round.
                String baseUrl = AppConfig.getBaseUrl(this);
                String sid = AppConfig.getSessionId(this);
                int pollSeconds = AppConfig.getPollSeconds(this);
                ApiClient api = new ApiClient(baseUrl, sid);
                ApiClient.Result r = api.pollTask("douyin");
                // A failed poll is only logged; the loop still saves any new session id and sleeps
                // the normal interval.
                if (!r.ok) {
                    logSvc("poll task failed: " + r.message);
                } else {
                    // The lite parse fills only the ids, title and description, so each round that
                    // sees a task overwrites the cache with no directory or video path.
                    TaskPoller.TaskPayload payload = parsePendingTaskLite(r.raw);
                    if (payload != null && payload.taskId > 0) {
                        TaskStore.savePending(this, payload);
                        logSvc("pending task cached taskId=" + payload.taskId);
                        long serverNowMs = parseServerTimeMillis(r.raw);
                        notifyTask(payload.title, serverNowMs);
                    } else {
                        logSvc("no task this round");
                    }
                }
                String newSid = api.getSessionId();
                if (newSid != null && !newSid.isEmpty()) {
                    AppConfig.setSessionId(this, newSid);
                }
                logAndSleepSeconds(pollSeconds);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logSvc("service loop exception: " + e.getMessage());
                try {
                    logAndSleepSeconds(5);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Returns null for mode "no_task" in any letter case, for a missing data or task object, for a
     * non-positive id, or for JSON that fails to parse. For example,
     * {"data":{"receive_record_id":7,"task":{"id":12,"title":"T","remark":"R"}}} gives
     * receiveRecordId 7, taskId 12, title "T" and description "R".
     */
    private TaskPoller.TaskPayload parsePendingTaskLite(String raw) {
        try {
            JSONObject root = new JSONObject(raw == null ? "" : raw);
            if ("no_task".equalsIgnoreCase(root.optString("mode", ""))) {
                return null;
            }
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                return null;
            }
            JSONObject task = data.optJSONObject("task");
            if (task == null) {
                return null;
            }
            int taskId = task.optInt("id", 0);
            if (taskId <= 0) {
                return null;
            }
            TaskPoller.TaskPayload p = new TaskPoller.TaskPayload();
            p.receiveRecordId = data.optInt("receive_record_id", 0);
            p.taskId = taskId;
            p.title = task.optString("title", "");
            p.description = task.optString("remark", "");
            return p;
        } catch (Exception e) {
            logSvc("parse task lite failed: " + e.getMessage());
            return null;
        }
    }

    private void notifyTask(String taskTitle, long serverNowMs) {
        if (maybeSendTaskNotification(taskTitle, serverNowMs)) {
            logSvc("task notification sent, waiting user click");
        }
    }

    /**
     * Uses the server time when it could be parsed, otherwise the device clock, for both the
     * window check and the interval. The interval comes from settings and is clamped so that
     * values below 1 and above 3600 both become 3600. A reminder is skipped only when the interval
     * has not passed and a reminder is still showing. For example, with a 600 s interval, a last
     * post at 10:00:00 and now 10:05:00, 300000 < 600000, so the reminder is skipped if still
     * visible but posted again if the user dismissed it.
     */
    private boolean maybeSendTaskNotification(String taskTitle, long serverNowMs) {
        long now = serverNowMs > 0L ? serverNowMs : System.currentTimeMillis();
        if (!isNotifyAllowedByServerTime(now)) {
            logSvc("server time in mute window, skip notify. server_time=" + formatTime(now));
            return false;
        }

        int notifyIntervalSeconds = AppConfig.getAppNotifyIntervalSeconds(this);
        if (notifyIntervalSeconds < 1) {
            notifyIntervalSeconds = 3600;
        }
        if (notifyIntervalSeconds > 3600) {
            notifyIntervalSeconds = 3600;
        }

        boolean intervalReached = now - lastTaskNotifyAtMs >= notifyIntervalSeconds * 1000L;
        boolean hasCurrentNotification = hasCurrentAppNotification();
        if (!intervalReached && hasCurrentNotification) {
            return false;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }

        String contentText = (taskTitle == null || taskTitle.trim().isEmpty())
                ? "您有新的任务可以领取"
                : taskTitle.trim();
        // Posting under the same id replaces any shown reminder rather than stacking a new one.
        // The timestamp is updated only after an actual post.
        nm.notify(TASK_NOTIFY_ID, buildTaskNotification("您有新的任务可以领取", contentText));
        lastTaskNotifyAtMs = now;

        logSvc("轮询有任务，发通知覆盖，ID=" + TASK_NOTIFY_ID + "，notifyIntervalSeconds=" + notifyIntervalSeconds + "，intervalReached=" + intervalReached + "，hasCurrentNotification=" + hasCurrentNotification);
        return true;
    }

    private long parseServerTimeMillis(String raw) {
        try {
            // The time is parsed in the device's default time zone. A missing, empty or malformed
            // value returns 0, and the caller then falls back to the device clock.
            String serverTime = new JSONObject(raw == null ? "" : raw).optString("server_time", "").trim();
            if (serverTime.isEmpty()) {
                return 0L;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date d = sdf.parse(serverTime);
            return d == null ? 0L : d.getTime();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    // Notifications are allowed between the "before" and "after" clock times; the range may wrap past midnight.
    private boolean isNotifyAllowedByServerTime(long nowMs) {
        // Unset or invalid settings fall back to 30600 s (08:30:00) and 81000 s (22:30:00), and
        // both ends are inclusive. For a wrapped range such as before 22:00 (79200) and after
        // 06:00 (21600), 23:15 is allowed and 12:00 is not.
        int nowSec = secondsOfDay(nowMs);
        int beforeSec = parseClockToSec(AppConfig.getAppNotifyMuteBeforeTime(this), 30600);
        int afterSec = parseClockToSec(AppConfig.getAppNotifyMuteAfterTime(this), 81000);
        if (beforeSec <= afterSec) {
            return nowSec >= beforeSec && nowSec <= afterSec;
        }
        return nowSec <= afterSec || nowSec >= beforeSec;
    }

    /**
     * Formats the instant in the default time zone and parses it back, giving 0 to 86399 seconds
     * since local midnight; any failure gives 0.
     */
    private int secondsOfDay(long ms) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String t = sdf.format(new Date(ms));
            return parseClockToSec(t, 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Accepts "H:mm" or "H:mm:ss" with range checks and returns def for anything else. For
     * example, "8:30" becomes 8*3600+30*60 = 30600, and "24:00" returns def. Parts after the third
     * are ignored, so "1:2:3:4" gives 3723.
     */
    private int parseClockToSec(String s, int def) {
        try {
            String[] a = (s == null ? "" : s.trim()).split(":");
            if (a.length < 2) {
                return def;
            }
            int h = Integer.parseInt(a[0]);
            int m = Integer.parseInt(a[1]);
            int sec = a.length > 2 ? Integer.parseInt(a[2]) : 0;
            if (h < 0 || h > 23 || m < 0 || m > 59 || sec < 0 || sec > 59) {
                return def;
            }
            return h * 3600 + m * 60 + sec;
        } catch (Exception ignored) {
            return def;
        }
    }

    private String formatTime(long ms) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(ms));
        } catch (Exception ignored) {
            return String.valueOf(ms);
        }
    }

    private boolean hasCurrentAppNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) {
                return false;
            }
            // The active list holds only this app's notifications, so only the reminder id needs
            // matching.
            StatusBarNotification[] arr = nm.getActiveNotifications();
            if (arr == null) {
                return false;
            }
            for (StatusBarNotification sbn : arr) {
                if (sbn != null && sbn.getId() == TASK_NOTIFY_ID) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            // If the lookup throws, a reminder is assumed to be still showing once one has been
            // posted, which keeps the interval limit in force.
            return lastTaskNotifyAtMs > 0L;
        }
    }

    /**
     * Tapping opens the browser activity with extra_auto_start set to true. Request code 1 here
     * and 2 in the task notification keep the two PendingIntents separate, because intents that
     * differ only in extras would otherwise share one.
     */
    private Notification buildServiceNotification(String title, String text) {
        Intent openIntent = new Intent(this, DouyinBrowserActivity.class);
        openIntent.putExtra("extra_auto_start", true);
        PendingIntent pi = PendingIntent.getActivity(
                this,
                1,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID_SERVICE)
                .setContentTitle(title == null ? "" : title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Auto-cancel removes the reminder when tapped, so the next poll that finds a task can post
     * again without waiting for the interval.
     */
    private Notification buildTaskNotification(String title, String text) {
        Intent openIntent = new Intent(this, DouyinBrowserActivity.class);
        openIntent.putExtra("extra_auto_start", true);
        PendingIntent pi = PendingIntent.getActivity(
                this,
                2,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID_TASK)
                .setContentTitle(title == null ? "" : title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Values below 1 become 1, so a poll interval of 0 still sleeps 1 second; an
     * InterruptedException passes up to end the loop.
     */
    private static void logAndSleepSeconds(int sec) throws InterruptedException {
        int safeSec = Math.max(1, sec);
        logSvc("线程休眠" + safeSec + "秒，等待下一步任务");
        Thread.sleep(safeSec * 1000L);
    }

    /**
     * Channels exist only on Android 8.0 and later, and creating them again with the same ids does
     * not duplicate them. The low-importance service channel posts silently, while task reminders
     * use default importance.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID_SERVICE,
                "后台服务",
                NotificationManager.IMPORTANCE_LOW
        );
        serviceChannel.setDescription("保持后台轮询运行");

        NotificationChannel taskChannel = new NotificationChannel(
                CHANNEL_ID_TASK,
                "任务提醒",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        taskChannel.setDescription("有新任务时发送提醒通知");

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(serviceChannel);
            nm.createNotificationChannel(taskChannel);
        }
    }

    /**
     * Only a successful result whose task id matches the cached task is acknowledged; a failure or
     * a mismatch leaves the cache as it is.
     */
    private final BroadcastReceiver publishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_PUBLISH_RESULT.equals(intent.getAction())) {
                return;
            }
            boolean success = intent.getBooleanExtra(EXTRA_SUCCESS, false);
            int taskId = intent.getIntExtra(EXTRA_TASK_ID, 0);
            String msg = intent.getStringExtra(EXTRA_MESSAGE);
            logSvc("publish result taskId=" + taskId + " success=" + success + " msg=" + msg);

            if (!success) {
                return;
            }

            TaskPoller.TaskPayload pending = TaskStore.getPending(context);
            if (pending == null || pending.taskId != taskId) {
                logSvc("publish ok but pending task mismatch");
                return;
            }

            // The acknowledgement is a network call, so it runs off the main thread.
            new Thread(() -> {
                ApiClient api = new ApiClient(AppConfig.getBaseUrl(context), AppConfig.getSessionId(context));
                ApiClient.Result done = api.completeTask(pending.receiveRecordId, pending.taskId);
                // The cache is cleared only when the server accepts the acknowledgement, so after
                // a failed call the entry remains and a later matching broadcast can try again.
                if (done.ok) {
                    TaskStore.clearPending(context);
                    logSvc("task complete ack ok taskId=" + pending.taskId);
                } else {
                    logSvc("task complete ack failed taskId=" + pending.taskId + " err=" + done.message);
                }

                String newSid = api.getSessionId();
                if (newSid != null && !newSid.isEmpty()) {
                    AppConfig.setSessionId(context, newSid);
                }
            }).start();
        }
    };

    /**
     * Clearing the enabled setting stops BootReceiver from restarting the service. stopSelf
     * normally leads to onDestroy, whose shutdownNow interrupts the sleeping loop.
     */
    private void stopSelfSafe() {
        running = false;
        stopForeground(true);
        stopSelf();
        AppConfig.setServiceEnabled(this, false);
        logSvc("service stopped");
    }

    @Override
    public void onDestroy() {
        running = false;
        if (executor != null) {
            executor.shutdownNow();
        }
        // Unregistering is wrapped because the platform throws if the receiver is not currently
        // registered.
        try {
            unregisterReceiver(publishReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports starting only, not binding.
        return null;
    }
}
