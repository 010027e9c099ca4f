/*
 * Stores and reads the app's settings in one private SharedPreferences file, using static getter
 * and setter pairs that each own one key. Setters clean their input before writing: strings are
 * trimmed, null becomes an empty string (or "1.0" for the version keys), and intervals are clamped
 * into a range. Every write uses apply(), so the in-memory value changes at once and the disk
 * write happens later in the background. Getters return a fallback when a key was never written.
 * The Android app's own version is not stored at all; it comes from a constant.
 */
package com.quanerel.deeplink.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppConfig {
    private AppConfig() {}

    /**
     * Name of the preferences file; renaming it makes every value saved so far unreachable through
     * this class.
     */
    private static final String PREF = "zkjz_config";

    /**
     * Key strings are what is persisted, so renaming any of them loses the value stored under the
     * old name.
     */
    private static final String K_BASE_URL = "base_url";
    private static final String K_SESSION_ID = "session_id";
    private static final String K_USER_ID = "user_id";
    private static final String K_USERNAME = "username";
    private static final String K_PASSWORD = "password";
    private static final String K_POLL_SECONDS = "poll_seconds";
    private static final String K_PUBLISH_SECONDS = "publish_seconds";
    private static final String K_APP_NOTIFY_INTERVAL_SECONDS = "app_notify_interval_seconds";
    private static final String K_APP_NOTIFY_MUTE_BEFORE_TIME = "app_notify_mute_before_time";
    private static final String K_APP_NOTIFY_MUTE_AFTER_TIME = "app_notify_mute_after_time";

    private static final String K_DESKTOP_CURRENT_VERSION = "desktop_current_version";
    private static final String K_ANDROID_SERVER_VERSION = "android_server_version";
    private static final String K_IOS_CURRENT_VERSION = "ios_current_version";
    private static final String K_DESKTOP_DOWNLOAD_URL = "desktop_download_url";
    private static final String K_ANDROID_DOWNLOAD_URL = "android_download_url";
    private static final String K_IOS_DOWNLOAD_URL = "ios_download_url";

    /**
     * Returned by getAndroidCurrentVersion; unlike the server version, it never comes from
     * preferences.
     */
    private static final String LOCAL_ANDROID_APP_VERSION = "1.0";

    private static final String K_SERVICE_ENABLED = "service_enabled";
    private static final String K_REQUIRE_WIFI_CHARGING = "require_wifi_charging";

    // 默认后端地址：未保存 base_url 时使用
    private static final String DEFAULT_BASE_URL = "http://backend.example//back/";

    /**
     * Android caches one SharedPreferences instance per file name, so repeated calls here share
     * the same in-memory map.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getBaseUrl(Context ctx) {
        String v = sp(ctx).getString(K_BASE_URL, "");
        // A missing key and a stored empty string both fall back to the default. setBaseUrl trims
        // its input, so passing null or "   " effectively resets to the default.
        return v == null || v.isEmpty() ? DEFAULT_BASE_URL : v;
    }

    public static void setBaseUrl(Context ctx, String v) {
        sp(ctx).edit().putString(K_BASE_URL, v == null ? "" : v.trim()).apply();
    }

    public static String getSessionId(Context ctx) {
        // Empty string when nothing was saved, or after setSessionId(null).
        return sp(ctx).getString(K_SESSION_ID, "");
    }

    public static void setSessionId(Context ctx, String v) {
        sp(ctx).edit().putString(K_SESSION_ID, v == null ? "" : v.trim()).apply();
    }

    public static int getUserId(Context ctx) {
        // 0 when unset; setUserId turns any negative input into 0 too.
        return sp(ctx).getInt(K_USER_ID, 0);
    }

    public static void setUserId(Context ctx, int v) {
        // Negative ids are clamped, e.g. -5 is stored as 0.
        sp(ctx).edit().putInt(K_USER_ID, Math.max(0, v)).apply();
    }

    public static String getUsername(Context ctx) {
        return sp(ctx).getString(K_USERNAME, "");
    }

    public static String getPassword(Context ctx) {
        // saveLoginInput removes this key, so after any call to it this returns "".
        return sp(ctx).getString(K_PASSWORD, "");
    }

    // The password is not kept: only the username is stored, and one stored before is removed.
    public static void saveLoginInput(Context ctx, String username, String password) {
        // Unlike the other string setters, the username is stored untrimmed.
        sp(ctx).edit()
                .putString(K_USERNAME, username == null ? "" : username)
                .remove(K_PASSWORD)
                .apply();
    }

    public static int getPollSeconds(Context ctx) {
        // Default is 10 seconds when never set.
        return sp(ctx).getInt(K_POLL_SECONDS, 10);
    }

    public static void setPollSeconds(Context ctx, int v) {
        // Out-of-range input falls back to the default rather than the minimum: 0 becomes 10, 5000
        // becomes 3600, and 30 stays 30.
        int n = v < 1 ? 10 : v;
        if (n > 3600) n = 3600;
        sp(ctx).edit().putInt(K_POLL_SECONDS, n).apply();
    }

    public static int getPublishSeconds(Context ctx) {
        return sp(ctx).getInt(K_PUBLISH_SECONDS, 3);
    }

    public static void setPublishSeconds(Context ctx, int v) {
        // Same clamping with a default of 3: -1 becomes 3, 7200 becomes 3600.
        int n = v < 1 ? 3 : v;
        if (n > 3600) n = 3600;
        sp(ctx).edit().putInt(K_PUBLISH_SECONDS, n).apply();
    }

    // 应用通知间隔（秒）：默认1小时
    public static int getAppNotifyIntervalSeconds(Context ctx) {
        return sp(ctx).getInt(K_APP_NOTIFY_INTERVAL_SECONDS, 3600);
    }
    public static void setAppNotifyIntervalSeconds(Context ctx, int v) {
        // The upper bound equals the default, so the stored range is 1..3600. For example, 0
        // becomes 3600 and 90 stays 90.
        int n = v < 1 ? 3600 : v;
        if (n > 3600) n = 3600;
        sp(ctx).edit().putInt(K_APP_NOTIFY_INTERVAL_SECONDS, n).apply();
    }

    // 通知静默时间窗口（可空）
    public static String getAppNotifyMuteBeforeTime(Context ctx) {
        // Free text, trimmed on write; no time format is checked here.
        return sp(ctx).getString(K_APP_NOTIFY_MUTE_BEFORE_TIME, "");
    }
    public static void setAppNotifyMuteBeforeTime(Context ctx, String v) {
        sp(ctx).edit().putString(K_APP_NOTIFY_MUTE_BEFORE_TIME, v == null ? "" : v.trim()).apply();
    }
    public static String getAppNotifyMuteAfterTime(Context ctx) {
        return sp(ctx).getString(K_APP_NOTIFY_MUTE_AFTER_TIME, "");
    }
    public static void setAppNotifyMuteAfterTime(Context ctx, String v) {
        sp(ctx).edit().putString(K_APP_NOTIFY_MUTE_AFTER_TIME, v == null ? "" : v.trim()).apply();
    }

    public static String getDesktopCurrentVersion(Context ctx) {
        return sp(ctx).getString(K_DESKTOP_CURRENT_VERSION, "1.0");
    }

    public static void setDesktopCurrentVersion(Context ctx, String v) {
        // Only null maps to "1.0"; a blank string is trimmed and stored as "". The other version
        // setters behave the same way.
        sp(ctx).edit().putString(K_DESKTOP_CURRENT_VERSION, v == null ? "1.0" : v.trim()).apply();
    }

    /**
     * Ignores ctx and preferences and always returns the built-in constant.
     */
    public static String getAndroidCurrentVersion(Context ctx) {
        return LOCAL_ANDROID_APP_VERSION;
    }

    public static String getAndroidServerVersion(Context ctx) {
        // Kept apart from the local constant; defaults to "1.0" when never written.
        return sp(ctx).getString(K_ANDROID_SERVER_VERSION, "1.0");
    }

    public static void setAndroidServerVersion(Context ctx, String v) {
        sp(ctx).edit().putString(K_ANDROID_SERVER_VERSION, v == null ? "1.0" : v.trim()).apply();
    }

    public static String getIosCurrentVersion(Context ctx) {
        return sp(ctx).getString(K_IOS_CURRENT_VERSION, "1.0");
    }

    public static void setIosCurrentVersion(Context ctx, String v) {
        sp(ctx).edit().putString(K_IOS_CURRENT_VERSION, v == null ? "1.0" : v.trim()).apply();
    }

    public static String getDesktopDownloadUrl(Context ctx) {
        // Empty string means no URL has been stored.
        return sp(ctx).getString(K_DESKTOP_DOWNLOAD_URL, "");
    }

    public static void setDesktopDownloadUrl(Context ctx, String v) {
        sp(ctx).edit().putString(K_DESKTOP_DOWNLOAD_URL, v == null ? "" : v.trim()).apply();
    }

    public static String getAndroidDownloadUrl(Context ctx) {
        return sp(ctx).getString(K_ANDROID_DOWNLOAD_URL, "");
    }

    public static void setAndroidDownloadUrl(Context ctx, String v) {
        sp(ctx).edit().putString(K_ANDROID_DOWNLOAD_URL, v == null ? "" : v.trim()).apply();
    }

    public static String getIosDownloadUrl(Context ctx) {
        return sp(ctx).getString(K_IOS_DOWNLOAD_URL, "");
    }

    public static void setIosDownloadUrl(Context ctx, String v) {
        sp(ctx).edit().putString(K_IOS_DOWNLOAD_URL, v == null ? "" : v.trim()).apply();
    }

    public static boolean isServiceEnabled(Context ctx) {
        // Off until it is explicitly enabled.
        return sp(ctx).getBoolean(K_SERVICE_ENABLED, false);
    }

    public static void setServiceEnabled(Context ctx, boolean v) {
        sp(ctx).edit().putBoolean(K_SERVICE_ENABLED, v).apply();
    }

    public static boolean isRequireWifiCharging(Context ctx) {
        // Defaults to true when never set.
        return sp(ctx).getBoolean(K_REQUIRE_WIFI_CHARGING, true);
    }

    public static void setRequireWifiCharging(Context ctx, boolean v) {
        sp(ctx).edit().putBoolean(K_REQUIRE_WIFI_CHARGING, v).apply();
    }
}
