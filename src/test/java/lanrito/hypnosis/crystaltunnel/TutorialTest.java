/*
 * Walks an unpaid user through each tutorial step and checks the step's state, its stored copy and
 * the one hint view on screen. Steps that wait on a timer are advanced with idle, and the
 * milliseconds used mark each step's length. The radio and settings steps are driven by opening
 * those screens through open and backTo, which replay the activity lifecycle in system order.
 * assertStep and assertEnded hold the checks shared by all tests, and the "Completed tutorial"
 * analytics event must appear exactly once.
 */
package lanrito.hypnosis.crystaltunnel;

import android.app.Activity;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.LiveWallpaperSettings;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

import static lanrito.hypnosis.crystaltunnel.VisualTest.overlay;
import static lanrito.hypnosis.crystaltunnel.VisualTest.prefs;
import static lanrito.hypnosis.crystaltunnel.VisualTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The first-run tutorial of an unpaid user, step by step in the order of FTUEStates. */
public class TutorialTest extends AppTestBase {
    /**
     * One hint view per step that shows a hint, in step order; RADIO_ACTIVITY reuses radioTut, and
     * assertStep requires exactly the given one visible.
     */
    private static final int[] HINTS = {R.id.touchtutorialView, R.id.radioTut, R.id.filetutor, R.id.speedtut,
            R.id.externaltut, R.id.settut, R.id.paidtut};

    /**
     * The static settingsStarted flag is cleared before each test so whatever an earlier test left
     * there cannot hold back a step.
     */
    @Before
    public void settingsNotOpen() {
        ReflectionHelpers.setStaticField(LiveWallpaperSettings.class, "settingsStarted", false);
    }

    @Test
    public void aNewUserIsLedThroughEveryStepAndARestartResumesTheStoredOne() {
        launch();
        ActivityController<GLActivity> first = openVisual();
        assertStep(first.get(), "TOUCHSCREEN_TUTORIAL", R.id.touchtutorialView);
        // During the first step the radio button is hidden, so the tutorial controls which
        // controls are reachable.
        assertEquals(View.GONE, first.get().findViewById(R.id.imageButtonRadio).getVisibility());
        tap(first.get());
        assertStep(first.get(), "RADIO_TUTORIAL", R.id.radioTut);
        // The first visual is destroyed before the second launch, so the restart reads the step
        // from preferences, not from a live activity.
        first.pause().stop().destroy();

        launch();
        ActivityController<GLActivity> controller = openVisual();
        GLActivity visual = controller.get();
        assertStep(visual, "RADIO_TUTORIAL", R.id.radioTut);
        // Opening the radio moves the state to RADIO_ACTIVITY; coming back moves it on to
        // FILE_PLAYING.
        ActivityController<RadioFragmentActivity> radio = open(controller, R.id.imageButtonRadio, RadioFragmentActivity.class);
        assertEquals("RADIO_ACTIVITY", MainMenuActivity.currentFtueState);
        backTo(controller, radio);
        assertStep(visual, "FILE_PLAYING", R.id.filetutor);
        // The timed steps chain: FILE_PLAYING 4.5 s, SPEED 4 s, EXTERNAL 9 s, SETTINGS 5 s and
        // PAID 5.5 s, 28 s in all.
        idle(4500);
        assertStep(visual, "SPEED", R.id.speedtut);
        assertTrue(visual.findViewById(R.id.imageButtonPlus).isEnabled());
        idle(4000);
        assertStep(visual, "EXTERNAL", R.id.externaltut);
        idle(9000);
        assertStep(visual, "SETTINGS", R.id.settut);
        assertTrue(visual.findViewById(R.id.imgBtnSettings).isEnabled());
        idle(5000);
        assertStep(visual, "PAID", R.id.paidtut);
        idle(5500);
        assertEnded(visual);

        // After the end a tap shows the overlay, which hides on its own 5 s later like a normal
        // session.
        tap(visual);
        assertEquals(View.VISIBLE, overlay(visual).getVisibility());
        idle(5000);
        assertEquals(View.GONE, overlay(visual).getVisibility());
    }

    @Test
    public void atAnUnfinishedStepTheOverlayStaysUpAndATapNeitherHidesItNorAdvances() {
        prefs().edit().putString("shhhhrrrZ", "RADIO_TUTORIAL").commit();
        launch();
        GLActivity visual = openVisual().get();
        // Six seconds is longer than any timed step except EXTERNAL, yet RADIO_TUTORIAL must hold,
        // since it waits for the radio to be opened.
        idle(6000);
        assertStep(visual, "RADIO_TUTORIAL", R.id.radioTut);
        tap(visual);
        idle(6000);
        assertStep(visual, "RADIO_TUTORIAL", R.id.radioTut);
    }

