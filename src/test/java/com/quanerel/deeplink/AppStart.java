/*
 * Launches the app's launcher activity as the package manager reports it and fills username and
 * password from the user and password system properties. It then taps login against the back end
 * named by backend.url and prints the app log and the screen reached. It asserts nothing; its
 * output is for a person to read.
 */
package com.quanerel.deeplink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.core.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher in its host here, Robolectric, against a running back end, and
 * logs in as a user would. Not part of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppConfig.setBaseUrl(ctx, System.getProperty("backend.url"));

        // The launcher is resolved from the manifest at run time, so this follows whichever
        // activity the manifest marks as launcher.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(System.getProperty("user", ""));
        ((EditText) login.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.btnLogin).performClick();

        TextView status = login.findViewById(R.id.tvLoginStatus);
        // Finishing means the login went through, and status text means a refusal. With an empty
        // user or password the screen sends nothing, and neither condition ever becomes true.
        TestServer.waitFor(() -> login.isFinishing() || status.length() > 0);
        // Null when the login screen stayed open.
        Intent opened = shadowOf(login).getNextStartedActivity();

        System.out.println("==== App log ====");
        System.out.print(AppLog.snapshot());
        System.out.println("==== Screen after login: "
                + (opened != null ? opened.getComponent().getShortClassName()
                        : launcher.getSimpleName() + " (" + status.getText() + ")"));
    }
}
