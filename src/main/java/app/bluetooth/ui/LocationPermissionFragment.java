/*
 * Walks the user through granting location access during onboarding, then moves the host
 * onboarding activity on. A tap on accept checks fine and coarse location: if both are held it
 * advances at once, otherwise it shows a rationale dialog or asks the system under request code
 * 200. The answer to 200 comes back to onRequestPermissionsResult, which on success asks for
 * background location under code 202. Any outcome of 202, or a refusal of 200, advances
 * onboarding. A flag in the shared AppState allows only one background request.
 */
package app.bluetooth.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.OnboardingActivity;

import state.AppState;

import java.util.ArrayList;

public class LocationPermissionFragment extends Fragment implements View.OnClickListener {
   private Button acceptButton;
   private Button denyButton;
   private boolean isAndroid10OrLater;

   private void retryLocationPermissions() {
      requestLocationPermissions();
   }

   /**
    * Both fine and coarse must be granted to skip the request; holding only one of them still goes
    * through the rationale or request path below.
    */
   private void handleAcceptLocation() {
      FragmentActivity activity = requireActivity();
      int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
      int permissionCheckCoarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

      //Have location permission?
      if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {
         advanceOnboarding();
      } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
         // The system reports a rationale as due only after an earlier refusal. In that dialog,
         // deny skips to the next onboarding step and accept repeats the system request.
         AlertDialog.Builder builder = buildRationaleDialog(R.string.locations_enable_title, R.string.location_permission_rationale);
         builder.setNegativeButton(R.string.DENY, this::onRationaleDenied);
         builder.setPositiveButton(R.string.ACCEPT, this::onRationaleAccepted);

         builder.create().show();
      } else {
         requestLocationPermissions();
      }
   }

   /**
    * The title is resolved to a string here, while the message id is passed straight to the
    * builder, which accepts either form.
    */
   private AlertDialog.Builder buildRationaleDialog(int title, int message) {
      return new AlertDialog.Builder(requireActivity())
            .setTitle(getString(title))
            .setMessage(message);
   }

   private void skipLocationPermission() {
      advanceOnboarding();
   }

   /**
    * The cast requires the host to be an OnboardingActivity. getActivity is null when a dialog or
    * permission callback arrives after the fragment was detached, and the step is then dropped.
    * From Android 12 on, the activity is told to show page 2; on older releases onboarding ends by
    * finishing the activity.
    */
   private void advanceOnboarding() {
      OnboardingActivity onboardingActivity = (OnboardingActivity) getActivity();
      if (onboardingActivity == null) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) onboardingActivity.showPage(2);
      else onboardingActivity.finish();
   }

   /**
    * permissions and results are parallel arrays from the system callback. Each granted entry sets
    * its flag, and only both flags together yield true. An interrupted request delivers empty
    * arrays, so the loop never runs and the result is false. Example: {FINE, COARSE} with
    * {GRANTED, DENIED} gives false.
    */
   private boolean hasCoreLocationGranted(String[] permissions, int[] results) {
      boolean accessFine = false;
      boolean accessCoarse = false;
      for (int i = 0; i < permissions.length; i++) {
         if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && results[i] == PackageManager.PERMISSION_GRANTED) {
            accessFine = true;
         }
         if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && results[i] == PackageManager.PERMISSION_GRANTED) {
            accessCoarse = true;
         }
      }
      return accessFine && accessCoarse;
   }

   private void onRationaleDenied(DialogInterface dialog, int button) {
      skipLocationPermission();
   }

   private void onRationaleAccepted(DialogInterface dialog, int button) {
      retryLocationPermissions();
   }

   private void onBackgroundDenied(DialogInterface dialog, int button) {
      advanceOnboarding();
   }

   /**
    * Opens the system details screen for this app's own package, where the user can change the
    * permission by hand. The fragment does not wait for a result.
    */
   private void openAppSettings(DialogInterface dialog, int button) {
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireContext().getPackageName())));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_onboarding2location, container, false);

      acceptButton = view.findViewById(R.id.buttonAccept);
      acceptButton.setOnClickListener(this);

      denyButton = view.findViewById(R.id.buttonDeny);
      denyButton.setOnClickListener(this);

      TextView detailsTwo = view.findViewById(R.id.textViewText2);

      // The second detail text is shown only from Android 10, the first release with a separate
      // background location permission.
      isAndroid10OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

      if (isAndroid10OrLater) {
         detailsTwo.setText(R.string.location_permission_details2);
         detailsTwo.setVisibility(View.VISIBLE);
      } else {
         detailsTwo.setVisibility(View.GONE);
      }

      return view;
   }

   private void requestBackgroundLocation() {
      // Background location is a permission of its own only from Android 10, so older releases
      // return here.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
      AppState appState = AppState.getInstance();
      // The background request is skipped if it was already asked.
      if (appState.backgroundLocationAsked) return;
      // The flag is set before any prompt, so a later call returns at once, whatever the user
      // answers.
      appState.backgroundLocationAsked = true;

      FragmentActivity activity = requireActivity();
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due, the dialog's accept opens the app settings instead of a system
         // prompt, and deny advances onboarding.
         if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            AlertDialog.Builder builder = buildRationaleDialog(R.string.background_location_permission, R.string.background_location_permission_details);
            builder.setNegativeButton(R.string.DENY, this::onBackgroundDenied);
            builder.setPositiveButton(R.string.ACCEPT, this::openAppSettings);
            builder.create().show();
         } else {
            String[] permissions = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            // Code 202 routes the answer to the branch in onRequestPermissionsResult that advances
            // onboarding whatever was chosen.
            requestPermissions(permissions, 202);
         }
      }
   }

   /**
    * Asks for fine and coarse together under code 200; the answer arrives in
    * onRequestPermissionsResult.
    */
   private void requestLocationPermissions() {
      ArrayList<String> permissions = new ArrayList<>(3);
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
      permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

      requestPermissions(permissions.toArray(new String[0]), 200);
   }

   @Override
   public void onDestroy() {
      acceptButton = null;
      denyButton = null;

      super.onDestroy();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
      // Request codes other than 200 and 202 are ignored.
      switch (requestCode) {
         case 200:
            // On success, control passes to the background request and returns, so onboarding is
            // not advanced here.
            if (hasCoreLocationGranted(permissions, results)) {
               requestBackgroundLocation();
               return;
            }
            // not granted: continue onboarding like after the background request
         case 202:
            advanceOnboarding();
            break;
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      FragmentActivity activity = requireActivity();
      int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
      int permissionCheckCoarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
      boolean isFineGranted = permissionCheck == PackageManager.PERMISSION_GRANTED;
      boolean isCoarseGranted = permissionCheckCoarse == PackageManager.PERMISSION_GRANTED;

      // When access is already held, for example after coming back from settings, accept becomes a
      // NEXT button and deny is hidden. Without both grants the buttons stay unchanged.
      if (isFineGranted && isCoarseGranted) {
         acceptButton.setText(R.string.NEXT);
         denyButton.setVisibility(View.GONE);
      }
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();

      if (id == R.id.buttonDeny) {
         advanceOnboarding();
      } else if (id == R.id.buttonAccept) {
         handleAcceptLocation();
      }
   }
}
