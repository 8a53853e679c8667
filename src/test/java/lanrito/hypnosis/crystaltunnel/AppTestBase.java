package lanrito.hypnosis.crystaltunnel;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lanrito.hypnosis.crystaltunnel.animation.AstralRenderer;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MyService;
import lanrito.hypnosis.crystaltunnel.musicvisualization.VisualizerHandler;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its user does: the launcher, the service it asks for (Robolectric creates no
 * service by itself), then the screens through their buttons. The app keeps its state in statics,
 * which outlive a test in Robolectric, so each test begins from a fresh install's state.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class AppTestBase {
    protected MainMenuActivity menu;
    protected ServiceController<MyService> service;

    @Before
    public void freshInstall() {
        MainMenuActivity.paid = MainMenuActivity.adMic = MainMenuActivity.adGyro = MainMenuActivity.adMC = false;
        MainMenuActivity.visualStarted = false;
        MainMenuActivity.musicHandlerRadio = null;
        GLActivity.pressedPause = GLActivity.enableGyroscope = GLActivity.startingNewActivities = false;
        ReflectionHelpers.setStaticField(GLActivity.class, "oldmic", false);
        RadioFragmentActivity.radioChosen = RadioFragmentActivity.radioBackground = false;
        MusicHandlerRadio.state = 0;
        MusicHandlerRadio.songsList = null;
        MusicHandlerRadio.audiofocus_loss = true;
        MyService.instance = null;
        MyService.activityChanging = false;
        ReflectionHelpers.setStaticField(ExoPlayerHandler.class, "m_exoplayerHandler", null);
        VisualizerHandler.mFFTBytes = null;
        SettingsHandlerAFX.mic = false;
        SettingsHandlerAFX.radioLink = null;
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).logged.clear();
    }

    @After
    public void releasePlayer() {
        if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null)
            ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance().release();
    }

    /** The launcher started, and the playback service it asks for created and started. */
    protected MainMenuActivity launch() {
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        idle(300);
        return menu;
    }

    /** Follows the intent the given activity started, as the system would. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The menu's start button pressed: the visual opens. */
    protected ActivityController<GLActivity> openVisual() {
        click(menu, R.id.startButton);
        return follow(menu, GLActivity.class);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        idle(50);
    }

    /** The GL thread's part: the renderer's surface callbacks, then the given number of frames. */
    protected static AstralRenderer drawFrames(GLActivity visual, int frames) {
        AstralRenderer renderer = ReflectionHelpers.getField(visual, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        for (int i = 0; i < frames; i++)
            renderer.onDrawFrame(null);
        return renderer;
    }

    /** Runs the main looper with the clock advancing, giving the player's threads time too. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles until the condition holds, for at most the given time of real waiting. */
    protected static boolean idleUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    protected static GLSurfaceView surface(GLActivity visual) {
        return (GLSurfaceView) ((android.view.ViewGroup) visual.findViewById(android.R.id.content)).getChildAt(0);
    }
}
