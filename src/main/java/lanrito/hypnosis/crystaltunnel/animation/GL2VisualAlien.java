package lanrito.hypnosis.crystaltunnel.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import lanrito.hypnosis.crystaltunnel.graphics.AstralShape;
import lanrito.hypnosis.crystaltunnel.utilities.SensorHandlerGL2;

/**
 * Base of the OpenGL ES 2 visuals. It owns the matrices and texture handles the subclass draws
 * with, paces the frames by loopDelay, and offers the helpers for textures, shape buffers and the
 * gyroscope rotation. Subclasses draw one frame in drawGL.
 */
public abstract class GL2VisualAlien extends ThreeDVisual {

    protected final float[] mViewMatrix = new float[16];
    protected final float[] mModelMatrix = new float[16];
    protected final float[] mProjectionMatrix = new float[16];
    protected final float[] mMVPMatrix = new float[16];

    // handles from glGenTextures, filled slot by slot by makeTexture
    protected int[] textureHandler;
    // the handles the subclass binds while drawing
    protected int[] mTextureDataHandler;

    // display rotation, one of Surface.ROTATION_0/90/180/270
    protected int screenOrientation = Surface.ROTATION_0;

    private SensorHandlerGL2 sensorHandlerGL2;
    private final float[] remappedMatrix = new float[16];
    private final float[] orientationAngles = new float[3];
    private final float[] inverseViewMatrix = new float[16];

    protected GL2VisualAlien() {
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    /**
     * Draws one frame. Runs on the GL thread.
     */
    public abstract void drawGL();

    /**
     * Draws one frame and then waits what is left of loopDelay ms, so a bigger loopDelay
     * (decreaseSpeed) slows the animation down.
     */
    @Override
    public void drawVisual() {
        loopStartTime = System.nanoTime() / 1000000L;
        drawGL();
        loopEndTime = System.nanoTime() / 1000000L;
        loopTime = (int) (loopEndTime - loopStartTime);
        final long wait = (long) loopDelay - loopTime;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Loads the drawable into the texture textureHandler[slot]. Without options the bitmap is
     * decoded unscaled, so the device density does not change its size. Needs a current GL
     * context.
     */
    protected void makeTexture(int slot, int drawableId, BitmapFactory.Options options, Context context) {
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inScaled = false;
        }
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandler[slot]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // the texels stay within 0..1, clamping keeps linear filtering from bleeding the opposite edge in
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        bitmap.recycle();
    }

    /**
     * The shape's vertices (x, y, z per point) in a direct, native-order buffer at position 0.
     */
    protected FloatBuffer createVertexBuffer(AstralShape shape) {
        return createFloatBuffer(shape.getVertices());
    }

    /**
     * The shape's texture coordinates (u, v per point) in a direct, native-order buffer at
     * position 0.
     */
    protected FloatBuffer createTexBuffer(AstralShape shape) {
        return createFloatBuffer(shape.getTexels());
    }

    private static FloatBuffer createFloatBuffer(float[] data) {
        // four bytes per float, native order because GL reads the buffer as raw memory
        final ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 4);
        bb.order(ByteOrder.nativeOrder());
        final FloatBuffer fb = bb.asFloatBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }

    public void setSensorHandlerGL2(SensorHandlerGL2 handler) {
        sensorHandlerGL2 = handler;
    }

    /**
     * Turns mModelMatrix by the device's pitch and roll as the sensor handler reports them, with
     * the device axes remapped to the display's rotation. The turn is made around the camera
     * position (taken from mViewMatrix), so the view looks around instead of swinging the far away
     * scene around the world origin. Does nothing without a sensor handler.
     */
    public void handleGyroscopeRotation(int screenOrientation) {
        if (sensorHandlerGL2 == null) return;
        final float[] rotationMatrix = sensorHandlerGL2.getRotationMatrix();

        final int axisX, axisY;
        switch (screenOrientation) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_0:
            default:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;
                break;
        }

        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientationAngles);

        final float pitch = (float) Math.toDegrees(orientationAngles[1]);
        final float roll = (float) Math.toDegrees(orientationAngles[2]);

        // camera position in world space: the translation of the inverted view matrix
        Matrix.invertM(inverseViewMatrix, 0, mViewMatrix, 0);
        final float eyeX = inverseViewMatrix[12], eyeY = inverseViewMatrix[13], eyeZ = inverseViewMatrix[14];

        Matrix.translateM(mModelMatrix, 0, eyeX, eyeY, eyeZ);
        Matrix.rotateM(mModelMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mModelMatrix, 0, roll, 0.0f, 1.0f, 0.0f);
        Matrix.translateM(mModelMatrix, 0, -eyeX, -eyeY, -eyeZ);
    }
}
