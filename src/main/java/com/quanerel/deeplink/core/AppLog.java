/*
 * Timestamps each message, writes it to logcat, appends it to an in-memory buffer that is readable
 * via snapshot, and passes it to registered listeners.
 */
package com.quanerel.deeplink.core;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLog {
    private AppLog() {}

    public interface Listener {
        void onLog(String line);
    }

    /**
     * When the buffer already holds more than about one million characters, the next write clears
     * it entirely before appending.
     */
    private static final int MAX_CHARS = 1024 * 1024;
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final StringBuilder BUFFER = new StringBuilder();

    public static void addListener(Listener l) {
        if (l != null) LISTENERS.addIfAbsent(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    public static synchronized String snapshot() {
        return BUFFER.toString();
    }

    public static void i(String msg) {
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String line = "[" + ts + "] " + (msg == null ? "" : msg);
        Log.i("", line);

        // Uses the same class lock as snapshot, so a reader never sees a half-appended line.
        synchronized (AppLog.class) {
            if (BUFFER.length() > MAX_CHARS) {
                BUFFER.setLength(0);
            }
            BUFFER.append(line).append("\n");
        }

        // Listeners run on the caller's thread outside the lock. A listener that throws stops the
        // ones after it, and the exception reaches the caller of i.
        for (Listener l : LISTENERS) {
            l.onLog(line);
        }
    }
}
