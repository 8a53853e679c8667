/*
 * Tests that the visual's play, next, previous and playlist controls play the songs a MediaStore
 * provider lists, that the two song lines show each song's tags, that another app's audio focus
 * keeps a song from playing or stops it, and that captured spectrum data changes the tunnel's
 * colours. Each test fills the static song list with song(), launches the menu and opens the
 * visual, then acts through its buttons. Playback is checked by polling the shared ExoPlayer and
 * the static MusicHandlerRadio.state through plays(), because the player works on its own threads.
 */
package lanrito.hypnosis.crystaltunnel;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.PlayListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Music from the device: the songs are MediaStore rows of a test provider whose files are small
 * MP3s (an ID3 tag, then silent frames), which the app's ExoPlayer plays with no decoder here.
 * The tutorial is over, so the visual's controls are the ones a returning user sees.
 */
public class MusicTest extends AppTestBase {
    /**
     * JUnit deletes the folder and its song files after each test, so the File in a song row is
     * valid only within the test that made it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The device's songs, as MediaStore rows: id, title, artist, file. */
    static final List<Object[]> songs = new ArrayList<>();

    /**
     * Serves the song list under the authority "media", which device() registers. It reads the
     * static list because Robolectric, not the test, creates the provider instance.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Returning true reports the provider as loaded; it needs no setup.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and sort order: every query gets every song in list
         * order, so ids come back as added, e.g. 11 before 12.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST});
            for (Object[] song : songs)
                rows.addRow(Arrays.copyOf(song, 3));
            return rows;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Compares the requested URI with each song's URI built by uri(); an id missing from
            // the list falls through to FileNotFoundException.
            for (Object[] song : songs)
                if (uri.equals(uri(song[0])))
                    return ParcelFileDescriptor.open((File) song[3], ParcelFileDescriptor.MODE_READ_ONLY);
            throw new FileNotFoundException(uri.toString());
        }
        /**
         * The remaining operations report nothing: no type, no inserted row, zero rows changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A device's Visualizer reports its capture sizes and rate; Robolectric's gives none. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation protected static int[] getCaptureSizeRange() { return new int[]{128, 1024}; }
        @Implementation protected static int getMaxCaptureRate() { return 20000; }
    }

    @Before
    public void device() {
        // The list is static, so without this it would still hold the previous test's songs, whose
        // files are already deleted.
        songs.clear();
        // Both permissions are granted before launch, so the app finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Stores the ended tutorial state before launch() creates the menu, so the visual shows a
        // returning user's controls.
        RuntimeEnvironment.getApplication().getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE)
                .edit().putString("shhhhrrrZ", MainMenuActivity.FTUEStates.END_TUTORIAL.name()).commit();
        // Registers MediaProvider under "media", the authority of MediaStore content URIs,
        // including the ones uri() builds.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Writes a file named after the id and appends the song's row; songs are listed in the order
     * this is called.
     */
    private void song(long id, String title, String artist) throws IOException {
        File file = tmp.newFile(id + ".mp3");
        Files.write(file.toPath(), mp3(title, artist));
        songs.add(new Object[]{id, title, artist, file});
    }

