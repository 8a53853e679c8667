package lanrito.hypnosis.crystaltunnel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import lanrito.hypnosis.crystaltunnel.contexts.GLActivity;

/**
 * The start, not a test: `mvn test -Dtest=AppStart`. Launches the app from its launcher in
 * Robolectric, opens the visual with the menu's start button, draws frames through the app's
 * renderer, taps the surface to show the controls and writes screenshots to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws IOException {
        launch();
        shot(menu, "target/menu.png");
        GLActivity visual = openVisual().get();
        drawFrames(visual, 30);
        long now = SystemClock.uptimeMillis();
        surface(visual).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 180, 0));
        idle(100);
        drawFrames(visual, 5);
        shot(visual, "target/visual.png");
    }

    private static void shot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
