/*
 * Exercises ApiClient against a TestServer on three fronts: how a reply becomes a Result's ok flag
 * and message, how the session cookie is sent and refreshed, and how the static extractors read
 * JSON fields with ranges and defaults. setUp creates a fresh server for each test and tearDown
 * closes it, so no routes, recorded requests or threads carry over between tests.
 */
package com.quanerel.deeplink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanerel.deeplink.TestServer;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Re-registers s.php on every call, so each call's handler replaces the last. A new ApiClient
     * with an empty session is built each time, so no cookie carries between cases.
     */
    private ApiClient.Result answer(int status, String body) {
        server.on("s.php", r -> new TestServer.Response(status, "application/json",
                body.getBytes(StandardCharsets.UTF_8), null));
        return new ApiClient(server.baseUrl(), "").postRaw("s.php", "a=1");
    }

    @Test
    public void successAndMessageComeFromTheBody() {
        ApiClient.Result ok = answer(200, "{\"ok\":true,\"message\":\"done\"}");
        assertTrue(ok.ok);
        assertEquals("done", ok.message);

        // With no message field, the whole body is expected as the message.
        ApiClient.Result success = answer(200, "{\"success\":true}");
        assertTrue(success.ok);
        assertEquals("{\"success\":true}", success.message);

        // The match is on the exact text, so a space after the colon is not success.
        assertFalse(answer(200, "{\"ok\": true,\"message\":\"x\"}").ok);

        // A body that is not JSON is expected to give not-ok, with the text returned as the
        // message.
        ApiClient.Result plain = answer(200, "busy");
        assertFalse(plain.ok);
        assertEquals("busy", plain.message);

        // Even on a 500 status, the message is expected to come from the body's message field.
        ApiClient.Result error = answer(500, "{\"ok\":false,\"message\":\"server down\"}");
        assertFalse(error.ok);
        assertEquals("server down", error.message);

        // A base URL on port 1, where this test starts nothing, exercises the connection-failure
        // path. It is expected to return a result rather than throw.
        ApiClient.Result unreachable = new ApiClient("http://127.0.0.1:1/", "").postRaw("s.php", "");
        assertFalse(unreachable.ok);
        assertTrue(unreachable.message.startsWith("network error: "));
    }

    @Test
    public void sessionIsTakenFromSetCookieAndKeptWhenNoneComes() {
        server.on("login.php", r -> new TestServer.Response(200, "application/json",
                "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), "PHPSESSID=abc123; path=/"));
        server.json("plain.php", "{\"ok\":true}");
        ApiClient api = new ApiClient(server.baseUrl(), "old");

        api.postRaw("login.php", "");
        // The first request carries the session passed to the constructor, as PHPSESSID=old. The
        // Set-Cookie in the reply then replaces it with abc123.
        assertEquals("PHPSESSID=old", server.to("login.php").get(0).cookie);
        assertEquals("abc123", api.getSessionId());

        // plain.php sends no Set-Cookie, so the session from login.php is expected to be sent and
        // kept.
        api.postRaw("plain.php", "");
        assertEquals("PHPSESSID=abc123", server.to("plain.php").get(0).cookie);
        assertEquals("abc123", api.getSessionId());

        // The name is expected to match regardless of case, with pairs split on both commas and
        // semicolons. A missing name gives an empty string.
        assertEquals("abc", ApiClient.extractCookieValue("a=1, phpsessid=abc; path=/", "PHPSESSID"));
        assertEquals("", ApiClient.extractCookieValue("a=1; path=/", "PHPSESSID"));
    }

    @Test
    public void intervalExtractorsKeepTheirRangesAndDefaults() {
        // Poll accepts up to 3600, and 3601, 0 and bad JSON fall back to 10. Publish keeps 1, and
        // -5 or a missing field gives 3. Notify accepts the numeric string "60", and 99999 or null
        // gives 3600.
        assertEquals(3600, ApiClient.extractTaskPollIntervalSeconds("{\"task_poll_interval_seconds\":3600}"));
        assertEquals(10, ApiClient.extractTaskPollIntervalSeconds("{\"task_poll_interval_seconds\":3601}"));
        assertEquals(10, ApiClient.extractTaskPollIntervalSeconds("{\"task_poll_interval_seconds\":0}"));
        assertEquals(10, ApiClient.extractTaskPollIntervalSeconds("not json"));
        assertEquals(1, ApiClient.extractTaskPublishIntervalSeconds("{\"task_publish_interval_seconds\":1}"));
        assertEquals(3, ApiClient.extractTaskPublishIntervalSeconds("{\"task_publish_interval_seconds\":-5}"));
        assertEquals(3, ApiClient.extractTaskPublishIntervalSeconds("{}"));
        assertEquals(60, ApiClient.extractAppNotifyIntervalSeconds("{\"app_notify_interval_seconds\":\"60\"}"));
        assertEquals(3600, ApiClient.extractAppNotifyIntervalSeconds("{\"app_notify_interval_seconds\":99999}"));
        assertEquals(3600, ApiClient.extractAppNotifyIntervalSeconds(null));
    }

    @Test
    public void userIdAndSystemConfigFollowTheirPrecedence() {
        // The expected order is user.id, then user_id, then id, skipping values that are not
        // positive. So user.id 0 falls through to 6, user_id -1 falls through to 7, and a
        // top-level array gives 0.
        assertEquals(5, ApiClient.extractUserId("{\"user\":{\"id\":5},\"user_id\":6,\"id\":7}"));
        assertEquals(6, ApiClient.extractUserId("{\"user\":{\"id\":0},\"user_id\":6,\"id\":7}"));
        assertEquals(7, ApiClient.extractUserId("{\"user_id\":-1,\"id\":7}"));
        assertEquals(0, ApiClient.extractUserId("[]"));

        // A system_config value is trimmed and takes precedence. A blank one falls back to the
        // top-level field, and the default applies when neither exists or the JSON does not parse.
        String both = "{\"k\":\"top\",\"system_config\":{\"k\":\" cfg \"}}";
        assertEquals("cfg", ApiClient.extractSystemConfigStringField(both, "k", "def"));
        String blankCfg = "{\"k\":\"top\",\"system_config\":{\"k\":\"  \"}}";
        assertEquals("top", ApiClient.extractSystemConfigStringField(blankCfg, "k", "def"));
        assertEquals("top", ApiClient.extractSystemConfigStringField("{\"k\":\"top\"}", "k", "def"));
        assertEquals("def", ApiClient.extractSystemConfigStringField("{\"system_config\":{}}", "k", "def"));
        assertEquals("def", ApiClient.extractSystemConfigStringField("oops", "k", "def"));
    }
}
