/*
 * House and techno radio page with five buttons, bound to channels 46, 11, 33, 45 and 16, each
 * logging its own label. Base setup runs first so the buttons get a live editor and statistics
 * handler.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class HouseFragment  extends RadioFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain all five button ids, or binding throws on a null view.
        v = inflater.inflate(R.layout.house_techno, container, false);
        addButton(v,  editor, R.id.imageButton19, 46, statisticsHandler, "Powermix Techno");
        addButton(v,  editor, R.id.imageButton18, 11, statisticsHandler, "House");
        addButton(v,  editor, R.id.imageButton17, 33, statisticsHandler, "Techno");
        addButton(v,  editor, R.id.imageButton16, 45, statisticsHandler, "Powermix House");
        addButton(v,  editor, R.id.imageButton24, 16, statisticsHandler, "TechHouse");
        return v;
    }

}
