/*
 * Rock tab, created by TabPagerAdapter at position 2. It runs the base onCreateView first, then
 * inflates the rock layout and binds four buttons through addButton, each with its own view id,
 * number and label.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class RockFragment extends RadioFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Inflate the layout for this fragment
      v = inflater.inflate(R.layout.rock, container, false);

      // Every call passes the shared editor and statisticsHandler along with that button's values.
      addButton(v,editor, R.id.imageButtonr1, 34, statisticsHandler,"Rock hits");
      addButton(v,editor, R.id.imageButtonr2, 23, statisticsHandler,"Heavy metal");
      addButton(v,editor, R.id.imageButtonr3, 10, statisticsHandler,"Blues");
      addButton(v,editor, R.id.imageButtonr4, 26, statisticsHandler,"Oldies");
      return v;
   }
}
