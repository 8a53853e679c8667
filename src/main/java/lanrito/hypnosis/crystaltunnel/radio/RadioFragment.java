/*
 * Base fragment for the radio pages. Its onCreateView builds a preferences editor, a settings
 * handler and a statistics handler from the host activity. Subclasses call it first, then inflate
 * their own layout into v and bind buttons with addButton. A click runs startRadio, which marks a
 * radio as chosen, sets and stores the channel and switches the fab icon, after which the click
 * handler logs a statistics message.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.utilities.StatisticsHandler;

public  class RadioFragment extends Fragment {


    protected StatisticsHandler statisticsHandler;

    protected SharedPreferences.Editor editor;
    protected SettingsHandlerAFX settingshandler;

    protected FloatingActionButton fab;
    protected View v;

    /*
   The floating bottomsheet button look must change depending on if a radioclick took place or not
    */
    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

       // The fragment must be attached; a null activity makes the next line throw.
       Context context = getActivity();
         editor = context.getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE).edit();
        settingshandler = new SettingsHandlerAFX(context, true);
        statisticsHandler = new StatisticsHandler(context);

            // v is null here unless a subclass already set it; subclasses replace it after calling
            // this.
            return v;
    }

/*
Adds a click handler to the button that starts the given channel
 */
    protected void addButton(View v, final SharedPreferences.Editor editor,
                             int buttonID, final int channelID,
                             StatisticsHandler statisticsHandler, final String statisticsMessage){

        // buttonID must exist in v; otherwise findViewById returns null and setOnClickListener
        // throws.
        ImageButton ibutton =  v.findViewById(buttonID);
        ibutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRadio(editor, channelID);
                statisticsHandler.statistics(statisticsMessage);

            }});
    }

    /*
    When a button is clicked
     */

    protected void startRadio(SharedPreferences.Editor editor, int channel) {
        // Static flag shared with RadioFragmentActivity, set before any preference is written.
        RadioFragmentActivity.radioChosen = true;
        editor.putBoolean("radio_cchosen_in_the_hood", true);
        // apply writes asynchronously; a second apply below stores the channel separately.
        editor.apply();
        // set channel
        settingshandler.setchannel(channel);
        // fab stays null unless setFab was called, in which case the icon swap is skipped.
        if (fab != null)
            fab.setImageResource(R.drawable.img_btn_pause);
        // store
        editor.putInt("channelint",  SettingsHandlerAFX.channel);
        // Stores the static SettingsHandlerAFX.channel as read after setchannel, not the channel
        // argument itself.
        editor.apply();

    }

}
