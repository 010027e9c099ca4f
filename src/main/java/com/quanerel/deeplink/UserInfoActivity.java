/*
 * Shows and edits the signed-in user's profile. loadUserInfo and saveUserInfo each post to
 * formuseredit.php on a worker thread, take the profile object from the JSON reply, and hand it to
 * bindProfile on the main thread, which fills the editable fields and read-only labels. Status
 * text reports each stage and any failure. The system back press is swallowed, so the menu button
 * is the way back from here. A load starts as soon as the views are bound.
 */
package com.quanerel.deeplink;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.quanerel.deeplink.core.ApiClient;
import com.quanerel.deeplink.core.AppConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UserInfoActivity extends AppCompatActivity {
    /**
     * Single thread, so a refresh and a save tapped close together run in order, not at the same
     * time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private EditText etNickname, etRealName, etPhone, etLocation, etBirthday;
    private TextView tvUsername, tvRecharge, tvPoints, tvLastLoginAt, tvLastLoginIp;
    private TextView tvXhsUser, tvXhsFans, tvXhsLoginAt;
    private TextView tvDyUser, tvDyFans, tvDyLoginAt;
    private TextView tvKsUser, tvKsFans, tvKsLoginAt;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Registered as enabled with an empty handler, so the back press is consumed here instead
        // of finishing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // block system back
            }
        });

        bindViews();
        findViewById(R.id.btnBackMenu).setOnClickListener(v -> backToMenu());
        findViewById(R.id.btnRefresh).setOnClickListener(v -> loadUserInfo());
        findViewById(R.id.btnSave).setOnClickListener(v -> saveUserInfo());
        findViewById(R.id.btnFinance).setOnClickListener(v -> startActivity(new Intent(this, FinanceActivity.class)));
        findViewById(R.id.btnChangePwd).setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));

        // Initial fetch; bindViews must already have run because the reply is written into those
        // views.
        loadUserInfo();
    }

    private void bindViews() {
        etNickname = findViewById(R.id.etNickname);
        etRealName = findViewById(R.id.etRealName);
        etPhone = findViewById(R.id.etPhone);
        etLocation = findViewById(R.id.etLocation);
        etBirthday = findViewById(R.id.etBirthday);

        tvUsername = findViewById(R.id.tvUsername);
        tvRecharge = findViewById(R.id.tvRecharge);
        tvPoints = findViewById(R.id.tvPoints);
        tvLastLoginAt = findViewById(R.id.tvLastLoginAt);
        tvLastLoginIp = findViewById(R.id.tvLastLoginIp);

        tvXhsUser = findViewById(R.id.tvXhsUser);
        tvXhsFans = findViewById(R.id.tvXhsFans);
        tvXhsLoginAt = findViewById(R.id.tvXhsLoginAt);
        tvDyUser = findViewById(R.id.tvDyUser);
        tvDyFans = findViewById(R.id.tvDyFans);
        tvDyLoginAt = findViewById(R.id.tvDyLoginAt);
        tvKsUser = findViewById(R.id.tvKsUser);
        tvKsFans = findViewById(R.id.tvKsFans);
        tvKsLoginAt = findViewById(R.id.tvKsLoginAt);
        tvStatus = findViewById(R.id.tvStatus);
    }

    private void loadUserInfo() {
        setStatus("加载中...");
        io.submit(() -> {
            try {
                // A reply counts as failed when ApiClient's parse found neither "ok":true nor
                // "success":true; r.message is then the server's message field or the raw body.
                ApiClient.Result r = new ApiClient(AppConfig.getBaseUrl(this), AppConfig.getSessionId(this))
                        .postRaw("formuseredit.php", "action=get");
                if (!r.ok) {
                    runOnUiThread(() -> setStatus("加载失败: " + r.message));
                    return;
                }
                JSONObject root = new JSONObject(r.raw);
                // The profile may arrive under "user_profile" or "user"; if neither is an object,
                // profile stays null and bindProfile shows its empty-profile status instead of
                // clearing the form.
                JSONObject p = root.optJSONObject("user_profile");
                if (p == null) {
                    p = root.optJSONObject("user");
                }
                // Copied into a final local because p is reassigned above, and a lambda may only
                // capture effectively final variables.
                JSONObject profile = p;
                runOnUiThread(() -> bindProfile(profile));
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("请求异常: " + e.getMessage()));
            }
        });
    }

    private void saveUserInfo() {
        setStatus("保存中...");
        // The fields are read here on the main thread, before the worker takes over.
        String nickname = etNickname.getText().toString().trim();
        String realName = etRealName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String location = etLocation.getText().toString().trim();
        String birthday = etBirthday.getText().toString().trim();
        io.submit(() -> {
            try {
                JSONObject fields = new JSONObject();
                fields.put("nickname", nickname);
                fields.put("real_name", realName);
                fields.put("phone", phone);
                fields.put("location", location);
                fields.put("birthday", birthday);
                // All five fields travel as one JSON object, URL-encoded into fields_json. For
                // example, a nickname of a&b is sent as a%26b inside the encoded JSON, so user
                // input cannot split the form body.
                String body = "action=update&fields_json=" + URLEncoder.encode(fields.toString(), StandardCharsets.UTF_8.name());
                ApiClient.Result r = new ApiClient(AppConfig.getBaseUrl(this), AppConfig.getSessionId(this))
                        .postRaw("formuseredit.php", body);
                if (!r.ok) {
                    runOnUiThread(() -> setStatus("保存失败: " + r.message));
                    return;
                }
                // The save reply is read the same way as the load reply, so the form then shows
                // the profile the server returned.
                JSONObject root = new JSONObject(r.raw);
                JSONObject p = root.optJSONObject("user_profile");
                if (p == null) {
                    p = root.optJSONObject("user");
                }
                JSONObject profile = p;
                runOnUiThread(() -> {
                    bindProfile(profile);
                    setStatus("保存成功");
                });
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("保存异常: " + e.getMessage()));
            }
        });
    }

    /**
     * Must run on the main thread because it writes to views. Missing keys become empty strings
     * through opt, so a partial profile leaves blank values after the labels rather than throwing.
     */
    private void bindProfile(JSONObject p) {
        if (p == null) {
            setStatus("用户资料为空，请先登录");
            return;
        }
        etNickname.setText(opt(p, "nickname"));
        etRealName.setText(opt(p, "real_name"));
        etPhone.setText(opt(p, "phone"));
        etLocation.setText(opt(p, "location"));
        etBirthday.setText(opt(p, "birthday"));

        tvUsername.setText("用户名: " + opt(p, "username"));
        tvRecharge.setText("充值余额: " + opt(p, "recharge_balance"));
        tvPoints.setText("积分余额: " + opt(p, "points_balance"));
        tvLastLoginAt.setText("上次登录时间: " + opt(p, "last_login_at"));
        tvLastLoginIp.setText("上次登录IP: " + opt(p, "last_login_ip"));

        tvXhsUser.setText("小红书账号: " + opt(p, "xiaohongshu_app_username"));
        // Two of the fan counts accept a second key: if "xiaohongshu_fans" is absent or empty,
        // "xhs_fans" is shown instead; the douyin count has no second key.
        tvXhsFans.setText("小红书粉丝: " + any(p, "xiaohongshu_fans", "xhs_fans"));
        tvXhsLoginAt.setText("小红书登录时间: " + opt(p, "xiaohongshu_login_at"));

        tvDyUser.setText("抖音账号: " + opt(p, "douyin_app_username"));
        tvDyFans.setText("抖音粉丝: " + opt(p, "douyin_fans"));
        tvDyLoginAt.setText("抖音登录时间: " + opt(p, "douyin_login_at"));

        tvKsUser.setText("快手账号: " + opt(p, "kuaishou_app_username"));
        tvKsFans.setText("快手粉丝: " + any(p, "kuaishou_fans", "ks_fans"));
        tvKsLoginAt.setText("快手登录时间: " + opt(p, "kuaishou_login_at"));

        // This overwrites any earlier status, so saveUserInfo sets its success text only after
        // calling bindProfile.
        setStatus("已加载");
    }

    /**
     * Null-tolerant lookup that returns "" for a null object or a missing key.
     */
    private static String opt(JSONObject p, String key) {
        return p != null ? p.optString(key, "") : "";
    }

    /**
     * Returns k1's value unless it is empty, otherwise k2's value, which may itself be "".
     */
    private static String any(JSONObject p, String k1, String k2) {
        String v = opt(p, k1);
        return v.isEmpty() ? opt(p, k2) : v;
    }

    private void setStatus(String s) {
        tvStatus.setText(s);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP returns to a MenuActivity already in the task and drops
     * the screens above it, instead of stacking a new menu; finish then removes this screen as
     * well.
     */
    private void backToMenu() {
        Intent i = new Intent(this, MenuActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running load or save and discards any that are still queued.
        io.shutdownNow();
        super.onDestroy();
    }
}
