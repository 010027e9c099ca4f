/*
 * Persists at most one pending task as a JSON string under a single SharedPreferences key, so that
 * other components can read it back later. savePending overwrites any earlier entry, getPending
 * rebuilds a new payload from it, and clearPending removes it. Null text fields are stored as
 * empty strings, so a null title or path comes back as "".
 */
package com.quanerel.deeplink.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskStore {
    private static final String PREF = "zkjz_task_store";
    private static final String KEY_PENDING = "pending_task";

    private TaskStore() {
    }

    /**
     * Any exception while building the JSON is swallowed, which leaves the previously stored entry
     * untouched. The write is committed asynchronously through apply().
     */
    public static void savePending(Context ctx, TaskPoller.TaskPayload p) {
        if (ctx == null || p == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("receiveRecordId", p.receiveRecordId);
            o.put("taskId", p.taskId);
            o.put("title", p.title == null ? "" : p.title);
            o.put("description", p.description == null ? "" : p.description);
            o.put("taskDir", p.taskDir == null ? "" : p.taskDir);
            o.put("firstVideoPath", p.firstVideoPath == null ? "" : p.firstVideoPath);
            JSONArray arr = new JSONArray();
            if (p.localFiles != null) {
                for (String f : p.localFiles) {
                    arr.put(f == null ? "" : f);
                }
            }
            o.put("localFiles", arr);
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_PENDING, o.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the context is null, when nothing is stored, or when the stored text fails
     * to parse. Missing ids read back as 0 and missing strings as "".
     */
    public static TaskPoller.TaskPayload getPending(Context ctx) {
        if (ctx == null) {
            return null;
        }
        // The default passed here is the empty string, so an absent key and an empty stored value
        // are handled the same way.
        String raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_PENDING, "");
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(raw);
            TaskPoller.TaskPayload p = new TaskPoller.TaskPayload();
            p.receiveRecordId = o.optInt("receiveRecordId", 0);
            p.taskId = o.optInt("taskId", 0);
            p.title = o.optString("title", "");
            p.description = o.optString("description", "");
            p.taskDir = o.optString("taskDir", "");
            p.firstVideoPath = o.optString("firstVideoPath", "");
            JSONArray arr = o.optJSONArray("localFiles");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Each array entry is appended to the payload's own localFiles list, and a
                    // missing array leaves that list as the constructor made it.
                    p.localFiles.add(arr.optString(i, ""));
                }
            }
            return p;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void clearPending(Context ctx) {
        if (ctx == null) {
            return;
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_PENDING).apply();
    }
}
