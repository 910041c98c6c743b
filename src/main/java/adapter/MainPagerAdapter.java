/*
 * Builds the main screen's four pages by position.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.bluetooth.ui.DriveFragment;
import app.bluetooth.ui.MapFragment;
import app.bluetooth.ui.ScanFragment;
import app.bluetooth.ui.SettingsFragment;

/**
 * The four main pages: 0 scan, 1 drive, 2 map, 3 settings.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

  public MainPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  /**
   * A new fragment is made on each call, and FragmentPagerAdapter calls this only for a position
   * that has no fragment yet. Any position other than 0, 1 or 2 gets the settings page.
   */
  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return new ScanFragment();
      case 1:
        return new DriveFragment();
      case 2:
        return new MapFragment();
      default:
        return new SettingsFragment();
    }
  }

  @Override
  public int getCount() {
    // This count must match the cases above, so positions 0 to 3 are the only ones the pager asks
    // for.
    return 4;
  }
}
