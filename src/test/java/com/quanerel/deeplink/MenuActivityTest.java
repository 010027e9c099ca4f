/*
 * Checks that the menu's start button sets the service-enabled flag and starts
 * TaskForegroundService with ACTION_START. It also checks that the stop button sends ACTION_STOP
 * to the same service. Robolectric records the service intents instead of running the service.
 */
package com.quanerel.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quanerel.deeplink.core.AppConfig;
import com.quanerel.deeplink.service.TaskForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void startEnablesAndStartsServiceAndStopSendsStop() {
        MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();

        a.findViewById(R.id.btnStartService).performClick();
        assertTrue(AppConfig.isServiceEnabled(a));
        // getNextStartedService takes the recorded intent off the queue, so the next call returns
        // the stop intent.
        Intent start = shadowOf(a).getNextStartedService();
        assertEquals(TaskForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals(TaskForegroundService.ACTION_START, start.getAction());

        a.findViewById(R.id.btnStopService).performClick();
        Intent stop = shadowOf(a).getNextStartedService();
        assertEquals(TaskForegroundService.class.getName(), stop.getComponent().getClassName());
        assertEquals(TaskForegroundService.ACTION_STOP, stop.getAction());
    }
}
