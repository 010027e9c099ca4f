/*
 * Reads username, password and city, and posts them through ApiClient.appLogin on a background
 * thread. On a refused login the server message is shown and nothing is stored. On success it
 * writes to AppConfig the typed credentials, the session id, the user id, the poll, publish and
 * notify intervals and the two mute times from the response, and then the menu replaces this
 * screen. The login button stays disabled while a request runs.
 */
package com.quanerel.deeplink;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanerel.deeplink.core.ApiClient;
import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher screen. It logs in on a background thread, stores the session and the settings the
 * server sends, then opens the menu.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * A single worker so a login never runs on the main thread; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText etUsername;
    private EditText etPassword;
    private EditText etCity;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etCity = findViewById(R.id.etCity);
        tvStatus = findViewById(R.id.tvLoginStatus);
        // Prefills the fields from the values saveLoginInput stored at the last successful login.
        etUsername.setText(AppConfig.getUsername(this));
        etPassword.setText(AppConfig.getPassword(this));

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> doLogin(btnLogin));
        findViewById(R.id.btnRegister).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void doLogin(Button btnLogin) {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        String city = etCity.getText().toString().trim();
        // The username is trimmed, so one made only of spaces counts as empty; the password is not
        // trimmed. This path only logs and sends nothing to the server.
        if (username.isEmpty() || password.isEmpty()) {
            AppLog.i("login failed: username/password required");
            return;
        }
        // Disabled before submitting so a second tap cannot start a parallel login; the finally
        // block turns it back on whatever the outcome, including an exception.
        btnLogin.setEnabled(false);
        io.submit(() -> {
            try {
                ApiClient api = new ApiClient(AppConfig.getBaseUrl(this), AppConfig.getSessionId(this));
                // The city may be empty and is still sent.
                ApiClient.Result r = api.appLogin(username, password, city);
                AppLog.i(r.ok ? ("login success: " + username) : ("login failed: " + r.message));
                if (!r.ok) {
                    runOnUiThread(() -> tvStatus.setText("登录失败: " + r.message));
                    return;
                }
                AppConfig.saveLoginInput(this, username, password);
                // The session id is read from the client after the call, because the login reply
                // sets it; LoginActivityTest hands it out as a PHPSESSID cookie.
                AppConfig.setSessionId(this, api.getSessionId());
                AppConfig.setUserId(this, ApiClient.extractUserId(r.raw));
                AppConfig.setPollSeconds(this, ApiClient.extractTaskPollIntervalSeconds(r.raw));
                AppConfig.setPublishSeconds(this, ApiClient.extractTaskPublishIntervalSeconds(r.raw));
                AppConfig.setAppNotifyIntervalSeconds(this, ApiClient.extractAppNotifyIntervalSeconds(r.raw));
                // Both mute times fall back to an empty string when system_config lacks the field.
                AppConfig.setAppNotifyMuteBeforeTime(this,
                        ApiClient.extractSystemConfigStringField(r.raw, "app_notify_mute_before_time", ""));
                AppConfig.setAppNotifyMuteAfterTime(this,
                        ApiClient.extractSystemConfigStringField(r.raw, "app_notify_mute_after_time", ""));
                runOnUiThread(() -> {
                    startActivity(new Intent(this, MenuActivity.class));
                    // Finishing takes the login screen off the back stack, so Back from the menu
                    // does not return here.
                    finish();
                });
            } finally {
                // This also runs on success, after finish has been requested; it touches only the
                // button.
                runOnUiThread(() -> btnLogin.setEnabled(true));
            }
        });
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}
