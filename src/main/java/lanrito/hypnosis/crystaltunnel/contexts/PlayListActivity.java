/*
 * Shows the radio's song list and returns the tapped position to the caller with result code 999
 * and a songIndex extra, then finishes. On creation it registers itself as the shared base
 * activity. Outside background radio mode it pauses playing audio when paused and resumes paused
 * audio when resumed, both through MyService. Pressing back sets the service's skip flag so that
 * the pause caused by leaving is ignored.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

public class PlayListActivity extends ListActivity implements IBaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Code such as MyService.SetTextViews takes its context from g_BaseActivity, so this
        // activity becomes that context.
        MainMenuActivity.g_BaseActivity = this;
        SettingsHandlerAFX.currentActivity = 7;
        setContentView(R.layout.playlist);



        // The list stays empty when there is no radio handler or no song list, which gives an
        // empty ListView.
        ArrayList<HashMap<String, String>> songsListData = new ArrayList<HashMap<String, String>>();

        // copy the songs known to the radio handler
        if(MainMenuActivity.musicHandlerRadio!=null && MusicHandlerRadio.songsList != null)
        {
            songsListData.addAll(MusicHandlerRadio.songsList);
        }
        // Each map's songTitle and songArtist values fill the two text views of a row.
        ListAdapter adapter = new SimpleAdapter(this, songsListData,
                R.layout.playlist_item, new String[] { "songTitle", "songArtist" },
                new int[] { R.id.songTitle, R.id.songArtist });

        setListAdapter(adapter);

        // selecting single ListView item
        ListView lv = getListView();

        // listening to single listitem click
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // getting listitem index
            int songIndex = position;

            // Starting new intent
            Intent in = new Intent(PlayListActivity.this, GLActivity.class);
            // Sending songIndex to GLActivity
            in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Example: tapping the third row returns songIndex 2 to the caller through setResult.
            in.putExtra("songIndex", songIndex);
            setResult(999, in);


            // Closing PlayListView
            GLActivity.pressedPause = false;
            // Clears GLActivity.pressedPause and sets GLActivity.newFile, both static flags,
            // before finishing.
            GLActivity.newFile = true;
            finish();
        });

    }



    @Override
    protected void onResume() {
        super.onResume();

        if(!RadioFragmentActivity.radioBackground)
        {
            // Playback is touched only when a player instance exists and GLActivity.pressedPause
            // is not set.
            if(ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() !=null)
            {
                if(!GLActivity.pressedPause)
                {
                    // Only PAUSED resumes playback; any other state just clears the service's
                    // skip flag. An IllegalStateException sets ERROR.
                    if(MusicHandlerRadio.state == MusicHandlerRadio.PAUSED)
                    {
                        try{
                            MyService.instance.ResumeExoplayer();

                        }
                        catch (IllegalStateException ex)
                        {
                            MusicHandlerRadio.state = MusicHandlerRadio.ERROR;
                        }
                    }
                    else
                    {
                        MyService.activityChanging = false;
                    }
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!RadioFragmentActivity.radioBackground)
        {
            if(ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() !=null)
            {
                // Only the PLAYING state is paused, and an IllegalStateException from the player
                // sets ERROR.
                if(!GLActivity.pressedPause && MusicHandlerRadio.state == MusicHandlerRadio.PLAYING)
                {
                    try{
                        MyService.instance.PauseExoplayer();

                    }
                    catch (IllegalStateException ex)
                    {
                        MusicHandlerRadio.state = MusicHandlerRadio.ERROR;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the flag before finishing, so the service swallows the pause call from onPause and
        // the music keeps playing.
        MyService.activityChanging = true;
        super.onBackPressed();
    }

    @Override
    public Context getContext(){
        return this;
    }
}
