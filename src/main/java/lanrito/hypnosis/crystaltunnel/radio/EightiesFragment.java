/*
 * Eighties radio page: after the base setup it inflates its layout and binds three buttons to
 * channels 1, 44 and 2. Each click starts that channel and logs its label.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class EightiesFragment  extends RadioFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialises the editor and statistics handler used by the buttons.
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.eighties, container, false);
        addButton(v,  editor, R.id.imageButton8013, 1, statisticsHandler, "Italo");
        addButton(v,  editor, R.id.imageButton8012, 44, statisticsHandler, "New wave");
        addButton(v,  editor, R.id.imageButton8014, 2, statisticsHandler, "Eurodance 90s");
        return v;
    }

}
