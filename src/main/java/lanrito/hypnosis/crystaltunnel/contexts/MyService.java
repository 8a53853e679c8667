/*
 * Owns radio playback through the ExoPlayerHandler singleton and, when the radio runs in the
 * background, a foreground notification that shows the current song. Activities reach it through
 * the static instance set in onCreate and call its pause and resume methods directly.
 * activityChanging lets one pause or resume call be skipped during an activity switch.
 * UpdateSongInfo stores shortened text for the bound TextViews and full text for the notification,
 * then refreshes both. Removing the app task releases the player and stops the service.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;
import lanrito.hypnosis.crystaltunnel.audio.MusicHandlerRadio;
import lanrito.hypnosis.crystaltunnel.radio.RadioFragmentActivity;

public class MyService extends Service {

    /**
     * Set at the end of onCreate and never cleared here; activities call methods on it directly.
     */
    public static MyService instance;
    /**
     * One-shot skip flag: when it is true, the next PauseExoplayer or ResumeExoplayer clears it
     * and does nothing else, and onStartCommand also clears it.
     */
    public static boolean activityChanging;

    private TextView artist_View =  null;
    private TextView title_View = null;
    /**
     * The Notif pair holds the full text for the notification, and the GLAct pair holds versions
     * of at most 40 characters for the text views, which start empty.
     */
    private String currentTitleNotif, currentArtistNotif, currentTitleGLAct = "", currentArtistGLAct = "";
    private static final String TAG = "MyService";
    private final String CHANNEL_ID = "crystaltunnel_channel_01";
    /**
     * The same id is used for startForeground and for later notify calls, so each update replaces
     * the foreground notification.
     */
    private final int notificationID = 44411132;

    /**
     * Builds a back stack from MainMenuActivity's declared parents, then MainMenuActivity, with
     * RadioFragmentActivity on top, so tapping the notification opens the radio screen with the
     * main menu behind it.
     */
    private PendingIntent createIntent(){
        PendingIntent resultPendingIntent;
        // Create an explicit intent for an Activity in your app
        var mainAct = new Intent(this,MainMenuActivity.class);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainMenuActivity.class);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(mainAct);
        stackBuilder.addNextIntent(new Intent(this,RadioFragmentActivity.class));

        // From API 23 the PendingIntent is immutable; older versions use FLAG_UPDATE_CURRENT, and
        // both use request code 0.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_IMMUTABLE

                    );
        }else{
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }
        return resultPendingIntent;
    }

    public MyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes to the foreground with a notification only in background radio mode;
        // otherwise it runs as a plain started service.
        if(RadioFragmentActivity.radioBackground)
        {


            // Replaces empty song text with placeholder strings before the first notification is
            // built.
            setInfoForNotification();

            var resultPendingIntent = createIntent();


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(currentArtistNotif)
                    .setContentText(currentTitleNotif)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(currentTitleNotif))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true);


            String name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is created on every service creation; the platform allows re-creating a
            // channel that already exists with the same id.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
