/*
 * Draws an animated tunnel of 66 textured, vertex-colored funnel segments with OpenGL ES 2.0 and
 * scrolls it along z every frame. surfaceCreated builds the shader program, looks up its handles
 * and loads the textures. initialize builds the shared geometry, index, texture-coordinate and
 * color buffers, and surfaceChanged sets the projection; drawGL runs per frame and needs all of
 * these done first. Each frame takes band colors from VisualizerHandler's FFT bytes, from
 * microphone samples run through an FFT, or from self-oscillating RGB triplets.
 * ColorVisualizerMorphs expands them into per-vertex colors, and odd-indexed segments are drawn
 * opaque before the even-indexed ones with reduced alpha.
 */
package lanrito.hypnosis.crystaltunnel.animation;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Objects;
import java.util.Random;

import lanrito.hypnosis.crystaltunnel.R;
import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MainMenuActivity;
import lanrito.hypnosis.crystaltunnel.contexts.MicActivity;
import lanrito.hypnosis.crystaltunnel.fft.RealDoubleFFT;
import lanrito.hypnosis.crystaltunnel.graphics.FunnelShapeReal;
import lanrito.hypnosis.crystaltunnel.musicvisualization.ColorVisualizerMorphs;
import lanrito.hypnosis.crystaltunnel.musicvisualization.FFTData;
import lanrito.hypnosis.crystaltunnel.musicvisualization.VisualizerHandler;
import lanrito.hypnosis.crystaltunnel.utilities.RandomLibrary;
import lanrito.hypnosis.crystaltunnel.utilities.TheLibrary;

/**
 * Matrices, texture handles, FFT buffers, loopDelay and the music flags are used here without
 * being declared in this class; it fills and reads them as inherited state.
 */
public class CrystalTunnelsOpenGL2 extends GL2VisualAlien {

    // DB = Deep Bass
    // LB = Light Bass
    // M = Mid Range
    // LT = Light Treble

    //where indices are handed over to the vertexbuffer
    private ShortBuffer indiceBufferCT;

    //texture coordinates of the smooth funnel
    private FloatBuffer texBufferSmoothCT;

    //texture coordinates of the detailed funnel
    private FloatBuffer texBufferDetailed;

    //vertices for background 0
    private FloatBuffer vertexBufferLT11Opaque;

    //vertices for background 1
    private FloatBuffer vertexBufferLT13;

    //vertices for background 2
    private FloatBuffer vertexBufferLT31;

    //where all the colors will be stored
    private FloatBuffer colorBufferCT;

    //z position of the tunnel
    private float cz;

    //x position of the camera
    private final float cx = 0.0f;

    //y position of the camera
    private final float cy = 0.0f;

    //number of indices to draw
    private int howMuchToDraw;

    /**
     * Attribute and uniform locations looked up from mProgramTextures in surfaceCreated; they
     * belong to that program and are refreshed each time the surface is created.
     */
    private int tPositionHandlerReal, tMVPMatrixHandle, tTextureCoordinateHandler, tAlphaHandler, tColorHandler;

    /**
     * Set in initCT to numberOfVertices / jmax = 600 / 60 = 10; passed to the index builder and
     * the color morphs, and together with jmax it sizes morphedColors.
     */
    private int kmax;

    //will hold one color only
    private float[] deepBass;

    //will hold one color only
    private float[] lightBass;

    //will hold one color only
    private float[] lightTreble;

    //will hold one color only
    private float[] mid;

    /**
     * Turns the four band colors into per-vertex RGBA colors; created only in initCT, so calibrate
     * and drawGL throw a NullPointerException if initialize has not run.
     */
    private ColorVisualizerMorphs colorVisualizer;

    //this is where the morphed colors are stored
    private float[] morphedColors;

    //randomizer
    private final Random rand = new Random(System.currentTimeMillis());

    //for morph colors
    private boolean dirR1 = true, dirG1 = false, dirB1 = true, dirR2 = true, dirG2 = false, dirB2 = true, dirR3 = true, dirG3 = false, dirB3 = true, dirR4 = true, dirG4 = false, dirB4 = true;

    // step of the color change
    private final float colIncr1 = 0.018f;

    /**
     * Vertex count of every funnel; divided by jmax for kmax, so it stays a multiple of jmax or
     * the integer division drops the remainder.
     */
    private final int numberOfVertices = 600;

    /**
     * Passed to every funnel and every color morph; morphedColors holds 4 floats for each of jmax
     * * kmax = 600 vertices.
     */
    private final int jmax = 60;

    /**
     * Used to load drawable textures and to reach the WindowManager for the display rotation.
     */
    private final Context context;

    /**
     * Running maximum and minimum of the z values drawFunnel computes; only updated there.
     */
    private float biggest = -100000.0f;
    private float smallest = 100000.0f;

