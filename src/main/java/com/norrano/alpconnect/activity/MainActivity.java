/*
 * Runs the app's main screen: a page pager with a dot indicator, a Bluetooth status view, and the
 * dialogs and toasts that bus events ask for. Events arrive in the onEvent methods and either
 * change the page through showPage or open dialogs. There are two tracked dialogs,
 * connectingDialog and infoDialog; dialogs kept only in a local variable are shown once and then
 * forgotten. onResume starts BleService, subscribes to the bus and schedules a status request
 * (Command 12 with 1); onPause reverses this by posting Command 12 with 0 and dropping the pending
 * request.
 */
package com.norrano.alpconnect.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.service.BleService;
import com.norrano.alpconnect.view.BluetoothStatusView;
import com.norrano.alpconnect.view.PageIndicatorView;

import adapter.MainPagerAdapter;
import app.alert.Dialogs;
import state.AppState;
import app.ble.BlePeripheral;
import device.ConnectionMonitor;
import dialogs.ButtonCallback;
import dialogs.MessageDialog;
import dialogs.UpdateProgressDialog;
import firmware.FirmwareUpdater;
import logging.AppLogger;
import de.greenrobot.event.EventBus;
import flic.FlicManager;
import flic.FlicManagerInitializedCallback;
import flicbutton.FlicButton;
import network.ImageItem;
import app.storage.ConnectionStore;

import events.Command;
import events.DeviceCommand;
import events.DeviceStateEvent;
import events.ExitRequestEvent;
import events.StateEvent;
import events.ModeEvent;
import events.ServiceEvent;
import events.ShowPageEvent;
import events.StreamEvent;
import events.PacketEvent;
import events.UserResponseEvent;

/**
 * Hosts the main pager and reacts to bus events delivered by the event bus through the onEvent and
 * onEventMainThread methods. It registers on resume and unregisters on pause, so no events are
 * handled while it is in the background.
 */
public class MainActivity extends FragmentActivity implements ButtonCallback {
   private static String TAG = MainActivity.class.getSimpleName();
   /**
    * Handler taken from AppState, not created here. It runs the delayed keep-screen-on clear and
    * the delayed status request, and it is null after onDestroy.
    */
   private Handler handler;
   /**
    * Clears FLAG_KEEP_SCREEN_ON. It is kept as one instance so removeCallbacks can cancel a
    * pending clear.
    */
   private Runnable clearKeepScreenOnFlag;
   private BluetoothStatusView bluetoothStatusView;
   private ViewPager viewPager;
   /**
    * Cancellable "connecting" dialog. While it is non-null, the connect events in
    * onEventMainThread(DeviceCommand) and onEventMainThread(ServiceEvent) open no second one.
    */
   private MessageDialog connectingDialog;
   private PageIndicatorView pageIndicatorView;
   /**
    * Holds the one tracked info or progress dialog; each new one replaces it through
    * dismissInfoDialog, and onPause dismisses it.
    */
   private Dialog infoDialog;
   /**
    * Created in each onResume and removed in onPause, so at most one status request is pending.
    */
   private Runnable requestServiceStatus;


   /**
    * Dismisses the dialog if it is on screen and always clears the field, so the next connect
    * event builds a new dialog. Calling it when nothing is shown does nothing.
    */
   public void dismissConnectingDialog() {
      if (connectingDialog != null) {
         if (connectingDialog.isShowing()) {
            connectingDialog.dismiss();
         }
         // Cleared even when the dialog was already closed, so a dialog the user closed does not
         // block a new one.
         connectingDialog = null;
      }
   }

   public void dismissInfoDialog() {
      if (infoDialog != null) {
         if (infoDialog.isShowing())
            infoDialog.dismiss();
         infoDialog = null;
      }
   }

   /**
    * Stores the page in AppState first, so onResume can restore it after the views are rebuilt.
    * The pager and indicator are null-checked because clearViewReferences nulls them in onDestroy.
    * A swipe reaches this method through onPageSelected, so a swipe and a ShowPageEvent both
    * update the same three places.
    */
   public void showPage(int page) {
      AppState.getInstance().setPage(page);
      if (viewPager != null) {
         viewPager.setCurrentItem(page);
      }
      if (pageIndicatorView != null) {
         pageIndicatorView.setActiveIndicator(page);
      }
   }

