/*
 * Posts URL-encoded forms to PHP scripts under a base URL and turns each reply into a Result. The
 * named calls build their own form bodies and all go through postForm. postForm sends the stored
 * PHPSESSID as a cookie and logs the request and response with passwords and cookies masked. It
 * also adopts any new PHPSESSID from Set-Cookie for later calls on the same instance. Static
 * helpers read settings, ids and strings out of a raw JSON reply, falling back to defaults when a
 * field is missing, unparsable or out of range.
 */
package com.quanerel.deeplink.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ApiClient {
    private final String baseUrl;
    /**
     * Not final, because postForm replaces it when the server issues a new PHPSESSID; later calls
     * on this instance then send the new id.
     */
    private String sessionId;

    public ApiClient(String baseUrl, String sessionId) {
        this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
        this.sessionId = sessionId == null ? "" : sessionId.trim();
    }

    public String getSessionId() {
        return sessionId;
    }

    public Result appLogin(String username, String password, String city) {
        String body = "username=" + url(username)
                + "&password=" + url(password)
                + "&city=" + url(city);
        return postForm("applogin.php", body);
    }

    public Result appRegister(String username, String password, String realName, String phone) {
        String body = "username=" + url(username)
                + "&password=" + url(password)
                + "&real_name=" + url(realName)
                + "&phone=" + url(phone);
        return postForm("appreg.php", body);
    }

    public Result pollTask(String platform) {
        // A null or empty platform sends an empty body rather than "platform=".
        String body = (platform == null || platform.isEmpty()) ? "" : ("platform=" + url(platform));
        return postForm("rcvtask.php", body);
    }

    public Result completeTask(int receiveRecordId, int taskId) {
        String body = "receive_record_id=" + url(String.valueOf(receiveRecordId))
                + "&task_id=" + url(String.valueOf(taskId));
        return postForm("taskcomplete.php", body);
    }

    /**
     * Sends the body unchanged, so the caller must URL-encode its own values.
     */
    public Result postRaw(String scriptName, String formBody) {
        return postForm(scriptName, formBody);
    }

    private Result postForm(String scriptName, String formBody) {
        HttpURLConnection conn = null;
        String full = "";
        try {
            // Trailing slashes are stripped before the script name is added; for example, a base
            // ending in "/api//" plus "appreg.php" ends in "/api/appreg.php". With an empty base
            // the URL has no protocol, so new URL throws and the catch returns a network-error
            // Result.
            full = baseUrl.replaceAll("/+$", "") + "/" + scriptName;
            URL url = new URL(full);
            byte[] data = (formBody == null ? "" : formBody).getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (!sessionId.isEmpty()) {
                conn.setRequestProperty("Cookie", "PHPSESSID=" + sessionId);
            }
            conn.setDoOutput(true);
            AppLog.i("HTTP REQ URL=" + full + " METHOD=POST");
            AppLog.i("HTTP REQ Headers=" + oneLineHeaders(conn.getRequestProperties()));
            // Only the logged copy is masked and shortened; the bytes actually sent are the
            // unmasked data built above.
            AppLog.i("HTTP REQ Body=" + trimForLog(maskSensitive(formBody), 1200));

            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }

            int code = conn.getResponseCode();
            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            // Codes 200 to 399 read the normal stream and all others read the error stream, so the
            // body of a 500 reply still reaches parse; a null error stream reads as "".
            InputStream is = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String raw = readAll(is);
            AppLog.i("HTTP RESP Code=" + code + " URL=" + full);
            AppLog.i("HTTP RESP Headers=" + oneLineHeaders(responseHeaders));
            AppLog.i("HTTP RESP Body=" + trimForLog(raw, 1200));

            // Every Set-Cookie header is searched, since the session cookie need not be the first.
            String setCookie = null;
            for (Map.Entry<String, List<String>> h : responseHeaders.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(h.getKey())) setCookie = String.join(", ", h.getValue());
            }
            // Only a non-empty PHPSESSID overwrites the stored id, so a reply without that cookie
            // keeps the current session.
            String sid = extractCookieValue(setCookie, "PHPSESSID");
            if (!sid.isEmpty()) {
                sessionId = sid;
            }
            return parse(raw, setCookie == null ? "" : setCookie);
        } catch (Exception e) {
            AppLog.i("HTTP ERROR URL=" + full + " MSG=" + e.getMessage());
            // Any failure, including a bad URL, a timeout or an I/O error, comes back as ok=false
            // with empty raw and cookie fields instead of being thrown.
            return new Result(false, "network error: " + e.getMessage(), "", "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String oneLineHeaders(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) return "{}";
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (!first) sb.append(", ");
            String k = e.getKey() == null ? "<status>" : e.getKey();
            // session cookies stay out of the log
            boolean cookie = "Cookie".equalsIgnoreCase(k) || "Set-Cookie".equalsIgnoreCase(k);
            sb.append(k).append("=").append(cookie ? "***" : e.getValue());
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }

    private static String maskSensitive(String body) {
        if (body == null) return "";
        // Case-insensitive, and it matches any key that ends in password=. For example,
        // "user=a&new_password=x&c=1" is logged as "user=a&new_password=***&c=1".
        return body.replaceAll("(?i)(password=)[^&]*", "$1***");
    }

    private static String trimForLog(String s, int maxLen) {
        if (s == null) return "";
        // The limit is never below 32. For example, a 1500-character body with maxLen 1200 logs
        // its first 1200 characters plus "...(truncated,1500 chars)".
        int n = maxLen < 32 ? 32 : maxLen;
        if (s.length() <= n) return s;
        return s.substring(0, n) + "...(truncated," + s.length() + " chars)";
    }

    private static Result parse(String raw, String setCookie) {
        String text = raw == null ? "" : raw;
        // Success is a plain substring test on the raw text, so it depends on the exact spelling
        // "ok":true or "success":true with no spaces around the colon.
        boolean ok = text.contains("\"ok\":true") || text.contains("\"success\":true");
        String msg = text;
        try {
            // message falls back to the whole raw text when the body is not a JSON object or has
            // no "message" field.
            msg = new JSONObject(text).optString("message", text);
        } catch (Exception ignore) {
        }
        return new Result(ok, msg, text, setCookie);
    }

    /**
     * Unparsable JSON, a missing key or a value outside 1 to 3600 all give 10. For example, 0 or
     * 7200 give 10, while 45 is kept.
     */
    public static int extractTaskPollIntervalSeconds(String raw) {
        try {
            JSONObject o = new JSONObject(raw);
            int v = o.optInt("task_poll_interval_seconds", 10);
            if (v < 1 || v > 3600) return 10;
            return v;
        } catch (Exception ignore) {
            return 10;
        }
    }

    /**
     * Same rule with a default of 3; for example, 5 is kept and -1 gives 3.
     */
    public static int extractTaskPublishIntervalSeconds(String raw) {
        try {
            JSONObject o = new JSONObject(raw);
            int v = o.optInt("task_publish_interval_seconds", 3);
            if (v < 1 || v > 3600) return 3;
            return v;
        } catch (Exception ignore) {
            return 3;
        }
    }

    /**
     * Same 1 to 3600 range, but the default is 3600, so the upper bound and the default coincide.
     */
    public static int extractAppNotifyIntervalSeconds(String raw) {
        try {
            JSONObject o = new JSONObject(raw);
            int v = o.optInt("app_notify_interval_seconds", 3600);
            if (v < 1 || v > 3600) return 3600;
            return v;
        } catch (Exception ignore) {
            return 3600;
        }
    }

    /**
     * Tries user.id, then top-level user_id, and takes the first positive one. Failing both, it
     * returns top-level id as it stands, so that last step may still give 0 or a negative value.
     * Unparsable text gives 0.
     */
    public static int extractUserId(String raw) {
        try {
            JSONObject o = new JSONObject(raw);
            JSONObject user = o.optJSONObject("user");
            if (user != null) {
                int id = user.optInt("id", 0);
                if (id > 0) return id;
            }
            int id = o.optInt("user_id", 0);
            if (id > 0) return id;
            return o.optInt("id", 0);
        } catch (Exception ignore) {
            return 0;
        }
    }

    public static String extractStringField(String raw, String key, String def) {
        try {
            JSONObject o = new JSONObject(raw);
            // A blank or whitespace-only value falls back to def, a kept value is trimmed, and a
            // null def is treated as "".
            String v = o.optString(key, def == null ? "" : def);
            if (v == null || v.trim().isEmpty()) return def == null ? "" : def;
            return v.trim();
        } catch (Exception ignore) {
            return def == null ? "" : def;
        }
    }

    /**
     * A non-blank value inside system_config wins. Otherwise the result is the top-level value
     * found by extractStringField, and failing that, def.
     */
    public static String extractSystemConfigStringField(String raw, String key, String def) {
        String fallback = extractStringField(raw, key, def);
        try {
            JSONObject root = new JSONObject(raw == null ? "" : raw);
            JSONObject cfg = root.optJSONObject("system_config");
            if (cfg == null) return fallback;
            String v = cfg.optString(key, fallback == null ? "" : fallback);
            if (v == null || v.trim().isEmpty()) return fallback == null ? "" : fallback;
            return v.trim();
        } catch (Exception ignore) {
            return fallback == null ? "" : fallback;
        }
    }

    public static String extractCookieValue(String cookieHeader, String key) {
        if (cookieHeader == null || key == null) return "";
        // Splits on both ";" and "," because postForm joins multiple Set-Cookie values with ", ".
        // For example, "a=1; path=/, PHPSESSID=xyz; HttpOnly" gives "xyz". Segments without "=" or
        // starting with "=" are skipped, and the first case-insensitive key match wins.
        String[] parts = cookieHeader.split("[;,]");
        for (String p : parts) {
            String seg = p.trim();
            int idx = seg.indexOf('=');
            if (idx > 0) {
                String k = seg.substring(0, idx).trim();
                if (key.equalsIgnoreCase(k)) {
                    return seg.substring(idx + 1).trim();
                }
            }
        }
        return "";
    }

    private static String url(String s) {
        try {
            // Null becomes an empty value; for example, "a b&c" encodes as "a+b%26c".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body comes back joined into a single
                // line.
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Immutable reply. raw is the body text (empty on a network error), message is the server's
     * message or the raw text, and setCookie holds the joined Set-Cookie values or "".
     */
    public static final class Result {
        public final boolean ok;
        public final String message;
        public final String raw;
        public final String setCookie;

        public Result(boolean ok, String message, String raw, String setCookie) {
            this.ok = ok;
            this.message = message;
            this.raw = raw;
            this.setCookie = setCookie;
        }
    }
}