    /**
     * Upper bound for cz: once cz passes it drawGL jumps back to -85000, and initCT starts cz at
     * or below it.
     */
    private final float ENDPOINT = -4000.0f;

    /**
     * Linked program with both shaders; set to 0 when linking fails.
     */
    private int mProgramTextures;

    /**
     * The FFT transformer and sample buffers are allocated only when paid or adMic is set;
     * otherwise they stay unset here, and the null checks in drawGL skip the mic path.
     */
    public CrystalTunnelsOpenGL2(Context con) {

        context = con;

        if (MainMenuActivity.paid || MainMenuActivity.adMic) {
            transformer = new RealDoubleFFT(blockSize);
            buffer = new short[blockSize];
            toTransform = new double[blockSize];
        }

    }

    /**
     * Resets the normalizers of colorVisualizer, so it only works after initialize has created
     * that object.
     */
    @Override
    public void calibrate() {

        //reinitializing the normalizer values
        colorVisualizer.initnormalizers();

    }

    /**
     * inited is set before initCT runs, so it is already true even if initCT throws.
     */
    @Override
    public void initialize() {

        inited = true;
        initCT();

    }

    /**
     * Per frame: update the music flags, compute the band colors, advance cz, draw the opaque then
     * the transparent pass, reset the view and switch the arrays and blending off again.
     */
    @Override
    public void drawGL() {

        //retrieving if the music is playing right now
        if (MainMenuActivity.audiomanager != null) {
            // The player/radio path needs active playback, music enabled, type 1, visual focus and
            // the mic setting off; without an audiomanager it is off.
            visualizeMusicPlayersOrRadio = MainMenuActivity.audiomanager.isMusicActive() && MainMenuActivity.enableMusic && MainMenuActivity.type == 1 && GLActivity.visualizeFocus & !SettingsHandlerAFX.mic;
        } else {
            visualizeMusicPlayersOrRadio = false;
        }
        // The mic path needs paid or adMic, the same flags under which the constructor allocates
        // the FFT objects; since it needs the mic setting on and the player path needs it off, the
        // two never run together.
        visualizeMusicMic = MainMenuActivity.enableMusic && (MainMenuActivity.paid || MainMenuActivity.adMic) && SettingsHandlerAFX.mic && GLActivity.visualizeFocus;

        // One-shot rebuild: when MicActivity flags a change for adMic, the FFT objects are
        // recreated at the current blockSize and the flag is cleared, so this happens once per
        // change.
        if (MainMenuActivity.adMic) {
            if (MicActivity.adMicChanged) {
                transformer = new RealDoubleFFT(blockSize);
                buffer = new short[blockSize];
                toTransform = new double[blockSize];
                MicActivity.adMicChanged = false;
            }
        }

        //Buffer Clear
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //only in case music is playing, use the FFT to oscillate the colors
        if (visualizeMusicPlayersOrRadio || visualizeMusicMic) {

            // Wraps the current visualizer FFT bytes and lets colorVisualizer derive the bass, mid
            // and treble colors that handleMusicColors later reads from its fields.
            if (visualizeMusicPlayersOrRadio) {
                //visualize the colors via the android visualizer
                FFTData fftData = new FFTData(VisualizerHandler.mFFTBytes);
                colorVisualizer.renderBaseMidTreble(fftData);
                colorVisualizer.calculateBassMidTrebleColors(0);
            }
            if (visualizeMusicMic && audioRecord != null && buffer != null && transformer != null) {
                // read returns the number of samples read or a negative error code; the loop stops
                // at that count, so on an error nothing is converted and toTransform keeps its
                // older values.
                bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                for (int i = 0; i < blockSize && i < bufferReadResult; i++)
                    toTransform[i] = buffer[i] / 32768.0; // signed 16 bit
                // ft transforms toTransform in place; micBaseMidTreble then reads the transformed
                // values.
                transformer.ft(toTransform);
                if (toTransform != null) {
                    colorVisualizer.micBaseMidTreble(toTransform);
                    colorVisualizer.calculateBassMidTrebleColors(0);
                }
            }

        } else {

            //no music: the colors morph on their own
            changeColorsNoMusicDB(0.5f, 0.7f, 0.35f);
            // Each band gets its own rate triple, so the four colors drift out of step; deep-bass
            // red moves 0.5 × 0.018 = 0.009 per frame.
            changeColorsNoMusicLB(0.7f, 0.35f, 0.5f);
            changeColorsNoMusicM(0.35f, 0.5f, 0.7f);
            changeColorsNoMusicLT(0.42f, 0.59f, 0.48f);
        }

        // Detailed texture coordinates are the default; drawOpaqueObjs and drawTransparentObjs may
        // repoint this attribute between segments.
        GLES20.glEnableVertexAttribArray(tTextureCoordinateHandler);
        GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        // A 16-byte stride means 4 floats (RGBA) per vertex; the buffer is read at each
        // glDrawElements, so the colors written before a pass are the ones that pass draws.
        GLES20.glVertexAttribPointer(tColorHandler, 4, GLES20.GL_FLOAT, false, 16, colorBufferCT);
        GLES20.glEnableVertexAttribArray(tColorHandler);

        // Blending
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBlendFunc(GLES20.GL_ALWAYS, GLES20.GL_ONE);

        //increase the z distance each cycle. If for whatever
        //reason we are too far ahead, we just reset to lowest point
        if (!SettingsHandlerAFX.cast) cz += SettingsHandlerAFX.speedIncr_ct * 0.8f;
        else cz += SettingsHandlerAFX.speedIncr_ct * 0.2f;

        // Wraps the scroll: from -85000 at 8 units per frame, cz passes -4000 after about (85000 −
        // 4000) / 8 ≈ 10125 frames and jumps back.
        if (cz > ENDPOINT) cz = -85000.0f;

        GLES20.glEnableVertexAttribArray(tPositionHandlerReal);

        // background_ct picks the funnel shape that every segment uses; values other than 0, 1 and
        // 2 set no position pointer here.
        switch (SettingsHandlerAFX.background_ct) {
            case 0:
                GLES20.glVertexAttribPointer(tPositionHandlerReal, 3,
                        GLES20.GL_FLOAT, false, 12, vertexBufferLT11Opaque);
                break;
            case 1:
                GLES20.glVertexAttribPointer(tPositionHandlerReal, 3,
                        GLES20.GL_FLOAT, false, 12, vertexBufferLT13);
                break;
            case 2:
                GLES20.glVertexAttribPointer(tPositionHandlerReal, 3,
                        GLES20.GL_FLOAT, false, 12, vertexBufferLT31);
                break;
        }

        // The opaque pass runs first; the pointer is set again before the transparent pass with
        // the same choice, so both passes draw the same shape.
        drawOpaqueObjs();

        switch (SettingsHandlerAFX.background_ct) {
            case 0:
                GLES20.glVertexAttribPointer(tPositionHandlerReal, 3,
                        GLES20.GL_FLOAT, false, 12, vertexBufferLT11Opaque);
                break;
            case 1:
                GLES20.glVertexAttribPointer(tPositionHandlerReal, 3,
                        GLES20.GL_FLOAT, false, 12, vertexBufferLT13);
                break;
            case 2:
                GLES20.glVertexAttribPointer(tPositionHandlerReal, 3,
                        GLES20.GL_FLOAT, false, 12, vertexBufferLT31);
                break;
        }

        drawTransparentObjs();

        // The camera stays at z = -90000 looking toward -z; all motion comes from cz shifting the
        // segments, and this puts the view matrix back to that pose each frame.
        Matrix.setLookAtM(mViewMatrix, 0, cx, cy, -90000.0f, 0f, 0f, -90500.0f, 0f, 1f, 0f);

        // Arrays and blending are switched off after drawing; drawGL enables them again before the
        // next frame uses them.
        GLES20.glDisableVertexAttribArray(tPositionHandlerReal);
        GLES20.glDisableVertexAttribArray(tColorHandler);
        GLES20.glDisableVertexAttribArray(tTextureCoordinateHandler);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    //helping method: Draw stuff
    private void drawFunnel(int i, int t) {

        // Each segment starts from identity so translations from earlier segments do not
        // accumulate.
        Matrix.setIdentityM(mModelMatrix, 0);

        // Applied before the translation below, using the display rotation stored in
        // surfaceChanged.
        if (GLActivity.enableGyroscope) handleGyroscopeRotation(screenOrientation);

        //this is relative to the position of the camera,
        //imagine the camera moving on the z Axis, synchronizing with the z Translation
        //of the funnel
        float z = cz + -1265.0f - (i - 0.4f) * 1315.0f;

        // Worked example with cz = -10000: segment 0 sits at -10000 − 1265 + 0.4 × 1315 = -10739,
        // segment 65 at -10000 − 1265 − 64.6 × 1315 = -96214; higher indices lie farther down -z.
        if (z > biggest) biggest = z;
        if (z < smallest) smallest = z;

        // Translation only along z; x and y stay 0, so every segment lines up on the tunnel axis.
        Matrix.translateM(mModelMatrix, 0, 0.0f, 0.0f, z);

        // texture_CT 99 gives each segment its own texture t; any other in-range value uses one
        // texture for all segments; out-of-range values bind nothing, so the previous binding
        // stays.
        if (SettingsHandlerAFX.texture_CT == 99) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandler[t]);
        } else if (SettingsHandlerAFX.texture_CT < mTextureDataHandler.length) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandler[SettingsHandlerAFX.texture_CT]);
        }

        // The MVP has to be uploaded after the model matrix is final and before the draw call that
        // uses it.
        fixMatricesReal();

        // Every segment reuses the same indices, color and texture arrays and differs only by
        // model matrix, bound texture and coordinate pointer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, howMuchToDraw,
                GLES20.GL_UNSIGNED_SHORT, indiceBufferCT);

    }

    //used to pass the final model view projection matrix to the shader
    private void fixMatricesReal() {

        // Computes P × V × M as V × M first, then P times that; reversing the order would apply
        // the projection before the camera transform.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);

        // transpose is false because android.opengl.Matrix stores matrices column-major, as GLES
        // expects.
        GLES20.glUniformMatrix4fv(tMVPMatrixHandle, 1, false, mMVPMatrix, 0);

    }

    /**
     * Draws the 33 odd-indexed segments from 65 down to 1, so the farthest is drawn first.
     */
    private void drawOpaqueObjs() {

        // Sets u_Alpha to 1 and refills morphedColors before they are copied into the buffer.
        handleMusicColors(1.0f);

        // put() advances the buffer position, and the client-side attribute pointer reads from the
        // current position. The rewind is needed, or GL would read past the colors just written.
        // morphedColors holds 2400 floats, so the buffer allocated from funnel1's colors must hold
        // at least that many, or put() throws.
        colorBufferCT.put(morphedColors);
        colorBufferCT.position(0);

        // the second parameter indicates which texture should be used

        if (SettingsHandlerAFX.smooth == 1)
            //smoother texture
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);
        else if (SettingsHandlerAFX.smooth == 2)
            //diffuse ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);
        else if (SettingsHandlerAFX.smooth == 0)
            //solaris (= most detailed)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        // With smooth 1 or 2 the whole pass keeps the single coordinate set chosen above, since
        // the later switches act only when smooth is 0; with smooth 0 the segments alternate
        // between detailed and smooth coordinates.
        drawFunnel(65, 0);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(63, 3);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(61, 17);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(59, 20);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(57, 7);

        drawFunnel(55, 14);

        drawFunnel(53, 8);

        drawFunnel(51, 13);

        drawFunnel(49, 16);

        drawFunnel(47, 3);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(45, 17);

        drawFunnel(43, 1);

        drawFunnel(41, 16);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(39, 13);

        drawFunnel(37, 15);

        drawFunnel(35, 17);

        drawFunnel(33, 8);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(31, 12);

        drawFunnel(29, 3);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(27, 13);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(25, 5);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(23, 19);

        drawFunnel(21, 13);

        drawFunnel(19, 1);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(17, 14);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(15, 15);

        drawFunnel(13, 5);

        drawFunnel(11, 8);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(9, 5);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(7, 4);

        drawFunnel(5, 1);

        drawFunnel(3, 0);

        drawFunnel(1, 3);

    }

    /**
     * Draws the 33 even-indexed segments from 64 down to 0, farthest first, blended over the
     * opaque pass.
     */
    private void drawTransparentObjs() {

        // Alpha is textureDetail_ct × 0.029, so 20 gives 0.58; the morphs receive the same value.
        handleMusicColors(SettingsHandlerAFX.textureDetail_ct * 0.029f);

        // The opaque pass has already been drawn from the earlier buffer contents, so overwriting
        // it here only affects the segments below.
        colorBufferCT.put(morphedColors);
        colorBufferCT.position(0);

        if (SettingsHandlerAFX.smooth == 1)
            //smoother texture
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);
        else if (SettingsHandlerAFX.smooth == 2)
            //diffuse ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);
        else if (SettingsHandlerAFX.smooth == 0)
            //solaris (= most detailed)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        // Same texture-coordinate rule as in the opaque pass.
        drawFunnel(64, 6);

        drawFunnel(62, 5);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(60, 1);

        drawFunnel(58, 3);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(56, 3);

        drawFunnel(54, 20);

        drawFunnel(52, 17);

        drawFunnel(50, 1);

        drawFunnel(48, 14);

        drawFunnel(46, 1);

        drawFunnel(44, 14);

        drawFunnel(42, 5);

        drawFunnel(40, 14);

        drawFunnel(38, 6);

        drawFunnel(36, 5);

        drawFunnel(34, 3);

        drawFunnel(32, 3);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(30, 14);

        drawFunnel(28, 20);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(26, 0);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(24, 10);

        drawFunnel(22, 14);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(20, 12);

        drawFunnel(18, 8);

        drawFunnel(16, 11);

        drawFunnel(14, 13);

        drawFunnel(12, 14);

        drawFunnel(10, 3);

        if (SettingsHandlerAFX.smooth == 0)
            //ctooksky
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferSmoothCT);

        drawFunnel(8, 7);

        if (SettingsHandlerAFX.smooth == 0)
            GLES20.glVertexAttribPointer(tTextureCoordinateHandler, 2, GLES20.GL_FLOAT, false, 8, texBufferDetailed);

        drawFunnel(6, 14);

        drawFunnel(4, 19);

        drawFunnel(2, 6);

        drawFunnel(0, 5);

    }

    /**
     * Sets the viewport and projection for the new size and captures the display rotation.
     */
    @Override
    public void surfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        // set aspect ratio for 3D
        float ratio = (float) width / height;
        // Vertical field of view in degrees; near 3 and far 7550 keep only points 3 to 7550 units
        // ahead of the camera at -90000 visible, so with cz = -10000 segment 65 at -96214 (6214
        // ahead) is shown; a height of 0 gives an infinite or NaN ratio.
        float screenfactor = 105f;
        Matrix.perspectiveM(mProjectionMatrix, 0, screenfactor, ratio, 3.0f, 7550.0f);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Throws NullPointerException right here if no window service is available.
        Objects.requireNonNull(wm);
        // Stored for handleGyroscopeRotation in drawFunnel.
        screenOrientation = wm.getDefaultDisplay().getRotation();
    }

    @Override
    public void surfaceCreated() {

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);

        //Here we enable Depth
        //Weil auf leinwand gemalt wird, kann ich nich unterscheiden ob hinter x und y noch was ist. Wenn DepthTesting enables,
        //wird die flaeche bei x und y getestet, ob da nicht schon was gemalt wurde. Hier: Hinter einander. Je weiter dahinter,
        //desto mehr ist es verdeckt, wenn alpha > 0
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // LEQUAL lets a fragment at the same depth as an earlier one pass, so a later pass over
        // identical depth still draws.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        //Enable Blending
        // blend ( blend faktor source, blend faktor destination )
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        setUpShaders();

        tTextureCoordinateHandler = GLES20.glGetAttribLocation(mProgramTextures, "a_TexCoordinate");
        tPositionHandlerReal = GLES20.glGetAttribLocation(mProgramTextures, "a_Position");
        tMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramTextures, "u_MVPMatrix");
        tAlphaHandler = GLES20.glGetUniformLocation(mProgramTextures, "u_Alpha");
        tColorHandler = GLES20.glGetAttribLocation(mProgramTextures, "a_Color_Buffer");

        // Bound once here; drawGL never binds another program, so this one stays current for all
        // draws.
        GLES20.glUseProgram(mProgramTextures);

        //load textures
        mTextureDataHandler = loadGLTexture();

        //Setup our view matrix
        Matrix.setLookAtM(mViewMatrix, 0, cx, cy, -90000.0f, 0f, 0f, -90500.0f, 0f, 1f, 0f);

    }

    /**
     * Generates 48 texture names and fills 20 slots through makeTexture; the returned array
     * becomes mTextureDataHandler, whose length bounds texture_CT in drawFunnel.
     */
    private int[] loadGLTexture() {
        textureHandler = new int[48];
        //generating a handler
        GLES20.glGenTextures(48, textureHandler, 0);
        // GL never hands out 0 as a texture name, so 0 in the first slot means generation failed
        // and nothing is loaded.
        if (textureHandler[0] != 0) {
            //instructions to make sure it doesnt get scaled according to the devices DPI
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            //load textures
            makeTexture(0, R.drawable.c13, null, context);
            makeTexture(1, R.drawable.x2, null, context);
            makeTexture(2, R.drawable.x5, null, context);
            makeTexture(3, R.drawable.x17, null, context);
            makeTexture(4, R.drawable.c26, null, context);
            makeTexture(5, R.drawable.x9, null, context);
            makeTexture(6, R.drawable.c24, null, context);
            makeTexture(7, R.drawable.x30, null, context);
            makeTexture(8, R.drawable.x15, null, context);
            makeTexture(9, R.drawable.x7, null, context);
            makeTexture(10, R.drawable.cc20, null, context);
            makeTexture(11, R.drawable.cw, null, context);
            makeTexture(12, R.drawable.x21, null, context);
            makeTexture(13, R.drawable.x19, null, context);
            makeTexture(14, R.drawable.x20, null, context);
            makeTexture(15, R.drawable.c30, null, context);
            makeTexture(16, R.drawable.x26, null, context);
            makeTexture(17, R.drawable.x25, null, context);
            makeTexture(19, R.drawable.x27, null, context);
            makeTexture(20, R.drawable.x24, null, context);
            System.gc();
        }

        return textureHandler;
    }

    @Override
    public void decreaseSpeed() {

        // Scales the speed by 0.8 only while it is above 0.02: 0.021 becomes 0.0168 and then
        // stays.
        if (SettingsHandlerAFX.speedIncr_ct > 0.02f) SettingsHandlerAFX.speedIncr_ct *= 0.8f;
        // Multiplying cannot move a zero delay, so it starts at 5; below 200 it is scaled by
        // loopDelayIncr and the cast truncates the product.
        if (loopDelay == 0.00f) loopDelay = 5.0f;
        else if (loopDelay < 200.00f) loopDelay = (long) (loopDelay * loopDelayIncr);
    }

    @Override
    public void increaseSpeed() {
        // Scales the speed by 1.3 only while it is below 20: 1.0 becomes 1.3, then 1.69; 19
        // becomes 24.7 and then stays.
        if (SettingsHandlerAFX.speedIncr_ct < 20.0f) SettingsHandlerAFX.speedIncr_ct *= 1.3f;
        // Scaled by loopDelayDec while above 0.01, with the cast truncating the product.
        if (loopDelay > 0.01) loopDelay = (long) (loopDelay * loopDelayDec);
    }

    private FunnelShapeReal createFunnel(int xmode, int ymode, float radie, int type) {

        // Every funnel gets the same vertex count and jmax, which is what lets one index buffer
        // and one color buffer serve every shape.
        FunnelShapeReal ret = new FunnelShapeReal(numberOfVertices, jmax, xmode, ymode, 4.2f, radie, 20.0f, true);

        ret.create(type);

        return ret;
    }

    //helping method for colors
    private void changeColorsNoMusicDB(float willR, float willG, float willB) {

        // Bounces each deepBass channel between 0 and 1. Red steps by 0.5 × 0.018 = 0.009, so a
        // climb from 0 takes about 111 frames. Green starts at 0 with its direction false, so its
        // first call only flips it to rising.
        final float incrR1, incrG1, incrB1;
        incrR1 = willR * colIncr1;
        incrG1 = willG * colIncr1;
        incrB1 = willB * colIncr1;

        //red
        if (dirR1) {
            if (deepBass[0] < 1.0f - incrR1) deepBass[0] += incrR1;
            else dirR1 = false;
        } else {
            if (deepBass[0] > incrR1) deepBass[0] -= incrR1;
            else dirR1 = true;
        }

        //green
        if (dirG1) {
            if (deepBass[1] < 1.0f - incrG1) deepBass[1] += incrG1;
            else dirG1 = false;
        } else {
            if (deepBass[1] > incrG1) deepBass[1] -= incrG1;
            else dirG1 = true;
        }

        //blue
        if (dirB1) {
            if (deepBass[2] < 1.0f - incrB1) deepBass[2] += incrB1;
            else dirB1 = false;
        } else {
            if (deepBass[2] > incrB1) deepBass[2] -= incrB1;
            else dirB1 = true;
        }

    }

    //helping method for colors
    private void changeColorsNoMusicLT(float willR, float willG, float willB) {

        // Same bounce for lightTreble with its own flags; red steps by 0.42 × 0.018 = 0.00756.
        final float incrR, incrG, incrB;
        incrR = willR * colIncr1;
        incrG = willG * colIncr1;
        incrB = willB * colIncr1;

        if (dirR4) {
            if (lightTreble[0] < 1.0f - incrR) lightTreble[0] += incrR;
            else dirR4 = false;
        } else {
            if (lightTreble[0] > incrR) lightTreble[0] -= incrR;
            else dirR4 = true;
        }

        if (dirG4) {
            if (lightTreble[1] < 1.0f - incrG) lightTreble[1] += incrG;
            else dirG4 = false;
        } else {
            if (lightTreble[1] > incrG) lightTreble[1] -= incrG;
            else dirG4 = true;
        }

        if (dirB4) {
            if (lightTreble[2] < 1.0f - incrB) lightTreble[2] += incrB;
            else dirB4 = false;
        } else {
            if (lightTreble[2] > incrB) lightTreble[2] -= incrB;
            else dirB4 = true;
        }

    }

    //helping method for colors
    private void changeColorsNoMusicLB(float willR, float willG, float willB) {

        // Same bounce for lightBass with its own flags; red steps by 0.7 × 0.018 = 0.0126.
        final float incrR2, incrG2, incrB2;
        incrR2 = willR * colIncr1;
        incrG2 = willG * colIncr1;
        incrB2 = willB * colIncr1;

        if (dirR2) {
            if (lightBass[0] < 1.0f - incrR2) lightBass[0] += incrR2;
            else dirR2 = false;
        } else {
            if (lightBass[0] > incrR2) lightBass[0] -= incrR2;
            else dirR2 = true;
        }

        if (dirG2) {
            if (lightBass[1] < 1.0f - incrG2) lightBass[1] += incrG2;
            else dirG2 = false;
        } else {
            if (lightBass[1] > incrG2) lightBass[1] -= incrG2;
            else dirG2 = true;
        }

        if (dirB2) {
            if (lightBass[2] < 1.0f - incrB2) lightBass[2] += incrB2;
            else dirB2 = false;
        } else {
            if (lightBass[2] > incrB2) lightBass[2] -= incrB2;
            else dirB2 = true;
        }

    }

    //helping method for colors
    private void changeColorsNoMusicM(float willR, float willG, float willB) {

        // Same bounce for mid with its own flags; red steps by 0.35 × 0.018 = 0.0063.
        final float incrR3, incrG3, incrB3;
        incrR3 = willR * colIncr1;
        incrG3 = willG * colIncr1;
        incrB3 = willB * colIncr1;

        if (dirR3) {
            if (mid[0] < 1.0f - incrR3) mid[0] += incrR3;
            else dirR3 = false;
        } else {
            if (mid[0] > incrR3) mid[0] -= incrR3;
            else dirR3 = true;
        }

        if (dirG3) {
            if (mid[1] < 1.0f - incrG3) mid[1] += incrG3;
            else dirG3 = false;
        } else {
            if (mid[1] > incrG3) mid[1] -= incrG3;
            else dirG3 = true;
        }

        if (dirB3) {
            if (mid[2] < 1.0f - incrB3) mid[2] += incrB3;
            else dirB3 = false;
        } else {
            if (mid[2] > incrB3) mid[2] -= incrB3;
            else dirB3 = true;
        }

    }

    private void handleMusicColors(float howTransparent) {

        // u_Alpha multiplies the fragment alpha in the shader; it is set here so the uniform and
        // the morphs use the same transparency.
        GLES20.glUniform1f(tAlphaHandler, howTransparent);

        // Without music the locally oscillated arrays feed the morph; with music, the band colors
        // stored in colorVisualizer by renderBaseMidTreble or micBaseMidTreble are used. An
        // mcolors_ct outside 0 to 5 leaves morphedColors as last filled.
        if (!visualizeMusicPlayersOrRadio && !visualizeMusicMic) {
            switch (SettingsHandlerAFX.mcolors_ct) {
                case 0:
                    colorVisualizer.moreInfra(deepBass, lightBass, mid, lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 1:
                    // transcendent and hypno take no treble color.
                    colorVisualizer.transcendent(deepBass, lightBass, mid, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 2:
                    colorVisualizer.hypno(deepBass, lightBass, mid, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 3:
                    colorVisualizer.infraColors(deepBass, lightBass, mid, lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 4:
                    colorVisualizer.shiningEctoplasma(deepBass, lightBass, mid, lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 5:
                    colorVisualizer.underThePyramids(deepBass, lightBass, mid, lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
            }
        } else {
            switch (SettingsHandlerAFX.mcolors_ct) {
                case 0:
                    colorVisualizer.moreInfra(colorVisualizer.deepBass, colorVisualizer.lightBass, colorVisualizer.mid, colorVisualizer.lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 1:
                    colorVisualizer.transcendent(colorVisualizer.deepBass, colorVisualizer.lightBass, colorVisualizer.mid, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 2:
                    colorVisualizer.hypno(colorVisualizer.deepBass, colorVisualizer.lightBass, colorVisualizer.mid, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 3:
                    colorVisualizer.infraColors(colorVisualizer.deepBass, colorVisualizer.lightBass, colorVisualizer.mid, colorVisualizer.lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 4:
                    colorVisualizer.shiningEctoplasma(colorVisualizer.deepBass, colorVisualizer.lightBass, colorVisualizer.mid, colorVisualizer.lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
                case 5:
                    colorVisualizer.underThePyramids(colorVisualizer.deepBass, colorVisualizer.lightBass, colorVisualizer.mid, colorVisualizer.lightTreble, jmax, kmax, howTransparent, morphedColors);
                    break;
            }
        }
    }

    /**
     * Builds everything drawGL reads: band arrays, colorVisualizer, the start position, five
     * funnels and the buffers filled from them. The buffers are direct and in native byte order
     * because the GLES20 pointer and draw calls read that memory directly.
     */
    private void initCT() {

        //Just one color
        deepBass = new float[3];
        lightBass = new float[3];
        lightTreble = new float[3];
        mid = new float[3];

        colorVisualizer = new ColorVisualizerMorphs(rand, jmax * 2 + 50, jmax + 5, 99, true);
        colorVisualizer.setColorChangeHowOften(22);
        colorVisualizer.setTunnelConstant(0.0007f);

        // Starting in front of the stage.
        cz = ENDPOINT - RandomLibrary.Intervall(rand, 0, 77000);

        // 600 / 60 = 10.
        kmax = numberOfVertices / jmax;

        // 4 × 60 × 10 = 2400 floats, one RGBA set per vertex.
        morphedColors = new float[4 * jmax * kmax];

        //Here is where we build the shape.
        FunnelShapeReal funnel1 = createFunnel(1, 1, 6.0f, 1);
        // funnel1 (radius 6, modes 1,1, type 1) supplies the detailed coordinates and the color
        // buffer size; funnel2 (radius 12) and funnel3/funnel4 (swapped modes) become the three
        // backgrounds; funnel5 (type 0) supplies the smooth coordinates.
        FunnelShapeReal funnel2 = createFunnel(1, 1, 12.0f, 1);
        FunnelShapeReal funnel3 = createFunnel(1, 3, 6.0f, 1);
        FunnelShapeReal funnel4 = createFunnel(3, 1, 6.0f, 1);
        FunnelShapeReal funnel5 = createFunnel(1, 1, 6.0f, 0);

        //gets the vertices and put them in a buffer
        vertexBufferLT11Opaque = createVertexBuffer(funnel2);
        vertexBufferLT13 = createVertexBuffer(funnel3);
        vertexBufferLT31 = createVertexBuffer(funnel4);

        //initialize indice buffer
        //our indice buffer the backbone of our triangle algorithm
        final short[] indices = TheLibrary.createIndices(numberOfVertices, kmax);
        // Two bytes per short; position(0) after put makes GL read from the first index.
        final ByteBuffer indicesCT = ByteBuffer.allocateDirect(indices.length * 2);
        indicesCT.order(ByteOrder.nativeOrder());
        indiceBufferCT = indicesCT.asShortBuffer();
        indiceBufferCT.put(indices);
        indiceBufferCT.position(0);

        texBufferDetailed = createTexBuffer(funnel1);
        texBufferSmoothCT = createTexBuffer(funnel5);

        // Each segment draws the whole index array.
        howMuchToDraw = indices.length;

        // Four bytes per float. The size comes from funnel1's color array, which must have at
        // least morphedColors.length entries.
        final ByteBuffer cbbCT = ByteBuffer.allocateDirect(funnel1.getColors().length * 4);
        cbbCT.order(ByteOrder.nativeOrder());
        colorBufferCT = cbbCT.asFloatBuffer();
        // All colors start at zero until handleMusicColors refills morphedColors.
        colorBufferCT.put(morphedColors);
        colorBufferCT.position(0);
    }

    private void setUpShaders() {
        ShaderLibrary sha = new ShaderLibrary(this);

        // The output is the vertex color times the texture sample, with alpha multiplied again by
        // u_Alpha: color alpha 1, texel alpha 1 and u_Alpha 0.58 give 0.58.
        String stringFS = "precision mediump float;\n" +
                "uniform sampler2D u_Texture;\n" +
                "uniform float u_Alpha;" +
                "varying vec2 v_TexCoordinate;\n" +
                "varying vec4 v_Color_Buffer;\n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = v_Color_Buffer *(texture2D(u_Texture, v_TexCoordinate));\n" +
                "gl_FragColor.a *= u_Alpha;" +
                "}";

        int fs = sha.loadShader(GLES20.GL_FRAGMENT_SHADER, stringFS);

        // Passes color and texture coordinate on to the fragment stage and transforms the position
        // by u_MVPMatrix.
        String stringVS = "uniform mat4 u_MVPMatrix; \n" +

                "                      \n" +

                "attribute vec4 a_Position; \n" +
                "attribute vec4 a_Color_Buffer;" +
                "attribute vec2 a_TexCoordinate;\n" +
                "varying vec4 v_Color_Buffer;                                        \n" +
                "varying vec2 v_TexCoordinate; \n" +

                "\n" +

                "void main()\n" +
                "{                                                         \n" +
                "     v_Color_Buffer = a_Color_Buffer;    " +
                "v_TexCoordinate = a_TexCoordinate;\n" +

                "          \n" +

                "    // multiply the vertex by the matrix to get the normalized screen coordinates.\n" +
                "    gl_Position = u_MVPMatrix * a_Position;\n" +

                "} ";

        int vs = sha.loadShader(GLES20.GL_VERTEX_SHADER, stringVS);

        mProgramTextures = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgramTextures, vs);
        GLES20.glAttachShader(mProgramTextures, fs);
        // Attribute bindings take effect only at link time, so this has to come before
        // glLinkProgram.
        GLES20.glBindAttribLocation(mProgramTextures, 0,
                "a_Position");
        GLES20.glLinkProgram(mProgramTextures);
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(mProgramTextures, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link deletes the program and leaves mProgramTextures at 0.
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(mProgramTextures);
            mProgramTextures = 0;
        }
    }

}
