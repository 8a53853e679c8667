/*
 * Exercises the tunnel visual of a user marked as paid: per-frame movement and colour change, the
 * speed buttons, showing and hiding the control overlay, and the stored fullscreen choice. Tests
 * read private fields of the current CrystalTunnelsOpenGL2 through reflection and measure each
 * frame's move of cz. prefs, overlay and tap are package-visible and also used by TutorialTest.
 */
package lanrito.hypnosis.crystaltunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import lanrito.hypnosis.crystaltunnel.animation.AstralRenderer;
import lanrito.hypnosis.crystaltunnel.animation.CrystalTunnelsOpenGL2;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The tunnel visual of a paid user: frames, speed buttons, the control overlay, fullscreen. */
public class VisualTest extends AppTestBase {

    @Before
    public void purchased() {
        // Runs before every test and before its launch, so the app starts paid each time.
        prefs().edit().putBoolean("PREFERENCE_PAID", true).commit();
    }

    @Test
    public void framesMoveAndMorphTheTunnelAndTheControlsSteerIt() {
        launch();
        GLActivity visual = openVisual().get();
        CrystalTunnelsOpenGL2 tunnel = ReflectionHelpers.getStaticField(GLActivity.class, "currentTVisual");
        AstralRenderer renderer = drawFrames(visual, 1);
        float[] bass = ((float[]) ReflectionHelpers.getField(tunnel, "deepBass")).clone();
        float[] colours = ((float[]) ReflectionHelpers.getField(tunnel, "morphedColors")).clone();
        float step = frameStep(renderer, tunnel);
        // Default speed is expected to move cz by 6.0 × 0.8 = 4.8 per frame.
        assertEquals(6.0f * 0.8f, step, 0.01f);
        // With no music playing, the colour changes checked next come from the frame morph, not
        // from sound.
        assertFalse(MainMenuActivity.audiomanager.isMusicActive());
        assertFalse(Arrays.equals(bass, ReflectionHelpers.getField(tunnel, "deepBass")));
        assertFalse(Arrays.equals(colours, ReflectionHelpers.getField(tunnel, "morphedColors")));

        View overlay = overlay(visual);
        assertEquals(View.GONE, overlay.getVisibility());
        tap(visual);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(visual, R.id.imageButtonMinus);
        // After minus the expected speed is 4.8 with loop delay 5; plus then gives 4.8 × 1.3 =
        // 6.24 and loop delay 4.
        assertEquals(6.0f * 0.8f, SettingsHandlerAFX.speedIncr_ct, 1e-4f);
        assertEquals(5.0f, (float) ReflectionHelpers.getField(tunnel, "loopDelay"), 0f);
        assertTrue(frameStep(renderer, tunnel) < step);
        click(visual, R.id.imageButtonPlus);
        assertEquals(6.0f * 0.8f * 1.3f, SettingsHandlerAFX.speedIncr_ct, 1e-4f);
        assertEquals(4.0f, (float) ReflectionHelpers.getField(tunnel, "loopDelay"), 0f);
        List<Bundle> logged = FirebaseAnalytics.getInstance(visual).logged;
        assertEquals("statistics", logged.get(logged.size() - 1).getString("event"));
        assertEquals("Speed up", logged.get(logged.size() - 1).getString("message"));
        click(visual, R.id.checkBox);
        assertTrue(prefs().getBoolean("PREFERENCE_FULL", false));
        // The checkbox press restarts the hide timer: the overlay is still up 4.5 s later and gone
        // by 5.1 s.
        idle(4500);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(600);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void aSecondTapHidesTheOverlayAtOnceAndAButtonPressPutsOffItsHiding() {
        launch();
        GLActivity visual = openVisual().get();
        View overlay = overlay(visual);
        tap(visual);
        // The second tap, on an overlay already shown, hides it at once.
        tap(visual);
        assertEquals(View.GONE, overlay.getVisibility());
        tap(visual);
        idle(3000);
        // Tap at 0 s, plus at 3 s: the overlay is still up at 6 s, past 5 s from the tap, and gone
        // at 8 s, 5 s after the press.
        click(visual, R.id.imageButtonPlus);
        idle(3000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(2000);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void aRestartedVisualDrawsTheSameTunnelOnItsNewSurface() {
        launch();
        ActivityController<GLActivity> controller = openVisual();
        CrystalTunnelsOpenGL2 tunnel = ReflectionHelpers.getStaticField(GLActivity.class, "currentTVisual");
        AstralRenderer before = drawFrames(controller.get(), 3);
        float cz = ReflectionHelpers.getField(tunnel, "cz");
        controller.pause().stop().restart().resume();
        // Zero frames drawn still gives the renderer of the new surface, which must differ from
        // the old one.
        AstralRenderer after = drawFrames(controller.get(), 0);
        assertNotSame(before, after);
        // cz is unchanged by the restart, so the tunnel carries on where it stopped rather than
        // starting over.
        assertEquals(cz, (float) ReflectionHelpers.getField(tunnel, "cz"), 0f);
        assertEquals(6.0f * 0.8f, frameStep(after, tunnel), 0.01f);
    }

    @Test
    public void theTunnelLoopsBackToItsStartInsteadOfRunningOut() {
        launch();
        GLActivity visual = openVisual().get();
        CrystalTunnelsOpenGL2 tunnel = ReflectionHelpers.getStaticField(GLActivity.class, "currentTVisual");
        AstralRenderer renderer = drawFrames(visual, 1);
        for (int i = 0; i < 10; i++)
            click(visual, R.id.imageButtonPlus);
        float last = ReflectionHelpers.getField(tunnel, "cz");
        for (int frame = 0; frame < 10000; frame++) {
            renderer.onDrawFrame(null);
            float cz = ReflectionHelpers.getField(tunnel, "cz");
            // cz stays at or below -4000; the first frame where it drops must land exactly on
            // -85000.
            assertTrue(cz <= -4000.0f);
            if (cz < last) {
                assertEquals(-85000.0f, cz, 0f);
                return;
            }
            last = cz;
        }
        // The 10000-frame cap turns a tunnel that never loops into a failure instead of an endless
        // test.
        throw new AssertionError("the tunnel never looped, cz " + last);
    }

    @Test
    public void theStoredFullscreenChoiceComesBackCheckedAndUncheckingStoresIt() {
        launch();
        ActivityController<GLActivity> first = openVisual();
        tap(first.get());
        click(first.get(), R.id.checkBox);
        first.pause().stop().destroy();

        // The second visual is opened without a new launch, so the checked state must come from
        // the stored preference.
        GLActivity visual = openVisual().get();
        CheckBox fullscreen = visual.findViewById(R.id.checkBox);
        assertTrue(fullscreen.isChecked());
        tap(visual);
        click(visual, R.id.checkBox);
        assertFalse(fullscreen.isChecked());
        assertFalse(prefs().getBoolean("PREFERENCE_FULL", true));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE);
    }

    /** The control overlay that GLActivity stacks over the GL surface. */
    static View overlay(GLActivity visual) {
        // The back button's parent is taken as the overlay, so this depends on imgBtnBack sitting
        // directly in that layout.
        return (View) visual.findViewById(R.id.imgBtnBack).getParent();
    }

    /** A finger put down on the GL surface. */
    static void tap(GLActivity visual) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (320, 180), and the surface must report it consumed;
        // recycle returns the event to the pool.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 180, 0);
        assertTrue(surface(visual).dispatchTouchEvent(down));
        down.recycle();
    }

    /** How far one frame moves the tunnel; a frame that loops it back is left out. */
    private static float frameStep(AstralRenderer renderer, CrystalTunnelsOpenGL2 tunnel) {
        float before = ReflectionHelpers.getField(tunnel, "cz");
        renderer.onDrawFrame(null);
        float after = ReflectionHelpers.getField(tunnel, "cz");
        // Any frame where cz decreases is a loop-back and is skipped by measuring the next frame;
        // unlike czStep, this does not need the exact -85000 value.
        return after < before ? frameStep(renderer, tunnel) : after - before;
    }
}
