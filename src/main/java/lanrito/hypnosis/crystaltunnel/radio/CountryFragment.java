/*
 * Country radio page with one button, bound to channel 15. Base setup must run before addButton
 * because the button uses editor and statisticsHandler.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanrito.hypnosis.crystaltunnel.R;

public class CountryFragment extends  RadioFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.country, container, false);
        addButton(v,  editor, R.id.country, 15, statisticsHandler, "country");
        return v;
    }

}
