/*
 * Shows the crystal tunnel visual in a full-screen OpenGL ES 2 surface, with an inflated overlay
 * of music, speed and navigation controls on top, and drives file or radio playback through static
 * state shared with MainMenuActivity, MusicHandlerRadio, ExoPlayerHandler, RadioFragmentActivity
 * and MyService. onCreate builds the visual and may open the microphone. onStart rebuilds the
 * surface and overlay (chooseGL), wires the controls (setListeners) and, for unpaid users, runs
 * the first-use tutorial. onResume attaches the player listener, restores fullscreen and radio
 * mode, resumes paused playback, hands the visual to the renderer and arms a 5 second timer that
 * hides the overlay. The tutorial step lives both in MainMenuActivity.currentFtueState and at the
 * head of MainMenuActivity.statesQueue, and tutorialNextStep keeps the two in step. The flags
 * pressedPause, backChosen and startingNewActivities decide whether onPause pauses playback and
 * whether onResume resumes it.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.animation.AstralRenderer;
import lanrito.hypnosis.crystaltunnel.animation.CrystalTunnelsOpenGL2;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;
import lanrito.hypnosis.crystaltunnel.musicvisualization.VisualizerHandler;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;
import lanrito.hypnosis.crystaltunnel.utilities.SensorHandlerGL2;
import lanrito.hypnosis.crystaltunnel.utilities.StatisticsHandler;

/**
 * The activity is also the touch and key listener of the GL surface and, between onResume and
 * onPause, a listener on the ExoPlayer instance, which is how the play button icon follows the
 * player state.
 */
@SuppressWarnings("deprecation")
public class GLActivity extends AppCompatActivity implements View.OnKeyListener, IBaseActivity, View.OnTouchListener, Player.Listener {

