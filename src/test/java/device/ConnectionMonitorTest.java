/*
 * Checks that a segment choice on the shared monitor is seen by a freshly built monitor once
 * started. It also checks that switching to a new profile code starts that profile from the
 * current settings without changing the old one.
 */
package device;

import static org.junit.Assert.assertEquals;

import com.norrano.alpconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import events.SegmentSelectedEvent;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

  @Test
  public void chosenSettingSurvivesReload() {
    ConnectionMonitor.getInstance().getStateFor(new SegmentSelectedEvent(R.id.speedMetricSegmentedView, 1));

    ConnectionMonitor reloaded = new ConnectionMonitor();
    reloaded.start();

    assertEquals(1, reloaded.getState().getSpeedMetric());
  }

  @Test
  public void newProfileStartsFromCurrentSettingsAndKeepsItsOwn() {
    ConnectionMonitor monitor = ConnectionMonitor.getInstance();
    // Trace: profile 0 gets back-button 2, profile 1 starts with that 2 and is changed to 1, and
    // profile 0 still reads 2 afterwards.
    monitor.getStateByCode(0);
    monitor.getStateFor(new SegmentSelectedEvent(R.id.backButtonFunctionalitySegmentedView, 2));
    monitor.getStateByCode(1);
    assertEquals(2, monitor.getState().getBackButton());
    monitor.getStateFor(new SegmentSelectedEvent(R.id.backButtonFunctionalitySegmentedView, 1));

    assertEquals(2, monitor.getStateByCode(0).getBackButton());
  }
}
