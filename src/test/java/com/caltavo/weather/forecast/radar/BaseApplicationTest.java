/*
 * Checks that starting the application under Robolectric leaves it registered as BaseApplication's
 * singleton, with a job manager and a request queue ready.
 */
package com.caltavo.weather.forecast.radar;

import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startUpCreatesTheJobManagerAndRegistersTheApplication() {
        // Robolectric starts the manifest's Application, as Android would, before each test.
        BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();

        // assertSame requires the very object Robolectric created, not just an equal one.
        assertSame(application, BaseApplication.getInstance());
        assertNotNull(JobManager.instance());
        assertNotNull(application.getRequestQueue());
    }
}
