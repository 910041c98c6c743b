/*
 * Creates a modal alert dialog whose title and message come from string resources, with one OK
 * button.
 */
package app.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.norrano.alpconnect.R;

public class Dialogs {
    public static Dialog createDialog(Activity activity, int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so only the OK button, which has no listener, closes it.
        builder.setCancelable(false);
        builder.setTitle(activity.getString(titleId));
        builder.setMessage(activity.getString(messageId));
        builder.setPositiveButton(activity.getString(R.string.BUTTON_NAME_OK), null);
        return builder.create();
    }
}
