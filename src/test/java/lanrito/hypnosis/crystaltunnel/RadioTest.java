/*
 * Drives the radio screen against a local station server. Choosing a genre tab and a station
 * streams that channel and shows its artist and title on the visual, and the round button stops
 * and restarts the stream. The snackbar moves playback into a foreground service with a
 * notification, and back again. The server starts before each test and stops after it. The station
 * address and the paid flag are written to preferences before launch(), so the app starts with
 * them. Playback is read from the shared ExoPlayer through streaming().
 */
package lanrito.hypnosis.crystaltunnel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;

import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MyService;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;
import stationstub.RadioStationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radio screen, reached from the visual's radio button, playing the station stand-in. Under
 * Robolectric the audio output takes the stream as fast as it arrives: the player swings between
 * READY and BUFFERING, so a step that needs the stream playing waits for READY and acts before
 * idling again; and the titles of seconds of stream arrive at once, some still queued when the
 * stream is stopped, so the cleared song info is read right after the stop.
 */
public class RadioTest extends AppTestBase {
    private RadioStationServer station;

    @Before
    public void paidInstallWithTheStation() throws IOException {
        // Port 0 lets the system pick a free port, which getPort() then reports.
        station = new RadioStationServer(0);
        station.start();
        // The station address goes into the app's default preferences; the paid flag goes into the
        // app's own preference file from prefs().
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("station_server", "http://127.0.0.1:" + station.getPort() + "/").commit();
        prefs().edit().putBoolean("PREFERENCE_PAID", true).commit();
    }

    @After
    public void stopStation() {
        // Runs even when a test fails, so the server never outlives its test.
        station.stop();
    }

