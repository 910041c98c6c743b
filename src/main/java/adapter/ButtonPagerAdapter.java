/*
 * Feeds a pager from a fragment list that the caller swaps in with setFragments. The list starts
 * empty, so the pager shows no pages until that call.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages the given fragments in list order.
 */
public class ButtonPagerAdapter extends FragmentPagerAdapter {
  private ArrayList<Fragment> fragments = new ArrayList<>();

  public ButtonPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  /**
   * The list is kept by reference, not copied; notifyDataSetChanged makes the pager read getCount
   * again and rebuild its pages.
   */
  public void setFragments(ArrayList<Fragment> fragments) {
    this.fragments = fragments;
    notifyDataSetChanged();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }
}
