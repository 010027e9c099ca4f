/*
 * Collects the registration fields, checks them on the main thread, then sends them through
 * ApiClient.appRegister on a background thread and closes the screen when the reply counts as a
 * success. The register button is disabled for the duration of the request and re-enabled
 * afterwards. The executor is shut down when the activity is destroyed.
 */
package com.quanerel.deeplink;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quanerel.deeplink.core.ApiClient;
import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegisterActivity extends AppCompatActivity {

    /**
     * One worker thread, so register attempts run one after another rather than in parallel;
     * onDestroy stops it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText etUsername;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etRealName;
    private EditText etPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etUsername = findViewById(R.id.etRegUsername);
        etPassword = findViewById(R.id.etRegPassword);
        etConfirmPassword = findViewById(R.id.etRegConfirmPassword);
        etRealName = findViewById(R.id.etRegRealName);
        etPhone = findViewById(R.id.etRegPhone);
        Button btnRegister = findViewById(R.id.btnDoRegister);
        Button btnBackLogin = findViewById(R.id.btnBackLogin);

        btnRegister.setOnClickListener(v -> doRegister(btnRegister));
        btnBackLogin.setOnClickListener(v -> finish());
    }

    /**
     * Username, real name and phone are trimmed, but the two passwords are compared exactly as
     * typed, so " abc" and "abc" do not match. An empty username or password, or a mismatch, only
     * writes a log line and returns with the button still enabled.
     */
    private void doRegister(Button btnRegister) {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        String confirm = etConfirmPassword.getText().toString();
        String realName = etRealName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty()) {
            AppLog.i("register failed: username/password required");
            return;
        }
        if (!password.equals(confirm)) {
            AppLog.i("register failed: password confirm mismatch");
            return;
        }
        // Disabled before submitting so a second tap cannot queue a duplicate request; the finally
        // block turns it back on whether the call succeeds, fails or throws.
        btnRegister.setEnabled(false);
        io.submit(() -> {
            try {
                // A fresh client is built for each attempt from the stored base URL and session
                // id.
                ApiClient api = new ApiClient(AppConfig.getBaseUrl(this), AppConfig.getSessionId(this));
                ApiClient.Result r = api.appRegister(username, password, realName, phone);
                AppLog.i(r.ok ? ("register success: " + username) : ("register failed: " + r.message));
                if (r.ok) {
                    runOnUiThread(this::finish);
                }
            } finally {
                runOnUiThread(() -> btnRegister.setEnabled(true));
            }
        });
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}
