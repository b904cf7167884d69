/*
 * Runs the object from a.a through a fixed series of calls and counts the hits on the push
 * tracker: five calls with valid arguments add five hits, six with invalid arguments add none, and
 * after a(false) no call adds one while a(String) still changes the appKey global property.
 */
package com.alibaba.sdk.android.push.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.utils.AlicloudTracker;
import com.alibaba.sdk.android.utils.AlicloudTrackerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void reportsReachTheTrackerThroughTheSwitchAndChecks() {
        a report = a.a(RuntimeEnvironment.getApplication());
        assertSame(report, a.a());
        AlicloudTracker tracker = AlicloudTrackerManager.getInstance(RuntimeEnvironment.getApplication()).getTracker("push", "3.1.2");
        // Emptied first so the counts below include only this test's calls.
        tracker.hits.clear();

        report.b();
        report.b("E1", "boom", null);
        report.a("api", "dev", 20000L);
        report.a(2, "dev");
        report.a("dev", "msg", 1);
        report.a("key");
        // The test expects the sixth call, a("key"), to add no hit and only set the appKey
        // property checked below.
        assertEquals(5, tracker.hits.size());
        assertEquals("biz_active", tracker.hits.get(0).event);
        Map<String, String> init = new HashMap<>();
        init.put("deviceId", "");
        init.put("errorCode", "E1");
        init.put("errorMsg", "boom");
        assertEquals(init, tracker.hits.get(1).args);
        assertEquals(15000L, tracker.hits.get(2).value);
        assertEquals("perf_transparent_activity", tracker.hits.get(3).event);
        // Within 3 s of start the app's own process counts as alive.
        assertEquals("1", tracker.hits.get(4).args.get("isAlive"));
        assertEquals("key", tracker.globalProperties.get("appKey"));
        assertTrue(report.a((com.alibaba.sdk.android.utils.crashdefend.SDKMessageCallback) null));

        // Invalid arguments are only logged.
        report.b("E1", "", "dev");
        report.a("E", "msg", "", "api");
        report.a("", "msg", "app");
        report.a("api", "dev", 0L);
        report.a(3, "dev");
        report.a("dev", "msg", 3);
        assertEquals(5, tracker.hits.size());

        // The switch turns the reports off, but not the app key.
        report.a(false);
        report.b();
        report.a("dev", "msg", "app");
        report.a("other");
        report.a(true);
        // Still five: reports made while the switch was off are not replayed when a(true) turns it
        // back on.
        assertEquals(5, tracker.hits.size());
        assertEquals("other", tracker.globalProperties.get("appKey"));
    }
}
