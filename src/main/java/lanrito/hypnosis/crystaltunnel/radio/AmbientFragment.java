/*
 * Ambient radio page: once the base class has set up the editor and statistics handler, it
 * inflates its own layout and binds three buttons to channels 18, 5 and 25, each with its
 * statistics label.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class AmbientFragment  extends  RadioFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Must run first because it creates editor and statisticsHandler; its returned view is
        // discarded.
        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.ambient, container, false);

        addButton(v,  editor, R.id.imageButton13, 18, statisticsHandler, "Ambient Fantasy");
        addButton(v,  editor, R.id.imageButton12, 5, statisticsHandler, "Ambient lounge");
        addButton(v,  editor, R.id.imageButton14, 25, statisticsHandler, "Nature channel");

        return v;
    }

}
