/*
 * Runs the Bluetooth permission step of onboarding, where both buttons lead to the host activity
 * being finished. Deny finishes the host activity at once. Accept requests, on Android 12 (API 31,
 * S) and later, whichever of BLUETOOTH_CONNECT and BLUETOOTH_SCAN is not yet granted. The host
 * activity then finishes when the permission result arrives. On older releases, Accept does
 * nothing, because those permissions are not requested at runtime there.
 */
package app.bluetooth.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.OnboardingActivity;

import java.util.ArrayList;

public class OnboardingBluetoothFragment extends Fragment implements View.OnClickListener {
    private Button acceptButton;
    private Button denyButton;

    /**
     * Returns quietly when the fragment is no longer attached and getActivity yields null.
     * Otherwise it finishes the host, which ends the onboarding flow.
     */
    private void closeActivity() {
        OnboardingActivity activity = (OnboardingActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    /**
     * The list holds only the permissions still missing, so with CONNECT granted and SCAN missing
     * the request carries one entry, under request code 101.
     */
    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Construct the permission list
            ArrayList<String> permissionList = new ArrayList<>(2);
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            requestPermissions(permissionList.toArray(new String[0]), 101);
        }
    }

    /**
     * Neither the request code nor grantResults is inspected, so granting and denying both close
     * the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        closeActivity();
    }

    @Override
    public void onClick(View v) {
        // The ids are the two buttons wired in onCreateView, and clicks from any other view fall
        // through with no effect.
        switch (v.getId()) {
            case R.id.buttonDeny: {
                closeActivity();
                break;
            }
            case R.id.buttonAccept: {
                requestBluetoothPermissions();
                break;
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_onboarding3bluetooth,
                                     container,
                                     false);

        acceptButton = view.findViewById(R.id.buttonAccept);
        acceptButton.setOnClickListener(this);
        denyButton = view.findViewById(R.id.buttonDeny);
        denyButton.setOnClickListener(this);

        return view;
    }
}
