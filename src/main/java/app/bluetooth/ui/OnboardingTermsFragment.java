/*
 * Shows the onboarding terms page with accept and decline buttons. Accept stores and saves a ready
 * flag in ConnectionStore, then asks the onboarding activity for page 1. Decline opens a confirm
 * dialog with this fragment as callback.
 */
package app.bluetooth.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.OnboardingActivity;

import ble.protocol.AppUtils;
import ble.protocol.ConfirmCallback;

import app.storage.ConnectionStore;

public class OnboardingTermsFragment extends Fragment implements View.OnClickListener, ConfirmCallback {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_onboarding1terms, container, false);

      Button buttonAccept = view.findViewById(R.id.buttonAccept);
      buttonAccept.setOnClickListener(this);

      Button buttonDecline = view.findViewById(R.id.buttonDecline);
      buttonDecline.setOnClickListener(this);

      return view;
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();
      // The cast requires an OnboardingActivity host; a detached fragment has no activity and
      // ignores the tap.
      OnboardingActivity activity = (OnboardingActivity) getActivity();
      if (activity == null) return;
      if (id == R.id.buttonAccept) {
         // The flag is saved before the page changes.
         ConnectionStore.getInstance().setReady(true).save();
         activity.showPage(1);
      } else if (id == R.id.buttonDecline) {
         // This fragment is passed as callback with request code 0. Its onPositive and onNegative
         // are empty, so neither dialog button changes the page here.
         AppUtils.showConfirmDialog(0, activity, R.string.SAFETY_AGREEMENT_TITLE, R.string.SAFETY_AGREEMENT_ACCEPT_TEXT, R.string.BUTTON_NAME_OK, 0, this);
      }
   }

   @Override
   public void onPositive(int requestCode) {

   }

   @Override
   public void onNegative(int requestCode) {

   }
}
