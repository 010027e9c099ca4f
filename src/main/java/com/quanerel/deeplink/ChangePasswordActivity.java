/*
 * Collects a username, the old password and the new password twice, and posts them as a
 * URL-encoded form to the change-password endpoint using the stored base URL and session id. The
 * request runs on a single background thread and its outcome is written back to the result text on
 * the UI thread.
 */
package com.quanerel.deeplink;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanerel.deeplink.core.ApiClient;
import com.quanerel.deeplink.core.AppConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText etUsername;
    private EditText etOldPwd;
    private EditText etNewPwd;
    private EditText etConfirmPwd;
    private TextView tvResult;
    /**
     * A single thread runs repeated submits one after another, in click order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        etUsername = findViewById(R.id.etCpUsername);
        etOldPwd = findViewById(R.id.etCpOldPwd);
        etNewPwd = findViewById(R.id.etCpNewPwd);
        etConfirmPwd = findViewById(R.id.etCpConfirmPwd);
        tvResult = findViewById(R.id.tvCpResult);

        findViewById(R.id.btnBackUp).setOnClickListener(v -> finish());
        Button btnSubmit = findViewById(R.id.btnCpSubmit);
        btnSubmit.setOnClickListener(v -> submit());
    }

    private void submit() {
        // Only the username is trimmed; passwords keep any spaces the user typed.
        String username = etUsername.getText().toString().trim();
        String oldPwd = etOldPwd.getText().toString();
        String newPwd = etNewPwd.getText().toString();
        String confirm = etConfirmPwd.getText().toString();

        // Nothing is checked on the device, so empty fields or a confirmation that differs from
        // the new password are sent as entered.
        io.submit(() -> {
            try {
                String body = "username=" + enc(username)
                        + "&old_password=" + enc(oldPwd)
                        + "&new_password=" + enc(newPwd)
                        + "&confirm_password=" + enc(confirm);
                // Base URL and session id are read at each submit, so changed settings apply to
                // the next request.
                ApiClient.Result r = new ApiClient(AppConfig.getBaseUrl(this), AppConfig.getSessionId(this))
                        .postRaw("changepwd_app.php", body);
                // r.ok picks the success label; otherwise the server message follows the failure
                // label.
                runOnUiThread(() -> tvResult.setText(r.ok ? "\u4fee\u6539\u6210\u529f" : ("\u4fee\u6539\u5931\u8d25: " + r.message)));
            } catch (Exception e) {
                runOnUiThread(() -> tvResult.setText("\u5f02\u5e38: " + e.getMessage()));
            }
        });
    }

    /**
     * Form-encodes as UTF-8 with null treated as empty; for example "a b&c" becomes "a+b%26c".
     */
    private String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8.name());
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a request still running when the screen closes.
        io.shutdownNow();
        super.onDestroy();
    }
}
