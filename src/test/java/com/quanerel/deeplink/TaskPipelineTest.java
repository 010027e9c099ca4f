/*
 * Robolectric tests of the task path from polling to acknowledgement. TaskForegroundService polls
 * rcvtask.php, caches the task in TaskStore and posts notification 1002. Tapping it opens
 * DouyinBrowserActivity, which downloads the media and opens AutoPublishActivity; that screen
 * fills the post page and broadcasts the result, which the service reports to taskcomplete.php.
 * The scripted rcvtask handler blocks on a semaphore, so a test lets polls through one round at a
 * time and checks state between rounds.
 */
package com.quanerel.deeplink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.TaskPoller;
import com.quanerel.deeplink.core.TaskStore;
import com.quanerel.deeplink.service.TaskForegroundService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TaskPipelineTest {
    private TestServer server;
    private Application app;
    private ServiceController<TaskForegroundService> service;
    /** Each task poll waits here, so that a test reads the state between two rounds. */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Counts the permits awaitRounds has handed out so far, so it releases only the difference.
     */
    private int released;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
        AppConfig.setBaseUrl(app, server.baseUrl());
        // One second between polls keeps rounds short.
        AppConfig.setPollSeconds(app, 1);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped before the server closes, so no poll is left talking to a closed server.
        stopService();
        server.close();
    }

    /** Destroys the service and waits until its poll loop has ended. */
    private void stopService() throws InterruptedException {
        // Frees any poll blocked in the handler, even when no service runs. Afterwards the browser
        // activity's own poll and a held acknowledgement pass at once.
        gate.release(1000);
        if (service == null) return;
        service.destroy();
        service = null;
        // Joins, for up to 5 seconds each, every thread with a TaskForegroundService frame on its
        // stack, which includes the poll loop.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(TaskForegroundService.class.getName())) {
                    t.join(5000);
                    break;
                }
            }
        }
    }

    /** Each poll hands out task 101 again, titled T1, T2, ... with the next server time. */
    private void answerTasks(String... times) {
        AtomicInteger round = new AtomicInteger();
        server.on("rcvtask.php", r -> {
            // The round is counted before the wait, so each request keeps its own index even while
            // it is blocked.
            int i = round.getAndIncrement();
            gate.acquireUninterruptibly();
            // Rounds past the end of times reuse the last time. Every task carries receive record
            // 9, id 101 and two media URLs on this server.
            return TestServer.Response.json("{\"ok\":true,\"mode\":\"new_task\",\"server_time\":\"2026-12-16 "
                    + times[Math.min(i, times.length - 1)] + "\",\"data\":{\"receive_record_id\":9,\"task\":{\"id\":101,"
                    + "\"title\":\"T" + (i + 1) + "\",\"remark\":\"r\",\"media_urls\":[\"" + server.url("cover.png")
                    + "\",\"" + server.url("clip.mp4") + "\"]}}}");
        });
    }

    private void startService() {
        Intent start = new Intent(app, TaskForegroundService.class).setAction(TaskForegroundService.ACTION_START);
        // Creates the service and delivers one ACTION_START with flags 0 and start id 1.
        service = Robolectric.buildService(TaskForegroundService.class, start).create().startCommand(0, 1);
    }

    /** Lets rounds up to n through and waits until they are handled: round n + 1 then waits. */
    private void awaitRounds(int n) {
        // With 1 already released and n at 3, two more permits let rounds 2 and 3 through.
        gate.release(n - released);
        released = n;
        // More than n requests means request n + 1 has arrived and is waiting, so round n has been
        // fully handled.
        TestServer.waitFor(() -> server.to("rcvtask.php").size() > n);
    }

    private Notification taskNotification() {
        // The service posts the task notification under id 1002.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002);
    }

    private String taskText() {
        Notification n = taskNotification();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void servicePollsCachesTheTaskNotifiesAndStops() {
        answerTasks("12:00:00");
        startService();
        awaitRounds(1);
        // Polls ask for the douyin platform.
        assertEquals("douyin", server.to("rcvtask.php").get(0).form().get("platform"));
        TaskPoller.TaskPayload cached = TaskStore.getPending(app);
        assertEquals(101, cached.taskId);
        assertEquals(9, cached.receiveRecordId);
        // The notification text is the task title.
        assertEquals("T1", taskText());

        // Set so the stop below can be seen clearing it.
        AppConfig.setServiceEnabled(app, true);
        // A second start command carrying ACTION_STOP, with start id 2.
        service.withIntent(new Intent(app, TaskForegroundService.class).setAction(TaskForegroundService.ACTION_STOP))
                .startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppConfig.isServiceEnabled(app));
    }

    @Test
    public void taskNotificationWaitsForItsIntervalAndSkipsTheMuteWindow() {
        AppConfig.setAppNotifyIntervalSeconds(app, 600);
        // With a 600-second interval, round 1 at 03:00 is muted and round 2 at 12:00 notifies.
        // Round 3 at 12:05 comes only 300 seconds later and is skipped, while round 4 at 12:10
        // reaches 600 seconds and notifies.
        answerTasks("03:00:00", "12:00:00", "12:05:00", "12:10:00");
        startService();
        awaitRounds(1);
        assertNull(taskNotification());
        awaitRounds(3);
        // Still T2 after round 3, which proves round 3 was held back.
        assertEquals("T2", taskText());
        awaitRounds(4);
        assertEquals("T4", taskText());
    }

    @Test
    public void muteWindowWrapsPastMidnight() {
        // Notifications are muted before 22:00 and after 06:00, so the allowed window runs from
        // 22:00 past midnight to 06:00.
        AppConfig.setAppNotifyMuteBeforeTime(app, "22:00");
        AppConfig.setAppNotifyMuteAfterTime(app, "06:00");
        answerTasks("12:00:00", "23:30:00");
        startService();
        awaitRounds(1);
        // 12:00 is after 06:00 and before 22:00, so round 1 is muted.
        assertNull(taskNotification());
        awaitRounds(2);
        // 23:30 lies inside the window that crosses midnight.
        assertEquals("T2", taskText());
    }

    @Test
    public void bootRestartsTheServiceOnlyWhileEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The service is disabled by default, so boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        AppConfig.setServiceEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(TaskForegroundService.class.getName(), svc.getComponent().getClassName());
        assertEquals(TaskForegroundService.ACTION_START, svc.getAction());
    }

    @Test
    public void notificationTapDownloadsTheMediaAndOpensAutoPublish() throws Exception {
        server.on("cover.png", r -> new TestServer.Response(200, "image/png", new byte[]{1, 2}, null));
        server.on("clip.mp4", r -> new TestServer.Response(200, "video/mp4", new byte[]{4, 5, 6}, null));
        answerTasks("12:00:00");
        startService();
        awaitRounds(1);
        // The pending intent's saved intent is the one a tap would send.
        Intent tap = shadowOf(taskNotification().contentIntent).getSavedIntent();
        // Ends the poll loop so only the activity's own poll runs; the 1000 released permits let
        // that poll through the gate.
        stopService();
        assertEquals(DouyinBrowserActivity.class.getName(), tap.getComponent().getClassName());

        DouyinBrowserActivity a = Robolectric.buildActivity(DouyinBrowserActivity.class, tap).setup().get();
        // peek leaves the intent in place for the get below.
        TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(AutoPublishActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Media land in LoadResource/task_ plus the task id under the external files directory,
        // keeping their URL file names.
        File dir = new File(app.getExternalFilesDir(null), "LoadResource/task_101");
        TaskPoller.TaskPayload saved = TaskStore.getPending(app);
        assertEquals(new File(dir, "cover.png").getAbsolutePath(), saved.localFiles.get(0));
        assertEquals(new File(dir, "clip.mp4").getAbsolutePath(), saved.firstVideoPath);
        // The video file holds the bytes the server sent.
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(new File(saved.firstVideoPath).toPath()));
    }

    @Test
    public void autoPublishFillsHandsTheVideoOverClicksAndReportsSuccess() throws Exception {
        // A ready video file for task 5, so the screen needs no download.
        File video = new File(app.getExternalFilesDir(null), "LoadResource/task_5/clip.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[]{1});
        TaskPoller.TaskPayload p = new TaskPoller.TaskPayload();
        p.taskId = 5;
        // The apostrophe checks that the title is escaped in the script as \'.
        p.title = "It's new";
        p.firstVideoPath = video.getAbsolutePath();
        TaskStore.savePending(app, p);

        AutoPublishActivity a = Robolectric.buildActivity(AutoPublishActivity.class).setup().get();
        WebView wv = a.findViewById(R.id.wvPublish);
        ShadowWebView page = shadowOf(wv);
        // The page finishing its load starts the script run that fills the title.
        page.getWebViewClient().onPageFinished(wv, page.getLastLoadedUrl());
        assertTrue(page.getLastEvaluatedJavascript().contains("setTitle('It\\'s new')"));

        Uri[] chosen = new Uri[1];
        // The file chooser answers with a content URI from the app's file provider, not a file
        // path.
        assertTrue(page.getWebChromeClient().onShowFileChooser(wv, v -> chosen[0] = v[0], null));
        assertEquals("content", chosen[0].getScheme());
        assertEquals("com.quanerel.deeplink.fileprovider", chosen[0].getAuthority());

        // Each onReceiveValue answers the last script run and moves the flow on a step, and the
        // looper waits let its timed steps run.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        // The post page loads again during the wait: only the new run's publish click follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        page.getWebViewClient().onPageFinished(wv, page.getLastLoadedUrl());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(page.getLastEvaluatedJavascript().contains("setTitle("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // true answers the publish-click script.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");

        // The upload-success text, shown before the click, is no publish success.
        Matcher check = Pattern.compile("if\\(/(.*?)/i\\.test\\(txt\\)\\)").matcher(page.getLastEvaluatedJavascript());
        assertTrue(check.find());
        Pattern success = Pattern.compile(check.group(1), Pattern.CASE_INSENSITIVE);
        assertFalse(success.matcher("\u4e0a\u4f20\u6210\u529f|upload success").find());
        assertTrue(success.matcher("\u53d1\u5e03\u6210\u529f").find());
        // A "success" result sends the publish-result broadcast for task 5 and closes the screen.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"success\"");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(TaskForegroundService.ACTION_PUBLISH_RESULT, result.getAction());
        assertTrue(result.getBooleanExtra(TaskForegroundService.EXTRA_SUCCESS, false));
        assertEquals(5, result.getIntExtra(TaskForegroundService.EXTRA_TASK_ID, 0));
        assertTrue(a.isFinishing());
    }

    private void publishResult(int taskId) {
        // setPackage limits delivery to this app's own receivers, and idling the looper delivers
        // the broadcast.
        app.sendBroadcast(new Intent(TaskForegroundService.ACTION_PUBLISH_RESULT).setPackage(app.getPackageName())
                .putExtra(TaskForegroundService.EXTRA_SUCCESS, true).putExtra(TaskForegroundService.EXTRA_TASK_ID, taskId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void successForThePendingTaskIsAcknowledgedAndCleared() {
        // The server holds the acknowledgement until the main thread is free again.
        server.on("taskcomplete.php", r -> {
            try {
                // Waits at most 5 seconds, so a test that never releases the gate still ends.
                gate.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return TestServer.Response.json("{\"ok\":true}");
        });
        // Created but not started, so no poll runs and the gate serves only the acknowledgement.
        service = Robolectric.buildService(TaskForegroundService.class).create();
        TaskPoller.TaskPayload p = new TaskPoller.TaskPayload();
        p.taskId = 101;
        p.receiveRecordId = 9;
        TaskStore.savePending(app, p);

        // A result for another task id is ignored: no request is sent and the pending task is
        // kept.
        publishResult(999);
        assertTrue(server.to("taskcomplete.php").isEmpty());
        assertNotNull(TaskStore.getPending(app));

        publishResult(101);
        // Still pending while the acknowledgement is held, even though the broadcast handling has
        // already returned on the main thread. So the pending task is cleared only after the
        // server replies.
        assertNotNull(TaskStore.getPending(app));
        gate.release();
        // Releasing the reply lets the service clear the pending task.
        TestServer.waitFor(() -> TaskStore.getPending(app) == null);
        Map<String, String> form = server.to("taskcomplete.php").get(0).form();
        // The acknowledgement sends the cached receive record id and task id.
        assertEquals("9", form.get("receive_record_id"));
        assertEquals("101", form.get("task_id"));
        assertNull(TaskStore.getPending(app));
    }
}
