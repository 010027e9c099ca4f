/*
 * Loads the creator site in a WebView with JavaScript and DOM storage on. When the start intent
 * carries extra_auto_start, it also runs one task poll on a background thread. If that poll finds
 * a task, the task is saved as pending through TaskStore, and then the UI thread shows its id and
 * opens AutoPublishActivity; otherwise the status reads "No task.". The session id the ApiClient
 * ends with is written back to AppConfig so later requests reuse it.
 */
package com.quanerel.deeplink;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanerel.deeplink.core.ApiClient;
import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.AppLog;
import com.quanerel.deeplink.core.TaskPoller;
import com.quanerel.deeplink.core.TaskStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the creator site so the user can sign in there. Opened from a task notification with
 * extra_auto_start, it fetches the task and its media, saves it as pending and opens the
 * publish screen.
 */
public class DouyinBrowserActivity extends AppCompatActivity {
    private static final String CREATOR_URL = "https://creator.douyin.com/";

    /**
     * One worker thread, so auto-start work runs in order off the main thread; onDestroy
     * interrupts it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_douyin_browser);

        tvStatus = findViewById(R.id.tvBrowserStatus);
        WebView webView = findViewById(R.id.wvDouyin);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(CREATOR_URL);

        if (getIntent().getBooleanExtra("extra_auto_start", false)) {
            autoStart();
        }
    }

    private void autoStart() {
        setStatus("Fetching task...");
        io.submit(() -> {
            ApiClient api = new ApiClient(AppConfig.getBaseUrl(this), AppConfig.getSessionId(this));
            // A one-element array gives the lambda a flag it can set. The flag is read right after
            // pollOnce returns, so "No task." is correct only if the callback has already run by
            // then.
            boolean[] found = {false};
            new TaskPoller(this, api).pollOnce("douyin", p -> {
                found[0] = true;
                // Saved on the worker thread before the UI step, so AutoPublishActivity can read
                // the pending task as soon as it starts.
                TaskStore.savePending(this, p);
                runOnUiThread(() -> {
                    setStatus("Task ready, taskId=" + p.taskId);
                    startActivity(new Intent(this, AutoPublishActivity.class));
                });
            });
            if (!found[0]) {
                runOnUiThread(() -> setStatus("No task."));
            }
            // Only a non-empty session id is stored, so a poll that ends without one never wipes
            // the saved session.
            String sid = api.getSessionId();
            if (!sid.isEmpty()) {
                AppConfig.setSessionId(this, sid);
            }
        });
    }

    private void setStatus(String text) {
        tvStatus.setText(text);
        AppLog.i(text);
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}
