/*
 * Shows a settings screen for gyro options as one PrefsFragment inside a LinearLayout whose id is
 * generated at runtime. It picks the preference XML from the static paid, adGyro and freeCountry
 * flags on MainMenuActivity. Tapping a nested preference screen pushes a new PrefsFragment onto
 * the back stack. Once a fragment reports that its preferences exist, postPreferenceCreation
 * attaches the purchase and rewarded-video click handlers. onResume and onPause register the
 * shared-preference listener and resume or pause radio playback through MyService, and
 * onBackPressed sets backChosen so that leaving by Back skips that pause.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.content.SharedPreferences;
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
import lanrito.hypnosis.crystaltunnel.utilities.StatisticsHandler;

public class GyroSettings extends InAppActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PrefsFragment.OnPreferenceCreated, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Container id made in onCreate; every fragment replace, including nested screens pushed
     * later, targets it, so it must be set before any transaction.
     */
    private int m_fragmentID;
    private SettingsHandlerAFX settingshandler;

    /**
     * Set by onBackPressed to whether the press finished the activity; while true, onPause leaves
     * the radio playing, and onResume resets it when radio is not in background mode.
     */
    private boolean backChosen = false;
    /**
     * Null until the load callback delivers an ad, and set back to null if loading fails; the
     * watchAd click checks it before showing.
     */
    private RewardedAd mRewardedAd;
    StatisticsHandler statisticsHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingshandler = new SettingsHandlerAFX(this, false);
        settingshandler.valuesOnCreate();
        // Records this screen in the static currentActivity value shared through
        // SettingsHandlerAFX.
        SettingsHandlerAFX.currentActivity = 9;
        statisticsHandler = new StatisticsHandler(this);
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A generated id lets FragmentManager find the container without an XML layout.
        m_fragmentID = View.generateViewId();
        mainLayout.setId(m_fragmentID);
        setContentView(mainLayout);
        // Unpaid users who have not earned gyro from an ad get a reduced XML: gyrofreevideo in
        // free countries, otherwise gyrosettingsfree. Paid or ad-rewarded users get gyrosettings.
        if(!MainMenuActivity.paid && !MainMenuActivity.adGyro){
            if(MainMenuActivity.freeCountry){
                getSupportFragmentManager().beginTransaction().replace(m_fragmentID, PrefsFragment.newInstance(R.xml.gyrofreevideo)).commit();
            }else{
                getSupportFragmentManager().beginTransaction().replace(m_fragmentID, PrefsFragment.newInstance(R.xml.gyrosettingsfree)).commit();
            }
        }else{
            getSupportFragmentManager().beginTransaction().replace(m_fragmentID, PrefsFragment.newInstance(R.xml.gyrosettings)).commit();
        }
        // Ads are requested only for unpaid users in free countries, which matches the case where
        // postPreferenceCreation may attach the watchAd handler.
        if(MainMenuActivity.freeCountry & !MainMenuActivity.paid){
            loadVideoAds();
        }

    }

    /**
     * Requests one rewarded ad asynchronously, so a tap before loading completes finds mRewardedAd
     * null and gets a toast instead.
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
     * Copies the caller's arguments, so the new fragment keeps whatever the caller was created
     * with, and sets ARG_PREFERENCE_ROOT to the tapped screen's key. Adding it to the back stack
     * lets Back return to the parent screen, and returning true tells the preference library the
     * navigation was handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        Log.i("LISTENER", "Preference Start screen");
        // Instantiate the new Fragment
        PrefsFragment fragment = new PrefsFragment();
        // requireArguments throws IllegalStateException if the caller fragment has no arguments.
        Bundle args = new Bundle(caller.requireArguments());
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(m_fragmentID, fragment, pref.getKey()).addToBackStack(null).commit();
        return true;
    }

    /**
     * Reached through the static PrefsFragment.m_currentInstance and returns early if no fragment
     * or manager exists yet. For unpaid users it creates a fresh InappHandler with this activity
     * as listener, so purchase results arrive in InAppActivity.onPurchasesUpdated.
     */
    @Override
    public void postPreferenceCreation() {
        if (PrefsFragment.m_currentInstance == null)
            return;
        PreferenceManager preferenceManager = PrefsFragment.m_currentInstance.getPreferenceManager();
        if(preferenceManager == null){
            return;
        }
        if(!MainMenuActivity.paid){
            inappHandler = new InappHandler(this);
            inappHandler.SetPurchaseListener(this);
            // findPreference returns null when the current screen lacks the key, so each lookup is
            // guarded.
            Preference purchase = preferenceManager.findPreference("purchaseApp");
            if(purchase != null) {
                purchase.setOnPreferenceClickListener((Preference preference) -> {
                    // Checks paid again at click time, because the static flag can change after
                    // the listener is attached.
                    if (!MainMenuActivity.paid && inappHandler != null) {
                        inappHandler.purchaseRequest(this);
                        if(statisticsHandler != null) {
                            statisticsHandler.statistics("Buy from Gyro");
                        }
                    }

                    return true;
                });
            }
            // Uses the same condition that chose gyrofreevideo in onCreate.
            if(MainMenuActivity.freeCountry && !MainMenuActivity.paid && !MainMenuActivity.adGyro){
                Preference watch = preferenceManager.findPreference("watchAd");
                if(watch != null) {
                    watch.setOnPreferenceClickListener((Preference preference) -> {
                        // If no ad is loaded, either still loading or failed, a short toast is
                        // shown instead.
                        if (mRewardedAd != null) {
                            if (statisticsHandler != null)
                                statisticsHandler.statistics("Free gyro from video ads -loaded");
                            mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    // Setting adGyro and calling recreate() reruns onCreate, which
                                    // then takes the branch that loads the full gyrosettings XML.
                                    MainMenuActivity.adGyro = true;
                                    if (statisticsHandler != null)
                                        statisticsHandler.statistics("Free gyro from video ads onrewarded");

                                    recreate();
                                }
                            });
                        } else Toast.makeText(getApplicationContext(), R.string.claggc, Toast.LENGTH_SHORT).show();
                        return true;
                    });
                }
            }
        }

    }
    private void showToast(){
        Toast.makeText(this, "Couldn't load ads, check your internet connection.", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs for any key change in default shared preferences while resumed; valuesOnChange gets the
     * whole preference set regardless of key, and every change logs the same statistics event.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        settingshandler.valuesOnChange(sharedPreferences);
        if(statisticsHandler != null)
            statisticsHandler.statistics("Gyro turned on or off");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes made while this activity is
        // paused do not reach it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Skipped when radio plays in the background. Otherwise a PAUSED radio is resumed through
        // MyService, and an IllegalStateException marks the state ERROR; in any other state
        // activityChanging is only cleared.
        if (!RadioFragmentActivity.radioBackground) {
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
            // Reset so that a later pause without Back, such as leaving the app, pauses the radio
            // again.
            backChosen = false;
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        if(!RadioFragmentActivity.radioBackground) {
            // A PLAYING radio is paused when the activity is hidden, unless Back finished it; an
            // IllegalStateException from MyService sets ERROR.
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
     * activityChanging is true during super.onBackPressed. Afterwards it stays true only if the
     * press finished the activity; for example, popping a nested preference screen leaves
     * isFinishing false, so both flags end up false.
     */
    public void onBackPressed(){

        MyService.activityChanging = true;
        super.onBackPressed();
        backChosen = isFinishing();
        MyService.activityChanging = backChosen;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooks this activity as purchase listener when it is destroyed, only while unpaid.
        if (inappHandler != null & !MainMenuActivity.paid)
            inappHandler.SetPurchaseListener(null);
    }

}