// Register the channel with the system. You can't change the importance
// or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // VISIBILITY_PRIVATE hides the song details on a secure lock screen.
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            Notification notification = builder.build();

            startForeground(notificationID,notification);
        }
                Log.i(TAG, "MyService onCreate");
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent){
        Log.i(TAG, "Service onBind");
        // Returns null, so the service cannot be bound and activities use the static instance
        // instead.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");
        // Every start command initializes the player again and clears the skip flag, and
        // START_STICKY asks the system to recreate the service after it is killed.
        InitializeExoplayer();
        activityChanging = false;
        return  START_STICKY;

    }
    private void InitializeExoplayer()
    {


        Log.i(TAG, "Service Initialize exoplayer..");
        ExoPlayerHandler.GetExoplayerhandler().initializeExoPlayer();
    }
    public void PauseExoplayer()
    {
        Log.i(TAG, "Service Pause exoplayer.."+activityChanging);
        // Example: back sets the flag to true, this call returns and resets it, and the call after
        // that reaches the player.
        if(activityChanging)
        {
            activityChanging = false;
            return;
        }
        ExoPlayerHandler.GetExoplayerhandler().PauseExoplayer();
    }
    public void ResumeExoplayer()
    {
        Log.i(TAG, "Service Resume exoplayer.."+activityChanging);
        if(activityChanging)
        {
            activityChanging = false;
            return;
        }
        ExoPlayerHandler.GetExoplayerhandler().ResumeExoplayer();
    }
    public void StopExoplayer()
    {
        Log.i(TAG, "Service Stop exoplayer..");
        ExoPlayerHandler.GetExoplayerhandler().StopExoplayer();
    }
    public void ReleaseExoplayer()
    {
        Log.i(TAG, "Service Release exoplayer..");
        ExoPlayerHandler.GetExoplayerhandler().ReleaseExoplayer();
    }
    /**
     * stopForeground(true) also removes the notification; it is needed only in background mode,
     * where the service was started in the foreground.
     */
    public void StopMyService(){
        if(RadioFragmentActivity.radioBackground)
        {

            stopForeground(true);
        }

        stopSelf();
    }
    /**
     * Both views must be non-null; each gets the carter_one font, loaded through the context of
     * MainMenuActivity.g_BaseActivity, and then shows the current text.
     */
    public void SetTextViews(TextView artist, TextView title){
        artist_View = artist;
        title_View = title;

        artist_View.setTypeface(ResourcesCompat.getFont(MainMenuActivity.g_BaseActivity.getContext(), R.font.carter_one));
        title_View.setTypeface(ResourcesCompat.getFont(MainMenuActivity.g_BaseActivity.getContext(), R.font.carter_one));
        SetTextToViews();

    }
    /**
     * Title and artist must be non-null. Example: a 45-character title keeps its first 40
     * characters for the view. Artist "Band" becomes "Band:" for both targets, while a
     * 45-character artist becomes 46 characters with the colon and is shown as its first 39
     * characters plus a colon. An empty artist gets no colon.
     */
    public void UpdateSongInfo(String title, String artist){

        if(title.length()<40){
            currentTitleGLAct = title;
        }else{
            currentTitleGLAct = title.substring(0,40);
        }

       if(!artist.isEmpty())artist+=":";
        currentArtistNotif = artist;
        if(currentArtistNotif.length()<40){
            currentArtistGLAct = currentArtistNotif;
        }else{

            currentArtistGLAct = currentArtistNotif.substring(0,39)+":";


        }


        currentTitleNotif = title;
        SetTextToViews();
    }

    /**
     * Each text view is updated only when it is bound and its text is non-null. The notification
     * is rebuilt only in background radio mode and is posted under the same id, which replaces the
     * current one.
     */
    private void SetTextToViews(){
        if(artist_View!=null)
        {


            if(currentArtistGLAct != null)
            {
                artist_View.setText(currentArtistGLAct);
            }

        }
        if(title_View!=null)
        {
            if(currentTitleGLAct != null)
            {
                title_View.setText(currentTitleGLAct);
            }

        }


      //-Set title and artist and create the notification again...
        setInfoForNotification();


        if(RadioFragmentActivity.radioBackground)
        {

            var resultPendingIntent = createIntent();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(currentArtistNotif)
                    .setContentText(currentTitleNotif)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(currentTitleNotif))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true);

            Notification notification = builder.build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);


            if(notification!=null)notificationManager.notify(notificationID, notification);
        }



    }
    /**
     * Turns null into empty, then empty into a placeholder string chosen by
     * MusicHandlerRadio.audiofocus_loss. Once set, the placeholder is no longer empty, so it stays
     * until UpdateSongInfo writes new text.
     */
    private void setInfoForNotification(){
        if(currentTitleNotif == null)
        {
            currentTitleNotif="";
        }
        if(currentArtistNotif==null)
        {

            currentArtistNotif = "";
        }
        if(!MusicHandlerRadio.audiofocus_loss)
        {

            if(currentTitleNotif.length()<1){

                currentTitleNotif = getResources().getString(R.string.yy1);
            }
            if(currentArtistNotif.length()<1){

                currentArtistNotif = getResources().getString(R.string.yy2);
            }
        }
        else
        {
            if(currentTitleNotif.length()<1){

                currentTitleNotif = getResources().getString(R.string.yy3);
            }
            if(currentArtistNotif.length()<1){

                currentArtistNotif = getResources().getString(R.string.yy4);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "Service onTaskRemoved/ Exoplayer release");
        // When the user removes the app task, the player is released first; in background mode
        // audio focus is closed and the notification is removed before the service stops itself.
        ExoPlayerHandler.GetExoplayerhandler().ReleaseExoplayer();

        if(RadioFragmentActivity.radioBackground)
        {
            if(MainMenuActivity.musicHandlerRadio!=null)MainMenuActivity.musicHandlerRadio.closeFocus();
            stopForeground(true);

        }

        stopSelf();
    }
}