    @Test
    public void aStationTapPlaysItsChannelWithItsTitleAndTheRoundButtonStopsAndRestartsIt() {
        launch();
        ActivityController<GLActivity> visual = openVisual();
        ActivityController<RadioFragmentActivity> radio = openRadio(visual);
        TabLayout tabs = radio.get().findViewById(R.id.tab_layout);
        // There are nine genre tabs.
        assertEquals(9, tabs.getTabCount());
        for (int tab = 8; tab >= 3; tab--) { // every genre page built with its station buttons, Trance last
            tabs.getTabAt(tab).select();
            idle(100);
        }
        // The last tab selected, 3, is stored under "currentitemhere"; the end of the test checks
        // that a reopened screen starts on that tab.
        assertEquals(3, prefs().getInt("currentitemhere", -1));

        click(radio.get(), R.id.imageButtont3); // Trance, "paradise": channel 7
        assertTrue(idleUntil(RadioTest::streaming, 10000));
        // The request path names the channel, so the server's log shows which station was asked
        // for.
        assertTrue(station.requests().contains("/7"));
        FloatingActionButton fab = radio.get().findViewById(R.id.fab);
        // The round button shows pause while the stream plays.
        assertEquals(R.drawable.img_btn_pause, icon(fab));
        // MyService.SetTextViews(artist, title) gets the top view (id song_title) as the artist's
        TextView artist = visual.get().findViewById(R.id.song_title), title = visual.get().findViewById(R.id.song_artist);
        assertTrue(idleUntil(() -> artist.length() > 0, 10000));
        assertEquals("Artist 7:", artist.getText().toString());
        assertTrue(title.getText().toString(), title.getText().toString().matches(" Song \\d+"));
        // a title that begins with the dash names no artist
        MainMenuActivity.musicHandlerRadio.onMediaMetadataChanged(new MediaMetadata.Builder().setTitle("-Song").build());
        assertEquals("Song", title.getText().toString());
        assertEquals("", artist.getText().toString());

        // Waits for READY again just before the tap, because the stream swings back to BUFFERING.
        assertTrue(idleUntil(RadioTest::streaming, 10000));
        assertTrue(fab.performClick());
        // Both lines must already be empty here, with no idling between the tap and the reads.
        assertEquals("", title.getText().toString());
        assertEquals("", artist.getText().toString());
        idle(300);
        // After idling, the player has dropped to IDLE and the button shows play.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(R.drawable.img_btn_play, icon(fab));

        click(radio.get(), R.id.fab);
        assertTrue(idleUntil(RadioTest::streaming, 10000));
        assertEquals(R.drawable.img_btn_pause, icon(fab));

        // Back, then the lifecycle calls of a finishing screen in order: radio paused, visual
        // restarted and resumed, radio stopped and destroyed.
        radio.get().onBackPressed();
        radio.pause();
        visual.restart().resume();
        radio.stop().destroy();
        // The stream keeps playing after leaving the radio, so channel 7's artist must appear on
        // the visual again.
        TextView shownArtist = visual.get().findViewById(R.id.song_title);
        assertTrue(idleUntil(() -> shownArtist.length() > 0, 10000));
        assertEquals("Artist 7:", shownArtist.getText().toString());
        assertTrue(((TextView) visual.get().findViewById(R.id.song_artist)).getText().toString().matches(" Song \\d+"));

        // Reopening must land on tab 3 and page 3, the last ones selected.
        radio = openRadio(visual);
        assertEquals(3, ((TabLayout) radio.get().findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(3, ((ViewPager) radio.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theSnackbarPutsTheRadioInAForegroundServiceShowingTheSongAndTakesItBack() {
        launch();
        ActivityController<RadioFragmentActivity> radio = openRadio(openVisual());
        click(radio.get(), R.id.imageButton12); // Ambient lounge: channel 5
        assertTrue(idleUntil(RadioTest::streaming, 10000));

        // The bgpl2 action turns on background radio, which sets the static flag and the
        // "radio_bg15" preference.
        assertTrue(snackbarAction(radio.get(), R.string.bgpl2).performClick());
        System.gc(); // the snackbar offering to turn it off, waiting for this one to leave, must survive
        assertTrue(RadioFragmentActivity.radioBackground);
        assertTrue(prefs().getBoolean("radio_bg15", false));
        // the system creates and starts the service before the radio's start runs on the main thread
        ServiceController<MyService> restarted = Robolectric.buildService(MyService.class, startedService());
        restarted.get().onCreate();
        restarted.get().onStartCommand(restarted.getIntent(), 0, 1);
        ShadowService foreground = shadowOf(restarted.get());
        // The service must have put itself in the foreground with a notification attached.
        assertTrue(foreground.isLastForegroundNotificationAttached());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Waits until the notification's title carries channel 5's artist.
        assertTrue(idleUntil(() -> "Artist 5:".equals(shownTitle(notifications, foreground)), 10000));
        Notification shown = shadowOf(notifications).getNotification(foreground.getLastForegroundNotificationId());
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches(" Song \\d+"));
        // The notification's tap opens two intents, the menu and then the radio screen, so the
        // radio screen opens above the menu.
        Intent[] opened = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(2, opened.length);
        assertEquals(MainMenuActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(RadioFragmentActivity.class.getName(), opened[1].getComponent().getClassName());
        // The snackbar now offers bgpl5, which turns background radio off.
        assertTrue(snackbarAction(radio.get(), R.string.bgpl5).isShown());
        // With background radio on, stopping the screen must leave the stream playing.
        radio.pause().stop();
        assertTrue(idleUntil(RadioTest::streaming, 10000));
        radio.restart().resume();

        // Turning background radio off clears both the flag and the preference.
        assertTrue(snackbarAction(radio.get(), R.string.bgpl5).performClick());
        assertFalse(RadioFragmentActivity.radioBackground);
        assertFalse(prefs().getBoolean("radio_bg15", true));
        // The app's next start request reaches the same service with start id 2, and the service
        // stops itself.
        restarted.withIntent(startedService()).startCommand(0, 2);
        assertTrue(foreground.isStoppedBySelf());
        assertTrue(snackbarAction(radio.get(), R.string.bgpl2).isShown());
        click(radio.get(), R.id.fab);
        assertTrue(idleUntil(RadioTest::streaming, 10000));
        // Without background radio, pausing the screen leaves the player not playing.
        radio.pause();
        assertFalse(player().getPlayWhenReady());
    }

    /** The visual's radio button pressed: the radio screen opens over the stopped visual. */
    private ActivityController<RadioFragmentActivity> openRadio(ActivityController<GLActivity> visual) {
        // The visual is paused, the radio screen is created, started and resumed, then the visual
        // is stopped. This is the order the system uses when a new screen covers an old one.
        click(visual.get(), R.id.imageButtonRadio);
        visual.pause();
        ActivityController<RadioFragmentActivity> radio = follow(visual.get(), RadioFragmentActivity.class);
        visual.stop();
        idle(300);
        return radio;
    }

    private static boolean streaming() {
        ExoPlayer player = player();
        // Null before the player exists. READY alone is not enough, since a player that is not set
        // to play can also be READY.
        return player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }

    private static ExoPlayer player() {
        return ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance();
    }

    private static int icon(FloatingActionButton fab) {
        // Returns the drawable's source resource, which the tests compare with img_btn_play and
        // img_btn_pause.
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    private static String shownTitle(NotificationManager notifications, ShadowService service) {
        Notification shown = shadowOf(notifications).getNotification(service.getLastForegroundNotificationId());
        // Null until a notification is posted under the service's last foreground id; a posted one
        // with no title gives "null" through String.valueOf.
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The action button of the snackbar shown in the screen's decor view, offering the given action. */
    private static View snackbarAction(Activity activity, int action) {
        View decor = activity.getWindow().getDecorView();
        // Polls the decor view's tree for up to 3 s of real waiting and fails naming the missing
        // action text; the tree is then searched again to return the view.
        assertTrue("no snackbar action " + activity.getString(action),
                idleUntil(() -> find(decor, activity.getString(action)) != null, 3000));
        return find(decor, activity.getString(action));
    }

    /** The service the app asked the system to start, which Robolectric leaves to the test. */
    private static Intent startedService() {
        // Takes the next recorded start request, so each call consumes one; the assertion ensures
        // it is for MyService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Searches depth-first and returns the first shown snackbar action whose text equals the
     * action. Hidden ones, such as a snackbar on its way out, are skipped.
     */
    private static View find(View view, String action) {
        if (view.getId() == com.google.android.material.R.id.snackbar_action && view.isShown()
                && action.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), action);
                if (found != null) return found;
            }
        return null;
    }

    private static SharedPreferences prefs() {
        // Opens the same file the app stores its paid and background-radio flags in, which the
        // assertions on "PREFERENCE_PAID" and "radio_bg15" read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE);
    }
}
