/*
 * Checks app start-up under Robolectric in a single test. The test expects the application object
 * to be the DeviceControl singleton and creating it to start DeviceControlService. It also expects
 * the package's launcher activity to build and show a view with the id rows.
 */
package com.android.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.devicecontrol.services.DeviceControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationIsCreatedStartsTheServiceAndTheLauncherActivityComesUp() throws Exception {
        Context application = RuntimeEnvironment.getApplication();
        assertSame(application, DeviceControl.getInstance());
        assertEquals(DeviceControlService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertNotNull(launch);
        // The launcher class is read from the launch intent, so the test follows whichever
        // activity the manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its layout is
        // inflated before the view lookup.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.rows));
    }
}