   @Override
   public void onButtonClick(Button button) {
      // Called by the cancel button of connectingDialog, which is built with this activity as its
      // ButtonCallback. It posts Command 6 without a second argument and closes the dialog.
      EventBus.getDefault().post(new Command(6));
      dismissConnectingDialog();
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // result of grabbing a Flic button
      if (requestCode == FlicManager.GRAB_BUTTON_REQUEST_CODE) {
         // The grab result can only be completed once the Flic manager has initialised, so the
         // request data is captured in the callback and used when initialisation finishes.
         FlicManager.getInstance(this, new FlicManagerInitializedCallback() {
            @Override
            public void onInitialized(FlicManager manager) {
               FlicButton button = manager.completeGrabButton(requestCode, resultCode, data);
               Toast toast;
               if (button != null) {
                  // Only a button that was actually grabbed is registered; a null result just
                  // shows the failure toast.
                  button.registerListenForBroadcast(24);
                  toast = Toast.makeText(MainActivity.this, "Grabbed Flic button: " + button.getButtonId(), Toast.LENGTH_SHORT);
               }
               else {
                  toast = Toast.makeText(MainActivity.this, "Did not grab any Flic button", Toast.LENGTH_SHORT);
               }
               toast.show();
            }
         });
      }
   }

   @Override
   public void onBackPressed() {
      AlertDialog.Builder builder;
      // The back button setting: 2 (exit) and 1 (disconnect) ask for confirmation before leaving,
      // each with its own message and Command 6 argument. Any other value (0, minimise) posts
      // Command 16 and exits immediately without a dialog.
      int backButton = ConnectionMonitor.getInstance().getState().getBackButton();
      switch (backButton) {
         case 2:
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.exit_title));
            builder.setMessage(getString(R.string.exit_text_quit));
            builder.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL), null);
            builder.setPositiveButton(getString(R.string.BUTTON_NAME_OK), new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, final int which) {
                  dialog.dismiss();
                  EventBus.getDefault().post(new Command(6, 2));
                  // Leaves only after the command has been posted, so bus subscribers see the exit
                  // or disconnect request before the activity finishes.
                  exitActivity();
               }
            });
            break;
         case 1:
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.exit_title));
            builder.setMessage(getString(R.string.exit_text_disconnect));
            builder.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL), null);
            builder.setPositiveButton(getString(R.string.BUTTON_NAME_OK), new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, final int which) {
                  dialog.dismiss();
                  EventBus.getDefault().post(new Command(6, 1));
                  exitActivity();
               }
            });
            break;
         default:
            EventBus.getDefault().post(new Command(16));
            exitActivity();
            return;
      }
      // Only the two confirming cases reach this point; the default branch has already returned.
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);

      pageIndicatorView = findViewById(R.id.pageIndicatorView);
      pageIndicatorView.setActiveIndicator(0);
      viewPager = findViewById(R.id.mainScreenPager);
      // Keeps up to four pages on each side of the current one alive, so the page fragments are
      // not rebuilt when the user swipes between them.
      viewPager.setOffscreenPageLimit(4);
      viewPager.requestTransparentRegion(viewPager);
      MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
      viewPager.setAdapter(mainPagerAdapter);
      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
         }

         @Override
         public void onPageScrollStateChanged(final int state) {
         }

         @Override
         public void onPageSelected(final int position) {
            // Routes swipes through showPage so AppState and the indicator follow the pager.
            showPage(position);
         }
      });

      bluetoothStatusView = findViewById(R.id.bluetoothStatusView);

      // Must be set before onResume and onEventMainThread(StateEvent) use it.
      handler = AppState.getInstance().getHandler();
      clearKeepScreenOnFlag = new Runnable() {
         public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         }
      };

      // show the onboarding as long as it has not been completed
      if (!ConnectionStore.getInstance().isReady()) {
         // Starts on top of this activity, so MainActivity remains underneath when onboarding
         // finishes.
         startActivity(new Intent(this, OnboardingActivity.class));
      }
   }

   @Override
   protected void onDestroy() {
      // Runs before the references are cleared, so AppState stops treating the activity as active
      // while the activity still exists.
      AppState.getInstance().setActivityActive(false);

      clearViewReferences();
      super.onDestroy();
   }

   /**
    * A plain onEvent runs on the thread that posted the event, not on the main thread. The stream
    * type chosen here is reset to the default in onPause.
    */
   public void onEvent(final StreamEvent event) {
      setVolumeControlStream(event.getStreamType());
   }

   /**
    * Maps the event type and value to a dialog. infoDialog is tracked, replaced and dismissed on
    * pause; the local dialog is shown once and never dismissed from here. Example: type 12 with
    * value 1 dismisses the old info dialog, sets infoDialog to the up-to-date dialog, and the
    * final check shows it because it differs from previousInfoDialog.
    */
   public void onEventMainThread(final DeviceCommand event) {
      int type = event.getType();

      Dialog dialog = null;
      // Recorded so the final check can tell a dialog built by this call from one left over from
      // an earlier event.
      Dialog previousInfoDialog = infoDialog;
      switch (type) {
         case 0:
            dismissInfoDialog();
            dismissConnectingDialog();
            return;
         case 1:
            // Ignored while a connecting dialog exists. With value 1 the dialog also carries the
            // long-connect explanation; any other value builds it without that text.
            if (connectingDialog == null) {
               if (event.getValue() == 1) {
                  connectingDialog = new MessageDialog(this, getString(R.string.CONN_CONNECTING), getString(R.string.BUTTON_NAME_CANCEL), getString(R.string.long_connect_info), this);
               }
               else {
                  connectingDialog = new MessageDialog(this, getString(R.string.CONN_CONNECTING), getString(R.string.BUTTON_NAME_CANCEL), this);
               }
               connectingDialog.show();
            }
            break;
         case 16:
            // Goes into the untracked local dialog, so this case leaves any current info dialog on
            // screen.
            dialog = Dialogs.createDialog(this, R.string.basic_firmware_title, R.string.basic_firmware_details);
            break;
         case 5:
            dismissInfoDialog();
            infoDialog = new MessageDialog(this, getString(R.string.WRITING_DOTS), null, null);
            break;
         case 6:
            dismissInfoDialog();
            infoDialog = Dialogs.createDialog(this, R.string.USB_WRITE, R.string.WRITE_FAILED);
            break;
         case 7:
            dismissInfoDialog();
            infoDialog = Dialogs.createDialog(this, R.string.USB_WRITE, R.string.WRITE_SUCCEEDED);
            break;
         case 2:
            dismissInfoDialog();
            infoDialog = new MessageDialog(this, getString(R.string.RESETTING_DOTS), null, null);
            break;
         case 3:
            dismissInfoDialog();
            infoDialog = Dialogs.createDialog(this, R.string.RESET_DEFAULTS, R.string.RESET_FAILED);
            break;
         case 4:
            dismissInfoDialog();
            infoDialog = Dialogs.createDialog(this, R.string.RESET_DEFAULTS, R.string.RESET_SUCCEEDED);
            break;
         case 8:
            // Repeated progress events reuse the same progress dialog. Any other kind of info
            // dialog is replaced. Example: value 30 creates and shows the dialog at 30; a
            // following value 60 finds the same instance and only sets its progress to 60.
            if (infoDialog != null && !(infoDialog instanceof UpdateProgressDialog)) {
               dismissInfoDialog();
            }
            if (infoDialog == null) {
               infoDialog = new UpdateProgressDialog(this, getString(R.string.BL_UPDATING));
               infoDialog.show();
            }
            ((UpdateProgressDialog) infoDialog).setProgress(event.getValue());
            // Returns early because the progress dialog, when created, has already been shown
            // above.
            return;
         case 10:
            dismissInfoDialog();
            // The error value is shown only as a toast; the info dialog is closed and nothing is
            // stored.
            Toast.makeText(this, "Error: " + event.getValue(), Toast.LENGTH_SHORT).show();
            return;
         case 11:
            dismissInfoDialog();
            infoDialog = Dialogs.createDialog(this, R.string.no_connection_title, R.string.no_connection_details);
            break;
         case 14:
            dismissInfoDialog();
            // Only value 20 shows the upload-failed dialog; any other value only closes the
            // current info dialog.
            if (event.getValue() == 20) {
               dialog = Dialogs.createDialog(this, R.string.data_transfer_upload_failed_title, R.string.data_transfer_upload_failed_details);
               break;
            }
            else {
               return;
            }

         case 15:
            dismissInfoDialog();
            // Only value 21 shows the statistics-upload dialog; other values only close the
            // current info dialog.
            if (event.getValue() == 21) {
               dialog = Dialogs.createDialog(this, R.string.web_upload_failed_statistics_title, R.string.web_upload_failed_statistics_details);
               break;
            }
            else {
               return;
            }

         case 12:
            dismissInfoDialog();
            // Firmware and configuration results. Each known value stores a new info dialog, and
            // an unknown value returns, leaving the screen with no info dialog at all.
            switch (event.getValue()) {
               case 6:
                  AlertDialog.Builder builder = new AlertDialog.Builder(this);
                  builder.setCancelable(false);
                  builder.setTitle(getString(R.string.TERMS_OF_USE_TITLE));
                  builder.setMessage(getString(R.string.TERMS_OF_USE_TEXT));
                  builder.setPositiveButton(getString(R.string.ACCEPT), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        FirmwareUpdater.getInstance().startUpdate();
                     }
                  });
                  builder.setNegativeButton(getString(R.string.DECLINE), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        FirmwareUpdater.getInstance().clearFirmwareFiles();
                     }
                  });
                  infoDialog = builder.create();
                  break;
               case 1:
                  infoDialog = Dialogs.createDialog(this, R.string.firmware_up_to_date_title, R.string.firmware_up_to_date_details);
                  break;
               case 7:
                  infoDialog = Dialogs.createDialog(this, R.string.basic_update_error_title, R.string.firmware_not_available);
                  break;
               case 4:
                  infoDialog = Dialogs.createDialog(this, R.string.connectivity_lost_title, R.string.connectivity_lost_details);
                  break;
               case 5:
                  infoDialog = Dialogs.createDialog(this, R.string.captcha_error_title, R.string.captcha_error_details);
                  break;
               case 8:
                  infoDialog = Dialogs.createDialog(this, R.string.basic_update_info_title, R.string.bluetooth_speed_slow);
                  break;
               case 2:
                  infoDialog = Dialogs.createDialog(this, R.string.basic_update_error_title, R.string.basic_update_error_details);
                  break;
               case 22:
                  AlertDialog.Builder autoUpdateBuilder = new AlertDialog.Builder(this);
                  autoUpdateBuilder.setCancelable(false);
                  autoUpdateBuilder.setTitle(getString(R.string.firmware_up_to_date_title));
                  autoUpdateBuilder.setMessage(getString(R.string.auto_update_continue_details));
                  autoUpdateBuilder.setPositiveButton(getString(R.string.BUTTON_NAME_YES), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        // Yes calls postTimeout on the updater and No deletes the firmware files.
                        FirmwareUpdater.getInstance().postTimeout();
                     }
                  });
                  autoUpdateBuilder.setNegativeButton(getString(R.string.BUTTON_NAME_NO), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        FirmwareUpdater.getInstance().clearFirmwareFiles();
                     }
                  });
                  infoDialog = autoUpdateBuilder.create();
                  break;
               case 0:
                  AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                  builder1.setCancelable(false);
                  builder1.setTitle(getString(R.string.update_in_progress_title));
                  builder1.setMessage(getString(R.string.update_in_progress_details));
                  builder1.setPositiveButton(getString(R.string.BUTTON_NAME_YES), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        // Here Yes deletes the firmware files and No only closes the dialog; the
                        // same pattern is used for value 19 below.
                        FirmwareUpdater.getInstance().clearFirmwareFiles();
                     }
                  });
                  builder1.setNegativeButton(getString(R.string.BUTTON_NAME_NO), null);
                  infoDialog = builder1.create();
                  break;
               case 19:
                  AlertDialog.Builder configurationBuilder = new AlertDialog.Builder(this);
                  configurationBuilder.setCancelable(false);
                  configurationBuilder.setTitle(getString(R.string.configuration_download_info_title));
                  configurationBuilder.setMessage(getString(R.string.configuration_in_progress_details));
                  configurationBuilder.setPositiveButton(getString(R.string.BUTTON_NAME_YES), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        FirmwareUpdater.getInstance().clearFirmwareFiles();
                     }
                  });
                  configurationBuilder.setNegativeButton(getString(R.string.BUTTON_NAME_NO), null);
                  infoDialog = configurationBuilder.create();
                  break;
               case 9:
                  infoDialog = Dialogs.createDialog(this, R.string.configuration_download_info_title, R.string.configuration_download_failed_details);
                  break;
               default:
                  return;
            }
            break;
         case 13:
            dismissInfoDialog();
            // Database, backup and captcha dialogs all go into the untracked local dialog, so the
            // previous info dialog is closed and none replaces it.
            switch (event.getValue()) {
               case 3:
                  AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                  builder1.setCancelable(false);
                  LayoutInflater inflater1 = getLayoutInflater();
                  final View view1 = inflater1.inflate(R.layout.dialog_captcha, null);
                  builder1.setView(view1);
                  // The image item from the event carries the captcha bitmap. The OK handler
                  // stores the typed text in the item through setPath and sends the item back in
                  // the response.
                  final ImageItem imageItem = event.getImageItem();
                  ImageView imageView = view1.findViewById(R.id.imageViewCaptcha);
                  imageView.setImageBitmap(imageItem.getThumbnail());
                  builder1.setTitle(getString(R.string.captcha_title));
                  builder1.setMessage(getString(R.string.captcha_details));
                  builder1.setPositiveButton(getString(R.string.BUTTON_NAME_OK), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        EditText editText = view1.findViewById(R.id.editTextCaptcha);
                        String input = editText.getText().toString();
                        AppLogger.log(TAG, "Captcha: " + input);
                        imageItem.setPath(input);
                        // The response repeats the original type and value, so the subscriber can
                        // match it to its request. Cancel, below, sends the same pair without an
                        // item.
                        EventBus.getDefault().post(new UserResponseEvent(type, event.getValue(), imageItem));
                     }
                  });
                  builder1.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        EventBus.getDefault().post(new UserResponseEvent(type, event.getValue()));
                     }
                  });
                  dialog = builder1.create();
                  // Requests that the keyboard be visible while the dialog shows, so the captcha
                  // field can be typed into straight away.
                  dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                  break;
               case 5:
                  dialog = Dialogs.createDialog(this, R.string.captcha_error_title, R.string.captcha_error_details);
                  break;
               case 15:
                  dialog = Dialogs.createDialog(this, R.string.database_no_file_title, R.string.database_no_file_details);
                  break;
               case 14:
                  dialog = Dialogs.createDialog(this, R.string.database_basic_error_title, R.string.database_basic_error_details);
                  break;
               case 18:
                  AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                  builder2.setCancelable(false);
                  builder2.setTitle(getString(R.string.BUTTON_NAME_BACKUP) + " / " + getString(R.string.BUTTON_NAME_RESTORE));
                  builder2.setMessage(getString(R.string.database_file_restore_backup_in_progress));
                  builder2.setPositiveButton(getString(R.string.BUTTON_NAME_OK), null);
                  dialog = builder2.create();
                  break;
               case 11:
                  AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                  builder3.setCancelable(false);
                  builder3.setTitle(getString(R.string.BUTTON_NAME_RESTORE));
                  // The file name from the event is built into the question. OK replies true and
                  // Cancel replies false, both with the original type and value; value 10 below
                  // follows the same pattern for backups.
                  builder3.setMessage(getString(R.string.database_file_restore_question) + " " + event.getFileName() + ".");
                  builder3.setPositiveButton(getString(R.string.BUTTON_NAME_OK), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        EventBus.getDefault().post(new UserResponseEvent(type, event.getValue(), true));
                     }
                  });
                  builder3.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        EventBus.getDefault().post(new UserResponseEvent(type, event.getValue(), false));
                     }
                  });
                  dialog = builder3.create();
                  break;
               case 10:
                  AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                  builder4.setCancelable(false);
                  builder4.setTitle(getString(R.string.BUTTON_NAME_BACKUP));
                  builder4.setMessage(getString(R.string.database_file_backup_question_part1) + " " + event.getFileName() + " " + getString(R.string.database_file_backup_question_part2));
                  builder4.setPositiveButton(getString(R.string.BUTTON_NAME_OK), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        EventBus.getDefault().post(new UserResponseEvent(type, event.getValue(), true));
                     }
                  });
                  builder4.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL), new DialogInterface.OnClickListener() {
                     public void onClick(final DialogInterface dialog, final int which) {
                        EventBus.getDefault().post(new UserResponseEvent(type, event.getValue(), false));
                     }
                  });
                  dialog = builder4.create();
                  break;
               case 12:
                  dialog = Dialogs.createDialog(this, R.string.BUTTON_NAME_BACKUP, R.string.database_error_backup_details);
                  break;
               case 16:
                  dialog = Dialogs.createDialog(this, R.string.BUTTON_NAME_RESTORE, R.string.database_file_restore_success_details);
                  break;
               case 13:
                  dialog = Dialogs.createDialog(this, R.string.BUTTON_NAME_RESTORE, R.string.database_error_restore_details);
                  break;
               case 17:
                  dialog = Dialogs.createDialog(this, R.string.BUTTON_NAME_BACKUP, R.string.database_file_backup_success_details);
                  break;
               default:
                  return;
            }
            break;
         default:
            // An unknown type changes nothing: infoDialog still equals previousInfoDialog, so
            // nothing is shown again.
            break;
      }
      // only an info dialog made by this event is shown; one kept from an earlier event is not
      // shown again
      if (dialog != null) {
         dialog.show();
      }
      // A dialog left from an earlier event is skipped here because it was already shown when it
      // was created.
      if (infoDialog != null && infoDialog != previousInfoDialog) {
         infoDialog.show();
      }
   }

   public void onEventMainThread(final ExitRequestEvent event) {
      exitActivity();
   }

   public void onEventMainThread(final DeviceStateEvent event) {
      // The status view shows the state carried by the event.
      this.bluetoothStatusView.updateTeachSuppress(event.getState());
   }

   public void onEventMainThread(final StateEvent event) {
      boolean keepScreenOn = event.isKeepScreenOn();
      // Any pending clear is cancelled first, so only the latest request counts. Example: a false
      // request schedules a clear for 100000 ms (100 s) later, and a true request within that time
      // cancels it and keeps the flag set.
      handler.removeCallbacks(clearKeepScreenOnFlag);
      if (keepScreenOn) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      else {
         // clear the keep-screen-on flag only after a delay
         handler.postDelayed(clearKeepScreenOnFlag, 100000);
      }
   }

   public void onEventMainThread(final ShowPageEvent event) {
      showPage(event.getPage());
   }

   public void onEventMainThread(final ServiceEvent event) {
      int type = event.getType();
      int value = event.getValue();
      switch (type) {
         case 7:
            if (value == 1) {
               // Type 7 changes the page only when the value is 1.
               showPage(1);
            }
            break;
         case 17:
            BlePeripheral peripheral = AppState.getInstance().getCurrentPeripheral();
            // Stays 0 when there is no current peripheral. In that case the status view is not
            // updated, the flag is cleared and no connecting dialog opens.
            int connectionState = 0;
            if (peripheral != null) {
               connectionState = peripheral.getConnectionState();
               bluetoothStatusView.setConnectionState(connectionState, peripheral);
            }
            // The screen is kept on only while the current peripheral reports an active state.
            if (peripheral != null && peripheral.isActiveState()) {
               getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
               getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // A connecting state with no dialog on screen opens the plain connecting dialog, which
            // has no long-connect text.
            if (connectingDialog == null && connectionState == 1) {
               connectingDialog = new MessageDialog(this, getString(R.string.CONN_CONNECTING), getString(R.string.BUTTON_NAME_CANCEL), this);
               connectingDialog.show();
            }
            break;
      }
   }

   public void onEventMainThread(final ModeEvent event) {
      BlePeripheral peripheral = event.getPeripheral();
      // Events without a peripheral are ignored.
      if (peripheral == null) {
         return;
      }
      int connectionState = peripheral.getConnectionState();
      bluetoothStatusView.setConnectionState(connectionState, peripheral);
      // Connection state 4 switches to page 1; other states only update the status view.
      if (connectionState == 4) {
         showPage(1);
      }
   }

   public void onEventMainThread(final PacketEvent event) {
      int state = event.getDeviceState();
      // The device state from the packet is passed to the status view.
      bluetoothStatusView.setDeviceState(state);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Unsubscribes first, so nothing on the bus reaches this activity once it is in the
      // background.
      EventBus.getDefault().unregister(this);

      // let the service know that this activity is not visible
      EventBus.getDefault().post(new Command(12, -1, 0));

      // the pending "visible" status request must not arrive after the "hidden" one above
      handler.removeCallbacks(requestServiceStatus);

      // stop keeping the screen on
      handler.removeCallbacks(clearKeepScreenOnFlag);
      // The keep-screen-on flag is cleared at once, since the delayed clear was cancelled above.
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Undoes any stream chosen through onEvent(StreamEvent) while the activity was visible.
      setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

      // Both tracked dialogs are closed because no events reach the activity while it is in the
      // background to update or dismiss them. Local one-off dialogs are not tracked and are left
      // as they are.
      dismissInfoDialog();
      dismissConnectingDialog();
   }

   @Override
   protected void onResume() {
      super.onResume();

      Window window = getWindow();
      // Lets the activity show over the lock screen and turn the screen on when it comes to the
      // front.
      if (window != null) {
         window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }

      // make sure the BLE service is running
      try {
         // Exceptions from starting the service are printed and otherwise ignored, so registration
         // and page restore below still run.
         startService(new Intent(this, BleService.class));
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      // register this activity for events
      EventBus eventBus = EventBus.getDefault();
      // EventBus treats registering a subscriber that is already registered as an error, so the
      // check protects against that.
      if (!eventBus.isRegistered(this)) {
         eventBus.register(this);
      }
      // handler is null only after onDestroy; in that case no status request is scheduled.
      if (handler != null) {
         requestServiceStatus = () -> MainActivity.sendInitialStatusRequest();
         // The status request goes out 1000 ms after resume and is cancelled if onPause comes
         // first.
         handler.postDelayed(requestServiceStatus, 1000);
      }

      // Restores the page stored by showPage before the activity was paused or recreated.
      showPage(AppState.getInstance().getPage());
   }

   /**
    * Static and free of view references, so a queued request does not touch views or fields of the
    * activity.
    */
   private static void sendInitialStatusRequest() {
      // ask the service for its current status
      EventBus eventBus = EventBus.getDefault();
      eventBus.post(new Command(12, -1, 1));
   }

   /**
    * Drops views, dialogs and the handler so the activity holds no references to them after
    * destruction. showPage and onResume null-check the fields they still use.
    */
   private void clearViewReferences() {
      viewPager = null;
      bluetoothStatusView = null;
      pageIndicatorView = null;
      infoDialog = null;
      connectingDialog = null;
      handler = null;
      clearKeepScreenOnFlag = null;
   }

   /**
    * Calls the inherited back handling directly, skipping the confirmation in onBackPressed, which
    * would otherwise run again.
    */
   private void exitActivity() {
      super.onBackPressed();
   }
}
