/*
 * Runs the radio screen: a pager of nine genre tabs, a floating play/pause button, and a snackbar
 * that switches playback between foreground and background mode. State is shared through static
 * fields of other classes (MainMenuActivity's radio handler and onboarding queue,
 * MyService.instance, ExoPlayerHandler, MusicHandlerRadio.state), the static radioChosen and
 * radioBackground flags here, and the "crystaltunnels_inthahood" preferences file. onCreate wires
 * the button, snackbar and tabs. onResume attaches this activity as a player listener and may
 * resume a paused stream; onPause detaches it and may pause. Player state changes then set the
 * button icon through onPlayerStateChanged.
 */
package lanrito.hypnosis.crystaltunnel.radio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.IBaseActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MyService;
import lanrito.hypnosis.crystaltunnel.utilities.StatisticsHandler;

public class RadioFragmentActivity extends AppCompatActivity implements IBaseActivity, Player.Listener {
   /**
    * Both snackbar actions are created in handleSnackBar only on API 26 and up when not casting.
    * Each snackbar built by the turn-on/turn-off methods uses the other listener, so the two keep
    * swapping the offered action.
    */
   View.OnClickListener turnOnBackgroundListener;
   View.OnClickListener turnOffBackgroundListener;

   private StatisticsHandler statisticsHandler;
   /**
    * Set true by startRadio and reloaded in onResume from preferences, where a missing key gives
    * true. The button, correctState and onPlayerStateChanged only treat playback as radio when
    * this is true.
    */
   public static boolean radioChosen = false;
   /**
    * Static, so it outlives a recreated activity for as long as the process lives. While it is
    * true, onPause and onResume leave the stream alone.
    */
   public static boolean radioBackground = false;
   /**
    * Both locks are created and acquired by lock() when background mode starts, and are released
    * at the start of turnOffBackgroundplaying.
    */
   private PowerManager.WakeLock wakeLock;
   private WifiManager.WifiLock wifiLock;
   /**
    * Set by onBackPressed so that the following onPause keeps the stream playing. It is cleared
    * again in onResume, but only in foreground mode.
    */
   private boolean backChosen = false;

   private SettingsHandlerAFX settingshandler;
   FloatingActionButton fab;
   /**
    * The snackbar shown after a switch. It waits for the current one to leave, and meanwhile the
    * SnackbarManager holds it only weakly, so it is kept here or the garbage collector may drop it.
    */
   private Snackbar bar;

   /**
    * Preferences key for the last selected tab; configureTablayout restores it on create and saves
    * it on each selection.
    */
   private static final String PREFERENCE_CURRENT_ITEM = "currentitemhere";

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      final ViewPager viewPager = findViewById(R.id.pager);

      statisticsHandler = new StatisticsHandler(this);

      MainMenuActivity.g_BaseActivity = this;
      settingshandler = new SettingsHandlerAFX(this, true);
      settingshandler.valuesOnCreate();
      SettingsHandlerAFX.currentActivity = 3;

      if (MainMenuActivity.musicHandlerRadio != null)
         MainMenuActivity.musicHandlerRadio.setRadioTabActivity(this);

