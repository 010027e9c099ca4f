/*
 * Checks that TaskPoller.pollOnce saves each media URL of a new task into a task-specific folder
 * under the app's external files, with file names made safe. It also checks that a URL that keeps
 * failing is retried and then left out. The server answers rcvtask.php with a task whose three
 * media URLs point back at routes on the same server.
 */
package com.quanerel.deeplink.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanerel.deeplink.TestServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskPollerTest {

    /**
     * Any non-empty body works here; these three bytes just give the download something to write.
     */
    private static TestServer.Response file(String contentType) {
        return new TestServer.Response(200, contentType, new byte[]{1, 2, 3}, null);
    }

    @Test
    public void downloadNamesFilesSafelyAndGivesUpAfterThreeAttempts() throws Exception {
        try (TestServer server = new TestServer()) {
            server.on("..", r -> file("image/png"));
            server.on("we:ird", r -> file("video/quicktime"));
            server.on("broken", r -> new TestServer.Response(500, "text/plain", new byte[]{0}, null));
            // Task id 77 determines the folder name task_77 checked below.
            server.json("rcvtask.php", "{\"ok\":true,\"mode\":\"new_task\",\"data\":{\"receive_record_id\":3,"
                    + "\"task\":{\"id\":77,\"title\":\"t\",\"media_urls\":[\"" + server.url("..") + "\",\""
                    + server.url("we:ird") + "\",\"" + server.url("broken") + "\"]}}}");
            Context ctx = RuntimeEnvironment.getApplication();
            TaskPoller.TaskPayload[] got = new TaskPoller.TaskPayload[1];

            // got[0] is read right after this call with no waitFor, so the callback is expected to
            // have run before pollOnce returns.
            new TaskPoller(ctx, new ApiClient(server.baseUrl(), "")).pollOnce("douyin", p -> got[0] = p);

            File dir = new File(ctx.getExternalFilesDir(null), "LoadResource/task_77");
            // ".." would leave the task folder; ":" is unsafe; no video suffix takes one from the type.
            String res = new File(dir, "res_1").getAbsolutePath();
            String video = new File(dir, "we_ird.mov").getAbsolutePath();
            // Files are listed in media_urls order, and the failed URL is absent.
            assertEquals(Arrays.asList(res, video), got[0].localFiles);
            assertEquals(video, got[0].firstVideoPath);
            // "broken" answers 500 every time, so exactly three requests means three attempts and
            // then no more.
            assertEquals(3, server.to("broken").size());
            // File.list has no defined order, so the names are sorted before comparing. The
            // listing also shows no partial file is left for the failed URL.
            String[] left = dir.list();
            Arrays.sort(left);
            assertEquals(Arrays.asList("res_1", "we_ird.mov"), Arrays.asList(left));
        }
    }
}
