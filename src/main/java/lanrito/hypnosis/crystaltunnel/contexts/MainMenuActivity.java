package lanrito.hypnosis.crystaltunnel.contexts;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayDeque;
import java.util.Queue;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;

/**
 * The launcher. It holds the state the other screens share: the purchase and ad unlocks, the
 * first-run tutorial step, the player's handler and the settings file's editor.
 */
public class MainMenuActivity extends InAppActivity {

    /**
     * The tutorial steps in the order GLActivity and RadioFragmentActivity advance through them.
     */
    public enum FTUEStates { TOUCHSCREEN_TUTORIAL, RADIO_TUTORIAL, RADIO_ACTIVITY, FILE_PLAYING, SPEED, EXTERNAL, SETTINGS, PAID, END_TUTORIAL }

    public static boolean paid, adMic, adGyro, adMC, freeCountry, visualStarted, enableMusic;
    public static int type;
    public static IBaseActivity g_BaseActivity;
    public static MusicHandlerRadio musicHandlerRadio;
    public static AudioManager audiomanager;
    public static String currentFtueState;
    /**
     * The current step and each later one, so its head is always the current step.
     */
    public static Queue<FTUEStates> statesQueue;
    public static SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g_BaseActivity = this;
        SharedPreferences settings = getSharedPreferences("crystaltunnels_inthahood", MODE_PRIVATE);
        editor = settings.edit();
        paid = settings.getBoolean("PREFERENCE_PAID", false);
        currentFtueState = settings.getString("shhhhrrrZ", FTUEStates.TOUCHSCREEN_TUTORIAL.name());
        statesQueue = new ArrayDeque<>();
        for (FTUEStates state : FTUEStates.values()) {
            if (state.ordinal() >= FTUEStates.valueOf(currentFtueState).ordinal())
                statesQueue.add(state);
        }
        // Type 1 is this app's own visual; the other types belong to wallpaper variants.
        type = 1;
        enableMusic = true;
        freeCountry = true;
        audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SettingsHandlerAFX.musicAllowed = granted(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!SettingsHandlerAFX.musicAllowed || !granted(Manifest.permission.RECORD_AUDIO))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

        musicHandlerRadio = MusicHandlerRadio.getMusicHandlerRadio(this);
        new SettingsHandlerAFX(this, true).valuesOnCreate();
        startService(new Intent(this, MyService.class));
        musicHandlerRadio.initializeFromMain();

        setContentView(R.layout.main_menu);
        findViewById(R.id.startButton).setOnClickListener(v -> startActivity(new Intent(this, GLActivity.class)));
    }

    private boolean granted(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SettingsHandlerAFX.musicAllowed = granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Back from the visual, the songs it scanned stay; opening it again does not scan anew.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        visualStarted = MusicHandlerRadio.songsList != null;
    }
}
