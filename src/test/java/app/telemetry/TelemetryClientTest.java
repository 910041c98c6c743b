/*
 * Checks that a TelemetryClient log call completes successfully and delivers its record to a
 * TelemetryService installed in the test application.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.telemetry.service.TelemetryService;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
  @Test
  public void logsRecordToTelemetryService() {
    TelemetryService service = TelemetryService.install(RuntimeEnvironment.getApplication());
    Task<Void> task = new TelemetryClient(RuntimeEnvironment.getApplication(), new TelemetryLoggingOptions("test")).log(new TelemetryData(7));
    // Success and the received record are checked only after the main looper has run its queued
    // work.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(task.isSuccessful());
    // The first record the service kept must carry the config version passed in, 7.
    assertEquals(7, service.received.get(0).getTelemetryConfigVersion());
  }
}
