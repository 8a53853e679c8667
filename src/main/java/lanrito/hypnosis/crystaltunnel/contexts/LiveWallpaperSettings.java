/*
 * Shows the Crystal Tunnels settings screen and picks one of four preference XMLs from
 * MainMenuActivity.type and from whether the user is paid or has adMC. It works like GyroSettings:
 * a PrefsFragment in a layout with a generated id, nested screens pushed onto the back stack,
 * purchase and rewarded-ad handlers attached in postPreferenceCreation, and radio pause or resume
 * in onPause and onResume. It also fixes the screen orientation, sets the static settingsStarted
 * flag from currentFtueState, and forwards activity results to the billing handler. While resumed,
 * preference changes go to SettingsHandlerAFX.onChangeCT.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;
import lanrito.hypnosis.crystaltunnel.billing.InappHandler;
import lanrito.hypnosis.crystaltunnel.fragments.PrefsFragment;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

public class LiveWallpaperSettings extends InAppActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PrefsFragment.OnPreferenceCreated {
    private int m_fragmentID;

    private SettingsHandlerAFX settingshandler;

    private boolean backChosen = false;
    /**
     * Static and package-visible; set in onCreate for some unpaid users and cleared only in
     * onBackPressed.
     */
    static boolean settingsStarted = false;
    private RewardedAd mRewardedAd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ftueState = MainMenuActivity.currentFtueState;
        SettingsHandlerAFX.currentActivity = 6;
        // Traced: unpaid with null state gives true, unpaid with SETTINGS or PAID gives true,
        // unpaid with any other state leaves it unchanged, and paid never touches it.
        if(!MainMenuActivity.paid){
            if(ftueState != null) {
                if (ftueState.equals(MainMenuActivity.FTUEStates.SETTINGS.name()) || ftueState.equals(MainMenuActivity.FTUEStates.PAID.name())) {
                    settingsStarted = true;
                }
            }else settingsStarted = true;
        }
        // Portrait when type is 3 or cast is set, landscape otherwise; requested before the layout
        // is built.
        if(MainMenuActivity.type == 3 || SettingsHandlerAFX.cast)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        settingshandler = new SettingsHandlerAFX(this, false);
        settingshandler.valuesOnCreate();
        // The billing handler is created here, unlike in GyroSettings, so it already exists for
        // the purchase click and for onActivityResult.
        if(!MainMenuActivity.paid){
            inappHandler = new InappHandler(this);
            inappHandler.SetPurchaseListener(this);
        }

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_fragmentID = View.generateViewId();
        mainLayout.setId(m_fragmentID);
        setContentView(mainLayout);

        // Type 1 uses the setcrystaltunnels pair and every other type the lw pair; within each,
        // the grey variant goes to unpaid users without adMC.
        if(MainMenuActivity.type == 1) {
            if (!MainMenuActivity.paid && !MainMenuActivity.adMC) {
                getSupportFragmentManager().beginTransaction().replace(m_fragmentID, PrefsFragment.newInstance("Settings -> Crystal Tunnels", R.xml.setcrystaltunnels_grey)).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(m_fragmentID, PrefsFragment.newInstance("Settings -> Crystal Tunnels", R.xml.setcrystaltunnels)).commit();
            }
        }

        else
        {
            if(!MainMenuActivity.paid && !MainMenuActivity.adMC)
                getSupportFragmentManager().beginTransaction().replace(m_fragmentID, PrefsFragment.newInstance("Settings -> Crystal Tunnels", R.xml.setcrystaltunnels_greylw)).commit();
            else
                getSupportFragmentManager().beginTransaction().replace(m_fragmentID, PrefsFragment.newInstance("Settings -> Crystal Tunnels", R.xml.setcrystaltunnelslw)).commit();

        }
        setTitle("Settings -> Crystal Tunnels");

        // Requested for every unpaid user, with no free-country check and even when adMC is
        // already set.
        if(!MainMenuActivity.paid){
            loadVideoAds();
        }


    }
    /**
     * mRewardedAd stays null until onAdLoaded and returns to null on failure; watchAd clicks test
     * it.
     */
    private void loadVideoAds() {

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                    }
                });
    }

    /**
     * Copies the caller's arguments, sets the root key to the tapped screen and pushes it onto the
     * back stack. Note that onBackPressed below finishes the activity rather than popping that
     * stack.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        Log.i("LISTENER", "Preference Start screen");
        // Instantiate the new Fragment
        PrefsFragment fragment = new PrefsFragment();
        Bundle args = new Bundle(caller.requireArguments());
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(m_fragmentID, fragment, pref.getKey()).addToBackStack(null).commit();
        return true;
    }

    /**
     * Reads the fragment built last through static m_currentInstance and returns early if none or
     * no manager exists.
     */
    @Override
    public void postPreferenceCreation() {
        if (PrefsFragment.m_currentInstance == null)
            return;
        PreferenceManager preferenceManager = PrefsFragment.m_currentInstance.getPreferenceManager();
        if(preferenceManager == null){
            return;
        }
                if(!MainMenuActivity.paid ){
                    Preference purchase = preferenceManager.findPreference("purchaseApp");
                    if(purchase != null) {
                        purchase.setOnPreferenceClickListener((Preference preference) -> {
                            // The purchase click does nothing once paid, or when no handler was
                            // created in onCreate.
                            if (!MainMenuActivity.paid && inappHandler != null)
                                inappHandler.purchaseRequest(this);

                            return true;
                        });
                    }
                }
                // The watchAd handler is skipped only when the user is both paid and has adMC.
                if(!MainMenuActivity.paid || !MainMenuActivity.adMC){
                    Preference watch = preferenceManager.findPreference("watchAd");
                    if(watch != null) {
                        watch.setOnPreferenceClickListener((Preference preference) -> {
                            if (mRewardedAd != null) {
                                mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                        // With adMC true, recreate() reruns onCreate, which then
                                        // chooses the non-grey XML for the current type.
                                        MainMenuActivity.adMC = true;
                                        recreate();
                                    }
                                });
                            } else Toast.makeText(getApplicationContext(), R.string.claggc, Toast.LENGTH_SHORT).show();
                            return true;
                        });
                    }
                }

    }




    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Every change while resumed goes to onChangeCT with the whole preference set, whatever
        // the key.
        settingshandler.onChangeCT(sharedPreferences);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooks the purchase listener on destroy while still unpaid.
        if(inappHandler != null & !MainMenuActivity.paid)
            inappHandler.SetPurchaseListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Same radio handling as GyroSettings: resume a PAUSED radio, mark ERROR on
        // IllegalStateException, otherwise clear activityChanging.
        if(!RadioFragmentActivity.radioBackground) {
            if (MainMenuActivity.musicHandlerRadio != null && !GLActivity.pressedPause) {

                if (MusicHandlerRadio.state == MusicHandlerRadio.PAUSED) {
                    if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null) {
                        try {
                            MyService.instance.ResumeExoplayer();

                        } catch (IllegalStateException e) {
                            MusicHandlerRadio.state = MusicHandlerRadio.ERROR;
                        }
                    }
                }else {
                    MyService.activityChanging = false;
                }
            }
            // Reset so a later pause without Back pauses the radio again.
            backChosen = false;
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        if(!RadioFragmentActivity.radioBackground) {
            // A PLAYING radio is paused when hidden unless backChosen is set, so leaving by Back
            // keeps it playing.
            if (!backChosen && MainMenuActivity.musicHandlerRadio != null && !GLActivity.pressedPause) {
                if (MusicHandlerRadio.state == MusicHandlerRadio.PLAYING) {
                    if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null) {
                        try {
                            MyService.instance.PauseExoplayer();

                        } catch (IllegalStateException e) {
                            MusicHandlerRadio.state = MusicHandlerRadio.ERROR;

                        }
                    }
                }
            }
        }

    }
    /**
     * Does not call super: finish() always closes the activity, even with a nested preference
     * screen on the back stack. backChosen is set first so the following onPause skips the radio
     * pause, and settingsStarted is cleared.
     */
    public void onBackPressed(){

        MyService.activityChanging = true;
        settingsStarted = false;
        backChosen = true;
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the billing handler only while unpaid and only once a handler
        // exists.
        if (!MainMenuActivity.paid && inappHandler != null) {
            inappHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

}
