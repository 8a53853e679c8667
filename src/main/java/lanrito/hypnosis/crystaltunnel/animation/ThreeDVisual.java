/*
 * Abstract base for an audio-reactive 3D visual: subclasses supply calibration, speed changes,
 * setup, surface handling and drawing, while this class holds the shared audio source, FFT work
 * fields and loop-timing fields they use.
 */
package lanrito.hypnosis.crystaltunnel.animation;

import android.media.AudioRecord;

import lanrito.hypnosis.crystaltunnel.fft.RealDoubleFFT;

public abstract class ThreeDVisual
{
    protected boolean visualizeMusicMic, visualizeMusicPlayersOrRadio;
    protected AudioRecord audioRecord;

    public void setAudioRecord(AudioRecord audioRecord)
    {
        this.audioRecord =
                audioRecord;
    }

    public abstract void calibrate();
    public abstract void increaseSpeed();
    public abstract void decreaseSpeed();

    public abstract void initialize();

    public abstract void drawVisual();

    float loopDelay = 0;
    final float loopDelayIncr = 1.3f, loopDelayDec = .8f;
    long loopStartTime, loopEndTime;
    int loopTime;
    public boolean inited = false;

    protected short[] buffer;
    protected double[] toTransform;
    /**
     * Default samples per block; buffer, toTransform and transformer start as null here, so a
     * subclass must create them before reading audio or transforming.
     */
    protected int blockSize = 240;
    protected int bufferReadResult;
    protected RealDoubleFFT transformer;

    public abstract void surfaceCreated();

    public abstract void surfaceChanged(int width, int height);

    private boolean alwaysLandscape = false;

    public void setAlwaysLandscape(boolean b)
    {
        alwaysLandscape  = b;
    }
}
