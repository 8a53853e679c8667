/*
 * Feeds the radio pager one fragment per genre tab. getItem maps positions 0 to 8 to a new
 * RadioFragment subclass, in the same order as the tabs added in RadioFragmentActivity, and gives
 * each the play button set through setFab. getCount returns the tab count passed to the
 * constructor.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TabPagerAdapter extends FragmentPagerAdapter {
   private int tabcount;
   private FloatingActionButton fab;

   public TabPagerAdapter(FragmentManager fm, final int tabcount) {
      super(fm);
      this.tabcount = tabcount;
   }

   /**
    * Must be called before the pager asks for items, because getItem hands each new fragment
    * whatever is stored here at that moment.
    */
   public void setFab(final FloatingActionButton fab) {
      this.fab = fab;
   }

   @Override
   public Fragment getItem(int position) {
      // A position outside 0 to 8 leaves this null, so setFab throws NullPointerException; the tab
      // count must therefore stay at nine or fewer.
      RadioFragment fragment = null;
      switch (position) {
         case 0:
            fragment = new AmbientFragment();
            break;
         case 1:
            fragment = new HouseFragment();
            break;
         case 2:
            fragment = new RockFragment();
            break;
         case 3:
            fragment = new TranceFragment();
            break;
         case 4:
            fragment = new EightiesFragment();
            break;
         case 5:
            fragment = new FunkFragment();
            break;
         case 6:
            fragment = new ReggaeFragment();
            break;
         case 7:
            fragment = new CountryFragment();
            break;
         case 8:
            fragment = new ClassicalFragment();
            break;

      }
      fragment.setFab(fab);
      return fragment;
   }

   @Override
   public int getCount() {
      return tabcount;
   }
}
