package lanrito.hypnosis.crystaltunnel.animation;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's callbacks on to the current visual. The visual may arrive (or change)
 * after the surface exists: GLActivity creates the renderer in onStart and hands the visual over
 * in onResume. The surface size is therefore remembered, and a newly set visual gets its
 * surfaceCreated and surfaceChanged on the next onDrawFrame, before it draws. Without a visual
 * nothing is drawn.
 */
public class AstralRenderer implements GLSurfaceView.Renderer {

    // set from the UI thread, read on the GL thread
    private ThreeDVisual currentVisual;
    // true when currentVisual still needs surfaceCreated / surfaceChanged on the GL thread
    private boolean visualNeedsSurface;

    private int surfaceWidth, surfaceHeight;
    private boolean surfaceSized = false;

    public AstralRenderer() {
    }

    public void setCurrentVisual(ThreeDVisual visual) {
        synchronized (this) {
            if (visual != currentVisual) {
                currentVisual = visual;
                visualNeedsSurface = visual != null;
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceSized = false;
        // a new surface means a new GL context: the visual has to set up its GL state again
        synchronized (this) {
            if (currentVisual != null) {
                currentVisual.surfaceCreated();
                visualNeedsSurface = false;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        surfaceSized = true;
        synchronized (this) {
            if (currentVisual != null && !visualNeedsSurface) {
                currentVisual.surfaceChanged(width, height);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        final ThreeDVisual visual;
        synchronized (this) {
            visual = currentVisual;
            if (visual == null) return;
            // onDrawFrame only runs once the surface exists
            if (visualNeedsSurface) {
                visual.surfaceCreated();
                if (surfaceSized) visual.surfaceChanged(surfaceWidth, surfaceHeight);
                visualNeedsSurface = false;
            }
        }
        // drawn outside the lock, so setCurrentVisual does not wait for the frame (and its delay)
        visual.drawVisual();
    }
}
