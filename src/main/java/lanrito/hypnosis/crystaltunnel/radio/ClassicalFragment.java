/*
 * Classical radio page: after the base setup it inflates its layout and binds three buttons to
 * channels 13, 24 and 12. Each click starts that channel and logs its label.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class ClassicalFragment extends  RadioFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Creates editor and statisticsHandler, which the addButton calls below need.
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.classical, container, false);
        addButton(v,  editor, R.id.imageButtonc13, 13, statisticsHandler, "classical");
        addButton(v,  editor, R.id.imageButtonc12, 24, statisticsHandler, "movie");
        addButton(v,  editor, R.id.imageButtonc14, 12, statisticsHandler, "christmas");

        return v;
    }

}