    /** An ID3v2.3 tag with TIT2 and TPE1, then 30 s of MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) of zeros. */
    private static byte[] mp3(String title, String artist) throws IOException {
        // Each text frame is a 4-byte id, a 4-byte big-endian size, two flag bytes, one encoding
        // byte of 0 (ISO-8859-1) and then the text. The size counts the encoding byte plus the
        // text, so "Song One" gives 9 and a 19-byte frame.
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (String[] frame : new String[][]{{"TIT2", title}, {"TPE1", artist}}) {
            // A null value writes no frame, which is how song(22, "No artist", null) ends up with
            // no artist tag at all.
            if (frame[1] == null) continue;
            // length() equals the byte count here because each character is written as one
            // ISO-8859-1 byte.
            int size = frame[1].length() + 1;
            tag.write(frame[0].getBytes(StandardCharsets.ISO_8859_1));
            tag.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
            tag.write(frame[1].getBytes(StandardCharsets.ISO_8859_1));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = tag.size();
        // The ID3 header is version 3, revision 0 and no flags, followed by the tag size as a
        // syncsafe integer of four 7-bit groups. "Song One" and "Artist A" give two 19-byte
        // frames, so n = 38 and the size bytes are 0, 0, 0, 38.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
        tag.writeTo(out);
        // 417 bytes is the frame length at 128 kbit/s and 44.1 kHz without padding: 144 × 128000 /
        // 44100 = 417.96, rounded down. The rest of the frame stays zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
        // 1150 frames of 1152 samples each at 44100 Hz last about 30 s.
        for (int i = 0; i < 1150; i++)
            out.write(frame);
        return out.toByteArray();
    }

    /**
     * Builds the same form that MediaProvider.openFile matches and plays() compares against; the
     * id becomes its decimal digits, so 11 gives ".../media/11".
     */
    private static Uri uri(Object id) {
        return Uri.parse("content://media/external/audio/media/" + id);
    }

    /**
     * Reads the player the app's handler holds. It can be null, as AppTestBase.releasePlayer also
     * checks.
     */
    private static ExoPlayer player() {
        return ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance();
    }

    /** The player was prepared with the song's content URI and plays it. */
    private static boolean plays(long id) {
        // Polls for up to 10 s of real waiting. All four conditions must hold at once, so a player
        // still on the previous song, or one not set to play, does not pass.
        return idleUntil(() -> player().getCurrentMediaItem() != null
                && player().getCurrentMediaItem().localConfiguration.uri.equals(uri(id))
                && player().getPlaybackState() == Player.STATE_READY && player().getPlayWhenReady()
                && MusicHandlerRadio.state == MusicHandlerRadio.PLAYING, 10000);
    }

    /**
     * The visual's two song lines as read, top to bottom: MyService.SetTextViews(artist, title)
     * gets the top view (id song_title) as the artist's, so the lines read "Artist: Title".
     */
    private static String shown(GLActivity visual) {
        // Lets queued text updates reach the views before they are read.
        idle(100);
        // Joining the two lines with a space gives "Artist A: Song One", because the top line ends
        // with the colon.
        return ((TextView) visual.findViewById(R.id.song_title)).getText() + " " + ((TextView) visual.findViewById(R.id.song_artist)).getText();
    }

    /**
     * Song 11 is the provider's first row, so the first play starts it; next and previous then
     * move one row at a time.
     */
    @Test
    public void playNextAndPreviousPlayTheDevicesSongsAndShowTheirTags() throws IOException {
        song(11, "Song One", "Artist A");
        song(12, "Song Two", "Artist B");
        launch();
        GLActivity visual = openVisual().get();
        click(visual, R.id.imgBtnPlay);
        assertTrue(plays(11));
        assertEquals("Artist A: Song One", shown(visual));
        click(visual, R.id.imgBtnNext);
        assertTrue(plays(12));
        assertEquals("Artist B: Song Two", shown(visual));
        click(visual, R.id.imgBtnPrev);
        assertTrue(plays(11));
        assertEquals("Artist A: Song One", shown(visual));
    }

    /**
     * With three songs, previous from index 0 goes to index 2 (id 13), and next from index 2 goes
     * back to index 0 (id 11).
     */
    @Test
    public void previousBeforeTheFirstAndNextAfterTheLastWrapAround() throws IOException {
        song(11, "Song One", "Artist A");
        song(12, "Song Two", "Artist B");
        song(13, "Song Three", "Artist C");
        launch();
        GLActivity visual = openVisual().get();
        click(visual, R.id.imgBtnPlay);
        assertTrue(plays(11));
        // the wrapped song counts as the current one at once, before its player is set up
        assertTrue(visual.findViewById(R.id.imgBtnPrev).performClick());
        assertEquals(2, MainMenuActivity.musicHandlerRadio.currentSongIndex);
        assertTrue(plays(13));
        assertTrue(visual.findViewById(R.id.imgBtnNext).performClick());
        assertEquals(0, MainMenuActivity.musicHandlerRadio.currentSongIndex);
        assertTrue(plays(11));
    }

    /**
     * With no song() call the provider's cursor is empty, so the music buttons only show toasts.
     */
    @Test
    public void withoutSongsTheMusicButtonsOnlySayThereAreNone() {
        launch();
        GLActivity visual = openVisual().get();
        click(visual, R.id.imgBtnPlay);
        assertEquals("No music files in sdcard", ShadowToast.getTextOfLatestToast());
        click(visual, R.id.imgBtnNext);
        assertEquals("No music files available", ShadowToast.getTextOfLatestToast());
        click(visual, R.id.imgBtnPlist);
        // The playlist button adds the third toast and opens no screen; the text of that toast is
        // not checked.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(visual).getNextStartedActivity());
    }

    /**
     * Six songs go in but only four rows come out. The song with no artist tag and the one whose
     * artist is "<unknown>" are left out, and the rest are ordered by artist, with the empty
     * artist first.
     */
    @Test
    public void thePlaylistListsTheSongsByArtistAndPlaysTheTappedOne() throws IOException {
        song(21, "Zsong", "Zed");
        song(22, "No artist", null);
        song(23, "Unknown", "<unknown>");
        song(24, "Asong", "Abba");
        song(25, "Msong", "Moby");
        song(26, "Blank", "");
        launch();
        ActivityController<GLActivity> controller = openVisual();
        GLActivity visual = controller.get();
        click(visual, R.id.imgBtnPlist);
        ShadowActivity.IntentForResult request = shadowOf(visual).getNextStartedActivityForResult();
        assertEquals(PlayListActivity.class.getName(), request.intent.getComponent().getClassName());
        // The visual is paused and stopped before the playlist screen is created, as when another
        // screen covers it.
        controller.pause().stop();
        ActivityController<PlayListActivity> playlist = Robolectric.buildActivity(PlayListActivity.class, request.intent).setup();
        ListView list = playlist.get().getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.songArtist)).getText() + " " + ((TextView) row.findViewById(R.id.songTitle)).getText());
        }
        // Each row reads artist, space, title, so the empty artist gives " Blank".
        assertEquals(Arrays.asList(" Blank", "Abba Asong", "Moby Msong", "Zed Zsong"), rows);

        // Position 3 is "Zed Zsong", the last listed row.
        assertTrue(list.performItemClick(null, 3, 3));
        assertTrue(playlist.get().isFinishing());
        int resultCode = shadowOf(playlist.get()).getResultCode();
        Intent result = shadowOf(playlist.get()).getResultIntent();
        // The playlist answers with result code 999 and the tapped row's position as songIndex,
        // then finishes.
        assertEquals(999, resultCode);
        assertEquals(3, result.getIntExtra("songIndex", -1));
        // The steps run in this order: playlist paused, result delivered to the visual, visual
        // restarted and resumed, playlist stopped and destroyed. This matches a finishing screen
        // returning a result.
        playlist.pause();
        shadowOf(visual).receiveResult(request.intent, resultCode, result);
        controller.restart().resume();
        playlist.stop().destroy();
        // Index 3 of the shown list is song 21, so the result selects the song as listed. The
        // provider's row at index 3 would be song 24.
        assertTrue(plays(21));
        assertEquals("Zed: Zsong", shown(visual));
    }

    @Test
    public void anotherAppsAudioFocusKeepsTheSongFromPlayingOrStopsIt() throws IOException {
        song(11, "Song One", "Artist A");
        launch();
        GLActivity visual = openVisual().get();
        ShadowAudioManager audio = shadowOf((AudioManager) menu.getSystemService(Context.AUDIO_SERVICE));
        // The first focus request is refused, so pressing play must leave the player not playing.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        click(visual, R.id.imgBtnPlay);
        // Waits until the app has asked for focus, then idles 300 ms more for anything queued
        // after the refusal.
        idleUntil(() -> audio.getLastAudioFocusRequest() != null, 5000);
        idle(300);
        assertFalse(player().getPlayWhenReady());

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        click(visual, R.id.imgBtnPlay);
        assertTrue(plays(11));
        // Takes the listener from the app's granted request and uses it to act as another app
        // taking focus.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A permanent loss must stop the player, set the handler's state to IDLE, clear both song
        // lines and abandon focus with that same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(300);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(MusicHandlerRadio.IDLE, MusicHandlerRadio.state);
        assertEquals("", shown(visual).trim());
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    @Config(shadows = DeviceVisualizer.class)
    public void theCapturedSpectrumColoursTheTunnelWhileMusicPlays() {
        launch();
        GLActivity visual = openVisual().get();
        shadowOf((AudioManager) menu.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        // Reads the app's Visualizer through the fields visualizerHandler and mVisualizer, so
        // renaming either field breaks this test.
        Visualizer visualizer = ReflectionHelpers.getField(ReflectionHelpers.getField(visual, "visualizerHandler"), "mVisualizer");
        // A one-element array lets the source below read a level the test changes later, because
        // an inner class can only capture effectively final locals.
        byte[] level = {0};
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            // Every capture fills the whole FFT buffer with the current level: 0 first, then 100.
            @Override public int getFft(byte[] fft) {
                Arrays.fill(fft, level[0]);
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        // Two frames are drawn after the zero capture. The copy keeps this snapshot fixed even if
        // later frames write into the same array.
        float[] silent = colours(drawFrames(visual, 2)).clone();
        level[0] = 100;
        shadowOf(visualizer).triggerDataCapture();
        // One frame is drawn after the level-100 capture.
        float[] loud = colours(drawFrames(visual, 1));
        // Between two frames the colours drift by a few hundredths on their own; the music moves
        // a band's driven channel from 0 to full.
        float change = 0;
        // Takes the largest change of any channel between the two snapshots and compares it with
        // the threshold.
        for (int i = 0; i < loud.length; i++)
            change = Math.max(change, Math.abs(loud[i] - silent[i]));
        assertTrue("colour change " + change, change > 0.5f);
    }

    /**
     * Reads the renderer's currentVisual and that object's morphedColors field by reflection; both
     * names must match the renderer's fields.
     */
    private static float[] colours(Object renderer) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "currentVisual"), "morphedColors");
    }
}
