package lanrito.hypnosis.crystaltunnel.utilities;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Keeps the latest device orientation from the rotation-vector sensor as a 4x4 rotation matrix.
 * The sensor is used only on devices that report a gyroscope. Until the first event arrives, or
 * when there is no such sensor, the matrix stays the identity.
 */
public class SensorHandlerGL2 implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private boolean registered = false;

    // 16 floats as SensorManager.getRotationMatrixFromVector writes them, the layout OpenGL
    // matrices use.
    private final float[] rotationMatrix = new float[16];

    public SensorHandlerGL2(PackageManager packageManager, SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        Matrix.setIdentityM(rotationMatrix, 0);
        // Without a gyroscope the rotation vector is built from the magnetometer alone and jitters
        // too much to steer with, so it is not used there.
        if (sensorManager != null && packageManager != null
                && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    /**
     * Safe to call repeatedly; a second call while registered does nothing.
     */
    public void registerSensorListeners() {
        if (sensorManager != null && rotationSensor != null && !registered) {
            registered = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unRegisterSensorListeners() {
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(this);
        }
        registered = false;
    }

    /**
     * Unregisters and drops the sensor references. The handler cannot be registered again
     * afterwards; the last matrix stays readable.
     */
    public void destroyThis() {
        unRegisterSensorListeners();
        rotationSensor = null;
        sensorManager = null;
    }

    /**
     * Updated in place on each sensor event.
     */
    public float[] getRotationMatrix() {
        return rotationMatrix;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
