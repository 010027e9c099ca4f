/*
 * Drives a web publish page in a WebView for the pending task: it fills the title and description,
 * answers the page's file chooser with the task's video, clicks publish after a fixed wait, then
 * polls for a success signal and broadcasts the outcome to the foreground service. Control passes
 * from onPageFinished to runAutoFlow, then waitAndPublish, then waitForPublishSuccess and finally
 * notifyPublishResult, each step started from the previous step's script callback or a delayed
 * handler post. The task read in onCreate, the publishTriggered flag, the held chooser callback
 * and the handler are shared across these steps.
 */
package com.quanerel.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.quanerel.deeplink.core.AppLog;
import com.quanerel.deeplink.core.TaskPoller;
import com.quanerel.deeplink.core.TaskStore;
import com.quanerel.deeplink.service.TaskForegroundService;

import java.io.File;

public class AutoPublishActivity extends AppCompatActivity {
    private static final String PUBLISH_URL =
            "https://creator.douyin.com/creator-micro/content/post/video?enter_from=publish_page";

    private TextView tvStatus;
    private WebView webView;

    /**
     * Read once in onCreate; when null, no fill or publish step runs and the result broadcast
     * carries taskId 0.
     */
    private TaskPoller.TaskPayload pendingTask;
    /**
     * Assigned from the publish-click result, so while it is false each finished load of the post
     * page starts the flow again.
     */
    private boolean publishTriggered;
    /**
     * Held from onShowFileChooser until the video URI is delivered, then set to null so one
     * chooser request is answered once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Runs the delayed publish click and the success checks. Cleared when the flow restarts and
     * on destroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_publish);

        tvStatus = findViewById(R.id.tvAutoStatus);
        webView = findViewById(R.id.wvPublish);

        pendingTask = TaskStore.getPending(this);
        if (pendingTask == null) {
            setStatus("No pending task.");
        } else {
            setStatus("Pending taskId=" + pendingTask.taskId);
        }

        WebSettings s = webView.getSettings();
        // evaluateJavascript needs JavaScript enabled, and every fill, click and check step is a
        // script.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url == null) {
                    return;
                }
                // This is a substring match, so query parameters or redirects that keep this path
                // still start the flow.
                if (url.contains("creator-micro/content/post/video") && !publishTriggered) {
                    runAutoFlow();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams
            ) {
                // The chooser is opened by the upload click in the fill script, so the task must
                // already be loaded by then.
                AutoPublishActivity.this.filePathCallback = filePathCallback;
                // Returning true tells the WebView this callback will get the files; false leaves
                // the chooser to the WebView's default handling.
                return injectTaskVideoToChooser();
            }
        });

        webView.loadUrl(PUBLISH_URL);
    }

    private boolean injectTaskVideoToChooser() {
        if (filePathCallback == null || pendingTask == null || pendingTask.firstVideoPath == null || pendingTask.firstVideoPath.isEmpty()) {
            setStatus("File chooser failed: no video path.");
            return false;
        }
        try {
            File f = new File(pendingTask.firstVideoPath);
            if (!f.exists()) {
                setStatus("Video not found: " + pendingTask.firstVideoPath);
                return false;
            }
            // getUriForFile throws IllegalArgumentException when no configured provider root
            // covers the file, which the catch below turns into a status message.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            filePathCallback.onReceiveValue(new Uri[]{uri});
            filePathCallback = null;
            setStatus("Video injected: " + f.getName());
            return true;
        } catch (Exception e) {
            setStatus("Inject video failed: " + e.getMessage());
            return false;
        }
    }

    private void runAutoFlow() {
        if (pendingTask == null) {
            setStatus("No task, waiting...");
            return;
        }
        // A restarted flow drops the publish click that an earlier run still has waiting.
        handler.removeCallbacksAndMessages(null);
        setStatus("Auto fill and publish, taskId=" + pendingTask.taskId);

        // A missing or empty title falls back to the task id, for example taskId 42 gives "Task
        // 42".
        String title = jsEscape((pendingTask.title == null || pendingTask.title.isEmpty())
                ? ("Task " + pendingTask.taskId)
                : pendingTask.title);
        String desc = jsEscape(pendingTask.description == null ? "" : pendingTask.description);

        // Title and description are set before the upload click, and each setter fires input and
        // change events so the page's own handlers see the new values. The upload picks the first
        // file input whose accept mentions video or whose name is upload-btn, else the first file
        // input found.
        String script = "(function(){"
                + "function clickUpload(){"
                + "var all=Array.from(document.querySelectorAll('div[class^=preview-button-] label[class^=upload-btn-] input[type=file],div[class^=upload-btn-] input[type=file],label[class^=upload-btn-] input[type=file],input[class^=upload-btn-input-][type=file],input[type=file][name=upload-btn],input[type=file]'));"
                + "var b=all.find(function(x){var a=(x.accept||'').toLowerCase(); return a.indexOf('video')>=0 || x.name==='upload-btn';})||all[0];"
                + "if(!b){return false;}"
                + "try{if(b.showPicker){b.showPicker();}}catch(e){}"
                + "try{b.dispatchEvent(new MouseEvent('click',{bubbles:true,cancelable:true,view:window}));}catch(e){}"
                + "try{b.click();}catch(e){}"
                + "return true;"
                + "}"
                + "function setTitle(t){"
                + "var input=document.querySelector('input[placeholder*=title],input[placeholder*=Title],input[placeholder*=\\u6807\\u9898],input.semi-input-default,input[class*=semi-input]');"
                + "if(input){input.focus();input.value=t;input.dispatchEvent(new Event('input',{bubbles:true}));input.dispatchEvent(new Event('change',{bubbles:true}));return true;}"
                + "return false;"
                + "}"
                + "function setDesc(t){"
                + "var e=document.querySelector('div[data-slate-editor=true][contenteditable=true],[contenteditable=true]');"
                + "if(e){e.focus();e.innerText=t;e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));return true;}"
                + "return false;"
                + "}"
                + "var r1=setTitle('" + title + "');"
                + "var r2=setDesc('" + desc + "');"
                + "var r3=clickUpload();"
                + "return JSON.stringify({title:r1,desc:r2,upload:r3});"
                + "})();";

        // The JSON result is only logged; the publish wait starts even when no field or upload
        // input was found.
        webView.evaluateJavascript(script, val -> {
            AppLog.i("Auto fill result: " + val);
            setStatus("Upload triggered, waiting then click publish...");
            waitAndPublish();
        });
    }

    private void waitAndPublish() {
        AppLog.i("\u7b49\u5f85 15 \u79d2\uff0c\u7136\u540e\u6267\u884c\u53d1\u5e03\u70b9\u51fb");
        // The 15000 ms delay is fixed and does not wait for the upload to finish; a still-disabled
        // button makes the click script return false.
        handler.postDelayed(() -> {
            String clickPublish =
                    "(function(){"
                            + "var btns=Array.from(document.querySelectorAll('button'));"
                            + "var btn=btns.find(b=>{var t=((b.innerText||b.textContent||'').trim()); return t==='\\u53d1\\u5e03' || /publish/i.test(t);});"
                            + "if(!btn||btn.disabled){return false;}"
                            + "btn.click();"
                            + "return true;"
                            + "})();";
            webView.evaluateJavascript(clickPublish, val -> {
                // evaluateJavascript hands back the JSON form of the result, so a boolean true
                // arrives as the string "true".
                publishTriggered = "true".equals(val);
                AppLog.i("Click publish result: " + val);
                setStatus("Publish click result: " + val);
                if (publishTriggered) {
                    waitForPublishSuccess(0);
                }
            });
        }, 15000);
    }

    private void waitForPublishSuccess(int attempt) {
        // Each check posts the next one 1000 ms after its callback, so 60 attempts cover at least
        // 60 seconds after the click.
        if (attempt >= 60) {
            notifyPublishResult(false, "No success signal in 60s");
            return;
        }

        // Success is either a publish-success text among the first 1200 non-empty element texts or
        // a navigation to a content manage URL. The upload-success text is already shown before
        // the click, so it is no signal.
        String check = "(function(){"
                + "var txt=Array.from(document.querySelectorAll('div,span,p,button')).map(x=>(x.innerText||'').trim()).filter(Boolean).slice(0,1200).join('|');"
                + "var href=location.href||'';"
                + "if(/\\u53d1\\u5e03\\u6210\\u529f|\\u4f5c\\u54c1\\u53d1\\u5e03\\u6210\\u529f/i.test(txt)) return 'success';"
                + "if(href.indexOf('/creator-micro/content/manage')>=0||href.indexOf('content/manage')>=0) return 'success';"
                + "return 'pending';"
                + "})();";

        webView.evaluateJavascript(check, val -> {
            // A string result comes back JSON-quoted, which is why the comparison includes the
            // quote marks.
            if ("\"success\"".equals(val)) {
                notifyPublishResult(true, "Publish success detected");
                return;
            }
            AppLog.i("Wait 1s before next publish success check");
            handler.postDelayed(() -> waitForPublishSuccess(attempt + 1), 1000);
        });
    }

    private void notifyPublishResult(boolean success, String message) {
        int taskId = pendingTask == null ? 0 : pendingTask.taskId;
        setStatus((success ? "Publish success: " : "Publish not confirmed: ") + message + " taskId=" + taskId);

        Intent i = new Intent(TaskForegroundService.ACTION_PUBLISH_RESULT);
        // setPackage limits delivery to receivers in this app.
        i.setPackage(getPackageName());
        i.putExtra(TaskForegroundService.EXTRA_SUCCESS, success);
        i.putExtra(TaskForegroundService.EXTRA_TASK_ID, taskId);
        i.putExtra(TaskForegroundService.EXTRA_MESSAGE, message == null ? "" : message);
        sendBroadcast(i);

        // Only success closes the screen; a timeout leaves the WebView open.
        if (success) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending publish click and success checks so they never run against the
        // destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
        super.onDestroy();
    }

    private void setStatus(String text) {
        tvStatus.setText(text);
        AppLog.i(text);
    }

    /**
     * Makes a value safe inside a single-quoted JavaScript literal. Backslashes are doubled first
     * so the ones added for quotes are not doubled again; for example it's becomes it\'s, a line
     * break becomes \n, and carriage returns are dropped.
     */
    private static String jsEscape(String s) {
        String v = s == null ? "" : s;
        v = v.replace("\\", "\\\\");
        v = v.replace("'", "\\'");
        v = v.replace("\n", "\\n");
        v = v.replace("\r", "");
        return v;
    }
}
