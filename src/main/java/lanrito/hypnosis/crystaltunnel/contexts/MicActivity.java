/*
 * Hosts the microphone settings screen and picks one of three preference layouts from the static
 * paid, adMic and freeCountry flags in MainMenuActivity. For unpaid users in free countries it
 * also loads a rewarded ad in the background. Once PrefsFragment reports that its preferences
 * exist, postPreferenceCreation attaches the purchase, watch-ad and mic-switch handlers to
 * whichever of those preferences the chosen layout contains. onResume and onPause register the
 * preference listener, bring the switch in line with SettingsHandlerAFX.mic, and resume or pause
 * radio playback through MyService. Pressing back sets MyService.activityChanging so that playback
 * keeps running while the screen changes.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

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

public class MicActivity extends InAppActivity implements SharedPreferences.OnSharedPreferenceChangeListener,PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PrefsFragment.OnPreferenceCreated
{
    /**
     * Id generated at runtime for the container layout; every fragment transaction in this
     * activity targets it.
     */
    private int m_fragmentID;
    /**
     * Stays null until a rewarded ad finishes loading and is set back to null when loading fails;
     * the watch-ad click checks it before showing.
     */
    private RewardedAd mRewardedAd;
    /**
     * Public static flag that this class only writes, when the user starts the rewarded ad from
     * this screen.
     */
    public static boolean adMicChanged = false;
    StatisticsHandler statisticsHandler;

    /**
     * True only when back has finished the activity; onPause then skips pausing playback, and
     * onResume clears it again.
     */
    private boolean backChosen = false;

    private SettingsHandlerAFX settingshandler;

    private SwitchPreference switchPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // currentActivity is a shared static, and 11 is the value this screen writes into it.
        settingshandler = new SettingsHandlerAFX(this,false);
        settingshandler.valuesOnCreate();
        SettingsHandlerAFX.currentActivity = 11;

        statisticsHandler = new StatisticsHandler(this);

        // A plain LinearLayout with a generated id serves as the fragment container, so no layout
        // resource is needed.
        var fragmentLayout = new LinearLayout(this);
        fragmentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fragmentLayout.setId(m_fragmentID = View.generateViewId());
        setContentView(fragmentLayout);

        // Paid users, or users who unlocked the mic through an ad, get the full micsettings
        // layout. Otherwise free countries get the video-offer layout and all other users get the
        // free layout.
        if( MainMenuActivity.paid || MainMenuActivity.adMic)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(m_fragmentID, PrefsFragment.newInstance(R.xml.micsettings))
                    .commit();
        }
        else
        {
            if(MainMenuActivity.freeCountry)
            {
                getSupportFragmentManager().beginTransaction()
                        .replace(m_fragmentID, PrefsFragment.newInstance(R.xml.micfreevideo))
                        .commit();
            }
            else
            {
                getSupportFragmentManager().beginTransaction()
                        .replace(m_fragmentID, PrefsFragment.newInstance(R.xml.micsettingsfree))
                        .commit();
            }

        }


        // Ads load only for unpaid users in free countries, which matches the video-offer layout;
        // a click that comes before loading finishes just shows a toast.
        if(MainMenuActivity.freeCountry & !MainMenuActivity.paid)
        {
            loadVideoAds();
        }


    }
    /**
     * Loads one rewarded ad asynchronously and delivers the result into mRewardedAd through the
     * callback, so the watch-ad click may still find it null.
     */
    private void loadVideoAds()
    {
        var adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new RewardedAdLoadCallback() {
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
     * Opens a nested PreferenceScreen as a new PrefsFragment that copies the caller's arguments
     * and adds the screen key as the preference root. The fragment goes on the back stack, so back
     * returns to the parent screen.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Instantiate the new Fragment
        var args = new Bundle(caller.requireArguments());
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        var fragment = new PrefsFragment();
        fragment.setArguments(args);

        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(m_fragmentID, fragment, pref.getKey())
                .addToBackStack(null)
                .commit();
        // Returning true tells the preference library that this activity has handled the screen
        // switch.
        return true;
    }

    /**
     * Runs after PrefsFragment has built its preferences and looks up each preference by key, so a
     * key that the chosen layout does not contain is simply skipped.
     */
    @Override
    public void postPreferenceCreation(){




        // Returns early while no fragment instance is registered, which leaves every handler
        // unwired.
        if(PrefsFragment.m_currentInstance==null){
            return;
        }

        var pfm = PrefsFragment.m_currentInstance.getPreferenceManager();
        if(pfm==null){
            return;
        }

        // Purchase handling is set up only for unpaid users, and each call creates a new
        // InappHandler that uses this activity as its purchase listener.
        if(!MainMenuActivity.paid)
        {
            //--- in app purchases.
            inappHandler = new InappHandler(this);
            inappHandler.SetPurchaseListener(this);
            var prefPurchase = (Preference)pfm.findPreference("purchaseApp");
            if(prefPurchase!=null)
            {

                // The click starts a purchase flow, logs it, and returns true to consume the
                // click.
                prefPurchase.setOnPreferenceClickListener(preference -> {
                    if(inappHandler!=null)
                    {
                        inappHandler.purchaseRequest(this);
                        if(statisticsHandler!=null)statisticsHandler.statistics("$$$ from Mic");
                    }
                    return true;
                });

            }

            // The three flags together match the condition under which onCreate chose the
            // video-offer layout.
            if(MainMenuActivity.freeCountry && !MainMenuActivity.paid && !MainMenuActivity.adMic)
            {
                var prefWatchVideo = (Preference)pfm.findPreference("watchAd");
                if(prefWatchVideo!=null)
                {

                    prefWatchVideo.setOnPreferenceClickListener(preference -> {
                        if(mRewardedAd != null)
                        {
                            // adMicChanged is set when showing starts, before the reward callback,
                            // so it is true even if no reward is earned.
                            adMicChanged = true;
                            if(statisticsHandler!=null) statisticsHandler.statistics("Free mic from video ads -loaded");
                            mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {

                                    // The unlock lives in a static flag for the rest of the
                                    // process, and recreate reruns onCreate, which then picks the
                                    // full micsettings layout.
                                    MainMenuActivity.adMic = true;


                                    if(statisticsHandler!=null) statisticsHandler.statistics("Free mic from video ads onrewarded");

                                    recreate();

                                }
                            });

                        }
                        else Toast.makeText(getApplicationContext(), R.string.claggc, Toast.LENGTH_SHORT).show();



                        return true;
                    });

                }
            }

        }

        // Kept in a field so that correctState can refresh the switch on every resume.
        switchPreference = PrefsFragment.m_currentInstance.findPreference("switch_preference_m1");
        // One editor is captured by the listener and reused for every toggle, and each apply
        // writes mic_in_the_hood.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (switchPreference != null) {
            // The listener performs the toggle itself by flipping the current checked state, then
            // updates the static mic flag, the stored value, the title and the summary.
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (preference != null) {
                    var switchPref = ((SwitchPreference) preference);



                        // Example: with the switch off, a tap sets mic to true, stores true, shows
                        // the mic3 and mic4 texts and checks the switch.
                        if (!switchPref.isChecked()) {
                            SettingsHandlerAFX.mic = true;
                            editor.putBoolean("mic_in_the_hood", true).apply();
                            preference.setTitle(R.string.mic3);
                            preference.setSummary(R.string.mic4);
                            switchPref.setChecked(true);

                            if(statisticsHandler!=null) statisticsHandler.statistics("Turning on mic");
                        } else {
                            SettingsHandlerAFX.mic = false;

                            editor.putBoolean("mic_in_the_hood", false).apply();

                            preference.setTitle(R.string.mic1);
                            preference.setSummary(R.string.mic2);
                            switchPref.setChecked(false);

                            if(statisticsHandler!=null)statisticsHandler.statistics("Turning off mic");
                        }
                    }

                // Returning false stops the library from applying newValue, so the setChecked
                // calls above are the only change made.
                return false;
            });
        }


    }

    /**
     * Brings the switch title, summary and checked state in line with the static
     * SettingsHandlerAFX.mic; does nothing before the switch has been found.
     */
    private void correctState()
    {

        if(SettingsHandlerAFX.mic){
            if(switchPreference != null)
            {
                switchPreference.setTitle(R.string.mic3);
                switchPreference.setSummary(R.string.mic4);
                switchPreference.setChecked(true);
            }

        }
        else{
            if(switchPreference != null)
            {
                switchPreference.setTitle(R.string.mic1);
                switchPreference.setSummary(R.string.mic2);
                switchPreference.setChecked(false);
            }
        }
    }
    private void showToast(){

        Toast.makeText(this, "Couldn't load ads, check your internet connection.", Toast.LENGTH_LONG).show();

    }

    /**
     * Any changed key, including mic_in_the_hood written by the switch, reloads the settings
     * through settingshandler and logs a statistics event.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        settingshandler.valuesOnChange(sharedPreferences);
        if(statisticsHandler!=null) statisticsHandler.statistics("Mic sensitivity");


    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered only while the activity is resumed, and onPause removes it.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        correctState();
        // While the radio plays in the background, this activity leaves playback alone.
        if(!RadioFragmentActivity.radioBackground)
        {



            if(MainMenuActivity.musicHandlerRadio!=null && !GLActivity.pressedPause )
            {
                // PAUSED resumes playback through the service. Any other state only clears the
                // one-shot activityChanging flag. An IllegalStateException from the player sets
                // ERROR.
                if(MusicHandlerRadio.state == MusicHandlerRadio.PAUSED)
                {
                    if(ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance()!=null)
                    {
                        try{
                            // Resuming goes through the service so that its activityChanging check
                            // can swallow this call during a screen switch.
                            MyService.instance.ResumeExoplayer();

                        }
                        catch (IllegalStateException ex)
                        {
                            MusicHandlerRadio.state = MusicHandlerRadio.ERROR;
                        }
                    }
                }
                else
                {
                    MyService.activityChanging = false;

                }

            }

            backChosen = false;
        }



    }

    @Override
    protected void onPause() {
        super.onPause();



        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        if(!RadioFragmentActivity.radioBackground)
        {
            // When back has finished the activity, no pause is issued, and activityChanging stays
            // true so the service skips the next activity's resume call, which keeps the music
            // playing across the switch.
            if(!backChosen)
            {
                // Only the PLAYING state is paused; PAUSED and ERROR are left untouched.
                if(MainMenuActivity.musicHandlerRadio!=null && !GLActivity.pressedPause && MusicHandlerRadio.state == MusicHandlerRadio.PLAYING)
                {
                    if(ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance()!=null)
                    {
                        try{
                            MyService.instance.PauseExoplayer();

                        }
                        catch (IllegalStateException ex)
                        {
                            MusicHandlerRadio.state = MusicHandlerRadio.ERROR;
                        }
                    }
                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        // Makes the service ignore its next pause or resume call. backChosen is set after super so
        // it is already true when this activity's onPause runs. Back from a nested screen leaves
        // the activity open, so both are cleared again.
        MyService.activityChanging = true;
        super.onBackPressed();
        backChosen = isFinishing();
        MyService.activityChanging = backChosen;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the purchase handler's listener so it no longer refers to this destroyed
        // activity.
        if(inappHandler != null & !MainMenuActivity.paid)inappHandler.SetPurchaseListener(null);

    }
}
