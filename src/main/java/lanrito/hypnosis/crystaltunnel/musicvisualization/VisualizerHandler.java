/*
 * Captures FFT data from the global audio output mix with Android's Visualizer and publishes each
 * capture in the static mFFTBytes. The constructor clears that field and links right away when a
 * player instance exists and music is allowed. Linking needs two runtime permissions before a new
 * Visualizer is built. Setup picks the largest capture size and registers an FFT-only listener at
 * half the maximum capture rate, retrying after two seconds on unexpected listener errors. Release
 * disables the visualizer at once and frees it one second later.
 */
package lanrito.hypnosis.crystaltunnel.musicvisualization;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.io.Serializable;

import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.audio.ExoPlayerHandler;

public class VisualizerHandler implements Serializable
{
    private Visualizer mVisualizer;
    private  final Context context;
    /**
     * Static and shared by all instances; null until the first capture, and reset by each new
     * handler.
     */
    public static byte[] mFFTBytes;
    private static final int sessionId = 0;


    public VisualizerHandler(Context context)
    {
        this.context = context;
        mFFTBytes = null;

        // link if player instance is already there
        if (ExoPlayerHandler.GetExoplayerhandler().exoPlayerInstance() != null
        && SettingsHandlerAFX.musicAllowed)
            link();
    }

    private  void InitialiseVisualser() {

        boolean bad_exception = false;
        boolean unsupported = false;

        try
        {
            // Any previous instance is disabled first; its actual release is deferred inside
            // ReleaseVisualiser.
            ReleaseVisualiser();
            mVisualizer = null;

            // Create the Visualizer object.
            // Session 0 is the special audio session for the output mix.
           mVisualizer = new Visualizer(sessionId);
           mVisualizer.setEnabled(false);

            // use the largest supported capture size, or 1024 if none is reported
            if(Visualizer.getCaptureSizeRange().length > 1 && Visualizer.getCaptureSizeRange()[1] > 0)
            {
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            }
           else
            {
                mVisualizer.setCaptureSize(1024);
            }

        }
       catch (UnsupportedOperationException e) {
            // These flags choose the path below: unsupported ends in cleanup, while any other
            // error only skips the listener setup.
            unsupported = true;
       }
       catch (Exception e) {
           bad_exception = true;
        }

       if (!unsupported && !bad_exception)
       {
           try
           {
               Visualizer.OnDataCaptureListener captureListener =
                       new Visualizer.OnDataCaptureListener() {
                           public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                             int samplingRate) {
                           }

                           public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                               updateVisualizerFFT(bytes);
                           }
                       };

               // The rate is in milliHertz, so the fallback of 10000 means ten captures per
               // second.
               int captureRate = Visualizer.getMaxCaptureRate()/2;
               if(captureRate <= 0)
                   captureRate = 10000;
               // false, true turns off waveform capture and turns on FFT capture.
               mVisualizer.setDataCaptureListener(captureListener,
                       captureRate, false, true);

               mVisualizer.setEnabled(true);
               // Returning here skips the cleanup below once setup has succeeded.
               return;
           }
           catch (UnsupportedOperationException e) {unsupported = true; }
           catch (Exception e) {
               // retry later
               new Handler(Looper.getMainLooper()).postDelayed(
                       this::InitialiseVisualser, 2000);
           }
       }

       // Frees a visualizer that was created but whose listener or capture setup is unsupported.
       if (unsupported && mVisualizer != null) {
           try {
               ReleaseVisualiser();
           } catch (Exception e) {
               e.printStackTrace();
           }
           mVisualizer = null;
       }

    }

    private void link(){
        if (context != null) {
            boolean permissionToRecordAccepted = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean permissionToReadAccepted = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // Both RECORD_AUDIO and READ_EXTERNAL_STORAGE must be granted; otherwise nothing is
            // created and mFFTBytes stays null.
            if (permissionToRecordAccepted && permissionToReadAccepted) {

                if (mVisualizer != null)
                    mVisualizer.setEnabled(false);

                mVisualizer = null;

                InitialiseVisualser();
            }
        }
    }

    private void updateVisualizerFFT(byte[] bytes) {
       mFFTBytes = bytes;
    }

    private void ReleaseVisualiser() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);

            // The no-argument Handler binds to the calling thread's looper, so the caller must run
            // on a looper thread. The local copy keeps the delayed release on this object even
            // after mVisualizer is reassigned.
            Handler handler = new Handler();
            Visualizer toRelease = mVisualizer;

            handler.postDelayed(() -> toRelease.release(), 1000);
        }

    }

    public void release() {
          ReleaseVisualiser();
    }

}
