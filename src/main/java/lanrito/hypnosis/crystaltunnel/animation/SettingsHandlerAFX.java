package lanrito.hypnosis.crystaltunnel.animation;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;

/**
 * Holds the app's settings in static fields, so every screen and the renderer read the same
 * values. The instances only know the context to read the preferences from. The tunnel, gyroscope
 * and microphone settings live in the default SharedPreferences, written by the preference
 * screens; the radio channel lives in "crystaltunnels_inthahood", written by RadioFragment.
 */
public class SettingsHandlerAFX {

    // Keys of the default SharedPreferences. The preference XMLs use the same strings.
    private static final String KEY_SPEED = "ct_speed";
    private static final String KEY_TEXTURE = "ct_texture";
    private static final String KEY_BACKGROUND = "ct_background";
    private static final String KEY_COLORS = "ct_colors";
    private static final String KEY_SMOOTH = "ct_smooth";
    private static final String KEY_TRANSPARENCY = "ct_transparency";
    private static final String KEY_GYRO = "gyro_steering";
    private static final String KEY_MIC = "mic_in_the_hood";
    private static final String KEY_MICSENS = "mic_sensitivity";
    private static final String KEY_STATION_SERVER = "station_server";
    // Key of the "crystaltunnels_inthahood" preferences, written by RadioFragment.startRadio.
    private static final String KEY_CHANNEL = "channelint";

    // Defaults: a round tunnel moving at a medium pace, every segment with its own texture.
    private static final float DEFAULT_SPEED = 6.0f;
    private static final int DEFAULT_TEXTURE = 99;
    private static final int DEFAULT_BACKGROUND = 0;
    private static final int DEFAULT_COLORS = 0;
    private static final int DEFAULT_SMOOTH = 0;
    private static final int DEFAULT_TRANSPARENCY = 20;
    private static final float DEFAULT_MICSENS = 10.0f;
    private static final int DEFAULT_CHANNEL = 0;

    /**
     * Which screen is in front: 1 GLActivity, 3 radio, 6 tunnel settings, 7 playlist, 9 gyroscope
     * settings, 11 microphone settings. 0 means none, and MusicHandlerRadio then resumes nothing.
     */
    public static int currentActivity = 0;

    public static boolean musicAllowed = true;
    public static boolean mic = false;
    /**
     * Set when valuesOnChange sees a new sensitivity; GLActivity.onResume recalibrates and clears
     * it.
     */
    public static boolean micsensChange = false;
    public static boolean cast = false;
    /**
     * Scales the mic normalizers in ColorVisualizerMorphs.initnormalizers; larger is more
     * sensitive.
     */
    public static float micsens = DEFAULT_MICSENS;

    public static int channel = DEFAULT_CHANNEL;
    /**
     * Stream address of the current channel: the station server address followed by the channel
     * number.
     */
    public static String radioLink;

    public static int smooth = DEFAULT_SMOOTH;
    /**
     * 0..20 binds that texture to every segment; 99 gives each segment its own.
     */
    public static int texture_CT = DEFAULT_TEXTURE;
    public static int background_ct = DEFAULT_BACKGROUND;
    public static int mcolors_ct = DEFAULT_COLORS;
    public static int textureDetail_ct = DEFAULT_TRANSPARENCY;
    public static float speedIncr_ct = DEFAULT_SPEED;

    private final Context context;
    private final boolean radio;

    /**
     * radio is true for the radio screens; only then does valuesOnCreate load the stored channel.
     */
    public SettingsHandlerAFX(Context context, boolean radio) {
        this.context = context;
        this.radio = radio;
    }

    /**
     * Loads every setting from the preferences; the radio channel only for a handler built with
     * radio set.
     */
    public void valuesOnCreate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        readTunnelSettings(prefs);
        GLActivity.enableGyroscope = prefs.getBoolean(KEY_GYRO, false);
        mic = prefs.getBoolean(KEY_MIC, false);
        micsens = readMicsens(prefs);

        if (radio) {
            SharedPreferences radioPrefs = context.getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE);
            channel = radioPrefs.getInt(KEY_CHANNEL, DEFAULT_CHANNEL);
            radioLink = stationServer(prefs) + channel;
        }
    }

    /**
     * For the gyroscope and microphone screens. A sensitivity different from the current one sets
     * micsensChange.
     */
    public void valuesOnChange(SharedPreferences sharedPreferences) {
        GLActivity.enableGyroscope = sharedPreferences.getBoolean(KEY_GYRO, false);
        mic = sharedPreferences.getBoolean(KEY_MIC, false);
        float newMicsens = readMicsens(sharedPreferences);
        if (newMicsens != micsens) {
            micsens = newMicsens;
            micsensChange = true;
        }
    }

    /**
     * For the tunnel settings screen.
     */
    public void onChangeCT(SharedPreferences sharedPreferences) {
        readTunnelSettings(sharedPreferences);
    }

    /**
     * Switches the radio to the given channel and, when the radio handler exists, starts it.
     * Nothing is stored here; RadioFragment.startRadio saves the channel afterwards.
     */
    public void setchannel(int channel) {
        SettingsHandlerAFX.channel = channel;
        radioLink = stationServer(PreferenceManager.getDefaultSharedPreferences(context)) + channel;
        if (MainMenuActivity.musicHandlerRadio != null)
            MainMenuActivity.musicHandlerRadio.changeChannel();
    }

    private void readTunnelSettings(SharedPreferences prefs) {
        speedIncr_ct = Float.parseFloat(prefs.getString(KEY_SPEED, String.valueOf(DEFAULT_SPEED)));
        texture_CT = Integer.parseInt(prefs.getString(KEY_TEXTURE, String.valueOf(DEFAULT_TEXTURE)));
        background_ct = Integer.parseInt(prefs.getString(KEY_BACKGROUND, String.valueOf(DEFAULT_BACKGROUND)));
        mcolors_ct = Integer.parseInt(prefs.getString(KEY_COLORS, String.valueOf(DEFAULT_COLORS)));
        smooth = Integer.parseInt(prefs.getString(KEY_SMOOTH, String.valueOf(DEFAULT_SMOOTH)));
        textureDetail_ct = prefs.getInt(KEY_TRANSPARENCY, DEFAULT_TRANSPARENCY);
    }

    private static float readMicsens(SharedPreferences prefs) {
        return Float.parseFloat(prefs.getString(KEY_MICSENS, String.valueOf(DEFAULT_MICSENS)));
    }

    /**
     * The station server's address, a setting; the channel number follows it as the path.
     */
    private String stationServer(SharedPreferences prefs) {
        return prefs.getString(KEY_STATION_SERVER, context.getString(R.string.station_server));
    }
}
