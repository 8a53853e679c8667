/*
 * Drives the settings screens that open from the tunnel visual, and checks that each choice
 * reaches the rendered tunnel, the microphone, the gyroscope steering or the analytics log. Each
 * test launches the app past its tutorial, opens a visual, presses one of its buttons to open a
 * settings screen and changes preferences through the fragment held in
 * PrefsFragment.m_currentInstance. It then goes back and draws frames. The helpers open and back
 * replay the activity lifecycle in the system's order: the visual pauses before the new screen
 * appears and resumes before that screen stops. Effects are read from static fields of
 * SettingsHandlerAFX and GLActivity and, through reflection, from private fields of the current
 * CrystalTunnelsOpenGL2.
 */
package lanrito.hypnosis.crystaltunnel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import lanrito.hypnosis.crystaltunnel.animation.AstralRenderer;
import lanrito.hypnosis.crystaltunnel.animation.CrystalTunnelsOpenGL2;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.GyroSettings;
import lanrito.hypnosis.crystaltunnel.contexts.LiveWallpaperSettings;
import lanrito.hypnosis.crystaltunnel.contexts.MicActivity;
import lanrito.hypnosis.crystaltunnel.fragments.PrefsFragment;
import lanrito.hypnosis.crystaltunnel.musicvisualization.ColorVisualizerMorphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Runs after every test so a tone source set by one test cannot feed the recorder of the next.
     */
    @After
    public void silence() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void tunnelSettingsChangedOnTheScreenAreWhatTheNextFrameUses() {
        launch(true);
        ActivityController<GLActivity> visual = openVisual();
        ActivityController<LiveWallpaperSettings> settings = open(visual, R.id.imgBtnSettings, LiveWallpaperSettings.class);
        // Each pick goes through choose, which asks the change listener before storing, as a tap
        // on a list entry would.
        choose("ct_speed", "20");
        choose("ct_texture", "4");
        choose("ct_background", "2");
        choose("ct_colors", "3");
        choose("ct_smooth", "1");
        SeekBarPreference transparency = pref("ct_transparency");
        // A SeekBarPreference offers no click path here, so the listener is called by hand and the
        // value stored only once it accepts 30.
        assertTrue(transparency.callChangeListener(30));
        transparency.setValue(30);
        back(settings, visual);

        // The frame is drawn after returning, so the assertions below read what the renderer took
        // up on resume rather than what the screen wrote.
        AstralRenderer renderer = drawFrames(visual.get(), 1);
        assertEquals(20f, SettingsHandlerAFX.speedIncr_ct, 0f);
        assertEquals(4, SettingsHandlerAFX.texture_CT);
        assertEquals(2, SettingsHandlerAFX.background_ct);
        assertEquals(3, SettingsHandlerAFX.mcolors_ct);
        assertEquals(1, SettingsHandlerAFX.smooth);
        assertEquals(30, SettingsHandlerAFX.textureDetail_ct);
        // czStep measures one frame's move of cz; with speed 20 the test expects 20 × 0.8 = 16 per
        // frame, within 0.02.
        assertEquals(20f * 0.8f, czStep(renderer), 0.02f);
        // the translucent pass, drawn last, carries the chosen transparency in every vertex's alpha
        float[] colors = ReflectionHelpers.getField(tunnel(), "morphedColors");
        // Both the first vertex's alpha (index 3) and the last one are checked, so the whole
        // colour array must carry 30 × 0.029 = 0.87.
        assertEquals(30 * 0.029f, colors[3], 1e-6f);
        assertEquals(30 * 0.029f, colors[colors.length - 1], 1e-6f);
    }

    @Test
    public void theMicSwitchTurnsTheMicOnAndItsSoundColoursTheTunnel() {
        launch(true);
        ActivityController<GLActivity> visual = openVisual();
        ActivityController<MicActivity> mic = open(visual, R.id.imageButton10, MicActivity.class);
        SwitchPreference micSwitch = pref("switch_preference_m1");
        // performClick toggles the switch as a tap would, so the listener, the stored flag and the
        // title and summary all update together.
        micSwitch.performClick();
        assertTrue(micSwitch.isChecked());
        assertTrue(SettingsHandlerAFX.mic);
        assertTrue(defaults().getBoolean("mic_in_the_hood", false));
        assertEquals(string(R.string.mic3), micSwitch.getTitle().toString());
        assertEquals(string(R.string.mic4), micSwitch.getSummary().toString());
        back(mic, visual);

        // A zero-amplitude tone gives the recorder real reads of silence, so bands take a baseline
        // value instead of staying unread.
        Tone tone = new Tone(0);
        ShadowAudioRecord.setSource(tone);
        AstralRenderer renderer = drawFrames(visual.get(), 2);
        ColorVisualizerMorphs colours = ReflectionHelpers.getField(tunnel(), "colorVisualizer");
        // The silent band levels are cloned because getRms may hand back the array that later
        // frames overwrite.
        float[] silentBands = colours.getRms().clone();
        // At least one read proves the frames are pulling samples from the recorder while the mic
        // is on.
        assertTrue(tone.reads > 0);
        // in silence neighbouring bands get nearly the same colour
        assertTrue(apart(colours.deepBass, colours.lightBass) < 0.03f);
        // The amplitude field is read on every call, so raising it here makes the next frame's
        // samples loud without a new source.
        tone.amplitude = 30000;
        renderer.onDrawFrame(null);
        // 1 kHz at 11025 Hz over 240 samples lies between FFT bins 21 and 22, in the band of bins 10..35
        assertTrue(Arrays.toString(colours.getRms()), colours.getRms()[2] > 20 * silentBands[2]);
        assertTrue(apart(colours.deepBass, colours.lightBass) > 0.05f);
    }

    @Test
    public void aSensitivityChangeRecalibratesOnReturnAndTurningTheMicOffTakesItOutOfTheColours() {
        // commit is synchronous, so the switch is already stored as on when the app launches and
        // reads it.
        defaults().edit().putBoolean("mic_in_the_hood", true).commit(); // switched on in an earlier session
        launch(true);
        Tone tone = new Tone(16000);
        ShadowAudioRecord.setSource(tone);
        click(menu, R.id.startButton);
        // The visual is only created here, not started, so the recorder opened on create can be
        // captured before resume replaces it.
        ActivityController<GLActivity> visual = Robolectric.buildActivity(GLActivity.class, shadowOf(menu).getNextStartedActivity()).create();
        AudioRecord opened = ReflectionHelpers.getField(visual.get(), "audioRecord");
        visual.start().postCreate(null).resume().visible();
        // the first resume opens the mic again and lets the recorder opened on create go
        AudioRecord recorder = ReflectionHelpers.getField(visual.get(), "audioRecord");
        // Once an AudioRecord is released it reports STATE_UNINITIALIZED, so this proves the
        // recorder from create was let go after the resume opened a new one.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, opened.getState());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());

        ActivityController<MicActivity> mic = open(visual, R.id.imageButton10, MicActivity.class);
        assertTrue(this.<SwitchPreference>pref("switch_preference_m1").isChecked());
        ListPreference sensitivity = pref("mic_sensitivity");
        // Sensitivity "30" is offered to the listener first, and the listener is expected to set
        // SettingsHandlerAFX.micsensChange.
        assertTrue(sensitivity.callChangeListener("30"));
        sensitivity.setValue("30");
        assertTrue(SettingsHandlerAFX.micsensChange);
        back(mic, visual);
        // Returning to the visual consumes the flag, and the recalibration it asks for is checked
        // on the next lines.
        assertFalse(SettingsHandlerAFX.micsensChange);
        ColorVisualizerMorphs colours = ReflectionHelpers.getField(tunnel(), "colorVisualizer");
        // The first normaliser is expected to be 0.479 × 30 × 0.0007 ≈ 0.010059, so it scales with
        // the chosen sensitivity of 30.
        assertEquals(0.479f * 30 * 0.0007f, colours.getNormalizers()[0], 1e-7f);

        mic = open(visual, R.id.imageButton10, MicActivity.class);
        SwitchPreference micSwitch = pref("switch_preference_m1");
        // The switch was checked on entry, so one click turns the mic off and sets the off title
        // and summary strings.
        micSwitch.performClick();
        assertFalse(micSwitch.isChecked());
        assertFalse(SettingsHandlerAFX.mic);
        assertFalse(defaults().getBoolean("mic_in_the_hood", true));
        assertEquals(string(R.string.mic1), micSwitch.getTitle().toString());
        assertEquals(string(R.string.mic2), micSwitch.getSummary().toString());
        back(mic, visual);
        // The read count is recorded after going back; three more frames must leave it unchanged,
        // so frames stop reading the mic once it is off.
        int reads = tone.reads;
        drawFrames(visual.get(), 3);
        assertEquals(reads, tone.reads);
        visual.pause().stop().destroy();
        // Destroying the visual is expected to release the recorder opened on resume as well.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void gyroSteeringTurnsTheTunnelWithTheDeviceOnlyWhileSwitchedOn() {
        Context app = RuntimeEnvironment.getApplication();
        // The gyroscope feature and a rotation vector sensor are registered before launch, so the
        // visual finds both when it looks for them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        launch(true);
        ActivityController<GLActivity> visual = openVisual();
        ActivityController<GyroSettings> gyro = open(visual, R.id.imageButton, GyroSettings.class);
        SwitchPreference steering = pref("gyro_steering");
        // Switching steering on sets the static GLActivity.enableGyroscope, which the visual reads
        // when it returns.
        steering.performClick();
        assertTrue(GLActivity.enableGyroscope);
        back(gyro, visual);

        // the device tilted 30 degrees about its x axis
        float half = (float) Math.toRadians(15);
        // A rotation vector holds the axis scaled by sin(θ/2), so sin(15°) on x alone describes a
        // 30° turn about x.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{(float) Math.sin(half), 0f, 0f}).setTimestamp(1).build());
        drawFrames(visual.get(), 1);
        assertFalse(Arrays.toString(model()), straight(model()));

        gyro = open(visual, R.id.imageButton, GyroSettings.class);
        pref("gyro_steering").performClick();
        assertFalse(GLActivity.enableGyroscope);
        back(gyro, visual);
        // With steering off, no listener is left on the sensor manager, so the next event reaches
        // nobody.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0f, (float) Math.sin(half), 0f}).setTimestamp(2).build());
        drawFrames(visual.get(), 1);
        // The model matrix must be back to a pure z translation, with the earlier tilt gone and
        // the y tilt ignored.
        assertTrue(Arrays.toString(model()), straight(model()));
    }

    @Test
    public void aUserActionReachesTheAnalytics() {
        launch(true);
        click(openVisual().get(), R.id.imageButtonPlus);
        // The first logged Bundle with message "Speed up" is taken; orElse(null) turns a missing
        // event into the assertNotNull failure below rather than an exception.
        Bundle event = FirebaseAnalytics.getInstance(menu).logged.stream()
                .filter(b -> "Speed up".equals(b.getString("message"))).findFirst().orElse(null);
        assertNotNull(event);
        assertEquals("statistics", event.getString("event"));
    }

    /** Fills the recorder's reads with a 1 kHz sine of the given amplitude (0 is silence). */
    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Both fields are left package-visible so tests can change the amplitude and read the
         * count between frames.
         */
        int amplitude, reads;
        /**
         * The sample index runs on across reads, so consecutive reads continue one sine wave with
         * no phase jump at each buffer edge.
         */
        private long sample;

        Tone(int amplitude) {
            this.amplitude = amplitude;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            reads++;
            // Amplitudes used here, 30000 and 16000, stay below 32767, so the cast to short never
            // wraps.
            for (int i = 0; i < size; i++, sample++)
                data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 1000 * sample / 11025.0));
            return size;
        }
    }

    /** The app as installed, paid or not, past its first-run tutorial. */
    private void launch(boolean paid) {
        // The paid flag and the finished tutorial state are committed before launch, so the menu
        // skips the tutorial and reads the chosen purchase state.
        RuntimeEnvironment.getApplication().getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE).edit()
                .putBoolean("PREFERENCE_PAID", paid).putString("shhhhrrrZ", "END_TUTORIAL").commit();
        launch();
    }

    /** A visual's button pressed: the visual pauses, the screen it starts opens, the visual stops. */
    private <T extends Activity> ActivityController<T> open(ActivityController<GLActivity> visual, int button, Class<T> type) {
        // The order click, pause, follow, stop matches the system: the old screen pauses before
        // the new one shows and stops after it; idle(50) lets posted work run.
        click(visual.get(), button);
        visual.pause();
        ActivityController<T> screen = follow(visual.get(), type);
        visual.stop();
        idle(50);
        return screen;
    }

    /** Back on a screen: it finishes and the visual comes to the front again. */
    private static void back(ActivityController<? extends Activity> screen, ActivityController<GLActivity> visual) {
        // onBackPressed must finish the screen, which is asserted, before the lifecycle steps
        // replay the system's return to the visual.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause();
        // The visual restarts and resumes before the settings screen stops and is destroyed, so
        // anything saved on pause is seen on resume.
        visual.restart().resume();
        screen.stop().destroy();
        idle(50);
    }

    @SuppressWarnings("unchecked")
    private static <P extends Preference> P pref(String key) {
        // The cast is unchecked: asking for the wrong preference type fails with
        // ClassCastException where the result is assigned, and an unknown key gives null.
        return (P) PrefsFragment.m_currentInstance.findPreference(key);
    }

    private static void choose(String key, String value) {
        ListPreference list = pref(key);
        assertTrue(list.isEnabled());
        // Storing only after the listener returns true mirrors how a list preference handles a
        // user pick; a rejected value fails the test instead of being stored.
        assertTrue(list.callChangeListener(value));
        list.setValue(value);
    }

    private static CrystalTunnelsOpenGL2 tunnel() {
        return ReflectionHelpers.getStaticField(GLActivity.class, "currentTVisual");
    }

    private static float[] model() {
        return ReflectionHelpers.getField(tunnel(), "mModelMatrix");
    }

    /** Only moved along z: the rotation part is the identity. */
    private static boolean straight(float[] m) {
        // OpenGL matrices are column-major, so m[col * 4 + row] walks the upper-left 3×3 rotation
        // block; translation at 12–14 is not checked.
        for (int col = 0; col < 3; col++)
            for (int row = 0; row < 3; row++)
                if (Math.abs(m[col * 4 + row] - (col == row ? 1f : 0f)) > 1e-6f) return false;
        return true;
    }

    /** How far one frame moves the tunnel, over a frame that does not wrap it round. */
    private static float czStep(AstralRenderer renderer) {
        float before = ReflectionHelpers.getField(tunnel(), "cz");
        renderer.onDrawFrame(null);
        float after = ReflectionHelpers.getField(tunnel(), "cz");
        // A frame that wraps the tunnel sets cz to -85000 and gives no usable step, so the next
        // frame is measured instead.
        if (after == -85000f)
            return czStep(renderer);
        return after - before;
    }

    /** The largest difference between two colours' channels. */
    private static float apart(float[] a, float[] b) {
        // Only the first three channels are compared, so any alpha at index 3 is ignored.
        return Math.max(Math.abs(a[0] - b[0]), Math.max(Math.abs(a[1] - b[1]), Math.abs(a[2] - b[2])));
    }

    private static SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
