/*
 * Wraps one ExoPlayer behind a lazily created shared handler. InitExoplayer rebuilds the player:
 * it reads the radio's PLAYING or PAUSED state and the current position, releases the old player,
 * builds a new one from the base activity's context, re-registers the track listener, and
 * re-prepares the last URI if the radio was playing or paused. setupExoplayer guards setExoplayer
 * with two flags and retries on failure through delayed Handler posts. Pause and resume only
 * toggle playWhenReady, and releasing also stops the app's service.
 */
package lanrito.hypnosis.crystaltunnel.audio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MyService;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

public class ExoPlayerHandler {
    private static ExoPlayerHandler m_exoplayerHandler = null;
    private ExoPlayer exoPlayer;
    public boolean m_toBeInitialized = false;
    private long m_currentPosition ;
    Uri m_currentUri ;
    private MetadataOutput metadataListener;
    private boolean delayedStart = false;
    private boolean mSetUpReady = true;

    /**
     * Creates the handler on the first call and returns that same instance on every later call.
     */
    public static ExoPlayerHandler GetExoplayerhandler() {
        if (m_exoplayerHandler == null)
            m_exoplayerHandler = new ExoPlayerHandler();

        return m_exoplayerHandler;
    }
    ///////////////////////////////////////Initialize Player///////////////////////////////////////////
    private void InitExoplayer() {
        // -1 means there was no previous player, or its radio state was neither PLAYING nor
        // PAUSED; in that case nothing is re-prepared below.
        int exoState = -1;
        if ( null != exoPlayer )
        {
            if ( MusicHandlerRadio.state == MusicHandlerRadio.PLAYING )
            {
                exoState = 1;
            }
            else if ( MusicHandlerRadio.state == MusicHandlerRadio.PAUSED )
            {
                exoState = 0;
            }
            // The position is saved only when no radio stream was chosen, so that a later setup on
            // the same URI can seek back to it; it must be read before ReleaseExoplayer clears
            // exoPlayer.
            if ( (null != MainMenuActivity.musicHandlerRadio) && (!RadioFragmentActivity.radioChosen) ) {
                m_currentPosition =  exoPlayer.getCurrentPosition() ;
            }
            // Besides stopping and releasing the player, this also calls StopMyService.
            ReleaseExoplayer();
        }
        if ( null != MainMenuActivity.g_BaseActivity ) {
            Context c = MainMenuActivity.g_BaseActivity.getContext();
            // If there is no base activity or no context, exoPlayer stays null, and the pause,
            // resume, stop and isPlaying methods then do nothing.
            if ( null != c ) {
                exoPlayer = new ExoPlayer.Builder(c).build();
            }
        }
        if ( null != MainMenuActivity.musicHandlerRadio ) {
            MainMenuActivity.musicHandlerRadio.setTrackChangedListener();
            if ( exoState > -1 )
            {
                // Example: exoState 1 re-prepares m_currentUri and plays; exoState 0 re-prepares
                // it and leaves it paused. Because the URI matches m_currentUri, setExoplayer also
                // seeks to the saved position.
                setupExoplayer(m_currentUri, (exoState == 1) ? true : false);
            }
            delayedStart = false;
        }
    }

    /**
     * While a retry is pending, further calls return at once. A failure schedules a single retry
     * after 1000 ms on the calling thread's Looper, which clears delayedStart before it runs.
     */
    public void initializeExoPlayer() {
        if ( delayedStart )
            return;
        try {
            InitExoplayer();
        }
        catch (Exception e) {
            delayedStart = true;
            new Handler().postDelayed(() -> {
                delayedStart = false;
                InitExoplayer();
            }, 1000);
        }
    }

    ///////////////////////////////Setup Manage Player/////////////////////////////////////////////////
    private int setExoplayer(Uri i_currentUri, Boolean i_play){
        // While this is false, setupExoplayer returns 0 at once. If an exception escapes this
        // method, the flag stays false until the caller resets it.
        mSetUpReady = false;
        int ret = 0;
        boolean sameUri = false;
        // Comparing the URIs decides whether to restore the saved position. A null i_currentUri
        // throws NullPointerException here.
        if(i_currentUri.equals(m_currentUri))
            sameUri = true;
        else
            m_currentUri = i_currentUri;
        Context context = MainMenuActivity.g_BaseActivity.getContext();
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));
        ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);

        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(i_currentUri));
        if (exoPlayer != null && audioSource != null) {
            exoPlayer.prepare(audioSource);
            ret = 1;
        }
        // For the same URI the player seeks to m_currentPosition and pauses; the following check
        // resumes playback only when i_play is true.
        if(sameUri){
            if (exoPlayer != null) {
               exoPlayer.seekTo(m_currentPosition);
               PauseExoplayer();
            }
        }

        if (exoPlayer != null && i_play)
            ResumeExoplayer();
        mSetUpReady = true;
        return ret;
    }

    /**
     * Returns 0 when busy or when no player exists, 1 when prepared, 2 when it failed and a retry
     * runs after 2000 ms, and 3 when an initialization retry is pending, in which case setup is
     * deferred by 1500 ms.
     */
    public int setupExoplayer(Uri i_currentUri, Boolean i_play) {
        if ( !mSetUpReady )
        {
            return 0;
        }
        int ret = 0;
        if ( !delayedStart ) {
            try {
                ret = setExoplayer(i_currentUri, i_play);
            } catch (Exception e) {
                mSetUpReady = true;
                // The delayed retry calls setExoplayer directly, so it skips the mSetUpReady and
                // delayedStart checks.
                new Handler().postDelayed(() -> setExoplayer(i_currentUri, i_play), 2000);
                ret = 2;
            }
        }
        else {
            new Handler().postDelayed(() -> setExoplayer(i_currentUri, i_play), 1500);
            ret = 3;
        }
        return ret;
    }

    public void PauseExoplayer() {
        if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(false);
    }

    public void ResumeExoplayer() {
        if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(true);
    }

    public void StopExoplayer() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    public void ReleaseExoplayer() {
        StopExoplayer();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        // This runs even when there was no player, so every release also stops the service.
        MyService.instance.StopMyService();
    }

    public boolean isPlaying() {
        boolean isPlaying = false;
        // Buffering or idle states count as not playing, even when playWhenReady is set.
        if (exoPlayer != null && (exoPlayer.getPlaybackState() == Player.STATE_READY) && exoPlayer.getPlayWhenReady()) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Returns null before a player is built or after it has been released.
     */
    public ExoPlayer exoPlayerInstance() { return exoPlayer; }
}