    @Test
    public void onlyTheRadioStepsAdvanceAndStartingTheRadioThenBackAdvancesOnce() {
        prefs().edit().putString("shhhhrrrZ", "RADIO_ACTIVITY").commit();
        launch();
        ActivityController<GLActivity> controller = openVisual();
        assertStep(controller.get(), "RADIO_ACTIVITY", R.id.radioTut);
        ActivityController<RadioFragmentActivity> radio = open(controller, R.id.imageButtonRadio, RadioFragmentActivity.class);
        assertEquals("RADIO_ACTIVITY", MainMenuActivity.currentFtueState);
        // Pressing the radio's fab, which begins playback, is the action that advances
        // RADIO_ACTIVITY to FILE_PLAYING.
        click(radio.get(), R.id.fab);
        assertEquals("FILE_PLAYING", MainMenuActivity.currentFtueState);
        backTo(controller, radio);
        // Going back after the fab leaves FILE_PLAYING in place, so the step advances once and not
        // again on return.
        assertStep(controller.get(), "FILE_PLAYING", R.id.filetutor);
    }

    @Test
    public void settingsOpenedAtTheSettingsStepHoldThePaidStepUntilBackThenItRunsOnce() {
        prefs().edit().putString("shhhhrrrZ", "SETTINGS").commit();
        launch();
        ActivityController<GLActivity> controller = openVisual();
        GLActivity visual = controller.get();
        assertStep(visual, "SETTINGS", R.id.settut);
        // A quick look: back within the step's 5 s, the step is shown anew and runs its timer once.
        ActivityController<LiveWallpaperSettings> settings = open(controller, R.id.imgBtnSettings, LiveWallpaperSettings.class);
        idle(1000);
        backTo(controller, settings);
        idle(1000);
        // Open past the paid step's 5.5 s: it waits for the user to come back.
        settings = open(controller, R.id.imgBtnSettings, LiveWallpaperSettings.class);
        // 12 s covers SETTINGS' 5 s plus PAID's 5.5 s, yet the state must stop at PAID while the
        // settings screen is open.
        idle(12000);
        assertEquals("PAID", MainMenuActivity.currentFtueState);
        backTo(controller, settings);
        assertStep(visual, "PAID", R.id.paidtut);
        idle(5500);
        assertEnded(visual);
    }

    private static void assertStep(GLActivity visual, String state, int hint) {
        assertEquals(state, MainMenuActivity.currentFtueState);
        // peek is expected to return the current step, so an empty queue would throw
        // NullPointerException here.
        assertEquals(state, MainMenuActivity.statesQueue.peek().name());
        // The default for the stored step is TOUCHSCREEN_TUTORIAL, so for the first step a missing
        // preference passes as well.
        assertEquals(state, prefs().getString("shhhhrrrZ", "TOUCHSCREEN_TUTORIAL"));
        assertEquals(View.VISIBLE, overlay(visual).getVisibility());
        // The resource entry name is the assertion message, so a failure names the hint view that
        // is shown or hidden wrongly.
        for (int id : HINTS)
            assertEquals(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
                    id == hint, visual.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** The tutorial completed once: every control back and usable, the overlay hidden. */
    private static void assertEnded(GLActivity visual) {
        assertEquals("END_TUTORIAL", MainMenuActivity.currentFtueState);
        assertEquals(MainMenuActivity.FTUEStates.END_TUTORIAL, MainMenuActivity.statesQueue.peek());
        assertEquals("END_TUTORIAL", prefs().getString("shhhhrrrZ", null));
        assertEquals(View.GONE, overlay(visual).getVisibility());
        for (int id : HINTS)
            assertNotEquals(View.VISIBLE, visual.findViewById(id).getVisibility());
        // Every control the tutorial hid or disabled must be shown and enabled again once it ends.
        for (int id : new int[]{R.id.imgBtnBack, R.id.imgBtnSettings, R.id.imageButtonPlus, R.id.imageButtonRadio, R.id.checkBox}) {
            assertEquals(View.VISIBLE, visual.findViewById(id).getVisibility());
            assertTrue(visual.findViewById(id).isEnabled());
        }
        long completed = FirebaseAnalytics.getInstance(visual).logged.stream()
                .filter(b -> "Completed tutorial".equals(b.getString("message"))).count();
        // Counting logged events catches a step that ran its end twice, as a settings visit could
        // cause.
        assertEquals(1, completed);
    }

    /** The given button pressed on the visual: the screen it opens comes in front of it. */
    private <T extends Activity> ActivityController<T> open(ActivityController<GLActivity> visual, int button, Class<T> type) {
        // The button must already be enabled, since a disabled one would not open its screen and
        // follow would fail.
        assertTrue(visual.get().findViewById(button).isEnabled());
        click(visual.get(), button);
        visual.pause();
        ActivityController<T> next = follow(visual.get(), type);
        visual.stop();
        return next;
    }

    /** Back from the given screen to the visual, in the order the system runs it. */
    private static void backTo(ActivityController<GLActivity> visual, ActivityController<? extends Activity> from) {
        // Unlike SettingsTest's back, finishing is not asserted and no idle runs, so timers stay
        // where the test's own idle calls put them.
        from.get().onBackPressed();
        from.pause();
        visual.restart().resume();
        from.stop().destroy();
    }
}
