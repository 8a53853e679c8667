/*
 * Trance tab at pager position 3, built like the other genre fragments: base onCreateView, then
 * the trance layout, then twenty-two addButton calls for imageButtont1 to imageButtont22. Each
 * call passes one view id with its number and label, plus the shared editor and statisticsHandler.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class TranceFragment extends RadioFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Inflate the layout for this fragment
      v = inflater.inflate(R.layout.trance, container, false);

      // The numbers are written per button and follow no order tied to the view ids, so changing a
      // button means editing its own call.
      addButton(v,editor, R.id.imageButtont1, 40, statisticsHandler,"global");
      addButton(v,editor, R.id.imageButtont2, 14, statisticsHandler,"atg");
      addButton(v,editor, R.id.imageButtont3, 7, statisticsHandler,"paradise");
      addButton(v,editor, R.id.imageButtont4, 30, statisticsHandler,"psych");
      addButton(v,editor, R.id.imageButtont5, 0, statisticsHandler,"astra");
      addButton(v,editor, R.id.imageButtont6, 37, statisticsHandler,"sundance");
      addButton(v,editor, R.id.imageButtont7, 31, statisticsHandler,"pulsar");
      addButton(v,editor, R.id.imageButtont8, 39, statisticsHandler,"liftburg");
      addButton(v,editor, R.id.imageButtont9, 19, statisticsHandler,"gates");
      addButton(v,editor, R.id.imageButtont10, 4, statisticsHandler,"french");
      addButton(v,editor, R.id.imageButtont11, 28, statisticsHandler,"axis");
      addButton(v,editor, R.id.imageButtont12, 21, statisticsHandler,"kuno");
      addButton(v,editor, R.id.imageButtont13, 8, statisticsHandler,"atlas");
      addButton(v,editor, R.id.imageButtont14, 39, statisticsHandler,"arakeen");
      addButton(v,editor, R.id.imageButtont15, 17, statisticsHandler,"emacore");
      addButton(v,editor, R.id.imageButtont16, 27, statisticsHandler,"ori");
      addButton(v,editor, R.id.imageButtont17, 35, statisticsHandler,"ahmed");
      addButton(v,editor, R.id.imageButtont18, 4, statisticsHandler,"alyf");
      addButton(v,editor, R.id.imageButtont19, 43, statisticsHandler,"victor");
      addButton(v,editor, R.id.imageButtont20, 38, statisticsHandler,"rick turner");
      addButton(v,editor, R.id.imageButtont21, 22, statisticsHandler,"matt paul");
      addButton(v,editor, R.id.imageButtont22, 32, statisticsHandler,"residends dj nic turner");

      // The pager shows the view returned here.
      return v;
   }
}
