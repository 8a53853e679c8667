/*
 * Checks that an unpaid install keeps its settings, microphone and gyroscope screens locked. A
 * purchase attempt with no billing service to reach stores "not paid", and the watch-ad entry only
 * shows a toast. Each test writes the tutorial state, launches the menu and opens the visual
 * through launchUnpaid().
 */
package lanrito.hypnosis.crystaltunnel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.GyroSettings;
import lanrito.hypnosis.crystaltunnel.contexts.LiveWallpaperSettings;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MicActivity;
import lanrito.hypnosis.crystaltunnel.fragments.PrefsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PurchaseTest extends AppTestBase {

    @Test
    public void buyingWithoutPlayLeavesTheAppUnpaidAndTheSettingsGreyed() {
        GLActivity visual = launchUnpaid();
        click(visual, R.id.imgBtnSettings);
        follow(visual, LiveWallpaperSettings.class);
        // pref() reads the fragment of the screen follow() just set up, so that screen must exist
        // before this call.
        pref("purchaseApp").performClick();
        // the billing client has no Play to talk to: the answer is "not bought", stored as such
        assertTrue(idleUntil(() -> app().contains("PREFERENCE_PAID"), 5000));
        idle(1000); // and whatever the client's connection attempt reports later
        assertFalse(MainMenuActivity.paid);
        assertFalse(app().getBoolean("PREFERENCE_PAID", false));
        assertFalse(pref("ct_speed").isEnabled());
    }

    @Test
    public void unpaidScreensAreLockedOfferTheUnlocksAndAnAdThatNeverLoadsOnlyToasts() {
        GLActivity visual = launchUnpaid();
        // Each row lists the visual's button, the screen it opens and the keys that must be absent
        // or disabled on that screen.
        Object[][] screens = {
                {R.id.imgBtnSettings, LiveWallpaperSettings.class, new String[]{"ct_speed", "ct_texture", "ct_background", "ct_colors", "ct_smooth", "ct_transparency"}},
                {R.id.imageButton10, MicActivity.class, new String[]{"switch_preference_m1", "mic_sensitivity"}},
                {R.id.imageButton, GyroSettings.class, new String[]{"gyro_steering"}}};
        for (Object[] screen : screens) {
            click(visual, (Integer) screen[0]);
            @SuppressWarnings("unchecked")
            Activity locked = follow(visual, (Class<? extends Activity>) screen[1]).get();
            String name = locked.getClass().getSimpleName();
            for (String key : (String[]) screen[2]) {
                Preference entry = pref(key);
                // A null entry passes, because a key the screen lacks offers nothing to change.
                assertTrue(name + " " + key, entry == null || !entry.isEnabled());
            }
            assertNotNull(name, pref("purchaseApp"));
            Preference watchAd = pref("watchAd");
            assertNotNull(name, watchAd);
            // Counting toasts before the tap proves that exactly one new toast, with the
            // R.string.claggc text, comes from it.
            int toasts = ShadowToast.shownToastCount();
            watchAd.performClick();
            idle(500);
            assertEquals(name, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.claggc), ShadowToast.getTextOfLatestToast());
            // None of the unlock flags, paid included, may change.
            assertFalse(name, MainMenuActivity.adMC || MainMenuActivity.adMic || MainMenuActivity.adGyro || MainMenuActivity.paid);
            // Back returns to the visual, whose buttons the next row clicks.
            locked.onBackPressed();
        }
    }

    /** An unpaid install past its first-run tutorial, with the visual open. */
    private GLActivity launchUnpaid() {
        // Written before launch(), so the menu starts past the tutorial.
        app().edit().putString("shhhhrrrZ", "END_TUTORIAL").commit();
        launch();
        return openVisual().get();
    }

    private static SharedPreferences app() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE);
    }

    private static Preference pref(String key) {
        // Reads the static PrefsFragment.m_currentInstance, so it sees whichever settings screen
        // last set that field; findPreference gives null for a key the screen lacks.
        return PrefsFragment.m_currentInstance.findPreference(key);
    }
}
