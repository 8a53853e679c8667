/*
 * Reggae tab: after the base RadioFragment setup it inflates the reggae layout and binds its
 * single button through addButton, using the number 32 and the label "reggae".
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class ReggaeFragment extends RadioFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Inflate the layout for this fragment
      v = inflater.inflate(R.layout.reggae, container, false);
      addButton(v,editor, R.id.imageButtonr90, 32, statisticsHandler,"reggae");
      return v;
   }


}
