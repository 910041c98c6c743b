/*
 * Runs one backup or restore as a sequence of HTTP steps. A check first fetches a captcha, posted
 * as DeviceCommand(13, 3, image); startTransfer sends the answer, and a returned file name is
 * posted as DeviceCommand(13, mode, fileName) so the screen can confirm and call startUpload or
 * startDownload. The step field allows one request at a time, and onComplete clears it before
 * acting on the result. Outcomes and errors go out on EventBus as DeviceCommand(13, value).
 */
package radar.alarm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrano.alpconnect.application.MyApplication;

import de.greenrobot.event.EventBus;

import events.Command;
import events.DeviceCommand;

import logging.AppLogger;

import network.HttpRequest;
import network.HttpResponse;
import network.HttpTask;
import network.ImageItem;
import network.ResponseListener;

import state.AppState;

import java.net.HttpURLConnection;

/**
 * Backs up the saved suppression points (the database file SSuppress.bin) to the update server and
 * restores them from it. Each backup or restore is allowed by the server after a captcha.
 */
public class DatabaseSyncController implements ResponseListener {
    private static final String TAG = "DatabaseSyncController";

    private static final String FILE_NAME = "SSuppress.bin";
    private static final String URL = "https://updates.example/api/database/%s/%s";

    /**
     * Kept across steps so later calls know the flow; 0 after reset, which makes startTransfer
     * only reset.
     */
    private int mode; // 10 backup, 11 restore
    /**
     * A nonzero step makes new checks post 18 and makes startUpload and startDownload return.
     */
    private int step; // request under way: 3 captcha, 10/11 check, 17 upload, 16 download; 0 none
    private HttpTask task;

    // Backup button
    public void requestBackupCheck() {
        requestCheck(10);
    }

    // Restore button
    public void requestRestoreCheck() {
        requestCheck(11);
    }

    private void requestCheck(int newMode) {
        // The running request is left untouched.
        if (step != 0) {
            post(18);
            return;
        }
        if (AppState.getInstance().isBasicFirmware()) {
            post(14);
            return;
        }
        // Only a backup needs the local file; a restore proceeds without it.
        if (newMode == 10 && !MyApplication.getInstance().getFileStreamPath(FILE_NAME).exists()) {
            post(15);
            return;
        }
        mode = newMode;
        execute(3, new HttpRequest("GET", url("captcha"), HttpRequest.ResponseType.Stream));
    }

    // The captcha dialog was answered; null when it was cancelled.
    public void startTransfer(ImageItem captcha) {
        // A mode of 0 here means reset ran after the check began.
        if (captcha == null || mode == 0) {
            reset();
            return;
        }
        HttpRequest request = new HttpRequest("POST", url("check"));
        request.addHeader("Content-Type", "application/json");
        request.addParam("action", mode == 10 ? "backup" : "restore");
        request.addParam("captcha", captcha.getPath());
        execute(mode, request);
    }

    // The backup question was confirmed.
    public void startUpload() {
        // Proceeds only after a backup check ended with a file name, which leaves mode at 10 and
        // step at 0.
        if (mode != 10 || step != 0) {
            return;
        }
        HttpRequest request = new HttpRequest("POST", url("upload"), HttpRequest.ResponseType.None);
        request.addHeader("Content-Type", "multipart/form-data;boundary=*****");
        // The boundary "*****" must match the one in the Content-Type header.
        request.setFileUpload(FILE_NAME, "BaseFile", "*****", null);
        execute(17, request);
    }

    // The restore question was confirmed.
    public void startDownload() {
        if (mode != 11 || step != 0) {
            return;
        }
        HttpRequest request = new HttpRequest("GET", url("download"), HttpRequest.ResponseType.Stream);
        // The downloaded file replaces the local one.
        request.setFileUpload(FILE_NAME, null, null, null);
        execute(16, request);
    }

    public void reset() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        mode = 0;
        step = 0;
    }

    @Override
    public void onComplete(boolean wasCancelled, HttpResponse response) {
        // The finished step is read before clearing, and clearing lets the handlers below start
        // the next request; task becomes null so reset does not cancel a finished task.
        int done = step;
        task = null;
        step = 0;
        // A null response counts as code 0, so it is never ok; a failed check then posts 12 for
        // backup or 13 for restore.
        int code = (response == null) ? 0 : response.getStatusCode();
        boolean ok = (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED);
        AppLogger.log(TAG, "Step " + done + " finished: " + code);
        switch (done) {
            case 3: {
                Bitmap bitmap = null;
                if (ok) {
                    byte[] image = response.getBytes();
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
                if (bitmap == null) {
                    fail();
                    return;
                }
                post(new DeviceCommand(13, 3, new ImageItem("captcha", bitmap)));
                break;
            }
            case 10:
            case 11: {
                String fileName = null;
                if (ok) {
                    fileName = response.getJson().optString("file", null);
                }
                // Mode is kept after a found file so the confirmation can proceed; 403 posts 5,
                // 404 posts 15.
                if (fileName != null) {
                    post(new DeviceCommand(13, done, fileName));
                } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                    reset();
                    post(5);
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    reset();
                    post(15);
                } else {
                    fail();
                }
                break;
            }
            case 17:
                // Reset runs before the post, so listeners see the flow already over.
                reset();
                post(ok ? 17 : 12);
                break;
            case 16:
                reset();
                // Command 27 is posted before the result 16.
                if (ok) {
                    // Reload the points and refill the device's slots from the restored file.
                    EventBus.getDefault().post(new Command(27));
                }
                post(ok ? 16 : 13);
                break;
        }
    }

    private void fail() {
        // The error is chosen before reset clears mode: 12 for backup, otherwise 13.
        int error = (mode == 10) ? 12 : 13;
        reset();
        post(error);
    }

    private void execute(int newStep, HttpRequest request) {
        // Step is set before the task starts so onComplete reads the right one.
        step = newStep;
        request.setListener(this);
        task = new HttpTask();
        task.execute(request);
    }

    private String url(String action) {
        // The action fills the first placeholder and the serial number the second; a null serial
        // is formatted as "null".
        return String.format(URL, action, AppState.getInstance().getSerialNumber());
    }

    private void post(int value) {
        post(new DeviceCommand(13, value));
    }

    private void post(DeviceCommand command) {
        EventBus.getDefault().post(command);
    }
}
