/*
 * Checks what App.onCreate does when the application starts: it seeds default parameters without
 * overwriting stored ones, schedules MyJobService, and starts TransactionService with the START
 * action. The test runs onCreate a second time and checks the result of both runs. It then runs
 * the job by hand to see that the job starts the service again.
 */
package com.newland.acquire.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.service.MyJobService;
import com.newland.acquire.platform.service.TransactionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class AppTest extends OnDevice {

    @Test
    public void startSeedsParametersOnceSchedulesTheJobAndStartsTheService() {
        // Robolectric has already run onCreate while creating the application, so the default PORT
        // and _TYPE are present before the test calls anything.
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals("30000", ParamsUtils.getString("PORT"));
        assertEquals("1", ParamsUtils.getString("_TYPE"));
        // Changing PORT before the second onCreate shows that seeding leaves a stored value alone:
        // PORT stays 30001 rather than going back to 30000.
        ParamsUtils.setString("PORT", "30001");
        app.onCreate();
        assertEquals("30001", ParamsUtils.getString("PORT"));

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Two onCreate runs leave one pending job, not two.
        assertEquals(1, jobs.size());
        assertEquals(MyJobService.class.getName(), jobs.get(0).getService().getClassName());
        // getNextStartedService takes the oldest queued start each time, so the two reads see one
        // START per onCreate run.
        for (int start = 0; start < 2; start++) {
            assertStart(shadowOf(app).getNextStartedService());
        }
        // The job is started with null parameters, and running it queues a third START of
        // TransactionService.
        Robolectric.setupService(MyJobService.class).onStartJob(null);
        assertStart(shadowOf(app).getNextStartedService());
    }

    private static void assertStart(Intent intent) {
        assertEquals(TransactionService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.newland.acquire.platform.action.START", intent.getAction());
    }
}
