/*
 * Checks that the HrModule load queue can be paused, resumed and cleared. While the queue is
 * paused, a box created with a PNG path gets no drawable, and resuming lets the "onHrLoaded" event
 * for its tag arrive. After clearQueue, a box queued during the pause never loads, while a box
 * created after resume still does.
 */
package com.library.pdf.hr;

import android.graphics.Color;

import com.library.pdf.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HrModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pauseQueueHoldsLoadsUntilResumeQueue() throws Exception {
        Host host = new Host();
        RCTHrModule module = (RCTHrModule) host.modules.get("HrModule");
        File png = Host.writePng(folder.newFile("hr.png"), 40, 30, Color.GREEN);
        module.setPoolSize(1);
        module.pauseQueue();
        HrBox box = HrBoxTest.createBox(host, 4, png.getPath(), "", null, false);
        // The sleep, then an idle whose condition never holds, give any load time to finish, so a
        // null drawable shows the load was held rather than slow.
        Thread.sleep(300);
        Host.idleUntil(() -> false, 100);
        assertNull(box.getDrawable());

        module.resumeQueue();
        assertTrue(Host.idleUntil(() -> host.hasEvent(4, "onHrLoaded"), 10_000));
    }

    @Test
    public void clearQueueDropsTheWaitingLoads() throws Exception {
        Host host = new Host();
        RCTHrModule module = (RCTHrModule) host.modules.get("HrModule");
        File png = Host.writePng(folder.newFile("hr.png"), 40, 30, Color.GREEN);
        module.pauseQueue();
        HrBox dropped = HrBoxTest.createBox(host, 4, png.getPath(), "", null, false);
        module.clearQueue();
        module.resumeQueue();
        HrBox later = HrBoxTest.createBox(host, 5, png.getPath(), "", null, false);

        // Waiting for tag 5 first proves the queue runs again before the dropped box is checked.
        assertTrue(Host.idleUntil(() -> host.hasEvent(5, "onHrLoaded"), 10_000));
        Thread.sleep(300);
        Host.idleUntil(() -> false, 100);
        assertNull(dropped.getDrawable());
    }
}
