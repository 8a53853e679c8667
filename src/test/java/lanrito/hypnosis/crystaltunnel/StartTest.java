/*
 * Checks what a launch sets up from the stored preferences: the tutorial step and its queue, the
 * paid flag, the background service and the player, and the visual registered as the base
 * activity. Each test writes the app's private preferences before calling launch, so the menu
 * reads them at start.
 */
package lanrito.hypnosis.crystaltunnel;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startResumesTheStoredStepRunsThePlayerAndOpensTheVisual() {
        RuntimeEnvironment.getApplication().getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE)
                .edit().putString("shhhhrrrZ", MainMenuActivity.FTUEStates.SPEED.name()).commit();
        launch();
        assertFalse(MainMenuActivity.paid);
        assertEquals("SPEED", MainMenuActivity.currentFtueState);
        assertSame(MainMenuActivity.FTUEStates.SPEED, MainMenuActivity.statesQueue.peek());
        // The queue is expected to hold SPEED through END_TUTORIAL: SPEED, EXTERNAL, SETTINGS,
        // PAID and END_TUTORIAL, five in all.
        assertEquals(5, MainMenuActivity.statesQueue.size());
        assertNotNull(MyService.instance);
        assertNotNull(ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance());
        GLActivity visual = openVisual().get();
        assertSame(visual, MainMenuActivity.g_BaseActivity);
    }

    @Test
    public void aStoredPurchaseIsReadAsPaidAndANewUserStartsTheTutorial() {
        launch();
        assertEquals("TOUCHSCREEN_TUTORIAL", MainMenuActivity.currentFtueState);
        // A new user has no stored step, so the queue holds every FTUEStates value from the first
        // one.
        assertEquals(MainMenuActivity.FTUEStates.values().length, MainMenuActivity.statesQueue.size());

        RuntimeEnvironment.getApplication().getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE)
                .edit().putBoolean("PREFERENCE_PAID", true).commit();
        // A second launch in the same test re-reads the stored purchase, so the paid flag is taken
        // from preferences at each start.
        launch();
        assertTrue(MainMenuActivity.paid);
    }
}