    /**
     * Runs on the looper of the thread that built the activity. It carries the overlay hide
     * runnable and every delayed tutorial step, so removeCallbacksAndMessages(null) in
     * initTutorial cancels both kinds at once.
     */
    private final Handler mHandler = new Handler();
    /**
     * Static, so a single visual is shared by every GLActivity object; each onCreate replaces it
     * with a new one built on the newest activity.
     */
    private static CrystalTunnelsOpenGL2 currentTVisual;
    /**
     * The control overlay inflated in chooseGL. It is null until the first onStart, which is why
     * the tutorial steps check it before touching any view.
     */
    private View secondLayerView;
    private VisualizerHandler visualizerHandler;
    private SettingsHandlerAFX settingsHandler;
    /**
     * Named preferences file that holds PREFERENCE_FULL and radio_cchosen_in_the_hood; onResume
     * switches to the default preferences only if this is still null.
     */
    SharedPreferences settingsreal;
    /**
     * One editor, reused by every listener. Each write through it is followed by apply, either at
     * once or at the end of the same branch.
     */
    SharedPreferences.Editor settingsEditor;
    private ImageButton imgBtnPlay, imgBtnNext, imgBtnPrev, imgBtnPlist;
    private ImageButton imgBtnMinus, imgBtnPlus;
    private ImageButton imgBtnSettings;
    private ImageButton imgBtnBack, imgBtnGyro, imgBtnMic,imgBtnRadio;
    /**
     * Created in chooseGL only for paid users or when adGyro is set; every later use checks the
     * same condition and null.
     */
    private SensorHandlerGL2 sensorHandlerGL2 = null;
    private Handler handler;
    private CheckBox fullscreenCheckbox;
    /**
     * True from onResume to onPause.
     */
    public static boolean visualizeFocus;
    /**
     * Loaded from PREFERENCE_FULL in onCreate and again in onResume; the checkbox listener writes
     * the preference but leaves this field alone.
     */
    private static boolean fullscreen;
    /**
     * Read in onResume to choose between registering and unregistering the sensor listeners.
     */
    public static boolean enableGyroscope;
    private AstralRenderer renderer;
    /**
     * Set by the back button and by onBackPressed. While it is true onPause leaves playback
     * running; it is cleared only when back is swallowed during the tutorial.
     */
    private boolean backChosen = false;
    private AudioRecord audioRecord;
    /**
     * oldmic remembers the mic setting seen at the last onResume, so calibration and reopening the
     * recorder happen only when that setting flips. Both fields are static and outlive the
     * activity.
     */
    static boolean newFile,oldmic;
    private TextView viewTouchTutorialText,viewSpeedTutorialText;
    private ImageView viewTouchTutorial,viewSpeedTutorial,viewSpeedTutorialLine,viewFileTutorial;
    private TextView viewFileTutorialText;
    private ImageView viewFileTutorialLine;
    private TextView viewExternalTutorialText;
    private ImageView viewExternalTutorial;
    private TextView viewRadioTutorialText;
    private ImageView viewRadioTutorial,viewRadioTutorialLine;
    private TextView viewSettingsTutorialText;
    private ImageView viewSettingsTutorial,viewSettingsTutorialLine;
    private TextView viewPaidTutorialText;
    private ImageView viewPaidTutorial;
    private ConstraintLayout songInfoLayout;
    private ConstraintLayout musicButtonsLayout;
    public static boolean backPressedAnimation;
    /**
     * True after the user pauses from the play button and false after any play from it. While
     * true, onPause and onResume leave playback alone.
     */
    public static boolean pressedPause;
    public static int blockSize = 256;
    public static boolean setPlay;
    private StatisticsHandler statisticsHandler;
    /**
     * Raised around each startActivity call here and in onBackPressed; onPause skips pausing and
     * onResume skips resuming while it is true, and onResume clears it at the end.
     */
    public static boolean startingNewActivities;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Order matters: the activity registers itself as the base activity before onStart builds a
     * VisualizerHandler from it, and the visual exists before initMic hands it a recorder. The
     * window always hides the status bar and keeps the screen on; the navigation bar is hidden
     * only when PREFERENCE_FULL is set.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart later reads g_BaseActivity back to build the VisualizerHandler, so this must be
        // set first.
        MainMenuActivity.g_BaseActivity=this;
        settingsreal = getSharedPreferences("crystaltunnels_inthahood", MODE_PRIVATE);
        settingsreal.edit();
        currentTVisual = new CrystalTunnelsOpenGL2(this);
        statisticsHandler = new StatisticsHandler(this);
        // Set before the settings object is built and its valuesOnCreate is called.
        SettingsHandlerAFX.currentActivity = 1;
        new SettingsHandlerAFX(this, false).valuesOnCreate();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fullscreen = settingsreal.getBoolean("PREFERENCE_FULL", false);
        if (fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // The editor kept here is the one all listeners write through.
        settingsEditor = settingsreal.edit();
        handler = new Handler();      // Currently not used
        // File playback is set up only when music is allowed, the visual has not started before,
        // and the music handler already exists.
        if (SettingsHandlerAFX.musicAllowed && !MainMenuActivity.visualStarted && MainMenuActivity.musicHandlerRadio != null)
            MainMenuActivity.musicHandlerRadio.initializeFilePlaying();
        // The mic is opened only for paid users or when adMic is set, with the mic setting on and
        // MainMenuActivity.type other than 2.
        if ((MainMenuActivity.paid || MainMenuActivity.adMic) && SettingsHandlerAFX.mic && MainMenuActivity.type != 2)
            initMic();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    /**
     * Opens the default input at 11025 Hz, mono, 16-bit PCM, with the smallest buffer AudioRecord
     * reports for that format, releasing the one opened before. The recorder is handed to the
     * visual before recording starts. If start fails because the recorder is not initialized or
     * the permission is missing, the error is only logged and the visual keeps the recorder.
     */
    private void initMic() {
        // Releasing the previous recorder first keeps repeated calls from onResume from leaving
        // two recorders open on the same input.
        if (audioRecord != null)
            audioRecord.release();
        int sampleRate = 11025;
        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // The buffer is the minimum AudioRecord reports for 11025 Hz mono 16-bit, so the visual
        // must read it often enough to keep up.
        int minInternalBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minInternalBufferSize);
        currentTVisual.setAudioRecord(audioRecord);
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the window regains focus with fullscreen on, the full immersive flag set is applied
     * again, since focus changes can bring the system bars back. With fullscreen off, nothing is
     * changed.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Shows the tutorial step named by currentFtueState, comparing it with the enum names as
     * strings. Touchscreen and radio steps wait for user input; FILE_PLAYING starts the timed
     * chain; SPEED, EXTERNAL, SETTINGS and PAID enter the chain at that step, so a tutorial
     * interrupted by leaving the screen resumes where it stopped. A null state returns at once,
     * and a state that matches no branch changes nothing.
     */
    private void initTutorial() {
        if (MainMenuActivity.currentFtueState==null)
            return;
        // Drops a step timer pending from an earlier start, which would advance the queue again.
        mHandler.removeCallbacksAndMessages(null);
        if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.TOUCHSCREEN_TUTORIAL.name())) {
            // The touchscreen step hides every control and both layouts and shows only the touch
            // hint; the first touch, handled in onTouch, moves on to the radio step.
            if (secondLayerView != null) {
                secondLayerView.setVisibility(View.VISIBLE);
                imgBtnSettings.setVisibility(View.GONE);
                imgBtnBack.setVisibility(View.GONE);
                imgBtnPrev.setVisibility(View.GONE);
                imgBtnNext.setVisibility(View.GONE);
                imgBtnPlus.setVisibility(View.GONE);
                imgBtnMinus.setVisibility(View.GONE);
                imgBtnPlist.setVisibility(View.GONE);
                imgBtnSettings.setVisibility(View.GONE);
                imgBtnGyro.setVisibility(View.GONE);
                imgBtnRadio.setVisibility(View.GONE);
                imgBtnPlay.setVisibility(View.GONE);
                songInfoLayout.setVisibility(View.GONE);
                musicButtonsLayout.setVisibility(View.GONE);
                viewTouchTutorial.setVisibility(View.VISIBLE);
                viewTouchTutorialText.setVisibility(View.VISIBLE);
                viewFileTutorial.setVisibility(View.GONE);
                viewFileTutorialLine.setVisibility(View.GONE);
                viewFileTutorialText.setVisibility(View.GONE);
                viewRadioTutorial.setVisibility(View.GONE);
                viewRadioTutorialLine.setVisibility(View.GONE);
                viewRadioTutorialText.setVisibility(View.GONE);
                viewSpeedTutorial.setVisibility(View.GONE);
                viewSpeedTutorialLine.setVisibility(View.GONE);
                viewSpeedTutorialText.setVisibility(View.GONE);
                viewExternalTutorial.setVisibility(View.GONE);
                viewExternalTutorialText.setVisibility(View.GONE);
                viewSettingsTutorial.setVisibility(View.GONE);
                viewSettingsTutorialLine.setVisibility(View.GONE);
                viewSettingsTutorialText.setVisibility(View.GONE);
                viewPaidTutorial.setVisibility(View.GONE);
                viewPaidTutorialText.setVisibility(View.GONE);
                fullscreenCheckbox.setVisibility(View.GONE);
            }
        } else if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.RADIO_TUTORIAL.name())) {
            {
                imgBtnSettings.setEnabled(false);
                imgBtnBack.setEnabled(false);
                imgBtnPlus.setEnabled(false);
                imgBtnMinus.setEnabled(false);
                imgBtnSettings.setEnabled(false);
                imgBtnGyro.setEnabled(false);
                imgBtnRadio.setEnabled(true);
                viewTouchTutorial.setVisibility(View.GONE);
                viewTouchTutorialText.setVisibility(View.GONE);
                viewFileTutorial.setVisibility(View.GONE);
                viewFileTutorialLine.setVisibility(View.GONE);
                viewFileTutorialText.setVisibility(View.GONE);
                viewRadioTutorial.setVisibility(View.VISIBLE);
                viewRadioTutorialLine.setVisibility(View.VISIBLE);
                viewRadioTutorialText.setVisibility(View.VISIBLE);
                viewSpeedTutorial.setVisibility(View.GONE);
                viewSpeedTutorialLine.setVisibility(View.GONE);
                viewSpeedTutorialText.setVisibility(View.GONE);
                viewExternalTutorial.setVisibility(View.GONE);
                viewExternalTutorialText.setVisibility(View.GONE);
                viewSettingsTutorial.setVisibility(View.GONE);
                viewSettingsTutorialLine.setVisibility(View.GONE);
                viewSettingsTutorialText.setVisibility(View.GONE);
                viewPaidTutorial.setVisibility(View.GONE);
                viewPaidTutorialText.setVisibility(View.GONE);
                // The fullscreen checkbox stays visible but cannot be toggled during this step.
                fullscreenCheckbox.setEnabled(false);

            }
        }else if(MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.RADIO_ACTIVITY.name())) {
            {
                secondLayerView.setVisibility(View.VISIBLE);
                imgBtnSettings.setEnabled(false);
                imgBtnBack.setEnabled(false);
                imgBtnPlus.setEnabled(false);
                imgBtnMinus.setEnabled(false);
                fullscreenCheckbox.setEnabled(false);
                imgBtnGyro.setEnabled(false);
                if(imgBtnMic!=null)
                imgBtnMic.setEnabled(false);
                imgBtnRadio.setEnabled(true);
                viewTouchTutorial.setVisibility(View.GONE);
                viewTouchTutorialText.setVisibility(View.GONE);
                viewFileTutorial.setVisibility(View.GONE);
                viewFileTutorialLine.setVisibility(View.GONE);
                viewFileTutorialText.setVisibility(View.GONE);
                viewRadioTutorial.setVisibility(View.VISIBLE);
                viewRadioTutorialLine.setVisibility(View.VISIBLE);
                viewRadioTutorialText.setVisibility(View.VISIBLE);
                viewSpeedTutorial.setVisibility(View.GONE);
                viewSpeedTutorialLine.setVisibility(View.GONE);
                viewSpeedTutorialText.setVisibility(View.GONE);
                viewExternalTutorial.setVisibility(View.GONE);
                viewExternalTutorialText.setVisibility(View.GONE);
                viewSettingsTutorial.setVisibility(View.GONE);
                viewSettingsTutorialLine.setVisibility(View.GONE);
                viewSettingsTutorialText.setVisibility(View.GONE);
                viewPaidTutorial.setVisibility(View.GONE);
                viewPaidTutorialText.setVisibility(View.GONE);
            }
        } else if(MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.FILE_PLAYING.name())) {
            if (secondLayerView != null) {
                secondLayerView.setVisibility(View.VISIBLE);
                imgBtnSettings.setEnabled(false);
                fullscreenCheckbox.setEnabled(false);
                imgBtnBack.setEnabled(false);
                imgBtnPlus.setEnabled(false);
                imgBtnMinus.setEnabled(false);
                imgBtnGyro.setEnabled(false);
                if(imgBtnMic!=null)
                    imgBtnMic.setEnabled(false);
                imgBtnRadio.setEnabled(false);
                viewTouchTutorial.setVisibility(View.GONE);
                viewTouchTutorialText.setVisibility(View.GONE);
                viewRadioTutorial.setVisibility(View.GONE);
                viewRadioTutorialLine.setVisibility(View.GONE);
                viewRadioTutorialText.setVisibility(View.GONE);
                viewFileTutorial.setVisibility(View.VISIBLE);
                viewFileTutorialLine.setVisibility(View.VISIBLE);
                viewFileTutorialText.setVisibility(View.VISIBLE);
                viewSpeedTutorial.setVisibility(View.GONE);
                viewSpeedTutorialLine.setVisibility(View.GONE);
                viewSpeedTutorialText.setVisibility(View.GONE);
                viewExternalTutorial.setVisibility(View.GONE);
                viewExternalTutorialText.setVisibility(View.GONE);
                viewSettingsTutorial.setVisibility(View.GONE);
                viewSettingsTutorialLine.setVisibility(View.GONE);
                viewSettingsTutorialText.setVisibility(View.GONE);
                viewPaidTutorial.setVisibility(View.GONE);
                viewPaidTutorialText.setVisibility(View.GONE);
                // Starts the timed chain of tutorial steps. Each step shows its hint, waits,
                // advances the queue and calls the next step: file 4.5 s, speed 4 s, external 9 s,
                // settings 5 s, paid 5.5 s, then end. From FILE_PLAYING the controls come back
                // after about 4.5 + 4 + 9 + 5 + 5.5 = 28 s. They are posted on mHandler, so a
                // restart (initTutorial) cancels them and shows the current step anew.
                mHandler.postDelayed(() -> {
                    viewFileTutorial.setVisibility(View.GONE);
                    // The file hint is hidden, and the queue moves on before speedStep shows the
                    // next hint.
                    GLActivity.tutorialNextStep(viewFileTutorial,MainMenuActivity.editor);
                    speedStep();

                }, 4500);
            }
        } else if(MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.SPEED.name())) {
            // These branches start the chain in the middle, at the step saved by tutorialNextStep,
            // so the remaining delays are shorter than the full 28 s.
            speedStep();
        } else if(MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.EXTERNAL.name())) {
            externalStep();
        } else if(MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.SETTINGS.name())) {
            settingsStep();
        } else if(MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.PAID.name())) {
            paidStep();
        }else if(MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.END_TUTORIAL.name())) {
            // Tutorial finished: hide every tutorial view
            if (viewTouchTutorial!=null)
            viewTouchTutorial.setVisibility(View.GONE);
            if (viewTouchTutorialText!=null)
            viewTouchTutorialText.setVisibility(View.GONE);
            if (viewRadioTutorial!=null)
            viewRadioTutorial.setVisibility(View.GONE);
            if (viewRadioTutorialText!=null)
                viewRadioTutorialText.setVisibility(View.GONE);
            if (viewRadioTutorialLine!=null)
                viewRadioTutorialLine.setVisibility(View.GONE);
            if (viewFileTutorial!=null)
                viewFileTutorial.setVisibility(View.GONE);
            if (viewFileTutorialLine!=null)
                viewFileTutorialLine.setVisibility(View.GONE);
            if (viewFileTutorialText!=null)
                viewFileTutorialText.setVisibility(View.GONE);
            if (viewSpeedTutorial!=null)
                viewSpeedTutorial.setVisibility(View.GONE);
            if (viewSpeedTutorialLine!=null)
                viewSpeedTutorialLine.setVisibility(View.GONE);
            if (viewSpeedTutorialText!=null)
                viewSpeedTutorialText.setVisibility(View.GONE);
            if (viewExternalTutorial!=null)
                viewExternalTutorial.setVisibility(View.GONE);
            if (viewExternalTutorialText!=null)
                viewExternalTutorialText.setVisibility(View.GONE);
            if (viewSettingsTutorial!=null)
                viewSettingsTutorial.setVisibility(View.GONE);
            if (viewSettingsTutorialLine!=null)
                viewSettingsTutorialLine.setVisibility(View.GONE);
            if (viewSettingsTutorialText!=null)
                viewSettingsTutorialText.setVisibility(View.GONE);
            if (viewPaidTutorial!=null)
                viewPaidTutorial.setVisibility(View.GONE);
            if (viewPaidTutorialText!=null)
                viewPaidTutorialText.setVisibility(View.GONE);
        }
    }

    /**
     * Speed step: only the plus and minus buttons are enabled so the user can try the speed
     * change, and the fullscreen checkbox is made invisible. If the overlay is null nothing is
     * shown and nothing is posted, so the chain stops here.
     */
    private void speedStep() {
        if (secondLayerView!=null) {
            secondLayerView.setVisibility(View.VISIBLE);
            imgBtnSettings.setEnabled(false);
            fullscreenCheckbox.setEnabled(false);
            fullscreenCheckbox.setVisibility(View.INVISIBLE);
            imgBtnBack.setEnabled(false);
            imgBtnPrev.setEnabled(false);
            imgBtnNext.setEnabled(false);
            imgBtnPlus.setEnabled(true);
            imgBtnMinus.setEnabled(true);
            imgBtnPlist.setEnabled(false);
            imgBtnGyro.setEnabled(false);
            if(imgBtnMic!=null)
            imgBtnMic.setEnabled(false);
            imgBtnRadio.setEnabled(false);
            imgBtnPlay.setEnabled(false);
            viewTouchTutorial.setVisibility(View.GONE);
            viewTouchTutorialText.setVisibility(View.GONE);
            viewRadioTutorial.setVisibility(View.GONE);
            viewRadioTutorialLine.setVisibility(View.GONE);
            viewRadioTutorialText.setVisibility(View.GONE);
            viewFileTutorial.setVisibility(View.GONE);
            viewFileTutorialLine.setVisibility(View.GONE);
            viewFileTutorialText.setVisibility(View.GONE);
            viewSpeedTutorial.setVisibility(View.VISIBLE);
            viewSpeedTutorialLine.setVisibility(View.VISIBLE);
            viewSpeedTutorialText.setVisibility(View.VISIBLE);
            viewExternalTutorial.setVisibility(View.GONE);
            viewExternalTutorialText.setVisibility(View.GONE);
            viewSettingsTutorial.setVisibility(View.GONE);
            viewSettingsTutorialLine.setVisibility(View.GONE);
            viewSettingsTutorialText.setVisibility(View.GONE);
            viewPaidTutorial.setVisibility(View.GONE);
            viewPaidTutorialText.setVisibility(View.GONE);
            // After 4 s the queue advances past SPEED and the external step follows.
            mHandler.postDelayed(() -> {
                viewSpeedTutorial.setVisibility(View.GONE);
                GLActivity.tutorialNextStep(viewSpeedTutorial,MainMenuActivity.editor);
                externalStep() ;

            }, 4000);
        }
    }

    /**
     * External step: brings the fullscreen checkbox back and shows the external hint for 9 s. It
     * changes no enabled states, so buttons keep whatever state the previous step or the layout
     * gave them.
     */
    private void externalStep() {
        if (secondLayerView!=null) {
            secondLayerView.setVisibility(View.VISIBLE);
            fullscreenCheckbox.setVisibility(View.VISIBLE);
            viewTouchTutorial.setVisibility(View.GONE);
            viewTouchTutorialText.setVisibility(View.GONE);
            viewRadioTutorial.setVisibility(View.GONE);
            viewRadioTutorialText.setVisibility(View.GONE);
            viewFileTutorial.setVisibility(View.GONE);
            viewFileTutorialLine.setVisibility(View.GONE);
            viewFileTutorialText.setVisibility(View.GONE);
            viewSpeedTutorial.setVisibility(View.GONE);
            viewSpeedTutorialLine.setVisibility(View.GONE);
            viewSpeedTutorialText.setVisibility(View.GONE);
            viewExternalTutorial.setVisibility(View.VISIBLE);
            viewExternalTutorialText.setVisibility(View.VISIBLE);
            viewRadioTutorialLine.setVisibility(View.GONE);
            viewSettingsTutorial.setVisibility(View.GONE);
            viewSettingsTutorialLine.setVisibility(View.GONE);
            viewSettingsTutorialText.setVisibility(View.GONE);
            viewPaidTutorial.setVisibility(View.GONE);
            viewPaidTutorialText.setVisibility(View.GONE);
            mHandler.postDelayed(() -> {
                viewSpeedTutorial.setVisibility(View.GONE);
                // tutorialNextStep makes the external hint invisible and moves the queue past
                // EXTERNAL before settingsStep runs.
                GLActivity.tutorialNextStep(viewExternalTutorial, MainMenuActivity.editor);
                settingsStep() ;

            }, 9000);
        }
    }

    /**
     * Settings step: enables the settings button, keeps radio, gyro and mic disabled, and shows
     * the settings hint for 5 s before moving to the paid step.
     */
    private void settingsStep() {
        if (secondLayerView!=null) {
            secondLayerView.setVisibility(View.VISIBLE);
                imgBtnSettings.setEnabled(true);
                imgBtnRadio.setEnabled(false);
                imgBtnGyro.setEnabled(false);
                if (imgBtnMic != null)
                    imgBtnMic.setEnabled(false);
                viewTouchTutorial.setVisibility(View.GONE);
                viewTouchTutorialText.setVisibility(View.GONE);
                viewRadioTutorial.setVisibility(View.GONE);
                viewRadioTutorialLine.setVisibility(View.GONE);
                viewRadioTutorialText.setVisibility(View.GONE);
                viewFileTutorial.setVisibility(View.GONE);
                viewFileTutorialLine.setVisibility(View.GONE);
                viewFileTutorialText.setVisibility(View.GONE);
                viewSpeedTutorial.setVisibility(View.GONE);
                viewSpeedTutorialLine.setVisibility(View.GONE);
                viewSpeedTutorialText.setVisibility(View.GONE);
                viewExternalTutorial.setVisibility(View.GONE);
                viewExternalTutorialText.setVisibility(View.GONE);
                viewSettingsTutorial.setVisibility(View.VISIBLE);
                viewSettingsTutorialLine.setVisibility(View.VISIBLE);
                viewSettingsTutorialText.setVisibility(View.VISIBLE);
                viewPaidTutorial.setVisibility(View.GONE);
                viewPaidTutorialText.setVisibility(View.GONE);
                mHandler.postDelayed(() -> {
                    viewSpeedTutorial.setVisibility(View.GONE);
                    GLActivity.tutorialNextStep(viewSettingsTutorial, MainMenuActivity.editor);
                    paidStep();
                }, 5000);


        }
    }

    /**
     * Paid step: disables settings again and shows the paid hint. After 5.5 s it advances only if
     * LiveWallpaperSettings.settingsStarted is false; otherwise the hint stays, the queue is not
     * moved and nothing is posted again, so the step is shown anew by initTutorial at the next
     * onStart.
     */
    private void paidStep() {
        if (secondLayerView!=null) {
            imgBtnSettings.setEnabled(false);
            secondLayerView.setVisibility(View.VISIBLE);
            viewTouchTutorial.setVisibility(View.GONE);
            viewTouchTutorialText.setVisibility(View.GONE);
            viewRadioTutorial.setVisibility(View.GONE);
            viewRadioTutorialLine.setVisibility(View.GONE);
            viewRadioTutorialText.setVisibility(View.GONE);
            viewFileTutorial.setVisibility(View.GONE);
            viewFileTutorialLine.setVisibility(View.GONE);
            viewFileTutorialText.setVisibility(View.GONE);
            viewSpeedTutorial.setVisibility(View.GONE);
            viewSpeedTutorialLine.setVisibility(View.GONE);
            viewSpeedTutorialText.setVisibility(View.GONE);
            viewExternalTutorial.setVisibility(View.GONE);
            viewExternalTutorialText.setVisibility(View.GONE);
            viewSettingsTutorial.setVisibility(View.GONE);
            viewSettingsTutorialLine.setVisibility(View.GONE);
            viewSettingsTutorialText.setVisibility(View.GONE);
            viewPaidTutorial.setVisibility(View.VISIBLE);
            viewPaidTutorialText.setVisibility(View.VISIBLE);
            mHandler.postDelayed(() -> {
                if (!LiveWallpaperSettings.settingsStarted) {
                    viewPaidTutorial.setVisibility(View.GONE);
                    viewPaidTutorialText.setVisibility(View.GONE);
                    GLActivity.tutorialNextStep(viewPaidTutorial,MainMenuActivity.editor);
                    endStep();
                }

            }, 5500);
        }
    }

    /**
     * Ends the chain: hides the overlay, makes every control visible again and enables it, then
     * logs completion. All of this runs only when the overlay exists.
     */
    private void endStep() {
        imgBtnBack.setEnabled(false);
        if (secondLayerView!=null) {
            imgBtnSettings.setEnabled(true);
            secondLayerView.setVisibility(View.GONE);
            viewPaidTutorial.setVisibility(View.GONE);
            viewPaidTutorialText.setVisibility(View.GONE);
            imgBtnSettings.setVisibility(View.VISIBLE);
            imgBtnBack.setVisibility(View.VISIBLE);
            imgBtnPrev.setVisibility(View.VISIBLE);
            imgBtnNext.setVisibility(View.VISIBLE);
            imgBtnPlus.setVisibility(View.VISIBLE);
            imgBtnMinus.setVisibility(View.VISIBLE);
            imgBtnPlist.setVisibility(View.VISIBLE);
            fullscreenCheckbox.setVisibility(View.VISIBLE);
            imgBtnGyro.setVisibility(View.VISIBLE);
            imgBtnRadio.setVisibility(View.VISIBLE);
            imgBtnPlay.setVisibility(View.VISIBLE);
            songInfoLayout.setVisibility(View.VISIBLE);
            musicButtonsLayout.setVisibility(View.VISIBLE);
            // Back is enabled only here, after every other control has been restored.
            imgBtnBack.setEnabled(true);
            imgBtnPrev.setEnabled(true);
            imgBtnNext.setEnabled(true);
            imgBtnPlus.setEnabled(true);
            imgBtnMinus.setEnabled(true);
            imgBtnPlist.setEnabled(true);
            imgBtnSettings.setEnabled(true);
            fullscreenCheckbox.setEnabled(true);
            imgBtnGyro.setEnabled(true);
            if(imgBtnMic!=null) {
                imgBtnMic.setEnabled(true);
            }
            imgBtnRadio.setEnabled(true);
            imgBtnPlay.setEnabled(true);
            statisticsHandler.statistics("Completed tutorial");
        }
    }

    /**
     * Makes the given hint invisible, drops the head of statesQueue (taken to be the current step)
     * and, if another step follows, saves its name under the key shhhhrrrZ and makes it current.
     * Example: queue [FILE_PLAYING, SPEED, EXTERNAL] becomes [SPEED, EXTERNAL] and
     * currentFtueState becomes "SPEED". When the removed step was the last one, nothing is saved
     * and currentFtueState keeps its old value. Returns the current state after the update.
     */
    static String  tutorialNextStep(View view,SharedPreferences.Editor editor){
        if (view!=null) {
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);
        }
        //Get current
        MainMenuActivity.FTUEStates currEnum = MainMenuActivity.statesQueue.peek();
        //remove it,
        MainMenuActivity.statesQueue.remove(currEnum);
        //Get next
        MainMenuActivity.FTUEStates nextEnum = MainMenuActivity.statesQueue.peek();
        String nextState = "";
        if(nextEnum!=null) {
            nextState = nextEnum.name();
            editor.putString("shhhhrrrZ", nextState);
        }
        // apply is called even when nothing new was put, which also writes out any edits pending
        // on the shared editor.
        editor.apply();
        if(nextEnum!=null)
            MainMenuActivity.currentFtueState = nextState;
        return MainMenuActivity.currentFtueState;
    }

    /**
     * Chooses between pause and play. In file mode with state PLAYING it pauses through MyService.
     * In radio mode, or when the player is not playing, it starts file playback of
     * currentSongIndex and leaves radio mode. When the player is playing but state is not PLAYING,
     * it prepares the same song with false instead of true. Example: radio chosen and state
     * PLAYING skips the first branch and switches to file playback.
     */
    private void playOrPause() {
        if ((!RadioFragmentActivity.radioChosen)&&MusicHandlerRadio.state==MusicHandlerRadio.PLAYING){

            try {
                MyService.instance.PauseExoplayer();
                // pressedPause is set only after the pause call returns; if it throws, the flag
                // keeps its old value and the state becomes ERROR.
                pressedPause = true;
            } catch (IllegalStateException e) {
                Toast.makeText(this,"IllegalStateException play or pause",Toast.LENGTH_SHORT).show();
                MusicHandlerRadio.state=MusicHandlerRadio.ERROR;
            }
            if(statisticsHandler!=null)
                statisticsHandler.statistics("pause track");
        }else if(RadioFragmentActivity.radioChosen||((!RadioFragmentActivity.radioChosen)&&!ExoPlayerHandler.GetExoplayerhandler().isPlaying())) {
            MainMenuActivity.musicHandlerRadio.prepareFilePlaying(MainMenuActivity.musicHandlerRadio.currentSongIndex,true);
            RadioFragmentActivity.radioChosen=false;
            // Leaving radio mode is saved, so onResume, which reads this preference, keeps file
            // mode.
            settingsEditor.putBoolean("radio_cchosen_in_the_hood",false);
            settingsEditor.apply();
            pressedPause=false;
            if(statisticsHandler!=null)
                statisticsHandler.statistics("play track");
        } else if((!RadioFragmentActivity.radioChosen)&&ExoPlayerHandler.GetExoplayerhandler().isPlaying()){
            MainMenuActivity.musicHandlerRadio.prepareFilePlaying(MainMenuActivity.musicHandlerRadio.currentSongIndex,false);
            RadioFragmentActivity.radioChosen=false;
            settingsEditor.putBoolean("radio_cchosen_in_the_hood",false);
            settingsEditor.apply();
            pressedPause=false;
            if(statisticsHandler!=null)
                statisticsHandler.statistics("play track");
        }


    }


    /**
     * Looks up every control in the overlay added by chooseGL, attaches the listeners and sets the
     * play icon. It must run after chooseGL, because findViewById searches the content that method
     * installs; each onStart finds the views again in the new hierarchy.
     */
    private void setListeners() {
        imgBtnPlay = findViewById(R.id.imgBtnPlay);
        imgBtnNext = findViewById(R.id.imgBtnNext);
        imgBtnPrev = findViewById(R.id.imgBtnPrev);
        imgBtnMinus = findViewById(R.id.imageButtonMinus);
        imgBtnPlus = findViewById(R.id.imageButtonPlus);
        imgBtnPlist = findViewById(R.id.imgBtnPlist);
        imgBtnSettings = findViewById(R.id.imgBtnSettings);
        fullscreenCheckbox = findViewById(R.id.checkBox);
        // Only the checked case is set, relying on the freshly inflated checkbox starting
        // unchecked.
        if (fullscreen)
            fullscreenCheckbox.setChecked(true);
        imgBtnSettings.setImageResource(R.drawable.settings_icon);
        imgBtnBack = findViewById(R.id.imgBtnBack);
        imgBtnGyro = findViewById(R.id.imageButton);
        // The mic button may be missing from the layout, so each use of it is null-checked.
        imgBtnMic= findViewById(R.id.imageButton10);
        imgBtnRadio= findViewById(R.id.imageButtonRadio);
        viewTouchTutorial = this.findViewById(R.id.touchtutorialView);
        viewTouchTutorialText = this.findViewById(R.id.touchtutorialViewText);
        viewRadioTutorial = this.findViewById(R.id.radioTut);
        viewRadioTutorialLine = this.findViewById(R.id.RadioLine);
        viewRadioTutorialText = this.findViewById(R.id.radioTutText);
        viewSpeedTutorial = this.findViewById(R.id.speedtut);
        viewSpeedTutorialLine = this.findViewById(R.id.speedtutLine);
        viewSpeedTutorialText = this.findViewById(R.id.speedtutText);
        viewFileTutorial = this.findViewById(R.id.filetutor);
        viewFileTutorialLine  = this.findViewById(R.id.filetutorLine);
        viewFileTutorialText = this.findViewById(R.id.filetutortext);
        viewExternalTutorial = this.findViewById(R.id.externaltut);
        viewExternalTutorialText = this.findViewById(R.id.externaltutText);
        viewSettingsTutorial = this.findViewById(R.id.settut);
        viewSettingsTutorialLine = this.findViewById(R.id.settutLine);
        viewSettingsTutorialText = this.findViewById(R.id.settuttext);
        viewPaidTutorial = this.findViewById(R.id.paidtut);
        viewPaidTutorialText = this.findViewById(R.id.paidtutText);
        songInfoLayout = this.findViewById(R.id.constraintLayout2);
        musicButtonsLayout = this.findViewById(R.id.constraintLayout3);

        newFile = false;
        if (imgBtnGyro != null) {
            // Each launcher sets MyService.activityChanging before starting the other screen;
            // onResume clears it on the paths that do not resume playback.
            imgBtnGyro.setOnClickListener(v -> {
                startingNewActivities = true;
                MyService.activityChanging = true;
                Intent i = new Intent(getBaseContext(), GyroSettings.class);
                startActivity(i);
                startingNewActivities = false;
                if(statisticsHandler!=null)
                    statisticsHandler.statistics("start gyro from GLA");
            });

        }
        if (imgBtnMic != null) {
            imgBtnMic.setOnClickListener(v -> {
                startingNewActivities = true;
                MyService.activityChanging = true;
                Intent i = new Intent(getBaseContext(), MicActivity.class);
                startActivity(i);
                startingNewActivities = false;
                if(statisticsHandler!=null)
                    statisticsHandler.statistics("start mic from GLA");
            });

        }
        if (imgBtnRadio!=null){
            // For an unpaid user in RADIO_TUTORIAL, the click advances the tutorial before the
            // radio screen opens, so initTutorial finds the next step when this activity starts
            // again. In any other state the click only opens the radio screen.
            imgBtnRadio.setOnClickListener(v -> {
                if(!MainMenuActivity.paid) {
                    if (MainMenuActivity.currentFtueState != null) {
                        if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.RADIO_TUTORIAL.name())) {
                            GLActivity.tutorialNextStep(viewRadioTutorial, MainMenuActivity.editor);
                        }
                    }
                }
                startingNewActivities = true;
                MyService.activityChanging = true;
                Intent i = new Intent(getApplicationContext(), RadioFragmentActivity.class);
                startActivity(i);
                startingNewActivities = false;
                if(statisticsHandler!=null)
                    statisticsHandler.statistics("start RA from GLA");
            });

        }

        if (imgBtnPlay != null) {
            // With no music handler or a null song list, the click only refreshes the overlay;
            // with an empty list it shows a toast. setLayout runs in every case, keeping the
            // overlay visible 5 s longer.
            imgBtnPlay.setOnClickListener(v -> {
                // check if songslist is not null, if there are no songs founded dont pause or set text
                if (MainMenuActivity.musicHandlerRadio != null) {
                    if (MusicHandlerRadio.songsList != null) {
                        if (MusicHandlerRadio.songsList.size() != 0) {
                            playOrPause();
                        }else {
                            Toast.makeText(getApplicationContext(), "No music files in sdcard", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                setLayout();
            });
        }

        if (imgBtnNext != null) {
            // Moves to the next song and wraps from the last to the first. Example: with 5 songs,
            // index 2 goes to 3, and index 4 goes to 0. The new index is passed to
            // prepareFilePlaying before currentSongIndex is updated. The event is logged whenever
            // the handler exists, even with no songs.
            imgBtnNext.setOnClickListener(v -> {
                if (MainMenuActivity.musicHandlerRadio != null) {
                    if (MusicHandlerRadio.songsList != null) {
                        if (MusicHandlerRadio.songsList.size()!=0) {
                            // play next song
                            RadioFragmentActivity.radioChosen=false;
                            settingsEditor.putBoolean("radio_cchosen_in_the_hood",false);
                            settingsEditor.apply();
                            if (MainMenuActivity.musicHandlerRadio.currentSongIndex < (MusicHandlerRadio.songsList.size() - 1)) {
                                MainMenuActivity.musicHandlerRadio.prepareFilePlaying(MainMenuActivity.musicHandlerRadio.currentSongIndex + 1,true);
                                MainMenuActivity.musicHandlerRadio.currentSongIndex = MainMenuActivity.musicHandlerRadio.currentSongIndex + 1;
                            } else {
                                // play first song
                                MainMenuActivity.musicHandlerRadio.prepareFilePlaying(0,true);
                                MainMenuActivity.musicHandlerRadio.currentSongIndex = 0;
                            }
                        }else {
                            Toast.makeText(getApplicationContext(), "No music files available", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if(statisticsHandler!=null)
                        statisticsHandler.statistics("next track");
                }
                setLayout();
            });
        }
        if (imgBtnPrev != null) {
            // Moves to the previous song and wraps from the first to the last. Example: with 5
            // songs, index 0 goes to 4. Unlike next, it sets the pause icon directly instead of
            // waiting for onPlayerStateChanged.
            imgBtnPrev.setOnClickListener(v -> {
                if (MainMenuActivity.musicHandlerRadio != null) {
                    if (MusicHandlerRadio.songsList != null) {
                        if (MusicHandlerRadio.songsList.size() != 0) {
                            // play previous song
                            RadioFragmentActivity.radioChosen=false;
                            settingsEditor.putBoolean("radio_cchosen_in_the_hood",false);
                            settingsEditor.apply();
                            if (MainMenuActivity.musicHandlerRadio.currentSongIndex > 0) {
                                MainMenuActivity.musicHandlerRadio.prepareFilePlaying(MainMenuActivity.musicHandlerRadio.currentSongIndex - 1,true);
                                MainMenuActivity.musicHandlerRadio.currentSongIndex = MainMenuActivity.musicHandlerRadio.currentSongIndex - 1;
                            } else {
                                // play last song
                                MainMenuActivity.musicHandlerRadio.prepareFilePlaying(MusicHandlerRadio.songsList.size() - 1,true);
                                MainMenuActivity.musicHandlerRadio.currentSongIndex = MusicHandlerRadio.songsList.size() - 1;
                            }
                            imgBtnPlay.setImageResource(R.drawable.btn_pause);
                        } else {
                            Toast.makeText(getApplicationContext(), "No music files in sdcard", Toast.LENGTH_SHORT).show();

                        }
                    }
                    if(statisticsHandler!=null)
                        statisticsHandler.statistics("previous track");
                }
                setLayout();
            });
        }
        if (imgBtnPlist != null) {
            // Cancels the hide timer without arming it again, so the overlay stays until the next
            // onResume rearms it. The playlist opens with request code 999, and the chosen song
            // comes back through onActivityResult.
            imgBtnPlist.setOnClickListener(v -> {
                mHandler.removeCallbacks(mUpdateLayoutVisibility);
                // check if there are any songs available
                if (MainMenuActivity.musicHandlerRadio != null) {
                    if (MusicHandlerRadio.songsList != null) {
                        if (MusicHandlerRadio.songsList.size() != 0) {
                            // show a listActivity for choosing a song
                            RadioFragmentActivity.radioChosen=false;
                            settingsEditor.putBoolean("radio_cchosen_in_the_hood",false);
                            settingsEditor.apply();
                            Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
                            try {
                                MyService.activityChanging = true;
                                startActivityForResult(intent, 999);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            if(statisticsHandler!=null)
                                statisticsHandler.statistics("playlist");
                        } else {
                            Toast.makeText(getApplicationContext(), "No music files in sdcard", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        // backChosen is set before delegating, so the onPause that follows leaves playback
        // running.
        imgBtnBack.setOnClickListener(v -> {
            backChosen = true;
            onBackPressed();
        });

        // setLayout runs first so the overlay stays up for 5 s after each speed change; the visual
        // may be null, hence the check.
        imgBtnPlus.setOnClickListener(v -> {
            setLayout();
            if (currentTVisual != null)
                currentTVisual.increaseSpeed();
            if(statisticsHandler!=null)
                statisticsHandler.statistics("Speed up");
        });
        imgBtnMinus.setOnClickListener(v -> {
            setLayout();
            if (currentTVisual != null)
                currentTVisual.decreaseSpeed();
            if(statisticsHandler!=null)
                statisticsHandler.statistics("Speed down");
        });

        imgBtnSettings.setOnClickListener(v -> {
            goToSettings();
        });

        // When checked, the second setSystemUiVisibility call replaces the flags of the first,
        // ending in immersive sticky mode. When unchecked, only the stable and layout-fullscreen
        // flags remain, so the navigation bar shows again. The chosen value is saved after either
        // branch.
        fullscreenCheckbox.setOnClickListener(v -> {
            if (fullscreenCheckbox.isChecked()) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // Immersive sticky mode so the navigation bar stays hidden
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                if (settingsEditor != null) settingsEditor.putBoolean("PREFERENCE_FULL", true);
                if(statisticsHandler!=null)
                    statisticsHandler.statistics("fullscreen on");
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                settingsEditor.putBoolean("PREFERENCE_FULL", false);
                if(statisticsHandler!=null)
                    statisticsHandler.statistics("fullscreen off");
            }
            settingsEditor.apply();
        });

        // Sets the play icon for the current player state. PLAYING shows pause only in file mode,
        // and other state values keep the layout's icon.
        switch (MusicHandlerRadio.state) {
            case MusicHandlerRadio.PLAYING:
                if (RadioFragmentActivity.radioChosen){
                    imgBtnPlay.setImageResource(R.drawable.btn_play);
                }else{
                    imgBtnPlay.setImageResource(R.drawable.btn_pause);
                }

                break;
            case MusicHandlerRadio.IDLE:
            case MusicHandlerRadio.PAUSED:
            case MusicHandlerRadio.ERROR:
            case MusicHandlerRadio.END:
                imgBtnPlay.setImageResource(R.drawable.btn_play);
                break;
        }
    }

    /**
     * A new VisualizerHandler is built at each start when music is allowed and released in onStop.
     * MyService then receives the title and artist views of the overlay just built, so its text
     * updates reach the views now on screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (SettingsHandlerAFX.musicAllowed)
            visualizerHandler = new VisualizerHandler((Activity) MainMenuActivity.g_BaseActivity);
        work();
        if (MyService.instance!=null) {
            MyService.instance.SetTextViews(findViewById(R.id.song_title), findViewById(R.id.song_artist));
        }
    }

    /**
     * Surface and overlay first, then listeners, then tutorial views, since each step uses views
     * the one before it found. Paid users never see a tutorial, so every hint is hidden.
     */
    private void work() {
        chooseGL();
        setListeners();
        if(!MainMenuActivity.paid) {
            initTutorial();
        }else {
            viewTouchTutorial.setVisibility(View.GONE);
            viewTouchTutorialText.setVisibility(View.GONE);
            viewFileTutorial.setVisibility(View.GONE);
            viewFileTutorialLine.setVisibility(View.GONE);
            viewFileTutorialText.setVisibility(View.GONE);
            viewRadioTutorial.setVisibility(View.GONE);
            viewRadioTutorialLine.setVisibility(View.GONE);
            viewRadioTutorialText.setVisibility(View.GONE);
            viewSpeedTutorial.setVisibility(View.GONE);
            viewSpeedTutorialLine.setVisibility(View.GONE);
            viewSpeedTutorialText.setVisibility(View.GONE);
            viewExternalTutorial.setVisibility(View.GONE);
            viewExternalTutorialText.setVisibility(View.GONE);
            viewSettingsTutorial.setVisibility(View.GONE);
            viewSettingsTutorialLine.setVisibility(View.GONE);
            viewSettingsTutorialText.setVisibility(View.GONE);
            viewPaidTutorial.setVisibility(View.GONE);
            viewPaidTutorialText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new GLSurfaceView at each start and makes it the content view. It requests OpenGL
     * ES 2 with 8 bits per RGBA channel, a 16-bit depth buffer and no stencil, and keeps the EGL
     * context across pauses. The renderer receives its visual later, in onResume.
     */
    private void chooseGL() {
        GLSurfaceView mGLSurfaceView = new GLSurfaceView(this);
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setPreserveEGLContextOnPause(true);
        mGLSurfaceView.setOnTouchListener(this);
        mGLSurfaceView.setOnKeyListener(this);
        renderer = new AstralRenderer();
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGLSurfaceView.setRenderer(renderer);
        setContentView(mGLSurfaceView);
        // The overlay fills the whole window and is added above the GL surface, so touches on its
        // controls reach them while taps elsewhere reach onTouch.
        ViewGroup.LayoutParams overlayParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        secondLayerView = LayoutInflater.from(this).inflate(R.layout.gl_layout_free, null, false);
        this.addContentView(secondLayerView, overlayParams);
        // The overlay starts hidden for paid users and for unpaid users with no tutorial state or
        // a finished one; during an unfinished tutorial it stays as inflated so the hints can
        // show.
        if (!MainMenuActivity.paid) {
            if (MainMenuActivity.currentFtueState != null) {
                if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.END_TUTORIAL.name())) {
                    secondLayerView.setVisibility(View.GONE);
                }
            } else {
                secondLayerView.setVisibility(View.GONE);
            }
        }else if (MainMenuActivity.paid){
            secondLayerView.setVisibility(View.GONE);
        }


        // The sensor handler is created at every start for paid users or when adGyro is set and is
        // given to the visual; onResume decides whether its listeners run.
        if (MainMenuActivity.paid || MainMenuActivity.adGyro) {
            sensorHandlerGL2 = new SensorHandlerGL2(getPackageManager(), (SensorManager) getSystemService(Context.SENSOR_SERVICE));
            currentTVisual.setSensorHandlerGL2(sensorHandlerGL2);
        }

    }


    /**
     * Opens the wallpaper settings screen; paidStep reads LiveWallpaperSettings.settingsStarted to
     * tell whether this screen was started.
     */
    private void goToSettings() {
        startingNewActivities = true;
        Intent i = new Intent(this, LiveWallpaperSettings.class);
        MyService.activityChanging = true;
        startActivity(i);
        startingNewActivities = false;
        if(statisticsHandler!=null)
            statisticsHandler.statistics("start settings from GLA");
    }

    /**
     * The visualizer is released here, since onStart creates a new one each time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (visualizerHandler != null) {
            visualizerHandler.release();
        }
    }

    /**
     * The player listener is removed so icon updates stop while the activity is hidden; onResume
     * adds it back. Sensors are unregistered whenever the handler exists.
     */
    protected void onPause() {
        super.onPause();
        ExoPlayer exoPlayerInstance = ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance();
        if(exoPlayerInstance!=null){
            exoPlayerInstance.removeListener(this);
        }
        visualizeFocus = false;

        Thread.yield();
        if (MainMenuActivity.paid || MainMenuActivity.adGyro) {
            if (sensorHandlerGL2 != null) {
                sensorHandlerGL2.unRegisterSensorListeners();
            }
        }
        // Playback is paused when the app is left. It keeps playing when radio playback runs in
        // the background, when the user already paused, when back was pressed, or while another
        // screen of the app is being opened. Only PLAYING is paused.
        if(!RadioFragmentActivity.radioBackground) {
            if (MainMenuActivity.musicHandlerRadio!=null&&!pressedPause&&!backChosen&&!startingNewActivities&&MusicHandlerRadio.state==MusicHandlerRadio.PLAYING) {
                if(ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance()!=null){
                    try {
                        MyService.instance.PauseExoplayer();
                    } catch (IllegalStateException e) {
                        Toast.makeText(this,"IllegalStateException onpause",Toast.LENGTH_SHORT).show();
                        MusicHandlerRadio.state=MusicHandlerRadio.ERROR;
                    }
                }
            }
        }
    }

    /**
     * Mirrors onPause: adds the player listener back, reads fullscreen and radio mode from
     * preferences, may resume playback, attaches the visual to the renderer and arms the overlay
     * timer. It ends by clearing startingNewActivities.
     */
    protected void onResume() {
        super.onResume();
        ExoPlayer exoPlayerInstance = ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance();
        if(exoPlayerInstance!=null){
            exoPlayerInstance.addListener(this);
        }
        if (settingsreal != null && fullscreenCheckbox != null) {
            fullscreen = settingsreal.getBoolean("PREFERENCE_FULL", false);
            if (fullscreen) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            // The checkbox is changed only when it differs from the saved value.
            if (fullscreen) {
                if (!fullscreenCheckbox.isChecked()) fullscreenCheckbox.setChecked(true);
            } else {
                if (fullscreenCheckbox.isChecked()) fullscreenCheckbox.setChecked(false);
            }
        }
        visualizeFocus = true;
        if (settingsreal!=null){
            // A missing key counts as radio mode, since the default is true.
            RadioFragmentActivity.radioChosen = settingsreal.getBoolean("radio_cchosen_in_the_hood",true);
        }else {
            settingsreal = PreferenceManager.getDefaultSharedPreferences(this);
            RadioFragmentActivity.radioChosen = settingsreal.getBoolean("radio_cchosen_in_the_hood",true);
        }
        if(!RadioFragmentActivity.radioBackground) {
            if (MainMenuActivity.musicHandlerRadio!=null){
                // Playback resumes only when the user did not pause it and no other screen of the
                // app is being opened. In every other path activityChanging is cleared.
                if(!pressedPause&!startingNewActivities) {
                    if (MusicHandlerRadio.state == MusicHandlerRadio.PAUSED) {
                        if(ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null) {
                            try {
                                MyService.instance.ResumeExoplayer();
                            } catch (IllegalStateException e) {
                                Toast.makeText(this,"IllegalStateException onresume",Toast.LENGTH_SHORT).show();
                                MusicHandlerRadio.state=MusicHandlerRadio.ERROR;
                            }
                        }
                    }else {
                        MyService.activityChanging = false;
                    }
                }else {
                    MyService.activityChanging = false;
                }
            }else {
                MyService.activityChanging = false;
            }
        }


        Thread.yield();
        // The visual is initialized only once, guarded by its inited flag, and then attached to
        // the renderer made in chooseGL during the onStart that always comes before this.
        if (currentTVisual != null) {
            if (!currentTVisual.inited)
                currentTVisual.initialize();
            renderer.setCurrentVisual(currentTVisual);
        }
        // Cancelling before posting leaves a single pending hide, 5 s after each resume.
        mHandler.removeCallbacks(mUpdateLayoutVisibility);
        mHandler.postDelayed(mUpdateLayoutVisibility, 5000);

        // Sensor listeners follow enableGyroscope on each resume, so turning the gyro option on or
        // off takes effect on return to this screen.
        if ((MainMenuActivity.paid || MainMenuActivity.adGyro)) {
            if (sensorHandlerGL2 != null) {
                if (enableGyroscope)
                    sensorHandlerGL2.registerSensorListeners();
                else
                    sensorHandlerGL2.unRegisterSensorListeners();
            }
        }
        // When adMic is set and MicActivity.adMicChanged is true, the recorder is reopened on each
        // resume; initMic releases the old one first.
        if (MainMenuActivity.adMic && MicActivity.adMicChanged) {
            initMic();
        }
        // Acts only when the mic setting changed since the last resume. Off to on: recalibrate,
        // then open a recorder. On to off: recalibrate only. Example: oldmic starts false, so the
        // first resume with the mic on opens the recorder again, releasing the one onCreate
        // opened.
        if (MainMenuActivity.paid || MainMenuActivity.adMic) {
            if (SettingsHandlerAFX.mic & !oldmic) {
                oldmic = true;
                if (currentTVisual != null)
                    currentTVisual.calibrate();
                initMic();
            } else if (!SettingsHandlerAFX.mic && oldmic) {
                if (currentTVisual != null)
                    currentTVisual.calibrate();
                oldmic = false;
            }
            // A change in mic sensitivity triggers one calibration, and the flag is cleared so it
            // does not run again.
            if (SettingsHandlerAFX.micsensChange) {
                if (currentTVisual != null)
                    currentTVisual.calibrate();
                SettingsHandlerAFX.micsensChange = false;
            }
        }
        startingNewActivities = false;

    }

    /**
     * Sensor listeners are torn down here rather than in onStop. The recorder is released, whether
     * the mic setting is on or off.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MainMenuActivity.paid || MainMenuActivity.adGyro) {
            if (sensorHandlerGL2 != null) {
                // The sensor handler is shut down and dropped, so nothing keeps a reference to it
                // after the activity is gone.
                sensorHandlerGL2.destroyThis();
                sensorHandlerGL2 = null;
            }
        }
        if (MainMenuActivity.paid || MainMenuActivity.adMic) {
            try {
                if (audioRecord!=null)
                    audioRecord.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The playlist result is recognised by resultCode 999. The chosen index, read from the
     * songIndex extra, is stored before playback starts, so later next and previous presses step
     * from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 999) {
            MainMenuActivity.musicHandlerRadio.currentSongIndex = data.getExtras().getInt("songIndex");
            MainMenuActivity.musicHandlerRadio.prepareFilePlaying(MainMenuActivity.musicHandlerRadio.currentSongIndex,true);
        }
    }

    /**
     * Called by the control buttons: shows the overlay and restarts the 5 s hide timer, so each
     * press keeps the overlay up for 5 more seconds. The runnable decides whether to actually hide
     * it.
     */
    private void setLayout() {
        if (secondLayerView!=null) {
            secondLayerView.setVisibility(View.VISIBLE);
        }
        mHandler.removeCallbacks(mUpdateLayoutVisibility);
        mHandler.postDelayed(mUpdateLayoutVisibility, 5000);
    }

    /**
     * Returning false leaves every key to default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Only ACTION_DOWN is handled, after masking off the pointer bits, and every event is
     * consumed. In the usual case a tap shows a hidden overlay and arms the 5 s hide, while a tap
     * on a visible overlay hides it at once; the timer is cancelled first either way. Example:
     * overlay gone, tap at t = 0, overlay shown and hidden at t = 5 s unless tapped again earlier.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacks(mUpdateLayoutVisibility);
                if (!MainMenuActivity.paid) {
                    if (MainMenuActivity.currentFtueState != null) {
                        if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.END_TUTORIAL.name())) {
                            if (secondLayerView.getVisibility() == View.GONE) {
                                secondLayerView.setVisibility(View.VISIBLE);
                                mHandler.postDelayed(mUpdateLayoutVisibility,5000);
                            } else {
                                secondLayerView.setVisibility(View.GONE);
                            }
                        }else if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.TOUCHSCREEN_TUTORIAL.name())){
                            imgBtnSettings.setVisibility(View.VISIBLE);
                            imgBtnBack.setVisibility(View.VISIBLE);
                            imgBtnPrev.setVisibility(View.VISIBLE);
                            imgBtnNext.setVisibility(View.VISIBLE);
                            imgBtnPlus.setVisibility(View.VISIBLE);
                            imgBtnMinus.setVisibility(View.VISIBLE);
                            imgBtnPlist.setVisibility(View.VISIBLE);
                            fullscreenCheckbox.setVisibility(View.VISIBLE);
                            imgBtnGyro.setVisibility(View.VISIBLE);
                            if(imgBtnMic!=null)
                                imgBtnMic.setVisibility(View.VISIBLE);
                            imgBtnRadio.setVisibility(View.VISIBLE);
                            imgBtnPlay.setVisibility(View.VISIBLE);
                            songInfoLayout.setVisibility(View.VISIBLE);
                            musicButtonsLayout.setVisibility(View.VISIBLE);
                            viewTouchTutorial.setVisibility(View.GONE);
                            viewTouchTutorialText.setVisibility(View.GONE);
                            viewRadioTutorial.setVisibility(View.VISIBLE);
                            viewRadioTutorialLine.setVisibility(View.VISIBLE);
                            viewRadioTutorialText.setVisibility(View.VISIBLE);
                            imgBtnSettings.setEnabled(false);
                            imgBtnBack.setEnabled(false);
                            imgBtnPrev.setEnabled(false);
                            imgBtnNext.setEnabled(false);
                            imgBtnPlus.setEnabled(false);
                            imgBtnMinus.setEnabled(false);
                            imgBtnPlist.setEnabled(false);
                            fullscreenCheckbox.setEnabled(false);
                            if(imgBtnMic!=null)
                                imgBtnMic.setEnabled(false);
                            imgBtnGyro.setEnabled(false);
                            GLActivity.tutorialNextStep(viewTouchTutorial,MainMenuActivity.editor);
                            // The play button is disabled after the queue advance, so it too stays
                            // unusable during the radio step.
                            imgBtnPlay.setEnabled(false);
                        }
                    } else {
                        if (secondLayerView.getVisibility() == View.GONE) {

                            secondLayerView.setVisibility(View.VISIBLE);
                            mHandler.postDelayed(mUpdateLayoutVisibility,5000);
                        } else {
                            secondLayerView.setVisibility(View.GONE);
                        }
                    }
                }else if (MainMenuActivity.paid){
                    if (secondLayerView.getVisibility() == View.GONE) {

                        secondLayerView.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(mUpdateLayoutVisibility,5000);
                    } else {
                        secondLayerView.setVisibility(View.GONE);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The flags are set before the check. During an unfinished tutorial of an unpaid user, back is
     * swallowed, and the flags are cleared again so a later onPause still pauses playback.
     */
    @Override
    public void onBackPressed() {
        startingNewActivities = true;
        backChosen = true;
        backPressedAnimation = true;
        MyService.activityChanging = true;
        // Back goes through for paid users and for unpaid users with no tutorial state or
        // END_TUTORIAL; otherwise it is swallowed.
        if (!MainMenuActivity.paid) {
            if (MainMenuActivity.currentFtueState != null) {
                if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.END_TUTORIAL.name())) {
                    super.onBackPressed();
                }
            }else {
                super.onBackPressed();
            }
        }else {
            super.onBackPressed();
        }
        // isFinishing is false when back was swallowed.
        if (!isFinishing()) {
            startingNewActivities = false;
            backChosen = false;
            MyService.activityChanging = false;
        }
    }

    /**
     * Hides the overlay except during an unfinished tutorial of an unpaid user, where the hints
     * must stay on screen. The condition matches the one chooseGL and onBackPressed use.
     */
    private final Runnable mUpdateLayoutVisibility = new Runnable() {
        public void run() {
            if (!MainMenuActivity.paid) {
                if (MainMenuActivity.currentFtueState != null) {
                    if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.END_TUTORIAL.name())) {
                        secondLayerView.setVisibility(View.GONE);
                    }
                }else {
                    secondLayerView.setVisibility(View.GONE);
                }
            }else {
                secondLayerView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs only while registered between onResume and onPause, and only in file mode. READY shows
     * pause when playWhenReady is set and play otherwise; BUFFERING shows the progress icon; IDLE,
     * ENDED and any other state show play.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (!RadioFragmentActivity.radioChosen) {
            switch (playbackState) {
                case Player.STATE_READY:
                    if (playWhenReady) {
                        imgBtnPlay.setImageResource(R.drawable.btn_pause);
                    } else {
                        imgBtnPlay.setImageResource(R.drawable.btn_play);
                    }
                    break;
                case Player.STATE_IDLE:
                    imgBtnPlay.setImageResource(R.drawable.btn_play);
                    break;
                case Player.STATE_ENDED:
                    imgBtnPlay.setImageResource(R.drawable.btn_play);
                    break;
                case Player.STATE_BUFFERING:
                    imgBtnPlay.setImageResource(R.drawable.progressbaricon);
                    break;
                default:
                    imgBtnPlay.setImageResource(R.drawable.btn_play);
                    break;
            }
        }
    }

    /**
     * Returns this activity as the Context for code that holds it as an IBaseActivity, such as
     * MainMenuActivity.g_BaseActivity.
     */
    @Override
    public Context getContext() {
        return this;
    }



}
