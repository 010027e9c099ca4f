/*
 * Asks the API for a task for one platform, parses the JSON reply, downloads each non-empty media
 * URL into a per-task folder under the app's external files directory, and hands the result to a
 * callback. pollOnce drives the flow and gives up with a log line on any unusable reply. download
 * fetches one URL in up to three attempts: it writes to a .part file and swaps it into place,
 * keeping a .bak of any earlier copy until the swap succeeds. The primary file is the first video
 * by extension, or else the first downloaded file. All network I/O and the pauses between retries
 * run on the calling thread.
 */
package com.quanerel.deeplink.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskPoller {
    /**
     * Mutable result filled by pollOnce. localFiles holds absolute paths in URL order and leaves
     * out failed downloads. firstVideoPath stays null when nothing was downloaded.
     */
    public static final class TaskPayload {
        public int receiveRecordId;
        public int taskId;
        public String title;
        public String description;
        public String taskDir;
        public String firstVideoPath;
        public List<String> localFiles = new ArrayList<>();
    }

    public interface Callback {
        void onTask(TaskPayload payload);
    }

    private final Context context;
    private final ApiClient api;

    public TaskPoller(Context context, ApiClient api) {
        // Holds the application context, so a long-lived poller does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.api = api;
    }

    public void pollOnce(String platform, Callback cb) {
        ApiClient.Result r = api.pollTask(platform);
        // A failed request only logs its message; the callback is not called.
        if (!r.ok) {
            AppLog.i("" + r.message);
            return;
        }

        try {
            // Any JSON or runtime error from here on goes to the catch at the end, is logged, and
            // skips the callback.
            JSONObject root = new JSONObject(r.raw);
            String mode = root.optString("mode", "");
            // The match ignores case, so "NO_TASK" also means there is nothing to do.
            if ("no_task".equalsIgnoreCase(mode)) {
                return;
            }

            JSONObject d = root.optJSONObject("data");
            if (d == null) return;
            JSONObject task = d.optJSONObject("task");
            if (task == null) return;

            int taskId = task.optInt("id", 0);
            // A missing, zero or negative task id drops the reply.
            if (taskId <= 0) return;

            TaskPayload p = new TaskPayload();
            // Defaults to 0 when absent and is not validated.
            p.receiveRecordId = d.optInt("receive_record_id", 0);
            p.taskId = taskId;
            p.title = task.optString("title", "");
            p.description = task.optString("remark", "");

            File baseDir = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, and the poll
            // stops there.
            if (baseDir == null) {
                AppLog.i("");
                return;
            }
            // The folder is keyed by task id, so polling the same task again reuses it, and
            // downloads replace files of the same name.
            File taskDir = new File(baseDir, "LoadResource/task_" + taskId);
            // An existing folder is accepted as it is; otherwise mkdirs must succeed.
            if (!taskDir.exists() && !taskDir.mkdirs()) {
                AppLog.i("" + taskDir.getAbsolutePath());
                return;
            }
            p.taskDir = taskDir.getAbsolutePath();
            AppLog.i("" + p.taskDir);

            JSONArray urls = task.optJSONArray("media_urls");
            if (urls != null) {
                for (int i = 0; i < urls.length(); i++) {
                    // Blank entries are skipped, but i still advances, so a fallback name uses the
                    // array position: the third entry becomes res_3.
                    String u = urls.optString(i, "").trim();
                    if (u.isEmpty()) continue;

                    String local = download(u, taskDir, i + 1);
                    // download returns "" on failure, and that URL is simply left out.
                    if (local.isEmpty()) continue;
                    p.localFiles.add(local);
                    AppLog.i("" + local);

                    // 优先取第一个视频，否则默认第一个资源。
                    if (isVideoFile(local) && isEmpty(p.firstVideoPath)) {
                        p.firstVideoPath = local;
                    }
                }
            }

            // With no video, the first file is used. For example, [a.jpg, b.mp4] picks b.mp4,
            // while [a.jpg, c.png] picks a.jpg.
            if (isEmpty(p.firstVideoPath) && !p.localFiles.isEmpty()) {
                p.firstVideoPath = p.localFiles.get(0);
                AppLog.i("" + p.firstVideoPath);
            }

            AppLog.i("" + taskId +
                    " title=" + p.title +
                    " files=" + p.localFiles.size() +
                    " firstVideoPath=" + (p.firstVideoPath == null ? "" : p.firstVideoPath));
            // The call sits inside the try, so an exception thrown by the callback is also caught
            // and logged.
            if (cb != null) cb.onTask(p);
        } catch (Exception e) {
            AppLog.i("" + e.getMessage());
        }
    }

    /**
     * Returns the absolute path of the saved file, or "" if no usable file exists after three
     * attempts.
     */
    private static String download(String url, File dir, int index) {
        try {
            String name = "res_" + index;
            // The name is whatever follows the last slash, query included. A URL ending in a slash
            // keeps res_N.
            int slash = url.lastIndexOf('/');
            if (slash >= 0 && slash < url.length() - 1) {
                name = url.substring(slash + 1);
            }
            // Backslash, slash, colon, * ? " < > | and control characters become underscores. For
            // example, "clip.mp4?t=1" becomes "clip.mp4_t=1", which no longer ends in a video
            // extension.
            name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");

            File out = new File(dir, name);
            // Names such as "." or ".." resolve outside dir when made canonical, so they are
            // replaced by res_N.
            if (!isDirectChild(dir, out)) {
                name = "res_" + index;
                out = new File(dir, name);
            }
            // .part receives the bytes; .bak holds the previous copy of out during the swap.
            File tmp = new File(dir, name + ".bak");
            File part = new File(dir, name + ".part");

            for (int attempt = 1; attempt <= 3; attempt++) {
                HttpURLConnection conn = null;
                try {
                    // 每次重试都先清掉残留的 .part 文件
                    if (part.exists()) part.delete();

                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Allows 25 s to connect and 30 s for each read.
                    conn.setConnectTimeout(25000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    // 文件名无已知视频后缀时，按 Content-Type 补全扩展名
                    String contentType = conn.getContentType();
                    // name is reassigned, and every suffix extByContentType returns is a known
                    // video extension, so a retry never appends a second suffix. For example,
                    // "clip.mp4_t=1" served as video/mp4 becomes "clip.mp4_t=1.mp4".
                    if (!hasKnownVideoExt(name)) {
                        String inferredExt = extByContentType(contentType);
                        if (!inferredExt.isEmpty()) {
                            name = name + inferredExt;
                            out = new File(dir, name);
                            tmp = new File(dir, name + ".bak");
                            part = new File(dir, name + ".part");
                        }
                    }

                    long written = 0L;
                    // 下载到 .part
                    try (InputStream is = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(part)) {
                        byte[] buf = new byte[8192];
                        int n;
                        // read returns -1 at end of stream, which ends the loop; written counts
                        // the bytes for the emptiness check below.
                        while ((n = is.read(buf)) > 0) { fos.write(buf, 0, n); written += n; }
                    }

                    // 下载成功：校验非空后再 rename 到正式文件名
                    if (written <= 0 || !part.exists()) throw new RuntimeException("empty file");
                    // 如果已有旧文件（重新下载），先备份
                    if (tmp.exists()) tmp.delete();
                    // Moves the old copy aside so the catch block can restore it if the swap
                    // fails; the result is only logged.
                    if (out.exists()) {
                        boolean b = out.renameTo(tmp);
                        AppLog.i("" + out.getAbsolutePath() + "" + b);
                    }
                    boolean ok = part.renameTo(out);
                    // A failed rename counts as a failed attempt and goes through the same cleanup
                    // and retry path.
                    if (!ok) throw new RuntimeException("replace failed");
                    // 成功后清理备份
                    if (tmp.exists()) tmp.delete();
                    AppLog.i("" + out.getAbsolutePath() + " bytes=" + written +
                            " attempt=" + attempt);
                    return out.getAbsolutePath();
                } catch (Exception e) {
                    AppLog.i("" + attempt + "/3): " + url + " err=" + e.getMessage());
                    // 失败时清理 .part，避免脏数据
                    if (part.exists()) part.delete();
                    // Restores only when the old copy was moved to .bak and nothing replaced it.
                    if (tmp.exists() && !out.exists()) {
                        boolean b = tmp.renameTo(out);
                        AppLog.i("" + out.getAbsolutePath() + " restoreOk=" + b);
                    }
                    // Waits 1.2 s between attempts, with no wait after the third. An interrupt
                    // keeps the thread's flag set and moves straight on to the next attempt.
                    if (attempt < 3) {
                        try { AppLog.i("1.2\u79d2\u540e\u91cd\u8bd5\u4e0b\u8f7d"); Thread.sleep(1200L); }
                        catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
                    }
                } finally {
                    // Each attempt opens and closes its own connection.
                    if (conn != null) conn.disconnect();
                }
            }

            // 降级：重试都失败但 out 本身有内容时，仍返回其路径（至少有文件可用）。
            if (out.exists() && out.length() > 0) {
                AppLog.i("" + out.getAbsolutePath() + " bytes=" + out.length());
                return out.getAbsolutePath();
            }
            return "";
        } catch (Exception e) {
            // Catches errors thrown before the retry loop, such as an IOException from canonical
            // path resolution; pollOnce treats "" as a skipped URL.
            AppLog.i("" + url + " err=" + e.getMessage());
            return "";
        }
    }

    /** 根据本地文件名判定是否为视频，用于"视频优先"逻辑。 */
    private static boolean isVideoFile(String path) {
        // Suffix check ignoring case, e.g. "CLIP.MP4" counts as video; null counts as not a video.
        String p = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return p.endsWith(".mp4") || p.endsWith(".mov") || p.endsWith(".avi") || p.endsWith(".mkv")
                || p.endsWith(".flv") || p.endsWith(".webm") || p.endsWith(".3gp") || p.endsWith(".ts")
                || p.endsWith(".m4v");
    }

    private static boolean isDirectChild(File dir, File f) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the parent is compared with dir.
        File parent = f.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    private static boolean hasKnownVideoExt(String name) {
        // Shares the video suffix list with isVideoFile.
        return isVideoFile(name);
    }

    private static String extByContentType(String contentType) {
        if (contentType == null) return "";
        // Substring matching on the lowercased header tolerates parameters, e.g. "Video/MP4;
        // codecs=x" gives ".mp4". A null or non-video type gives "".
        String ct = contentType.toLowerCase(Locale.ROOT);
        if (ct.contains("video/mp4")) return ".mp4";
        if (ct.contains("video/quicktime")) return ".mov";
        if (ct.contains("video/x-msvideo")) return ".avi";
        if (ct.contains("video/x-matroska")) return ".mkv";
        if (ct.contains("video/x-flv")) return ".flv";
        if (ct.contains("video/webm")) return ".webm";
        if (ct.contains("video/3gpp")) return ".3gp";
        if (ct.contains("video/mp2t")) return ".ts";
        return "";
    }

    private static boolean isEmpty(String s) {
        // Null and whitespace-only strings both count as empty.
        return s == null || s.trim().isEmpty();
    }
}