      final SharedPreferences prefs = getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE);
      // This one editor is captured by the button and snackbar listeners; every apply() commits
      // whatever has been put on it so far.
      final SharedPreferences.Editor editor = prefs.edit();

      // play/pause toggle for the radio
      fab = findViewById(R.id.fab);
      fab.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {

            ExoPlayerHandler theExoplayer = ExoPlayerHandler.GetExoplayerhandler();
            boolean isRadioPlaying = false;

            // The toggle goes by the real player state, not by the icon: if the player is playing
            // but radioChosen is false, a press starts the radio instead of stopping it.
            if (theExoplayer != null && theExoplayer.isPlaying() && radioChosen) {
               isRadioPlaying = true;
            }

            if (isRadioPlaying) {
               stopRadio();
            } else {
               startRadio(editor);
            }
         }
      });
      handleSnackBar(editor);
      configureTablayout(prefs, viewPager);
   }

   private void handleSnackBar(final SharedPreferences.Editor editor) {
      // The non-short-circuit & still gives the same result as &&. The snackbar appears only from
      // API 26 (O), where startForegroundService exists, and only when not casting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O & !SettingsHandlerAFX.cast) {
         turnOffBackgroundListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               turnOffBackgroundplaying(editor);
            }
         };
         turnOnBackgroundListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               turnOnBackgroundplaying(editor);
            }
         };

         // The first snackbar follows the stored mode: background mode offers to turn it off,
         // otherwise it offers to turn it on.
         if (radioBackground) {
            Snackbar bar = Snackbar.make(getWindow().getDecorView().getRootView(), R.string.bgpl4, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.bgpl5, turnOffBackgroundListener);
            bar.show();
         } else {
            Snackbar bar = Snackbar.make(getWindow().getDecorView().getRootView(), R.string.radioo2, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.bgpl2, turnOnBackgroundListener);
            bar.show();
         }
      }
   }

   /**
    * Marks the radio as chosen and persists that before changing the channel. For unpaid users in
    * onboarding, anotherStep advances the queue only if the current state is RADIO_ACTIVITY.
    */
   private void startRadio(final SharedPreferences.Editor editor) {
      radioChosen = true;
      editor.putBoolean("radio_cchosen_in_the_hood", true);
      editor.apply();
      if (MainMenuActivity.musicHandlerRadio != null) {
         MainMenuActivity.musicHandlerRadio.changeChannel();
         if (fab != null) {
            fab.setImageResource(R.drawable.img_btn_pause);
         }
      } else {
         if (MusicHandlerRadio.testToast)
            Toast.makeText(this, "musichandler null", Toast.LENGTH_SHORT).show();
      }
      if (!MainMenuActivity.paid) {
         if (MainMenuActivity.currentFtueState != null) {
            anotherStep();
         }
      }
      if (statisticsHandler != null)
         statisticsHandler.statistics("Turning on radio");
   }

   private void stopRadio() {
      if (MainMenuActivity.musicHandlerRadio != null) {
         if (radioChosen) {
            // Only a result of 1 clears the service's song info and resets the icon to play; any
            // other value leaves both unchanged.
            int fine = MainMenuActivity.musicHandlerRadio.releasePlayer();

            if (fine == 1) {
               MyService.instance.UpdateSongInfo("", "");

               if (fab != null)
                  fab.setImageResource(R.drawable.img_btn_play);
            }
         } else {
            if (MusicHandlerRadio.testToast)
               Toast.makeText(this, "radioChosen false", Toast.LENGTH_SHORT).show();
         }
      } else {
         if (MusicHandlerRadio.testToast)
            Toast.makeText(this, "musicHandlerRadio null", Toast.LENGTH_SHORT).show();
      }
      if (statisticsHandler != null)
         statisticsHandler.statistics("Turning off radio");
   }

   /**
    * Does nothing without a running service. The order is locks first, then release of the
    * service's player, then a foreground start of the service, and only then startRadio.
    */
   private void turnOnBackgroundplaying(final SharedPreferences.Editor editor) {
      if (MyService.instance == null) {
         return;
      }
      lock();

      MyService.instance.ReleaseExoplayer();
      startForegroundService(new Intent(this, MyService.class));

      startRadio(editor);
      // Kept in the field, per the note on bar, so the queued snackbar is not collected.
      bar = Snackbar.make(getWindow().getDecorView().getRootView(), R.string.bgpl4, Snackbar.LENGTH_INDEFINITE)
              .setAction(R.string.bgpl5, turnOffBackgroundListener);
      bar.show();
      // The mode flag is persisted under "radio_bg15" alongside the static value.
      radioBackground = true;
      editor.putBoolean("radio_bg15", true);
      editor.apply();
      if (statisticsHandler != null)
         statisticsHandler.statistics("Turning on bg radio");
   }

   private void turnOffBackgroundplaying(final SharedPreferences.Editor editor) {
      // The locks are released before the service check, so they are dropped even when
      // MyService.instance is null.
      if (wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
      }
      if (wifiLock != null && wifiLock.isHeld()) {
         wifiLock.release();
      }
      if (MyService.instance == null) {
         return;
      }
      stopRadio();
      // The radio is stopped first, then the service is started with a plain startService instead
      // of as a foreground service.
      startService(new Intent(this, MyService.class));

      bar = Snackbar.make(getWindow().getDecorView().getRootView(), R.string.bgpl, Snackbar.LENGTH_INDEFINITE)
              .setAction(R.string.bgpl2, turnOnBackgroundListener);
      bar.show();
      radioBackground = false;
      editor.putBoolean("radio_bg15", false);
      editor.apply();
      if (statisticsHandler != null)
         statisticsHandler.statistics("Turning off bgradio");
   }

   private void configureTablayout(final SharedPreferences prefs, final ViewPager viewPager) {
      final TabLayout tabLayout = findViewById(R.id.tab_layout);

      // The order of these nine tabs must match the positions 0 to 8 in TabPagerAdapter.getItem.
      // The tab count goes to the adapter, so a new tab needs a new case there.
      tabLayout.addTab(tabLayout.newTab().setText("Ambient"));
      tabLayout.addTab(tabLayout.newTab().setText("House & Techno"));
      tabLayout.addTab(tabLayout.newTab().setText("Rock"));
      tabLayout.addTab(tabLayout.newTab().setText("Trance"));
      tabLayout.addTab(tabLayout.newTab().setText("80s & 90s"));
      tabLayout.addTab(tabLayout.newTab().setText("Funk & Jazz"));
      tabLayout.addTab(tabLayout.newTab().setText("Reggae"));
      tabLayout.addTab(tabLayout.newTab().setText("Country"));
      tabLayout.addTab(tabLayout.newTab().setText("Classical"));

      final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
      adapter.setFab(fab);
      viewPager.setAdapter(adapter);
      // Pager swipes move the tab selection, and the tab listener below moves the pager, keeping
      // the two in sync both ways. The saved tab is restored before that listener is added.
      viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
      //load the page wanted
      if (prefs != null)
         viewPager.setCurrentItem(prefs.getInt(PREFERENCE_CURRENT_ITEM, 0));
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            // Saving the position lets the next onCreate reopen this tab.
            final int item = tab.getPosition();
            if (prefs != null) {
               final SharedPreferences.Editor editor = prefs.edit();
               editor.putInt(PREFERENCE_CURRENT_ITEM, item);
               editor.apply();
            }
            viewPager.setCurrentItem(item);
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab) {
         }

         @Override
         public void onTabReselected(TabLayout.Tab tab) {
         }
      });
   }

   /**
    * Takes a high-performance Wi-Fi lock and a partial wake lock. acquire(500) lets the wake lock
    * lapse by itself after 500 milliseconds. Each call creates new lock objects in the fields.
    */
   private void lock() {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

      if (wm != null) {
         this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");

         if (this.wifiLock != null && !this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
         }
      }

      final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

      if (pm != null) {
         this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                 "MyApp::MyWakelockTag");

         if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire(500);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The listener added here is removed in onPause, so callbacks only arrive while the screen
      // is in front.
      final ExoPlayer simpleExo = ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance();
      if (simpleExo != null)
         simpleExo.addListener(this);
      SharedPreferences prefs = getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE);
      radioChosen = prefs.getBoolean("radio_cchosen_in_the_hood", true);

      // In foreground mode the stream is resumed only if MusicHandlerRadio.state is PAUSED and the
      // user has not paused in the GL screen. Otherwise, when that check passes, only the
      // service's activityChanging flag is cleared.
      if (!radioBackground) {
         if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null && !GLActivity.pressedPause) {

            if (MusicHandlerRadio.state == MusicHandlerRadio.PAUSED) {
               try {
                  MyService.instance.ResumeExoplayer();
               } catch (IllegalStateException e) {
                  Toast.makeText(this, "IllegalStateException onresume", Toast.LENGTH_SHORT).show();
                  MusicHandlerRadio.state = MusicHandlerRadio.ERROR;
               }
            } else {
               MyService.activityChanging = false;
            }
         }
         backChosen = false;
      }
      // Resynchronises the icon with the player; the returned flag is not used here.
      correctState();
   }

   /**
    * Uses the same playing test as the button: a player exists, it is playing, and radioChosen is
    * true. It shows pause for that case and play otherwise.
    */
   private boolean correctState() {
      boolean isRadioPlaying = false;
      ExoPlayerHandler theExoplayer = ExoPlayerHandler.GetExoplayerhandler();
      if (theExoplayer != null && theExoplayer.isPlaying() && radioChosen) {
         isRadioPlaying = true;
      }

      if (isRadioPlaying)

      {
         if (fab != null) {
            fab.setImageResource(R.drawable.img_btn_pause);
         }
      } else

      {
         if (fab != null) {
            fab.setImageResource(R.drawable.img_btn_play);
         }
      }
      return isRadioPlaying;
   }

   @Override
   protected void onPause() {
      super.onPause();
      final ExoPlayer simpleExo = ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance();
      if (simpleExo != null)
         simpleExo.removeListener(this);
      // Leaving by back or in background mode keeps playback running. Otherwise a stream in state
      // PLAYING is paused.
      if (!backChosen & !radioBackground) {
         // A failed pause sets MusicHandlerRadio.state to ERROR so that later resume checks no
         // longer see PLAYING or PAUSED.
         if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null && !GLActivity.pressedPause) {
            if (MusicHandlerRadio.state == MusicHandlerRadio.PLAYING) {
               try {
                  MyService.instance.PauseExoplayer();
               } catch (IllegalStateException e) {
                  Toast.makeText(this, "IllegalStateException onpause", Toast.LENGTH_SHORT).show();
                  MusicHandlerRadio.state = MusicHandlerRadio.ERROR;
               }
            }
         }
      }
   }

   // back arrow button on the window pressed
   @Override
   public void onBackPressed() {
      // backChosen keeps onPause from pausing the stream, and activityChanging tells the service a
      // screen change is under way. Unpaid users advance onboarding before the normal back
      // handling.
      backChosen = true;
      MyService.activityChanging = true;
      if (!MainMenuActivity.paid) {
         anotherStep();
         super.onBackPressed();
      } else {
         super.onBackPressed();
      }
   }

   /**
    * Acts only when the current onboarding state is RADIO_ACTIVITY. It removes the queue head and
    * makes the new head current and stored. Example: a queue of [RADIO_ACTIVITY, X] becomes [X],
    * and current and saved are both X. If the queue becomes empty, current and saved stay as they
    * were.
    */
   private void anotherStep() {
      if (MainMenuActivity.currentFtueState != null) {
         if (MainMenuActivity.currentFtueState.equals(MainMenuActivity.FTUEStates.RADIO_ACTIVITY.name())) {

            MainMenuActivity.FTUEStates state = MainMenuActivity.statesQueue.peek();
            MainMenuActivity.statesQueue.remove(state);
            state = MainMenuActivity.statesQueue.peek();
            String stateName = "";
            if (state != null) {
               stateName = state.name();
               MainMenuActivity.editor.putString("shhhhrrrZ",
                       stateName);
            }
            MainMenuActivity.editor.apply();

            if (state != null) {
               MainMenuActivity.currentFtueState = stateName;
            }
         }
      }
   }

   @Override
   public void onPlayerStateChanged(boolean playWhenReady,
                                    int playbackState) {
      // Icons change only when the radio is the chosen source: buffering shows the progress icon,
      // ready shows pause if playWhenReady is true, and every other state shows play.
      if (radioChosen) {
         switch (playbackState) {
            case Player.STATE_BUFFERING:
               fab.setImageResource(R.drawable.progressbaricon);
               break;
            case Player.STATE_READY:
               if (playWhenReady) {
                  fab.setImageResource(R.drawable.img_btn_pause);
               } else {
                  fab.setImageResource(R.drawable.img_btn_play);
               }
               break;
            case Player.STATE_IDLE:
               fab.setImageResource(R.drawable.img_btn_play);
               break;
            case Player.STATE_ENDED:
               fab.setImageResource(R.drawable.img_btn_play);
               break;
            default:
               fab.setImageResource(R.drawable.img_btn_play);
               break;
         }
      }
   }

   /**
    * Gives IBaseActivity users this activity as their Context.
    */
   @Override
   public Context getContext() {
      return this;
   }
}
