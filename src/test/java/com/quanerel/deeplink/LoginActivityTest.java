/*
 * Robolectric tests of LoginActivity against a local TestServer, covering a good login, a refused
 * login and an empty password. typeAndLogin opens the screen, types the credentials with the fixed
 * city Hangzhou and taps login. Each test then waits for the background request to finish before
 * checking AppConfig, the request form and the next screen.
 */
package com.quanerel.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import com.quanerel.deeplink.core.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private TestServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        ctx = RuntimeEnvironment.getApplication();
        AppConfig.setBaseUrl(ctx, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private LoginActivity typeAndLogin(String user, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etUsername)).setText(user);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        ((EditText) a.findViewById(R.id.etCity)).setText("Hangzhou");
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    @Test
    public void goodLoginStoresSessionAndSettingsThenOpensMenu() {
        // The reply carries every value the screen stores, and its last argument is a PHPSESSID
        // cookie that the client must turn into the session id sess42.
        server.on("applogin.php", r -> new TestServer.Response(200, "application/json",
                ("{\"ok\":true,\"user\":{\"id\":7},\"task_poll_interval_seconds\":20,"
                        + "\"task_publish_interval_seconds\":5,\"app_notify_interval_seconds\":600,"
                        + "\"system_config\":{\"app_notify_mute_before_time\":\"09:00\","
                        + "\"app_notify_mute_after_time\":\"21:30\"}}").getBytes(),
                "PHPSESSID=sess42; path=/"));
        LoginActivity a = typeAndLogin("alice", "pw1");

        TestServer.waitFor(a::isFinishing);
        // The typed city is forwarded in the form.
        assertEquals("Hangzhou", server.to("applogin.php").get(0).form().get("city"));
        assertEquals("sess42", AppConfig.getSessionId(ctx));
        // The user id 7 comes from the nested user object.
        assertEquals(7, AppConfig.getUserId(ctx));
        assertEquals(20, AppConfig.getPollSeconds(ctx));
        assertEquals(5, AppConfig.getPublishSeconds(ctx));
        assertEquals(600, AppConfig.getAppNotifyIntervalSeconds(ctx));
        // The mute times come from system_config, not from the top level.
        assertEquals("09:00", AppConfig.getAppNotifyMuteBeforeTime(ctx));
        assertEquals("21:30", AppConfig.getAppNotifyMuteAfterTime(ctx));
        assertEquals("alice", AppConfig.getUsername(ctx));
        // No value in the zkjz_config preferences equals the typed password.
        assertFalse(ctx.getSharedPreferences("zkjz_config", Context.MODE_PRIVATE).getAll().containsValue("pw1"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedLoginStaysAndShowsServerMessage() {
        server.json("applogin.php", "{\"ok\":false,\"message\":\"wrong password\"}");
        LoginActivity a = typeAndLogin("alice", "bad");
        TextView status = a.findViewById(R.id.tvLoginStatus);

        TestServer.waitFor(() -> status.getText().toString().contains("wrong password"));
        assertFalse(a.isFinishing());
        // No screen was opened.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Nothing is saved on refusal, so the session id is still empty.
        assertEquals("", AppConfig.getSessionId(ctx));
    }

    @Test
    public void emptyPasswordSendsNothing() throws Exception {
        LoginActivity a = typeAndLogin("alice", "");
        // Leaves time for a request to be sent, if one were, before checking that none was.
        Thread.sleep(200);
        TestServer.waitFor(() -> true);
        assertTrue(server.requests.isEmpty());
        assertFalse(a.isFinishing());
    }
}
