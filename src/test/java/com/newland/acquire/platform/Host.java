package com.newland.acquire.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.newland.acquire.platform.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: Robolectric plays the device. It creates App (so onCreate runs); run() opens
 * MainActivity and then, until stopped or for -Dhost.seconds, does the host's part with turn()
 * and prints the main screen's log as it grows. Not in the normal test run (surefire picks no
 * class by this name): mvn -q test -Dtest=Host [-Dhost.seconds=30]. The tests use turn() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    final Map<String, Service> services = new HashMap<>();
    private final Map<Integer, Long> nextRuns = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        TextView log = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tv_log);
        long seconds = Long.getLong("host.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        int shown = 0;
        while (System.currentTimeMillis() < end) {
            turn();
            CharSequence text = log.getText();
            // The screen empties its log when it grows past 10 KB.
            if (text.length() < shown) {
                shown = 0;
            }
            System.out.print(text.subSequence(shown, text.length()));
            System.out.flush();
            shown = text.length();
            Thread.sleep(100);
        }
    }

    /**
     * One turn of the host: hands each started service its intent (creating the service once),
     * runs each scheduled job when it is due, and runs what waits on the main looper.
     */
    public void turn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            long now = System.currentTimeMillis();
            if (now >= nextRuns.getOrDefault(job.getId(), 0L)) {
                nextRuns.put(job.getId(), now + job.getIntervalMillis());
                ((JobService) service(job.getService().getClassName())).onStartJob(null);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Service service(String name) throws ClassNotFoundException {
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.setupService(Class.forName(name).asSubclass(Service.class));
            services.put(name, service);
        }
        return service;
    }
}
