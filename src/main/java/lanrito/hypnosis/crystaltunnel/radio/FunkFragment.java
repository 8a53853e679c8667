/*
 * Funk radio page with two buttons, bound to channels 29 and 20. Base setup runs first so that
 * editor and statisticsHandler exist when the buttons are bound.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class FunkFragment  extends RadioFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.funk, container, false);
        addButton(v,  editor, R.id.imageButtonf1, 29, statisticsHandler, "electro swing");
        addButton(v,  editor, R.id.imageButtonf2, 20, statisticsHandler, "jazz");
        return v;
    }

}
