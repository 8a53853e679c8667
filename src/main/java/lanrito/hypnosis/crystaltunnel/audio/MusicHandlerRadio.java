/*
 * Builds a list of device audio tracks from the media store and starts either a chosen local track
 * or the configured radio stream through a shared ExoPlayer that MyService controls. Each start
 * request goes through several threads in turn. A worker thread posts to the main thread, which
 * stops any current playback. A second worker thread then requests audio focus and posts back to
 * the main thread to load the media item. Player callbacks map ExoPlayer states into the static
 * state field, resume playback once the player is ready and playing, and send song and artist text
 * to the service from stream metadata or track tags.
 */
package lanrito.hypnosis.crystaltunnel.audio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MyService;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

/**
 * This class get songs tags, initializes the exoPlayer, monitors the exoPlayer state changes used to init
 * exoplayer and release the mediaplayer, and starts the played song.
 */
public class MusicHandlerRadio implements Serializable, AudioManager.OnAudioFocusChangeListener,Player.Listener {

	/**
	 * Holds the most recent instance made by getMusicHandlerRadio; each call overwrites it.
	 */
	private static MusicHandlerRadio musicHandlerRadio;
	/**
	 * Last known player state, using the constants below; it starts at 0, which matches none of
	 * them, so releasePlayer and changeChannel treat the player as not started until a callback
	 * sets it.
	 */
	public static int state=0;
	public final static int IDLE= 1;
	public final static int BUFFERING= 3;
	public final static int PLAYING= 5;
	public final static int PAUSED= 6;
	public final static int ERROR= 8;
	public final static int END= 9;

	
	/**
	 * Kept out of the serialized form of this Serializable class.
	 */
	private final transient Activity activity;
	/**
	 * Set to the started song's index only when StartFileThread's final main-thread step runs.
	 */
	public int currentSongIndex = 0;
	private RadioFragmentActivity radioFragmentActivity;
	/**
	 * Shared by all instances and null until initializeFilePlaying runs; each entry holds
	 * songArtist, songTitle and songPath, which is the media store row id as a decimal string.
	 */
	public static ArrayList<HashMap<String, String>> songsList;
    private AudioManager am;
	private SharedPreferences settingsreal;
	SharedPreferences.Editor editor;

	/**
	 * When a radio station is chosen, onPlayerStateChanged resumes playback on ready only if this
	 * is set; user start paths set it, and initializeFromMain clears it.
	 */
	private boolean startPlay = false;
	/**
	 * Starts true; set true on full focus loss and false on focus gain.
	 */
	public static boolean audiofocus_loss=true;

    /**
     * Turns on diagnostic toasts, and also makes releasePlayer return 0 when the player was not
     * started or does not exist.
     */
    public static boolean testToast=false;

	
	/**
	 * Instances come only from getMusicHandlerRadio; the audio manager, preference file and editor
	 * are fetched once here.
	 */
	private MusicHandlerRadio(Activity activity) {
        this.activity = activity;
		am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		settingsreal = activity.getSharedPreferences("crystaltunnels_inthahood", Context.MODE_PRIVATE);
		editor = settingsreal.edit();
	}
	
	/**
	 * Creates a new handler and keeps it as the current one.
	 * @param activity the activity used for system services and resources
	 * @return Returns the MusicHandler object
	 */
	public static synchronized MusicHandlerRadio getMusicHandlerRadio (Activity activity)
	{
			// A new handler replaces the stored one even if one exists, so references to the older
			// one are no longer the shared instance.
			musicHandlerRadio=new MusicHandlerRadio(activity);
	        return musicHandlerRadio;
	}
	
	/**
	 * The fragment serves only as the context for toasts; while it is null, the guarded toasts are
	 * skipped.
	 */
	public void setRadioTabActivity(RadioFragmentActivity radioFragmentActivity)
	{
		this.radioFragmentActivity=radioFragmentActivity;
	}
	
	/**
	 * This is the initial procedure till the user has selected a track
	 */
	public void initializeFilePlaying()
	{
		// Replaces the shared list with a new one, so anything still holding the old list keeps
		// the old songs.
		songsList=new ArrayList<>();
		addAndSortSongs();
	}

