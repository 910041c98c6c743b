/*
 * Runs the first-run onboarding as a pager with swipes turned off. It shows a terms page and a
 * location-permission page, plus a Bluetooth page on newer Android versions. The pager's selection
 * callback keeps the dot indicator in step, and showPage is the method used to move between pages.
 */
package com.norrano.alpconnect.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.view.PageIndicatorView;

import app.bluetooth.ui.LocationPermissionFragment;
import app.bluetooth.ui.OnboardingBluetoothFragment;
import app.bluetooth.ui.OnboardingTermsFragment;

public class OnboardingActivity extends FragmentActivity {
   private ViewPager2 onboardingPager;
   private PageIndicatorView pageIndicatorView;

   /**
    * No null checks: the views are bound in onCreate before anything can call this.
    */
   public void showPage(int page) {
      onboardingPager.setCurrentItem(page);
      pageIndicatorView.setActiveIndicator(page);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_onboarding);

      Window window = getWindow();
      // Lets the layout extend past the window insets and keeps the screen on for the whole
      // onboarding.
      window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      pageIndicatorView = findViewById(R.id.pageIndicatorView);
      // one dot per page: the third page is only shown from API level 31 on
      pageIndicatorView.setNumberOfIndicators(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 3 : 2);
      pageIndicatorView.setActiveIndicator(0);
      onboardingPager = findViewById(R.id.onboardingScreenPager);
      // With swiping disabled, the page changes only through showPage or setCurrentItem calls.
      onboardingPager.setUserInputEnabled(false);
      FragmentStateAdapter onboardingPagerAdapter = new FragmentStateAdapter(this) {
         @Override
         public int getItemCount() {
            // the third page is only shown from API level 31 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
               // The page count matches the indicator count set above.
               return 3;
            }
            return 2;
         }

         @Override
         public Fragment createFragment(int position) {
            // Position 0 is the terms page, 1 is the location-permission page, and any higher
            // position is the Bluetooth page. Below API level 31 only positions 0 and 1 exist, so
            // the Bluetooth page is never created.
            return position != 0 ? position != 1 ? new OnboardingBluetoothFragment() : new LocationPermissionFragment() : new OnboardingTermsFragment();
         }
      };
      onboardingPager.setAdapter(onboardingPagerAdapter);
      onboardingPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
         @Override
         public void onPageSelected(int position) {
            // Routes selection changes through showPage so the indicator follows the pager.
            showPage(position);
         }
      });
   }


}
