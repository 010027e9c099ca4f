/*
 * Robolectric tests for the account screens against a local TestServer: registration, password
 * change, profile, finance paging and the log center. Each test scripts the server's reply per
 * endpoint and drives the real layout by typing and clicking. It then waits with
 * TestServer.waitFor for the background request and the UI update before checking the posted form
 * fields and the shown text. Screen changes are read from the started-activity intents Robolectric
 * records, without running the next activity.
 */
package com.quanerel.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.AppLog;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * A new server per test, so recorded requests and scripted replies never carry over between
     * tests.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Points every ApiClient the screens build at the local server, since they read the base
        // URL from AppConfig.
        AppConfig.setBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next screen
     * opened after the previous check.
     */
    private static String nextScreen(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The username has spaces around it so the form check can show that registration trims it to
     * bob.
     */
    private RegisterActivity fillRegister(String password, String confirm) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.etRegUsername, " bob ");
        type(a, R.id.etRegPassword, password);
        type(a, R.id.etRegConfirmPassword, confirm);
        type(a, R.id.etRegRealName, "Bob Li");
        type(a, R.id.etRegPhone, "139");
        a.findViewById(R.id.btnDoRegister).performClick();
        return a;
    }

    @Test
    public void registerChecksLocallyPostsAndClosesOnlyOnSuccess() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), nextScreen(login));

        // The confirm field differs from the password, so the screen must refuse locally without
        // sending a request.
        RegisterActivity mismatch = fillRegister("pw", "other");
        // Gives any background request that was started time to reach the server before the empty
        // check.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());

        server.json("appreg.php", "{\"ok\":false,\"message\":\"username already taken\"}");
        RegisterActivity refused = fillRegister("pw", "pw");
        Button btn = refused.findViewById(R.id.btnDoRegister);
        // The click disables the button at once, before any reply arrives.
        assertFalse(btn.isEnabled());
        // The button comes back on only after the refused reply is handled, and a count of one
        // proves a single post.
        TestServer.waitFor(() -> server.to("appreg.php").size() == 1 && btn.isEnabled());
        // A refusal keeps the screen open.
        assertFalse(refused.isFinishing());

        server.json("appreg.php", "{\"ok\":true}");
        RegisterActivity good = fillRegister("pw", "pw");
        TestServer.waitFor(good::isFinishing);
        // Index 1 is the successful post: the mismatch never posted and the refusal was index 0.
        Map<String, String> form = server.to("appreg.php").get(1).form();
        assertEquals("bob", form.get("username"));
        assertEquals("pw", form.get("password"));
        assertEquals("Bob Li", form.get("real_name"));
        assertEquals("139", form.get("phone"));
        // Still open, because the local refusal never reached the success path.
        assertFalse(mismatch.isFinishing());
    }

    @Test
    public void changePasswordPostsFourFieldsAndShowsTheOutcome() {
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.etCpUsername, "alice");
        type(a, R.id.etCpOldPwd, "old");
        type(a, R.id.etCpNewPwd, "new1");
        type(a, R.id.etCpConfirmPwd, "new1");
        server.json("changepwd_app.php", "{\"ok\":true}");
        a.findViewById(R.id.btnCpSubmit).performClick();
        // Waits for the text the screen shows after an ok reply.
        TestServer.waitFor(() -> text(a, R.id.tvCpResult).equals("\u4fee\u6539\u6210\u529f"));
        Map<String, String> form = server.to("changepwd_app.php").get(0).form();
        assertEquals("alice", form.get("username"));
        assertEquals("old", form.get("old_password"));
        assertEquals("new1", form.get("new_password"));
        assertEquals("new1", form.get("confirm_password"));

        server.json("changepwd_app.php", "{\"ok\":false,\"message\":\"old password is wrong\"}");
        a.findViewById(R.id.btnCpSubmit).performClick();
        // A refusal shows text that ends in the server's message.
        TestServer.waitFor(() -> text(a, R.id.tvCpResult).endsWith("old password is wrong"));
    }

    @Test
    public void profileLoadsSavesAndReturnsToMenu() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.btnUserInfo).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextScreen(menu));

        // One handler serves both actions. A get returns the stored profile, and an update returns
        // it with the submitted nickname plus " (saved)", so the screen must show the reply rather
        // than what was typed.
        server.on("formuseredit.php", r -> {
            Map<String, String> f = r.form();
            try {
                // kuaishou_fans is empty while ks_fans holds 44, and the screen must show 44.
                JSONObject p = new JSONObject("{\"username\":\"alice\",\"nickname\":\"Al\",\"xhs_fans\":\"33\","
                        + "\"kuaishou_fans\":\"\",\"ks_fans\":\"44\",\"douyin_fans\":\"55\"}");
                if ("update".equals(f.get("action"))) {
                    p.put("nickname", new JSONObject(f.get("fields_json")).getString("nickname") + " (saved)");
                }
                return TestServer.Response.json(new JSONObject().put("ok", true).put("user_profile", p).toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TestServer.waitFor(() -> text(a, R.id.tvStatus).equals("已加载"));
        // The first request is a bare get with no other fields.
        assertEquals("action=get", server.to("formuseredit.php").get(0).body);
        assertEquals("Al", text(a, R.id.etNickname));
        assertEquals("用户名: alice", text(a, R.id.tvUsername));
        assertEquals("小红书粉丝: 33", text(a, R.id.tvXhsFans));
        assertEquals("快手粉丝: 44", text(a, R.id.tvKsFans));
        assertEquals("抖音粉丝: 55", text(a, R.id.tvDyFans));

        type(a, R.id.etNickname, "Alice B");
        a.findViewById(R.id.btnSave).performClick();
        TestServer.waitFor(() -> text(a, R.id.tvStatus).equals("保存成功"));
        // The field holds the server's version of the nickname, which proves the screen reloads
        // from the update reply.
        assertEquals("Alice B (saved)", text(a, R.id.etNickname));

        a.findViewById(R.id.btnFinance).performClick();
        assertEquals(FinanceActivity.class.getName(), nextScreen(a));
        a.findViewById(R.id.btnChangePwd).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), nextScreen(a));
        a.findViewById(R.id.btnBackMenu).performClick();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP returns to the existing menu instead of stacking a new one, and the profile
        // screen finishes.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());

        server.json("formuseredit.php", "{\"ok\":false,\"message\":\"not logged in\"}");
        // A refused load shows the server message after the fixed failure prefix.
        UserInfoActivity refused = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TestServer.waitFor(() -> text(refused, R.id.tvStatus).equals("加载失败: not logged in"));
    }

    @Test
    public void financeFollowsServerPagesAndPageSize() {
        // Simulates 25 rows. pages is the ceiling of 25 / size, so size 10 gives 3 pages and size
        // 20 gives 2, and page is clamped into 1..pages. For example, page 3 at size 10 yields ids
        // 21 to 25.
        server.on("formfinance.php", r -> {
            Map<String, String> f = r.form();
            int size = Integer.parseInt(f.get("page_size"));
            int pages = (25 + size - 1) / size;
            int page = Math.min(pages, Math.max(1, Integer.parseInt(f.get("page"))));
            StringBuilder rows = new StringBuilder();
            for (int id = (page - 1) * size + 1; id <= Math.min(25, page * size); id++) {
                rows.append(rows.length() == 0 ? "" : ",").append("{\"id\":").append(id)
                        .append(",\"flow_type\":\"task_reward\",\"points_delta\":5}");
            }
            return TestServer.Response.json("{\"ok\":true,\"rows\":[" + rows + "],\"total\":25,\"page\":" + page
                    + ",\"pages\":" + pages + ",\"page_size\":" + size + "}");
        });
        FinanceActivity a = Robolectric.buildActivity(FinanceActivity.class).setup().get();
        Button prev = a.findViewById(R.id.btnPrev);
        Button next = a.findViewById(R.id.btnNext);
        // Page 1 of 3 at the default page size of 10.
        TestServer.waitFor(() -> text(a, R.id.tvPageInfo).equals("第1 / 3页"));
        // The first request asks for page 1 with page size 10.
        assertEquals("action=list&page=1&page_size=10", server.to("formfinance.php").get(0).body);
        // Row 10 is the last row of page 1.
        assertTrue(text(a, R.id.tvFinance).contains("#10 "));
        assertTrue(text(a, R.id.tvFinance).contains("task_reward"));
        // Prev is off on the first page.
        assertFalse(prev.isEnabled());

        next.performClick();
        TestServer.waitFor(() -> text(a, R.id.tvPageInfo).equals("第2 / 3页") && text(a, R.id.tvFinance).contains("#11 "));
        next.performClick();
        // Row 25 appears only on page 3.
        TestServer.waitFor(() -> text(a, R.id.tvFinance).contains("#25 "));
        // Next is off on the last page.
        assertFalse(next.isEnabled());
        prev.performClick();
        TestServer.waitFor(() -> text(a, R.id.tvPageInfo).equals("第2 / 3页") && text(a, R.id.tvFinance).contains("#20 "));

        Spinner sizes = a.findViewById(R.id.spPageSize);
        // The second page-size entry is 20, as the request check below shows. Changing the size
        // starts again at page 1, and 25 rows at 20 per page make 2 pages.
        sizes.setSelection(1);
        TestServer.waitFor(() -> text(a, R.id.tvPageInfo).equals("第1 / 2页"));
        assertTrue(server.requests.get(server.requests.size() - 1).body.endsWith("page=1&page_size=20"));
        // Page 1 at size 20 runs up to row 20.
        assertTrue(text(a, R.id.tvFinance).contains("#20 "));
    }

    @Test
    public void logCenterShowsNewestLastAndCopiesAll() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.btnLogCenter).performClick();
        assertEquals(LogCenterActivity.class.getName(), nextScreen(menu));

        // Logged before the screen opens, so it must appear in the first render.
        AppLog.i("older line");
        LogCenterActivity a = Robolectric.buildActivity(LogCenterActivity.class).setup().get();
        assertTrue(text(a, R.id.tvLogCenter).contains("older line"));

        AppLog.i("newest line");
        // Logged while the screen is open; the wait shows that the screen picks up new lines and
        // appends them at the end, each ending in a newline.
        TestServer.waitFor(() -> text(a, R.id.tvLogCenter).endsWith("newest line\n"));
        String shown = text(a, R.id.tvLogCenter);
        assertTrue(shown.indexOf("older line") < shown.indexOf("newest line"));

        a.findViewById(R.id.btnCopyAllLogs).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the whole log exactly as AppLog.snapshot returns it.
        assertEquals(AppLog.snapshot(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