	/**
	 * Query the audio media, add them and sort them by artist.
	 */
	private void addAndSortSongs() {
		songsList.clear();
		ContentResolver musicResolver = activity.getContentResolver();
		Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor musicCursor;
		try {
			// All columns are requested, with no filter or order; a SecurityException or
			// IllegalArgumentException leaves the cursor null and the list empty.
			musicCursor = musicResolver.query(musicUri, null, null, null, null);

		} catch (SecurityException | IllegalArgumentException e) {
			musicCursor=null;
			e.printStackTrace();
		}
		if (musicCursor != null) {
			if (musicCursor.moveToFirst()) {
				// Column indexes are looked up once, before iterating the rows.
				int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
				int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
				int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
				do {
					long thisId = musicCursor.getLong(idColumn);
					String thisTitle = musicCursor.getString(titleColumn);
					String thisArtist = musicCursor.getString(artistColumn);
					// Rows with no artist, or an artist starting with "<", are left out, so the
					// list can be shorter than the cursor.
					if ((!(thisArtist==null)) && (!thisArtist.startsWith("<"))) {
						HashMap<String, String> songMap = new HashMap<>();
						songMap.put("songArtist", thisArtist);
						songMap.put("songTitle", thisTitle);
						songMap.put("songPath", "" + thisId);
						songsList.add(songMap);
					}
				} while (musicCursor.moveToNext());
				try {//sort list based on artist
					// Collections.sort is stable, so songs by the same artist keep cursor order;
					// String.compareTo is case-sensitive, so "Zed" sorts before "abba".
					Collections.sort(
							songsList,
							(s1, s2) -> {
                                String artist1 = s1.get("songArtist");
                                String artist2 = s2.get("songArtist");
                                if (artist1 != null && artist2 != null) {
                                    return artist1.compareTo(artist2);
                                }
                                return 0;
                            }
					);
				}catch (IllegalArgumentException e)
				{
					if (radioFragmentActivity!=null) { Toast.makeText(radioFragmentActivity,"IllegalArgumentException addand",Toast.LENGTH_SHORT).show();}
					e.printStackTrace();
				}
			}
			// The cursor is closed whether or not it had any rows.
			musicCursor.close();
		}

	}


	/**
	 * With mode true, the song at index is loaded on a new StartFileThread; with false, the player
	 * held by MyService is only resumed and index is ignored.
	 */
	public void prepareFilePlaying (int index, Boolean mode)
	{
		startPlay = true;
		if (mode) {
			new StartFileThread(index).start();
		} else {//pause and resume
			MyService.instance.ResumeExoplayer();
		}
	}
	
