/*
 * Checks that an exception left uncaught on a background thread becomes an error report and that
 * the crash time is stored. The test starts from a new install, notes the time, lets a worker die,
 * then reads the newest report and the stored crash time.
 */
package cn.renvario.holy;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.umeng.analytics.MobclickAgent;

import cn.renvario.holy.pref.LastReading;

/** Job M5: a crash reaches the analytics stand-in as an error report, and its time is kept. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionIsReported() throws Exception {
        FreshApp.reset();
        long before = System.currentTimeMillis();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("读经计划坏了");
            }
        });
        worker.start();
        // The uncaught-exception handler runs on the dying thread, so after join the report is
        // already written.
        worker.join();
        List<String> reports = MobclickAgent.getReports();
        assertTrue(reports.get(reports.size() - 1).contains("IllegalStateException: 读经计划坏了"));
        // The stored crash time must be no earlier than the moment taken before the throw.
        assertTrue(LastReading.getLastCrush() >= before);
        reports.clear();
    }
}
