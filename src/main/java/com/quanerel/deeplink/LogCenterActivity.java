/*
 * Displays the app-wide log held by AppLog in a scrollable text view, and can copy the whole log
 * to the clipboard. A listener registered in onCreate and removed in onDestroy re-renders the full
 * snapshot for each new line, then scrolls to the newest entry.
 */
package com.quanerel.deeplink;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quanerel.deeplink.core.AppLog;

public class LogCenterActivity extends AppCompatActivity {

    private TextView tvLog;

    /**
     * Goes through runOnUiThread so the view is touched on the main thread whichever thread logged
     * the line. It is held in a field so removeListener receives the same instance.
     */
    private final AppLog.Listener logListener = line ->
            runOnUiThread(this::refreshLogAndScrollToBottom);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_center);

        // 返回
        findViewById(R.id.btnBackUp).setOnClickListener(v -> finish());

        // 一键复制
        findViewById(R.id.btnCopyAllLogs).setOnClickListener(v -> copyAllLogs());

        tvLog = findViewById(R.id.tvLogCenter);

        // 允许滚动
        tvLog.setMovementMethod(new ScrollingMovementMethod());

        // 第一次进入页面：立刻显示日志 + 滚到底部
        refreshLogAndScrollToBottom();

        // 监听新日志：新日志来了就刷新并滚到底部
        AppLog.addListener(logListener);
    }
    @Override
    protected void onDestroy() {
        // Unregistering stops the shared log from calling into this destroyed activity.
        AppLog.removeListener(logListener);
        super.onDestroy();
    }
    /**
     * 刷新日志文本，并确保显示到最底下（最新日志），仍然可以手动上滑查看历史
     */
    private void refreshLogAndScrollToBottom() {
        // The whole snapshot replaces the text on every refresh.
        tvLog.setText(AppLog.snapshot());

        // 等控件完成布局后再滚动到底部
        tvLog.post(() -> {
            int scrollAmount = 0;
            if (tvLog.getLayout() != null) {
                // The top of the line after the last one, minus the view height, is the offset
                // that puts the last line at the bottom. For example, 2000px of text in an 800px
                // view gives 1200. Shorter text gives a negative value, which is clamped to 0.
                scrollAmount = tvLog.getLayout().getLineTop(tvLog.getLineCount()) - tvLog.getHeight();
            }
            tvLog.scrollTo(0, Math.max(scrollAmount, 0));
        });
    }

    /**
     * 一键复制：复制全部日志
     */
    private void copyAllLogs() {
        String allLogs = AppLog.snapshot();

        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) {
            Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // Copies the snapshot as it was at the moment of the click.
        cm.setPrimaryClip(ClipData.newPlainText("logs", allLogs));
        Toast.makeText(this, "日志已复制", Toast.LENGTH_SHORT).show();
    }
}