	/**
	 * This is used also to stop the last played song
	 */
	public int releasePlayer (){
        // Returns 1 unless testToast is on and there was either no running player or no player at
        // all.
        int returnvalue = 1;
		ExoPlayer myPlayer = ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance();
		if (!(myPlayer == null)) {
			// Only these states are stopped; IDLE, END and the initial 0 skip the stop call but
			// still give up audio focus below.
			if (state == PLAYING || state == BUFFERING || state == PAUSED || state == ERROR) {
				try {
					MyService.instance.StopExoplayer();
				} catch (IllegalStateException e) {
					if (radioFragmentActivity != null) {
						Toast.makeText(radioFragmentActivity, "IllegalStateException releasePlayer", Toast.LENGTH_SHORT).show();
					}
					state = ERROR;
				}
			} else {
				if (testToast) {
					Toast.makeText(radioFragmentActivity, "state not started", Toast.LENGTH_SHORT).show();
                    returnvalue = 0;
				}
			}
			// Focus is abandoned whenever a player exists, whether or not it was stopped.
			if (am != null) {
				am.abandonAudioFocus(this);
			} else {
				if (testToast) {
					Toast.makeText(radioFragmentActivity, "audiomanager null", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (testToast) {
				Toast.makeText(radioFragmentActivity, "exoPlayerInstance null", Toast.LENGTH_SHORT).show();
                returnvalue = 0;
			}
		}
        return  returnvalue;
	}
	
	/**
	 * This is used every time the user changes radio. It is similar to internal procedure prepareFilePlaying and
	 * releasePlayer
	 */
	public void changeChannel (){
		
		// Unless a radio station is chosen, nothing happens beyond an optional toast.
		if (RadioFragmentActivity.radioChosen) {
			startPlay = true;

			if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null) {
				// Unlike releasePlayer, this does not abandon focus; the StartRadioThread started
				// below calls releasePlayer, which does, before requesting focus again.
				if (state == PLAYING || state == PAUSED || state == BUFFERING || state == ERROR) {
					try {
						MyService.instance.StopExoplayer();
					} catch (IllegalStateException e) {
						if (radioFragmentActivity != null) {
							Toast.makeText(radioFragmentActivity, "IllegalStateException changechannel", Toast.LENGTH_SHORT).show();
						}
						state = ERROR;
					}
				} else {
					if (testToast) {
						Toast.makeText(radioFragmentActivity, "not STARTED or paused changechannel", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (testToast) {
					Toast.makeText(radioFragmentActivity, "exoPlayerInstance null", Toast.LENGTH_SHORT).show();
                    state = ERROR;
				}
			}
			// The stream starts asynchronously, and the user pause flag is cleared at once so the
			// ready callback's checks see it as not paused.
			startRadioLinkPlayer();
			GLActivity.pressedPause = false;

		}
		else
		{
			if (testToast) {
				Toast.makeText(radioFragmentActivity, "radioChosen false", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The worker thread only posts to the main thread. There, releasePlayer stops playback, and a
	 * second thread makes the focus request, then posts the result back to load the stream.
	 */
	class StartRadioThread extends Thread implements Serializable {

		public void run() {
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(() -> {

				releasePlayer();

				Thread secondthread = new Thread(() -> {
					if (am == null) {
						AudioManager localam = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
						am = Objects.requireNonNull(localam);
					}

					// Requests full, lasting focus for the music stream with this object as the
					// listener; onAudioFocusChange later receives changes.
					final int focusRequestResult = am.requestAudioFocus(MusicHandlerRadio.this,
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					uiHandler.post(() -> {
						if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {//requested focus granted
							// The stream is loaded only if a player already exists; with no
							// player, a granted request does nothing further.
							if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null) {
								try {
									MyService.instance.StopExoplayer();
									// SettingsHandlerAFX.radioLink is read only when this block
									// runs, so the station link must be updated before
									// changeChannel or startRadioLinkPlayer is called.
									int resultSetup = ExoPlayerHandler.GetExoplayerhandler().setupExoplayer(Uri.parse(SettingsHandlerAFX.radioLink), true);
									// Any setup result other than 1 is shown in a toast when a
									// fragment is set.
									if (resultSetup != 1) {
										if (radioFragmentActivity != null) {
											Toast.makeText(radioFragmentActivity, "resultSetup " + resultSetup, Toast.LENGTH_SHORT).show();
										}
									}
								} catch (Exception e) {
									state = ERROR;
									if (radioFragmentActivity != null) {
										Toast.makeText(radioFragmentActivity, "Exception startradio", Toast.LENGTH_SHORT).show();
									}
									e.printStackTrace();
								}
							}

						} else {
							if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
								if (radioFragmentActivity != null) {
									Toast.makeText(radioFragmentActivity, "AUDIOFOCUS_REQUEST_FAILED", Toast.LENGTH_SHORT).show();
								}
							} else {
								if (radioFragmentActivity != null) {
									Toast.makeText(radioFragmentActivity, "AUDIOFOCUS_other state", Toast.LENGTH_SHORT).show();
								}
							}
						}

					});

				});
				secondthread.start();
			});
		}//end run
	}//end thread

	public void startRadioLinkPlayer() {


		new StartRadioThread().start();
		startPlay = true;
	}

	/**
	 * Maps ExoPlayer states onto the constants above; for example, STATE_READY with playWhenReady
	 * false gives PAUSED, and an unknown state gives ERROR.
	 */
	private void setStates(int playbackState, boolean playWhenReady)
	{
		switch (playbackState)
		{

			case Player.STATE_IDLE: state = IDLE; break;
			case Player.STATE_BUFFERING: state = BUFFERING; break;
			case Player.STATE_ENDED:state=END;break;
			case Player.STATE_READY:
				if (playWhenReady)
				{
					state=PLAYING;
				}
				else
				{
					state=PAUSED;
				}
				break;
			default:state = ERROR; break;
		}
	}

	@Override
	public void onMediaMetadataChanged(MediaMetadata metadata) {
		// Stream metadata is used only while a radio station is chosen; onTracksChanged handles
		// local files.
		if (RadioFragmentActivity.radioChosen) {
			if (metadata != null) {
				// The title and station fields are CharSequence and are cast to String here.
				String title = (String) metadata.title;
                String station = (String) metadata.station;
                String song = "";
				String artist = "";
				if (title!=null) {
					int index = title.indexOf('-');
					// The artist ends one character before the dash to drop the space before it.
					// For "Artist - Song" the dash is at 7, giving artist "Artist" and song "
					// Song", with the leading space kept. Without a dash, both artist and song are
					// the whole title; a leading dash leaves the artist empty.
					artist=title.substring(0,(index==-1)?title.length():Math.max(index-1,0) );
					song=title.substring(index+1,title.length() );
				}//end if title
                int index0= 0;
                if (station!=null) {
					index0 = station.indexOf('-');
                    station = station.substring(index0 + 1, station.length());
				}
				// Sends the parsed song and artist to the service, song first.
				MyService.instance.UpdateSongInfo(song, artist);
			}
		}
	}

	// Implementing Player.Listener ------------

	@Override
	public void onPlayerStateChanged( boolean playWhenReady, int playbackState){
		// The state is recorded on every callback, before deciding whether to resume.
		setStates(playbackState,playWhenReady);
		// Only the change to ready with playWhenReady set triggers the main-thread work.
		if (playWhenReady && playbackState == Player.STATE_READY) {

            ((Activity) MainMenuActivity.g_BaseActivity).runOnUiThread(() -> {

                { ExoPlayerHandler.GetExoplayerhandler().m_toBeInitialized=false;
                    // With no radio station chosen and no user pause, playback resumes regardless
                    // of startPlay; otherwise it resumes only if startPlay is set, and in both
                    // cases only when SettingsHandlerAFX.currentActivity is not 0.
                    if (!RadioFragmentActivity.radioChosen && !GLActivity.pressedPause) {
                        try {
                            if (SettingsHandlerAFX.currentActivity != 0) {
                                MyService.instance.ResumeExoplayer();
                            }
                        } catch (IllegalStateException ex) {
                            if (radioFragmentActivity != null) {
                                Toast.makeText(radioFragmentActivity, "IllegalStateException onplayerstatechanged", Toast.LENGTH_SHORT).show();
                            }
                            state = ERROR;
                        }
                    } else {
                        if (startPlay) {
                            try {
                                if (SettingsHandlerAFX.currentActivity != 0) {
                                    MyService.instance.ResumeExoplayer();
                                }
                            } catch (IllegalStateException ex) {
                                if (radioFragmentActivity != null) {
                                    Toast.makeText(radioFragmentActivity, "IllegalStateException onplayerstatechanged", Toast.LENGTH_SHORT).show();
                                }
                                state = ERROR;
                            }
                        }
                    }
                }});
			}
	}

	
	public void setTrackChangedListener ()
	{
		// Needs an existing player instance; once registered, the state, metadata and track
		// callbacks in this object fire for that player.
		ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance().addListener(this);
		
	}
	public void initializeFromMain ()
	{
		// Loads the radio link with the flag false on an InitThread; startPlay is cleared so that,
		// with a station chosen, the ready callback does not resume playback.
		new InitThread().start();
		startPlay=false;
	}
	class InitThread extends Thread implements Serializable {//start playing an i-stream
		public void run() {//start playing an i-stream
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> {
		      try {
		    	  ExoPlayerHandler.GetExoplayerhandler().setupExoplayer(Uri.parse(SettingsHandlerAFX.radioLink), false);
		            }catch (IllegalStateException e)
		            {
		            	if (radioFragmentActivity!=null) { Toast.makeText(radioFragmentActivity,"IllegalStateException initthread",Toast.LENGTH_SHORT).show();}				
		            	state = ERROR;
		            	e.printStackTrace();
		            }
        });

		}
	}
	@Override
	public void onTracksChanged(Tracks tracks) {
		// Reads song and artist tags from the formats of every track group, only when no radio
		// station is chosen.
		if (!RadioFragmentActivity.radioChosen) {
			String song = "";
			String artist = "";
			for (int i = 0; i < tracks.getGroups().size(); i++) {
				TrackGroup trackGroup = tracks.getGroups().get(i).getMediaTrackGroup();
				for (int j = 0; j < trackGroup.length; j++) {
					Metadata metadata = trackGroup.getFormat(j).metadata;
					if (metadata != null) {
						for (int k = 0; k < metadata.length(); k++) {
							// ExoPlayer 2.19 writes a text frame as "TIT2: description=null: values=[Song]";
							// its list is turned back into the single value the parsing below expects.
							String metadataString = metadata.get(k).toString().replaceFirst(": values=\\[(.*)]$", ": value=$1");
							// Each metadata entry is split on its first two ": ", and the value is
							// the third piece after its first "=", so a value keeps its own ": "
							// and "=". The first match for the song and the first for the artist
							// win. Entries with fewer than three pieces are skipped.
							String[] valueArray = metadataString.split(": ", 3);
							for (int l = 0; l < valueArray.length; l++) {
								// The song matches TIT2 in any piece, or TT2 or TSOT in the first
								// piece; for "TIT2: description=null: value=Song" the pieces are
								// "TIT2", "description=null" and "value=Song", and splitting the
								// third on its first "=" gives "Song".
								if (song.isEmpty() && (valueArray[l].contains("TIT2") || valueArray[0].contains("TT2") || valueArray[0].contains("TSOT")) && valueArray.length > 2) {
									String[] tempValue = valueArray[2].split("=", 2);
									if (tempValue.length > 1) {
										song = tempValue[1];
									}
								}
								// The artist uses the same parsing, matching TPE1 in any piece, or
								// TP1 or TPE2 in the first piece.
								if (artist.isEmpty() && (valueArray[l].contains("TPE1") || valueArray[0].contains("TP1") || valueArray[0].contains("TPE2")) && valueArray.length > 2) {
									String[] tempValue = valueArray[2].split("=", 2);
									if (tempValue.length > 1) {
										artist = tempValue[1];
									}
								}
							}
						}
					}
				}
			}
			// When no tag was found, text from the app resources is shown instead.
			if (song.isEmpty() && activity!=null) {
				song = activity.getResources().getString(R.string.unti1);

			}
			if (artist.isEmpty()) {
				artist = activity.getResources().getString(R.string.unti2);
			}
			// One song and artist pair is sent on each track change.
			MyService.instance.UpdateSongInfo(song, artist);
		}

	}
	
    /********************************************************************************************/
    /************************************AUDIO FOCUS*********************************************/
    /******************************************************************/

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only full loss and gain change anything; transient loss and ducking fall to the empty
        // default, and gain also falls through to it after clearing the flag.
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS: {
                audiofocus_loss=true;

                // The displayed song text is cleared before playback stops.
                MyService.instance.UpdateSongInfo("","");//reset song name display
                // releasePlayer abandons focus only when a player exists, so the call below gives
                // it up in every case, fetching the audio manager first if it is missing.
                releasePlayer();
                if (am != null) {
                    am.abandonAudioFocus(this);
                } else {
                    am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    Objects.requireNonNull(am);
                    am.abandonAudioFocus(this);
                }

                // If the player was marked for setup, it is set up again with its current URI and
                // the mark is cleared.
                if (ExoPlayerHandler.GetExoplayerhandler().m_toBeInitialized) {
                    ExoPlayerHandler.GetExoplayerhandler().setupExoplayer(ExoPlayerHandler.GetExoplayerhandler().m_currentUri, true);
                    ExoPlayerHandler.GetExoplayerhandler().m_toBeInitialized=false;
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN: {
                audiofocus_loss = false;
            }
            default:
        }//end switch
    }

    /**
     * Gives up focus without stopping playback; does nothing if there is no audio manager.
     */
    public void closeFocus ()
    {
        if (am!=null)
        {
            am.abandonAudioFocus(this);
        }
    }


	/**
	 * Follows the same thread sequence as StartRadioThread, but loads a track from the media store
	 * by its row id.
	 */
	class StartFileThread extends Thread implements Serializable {//start playing a local audio file
		final int songIndex;
		StartFileThread(int songindex) {
			super("thread");
			songIndex = songindex;
		}
		public void run() {

            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() ->
            {
                releasePlayer();

                Thread secondthread = new Thread() {


                    public void run() {


                        if (am == null) {
                            AudioManager localam = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                            am = Objects.requireNonNull(localam);

                        }
                        final int focusRequestResult =
                                am.requestAudioFocus(MusicHandlerRadio.this,
                                        AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN);
                        uiHandler.post(() ->
                        {

                            try {
                                // Start playback.
                                if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && songsList != null) {

                                // Load the media item into the player.
                                String songPath = songsList.get(songIndex).get("songPath");
                                    // A missing songPath leaves the id at 0; for songPath "42",
                                    // the URI is the external audio content URI with 42 appended.
                                    long currentSong = 0;
                                    if (songPath!=null) {
                                        currentSong = Long.parseLong(songPath);
                                    }
									Uri trackUri = ContentUris.withAppendedId(
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                currentSong);
										// Loading happens only when focus was granted and the song
										// list exists; a bad index throws from songsList.get, and
										// only IllegalStateException is caught here.
										ExoPlayerHandler.GetExoplayerhandler().setupExoplayer(trackUri, true);
                                    }
                            }
								catch(IllegalStateException e)
								{
									if (radioFragmentActivity != null) {
										Toast.makeText(radioFragmentActivity, "IllegalStateException startfile", Toast.LENGTH_SHORT).show();
									}
										state = ERROR;
									e.printStackTrace();
									}
                            // The index is recorded even when focus was denied or nothing was
                            // loaded.
                            currentSongIndex=songIndex;
                        });
                    }//end run
                };
                secondthread.start();

            });
		    }
	}
}
