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
    private final SensorManager sensorManager;
    private Sensor rotationSensor;

    // 16 floats as SensorManager.getRotationMatrixFromVector writes them, the layout OpenGL
    // matrices use.
    private final float[] rotationMatrix = new float[16];

    public SensorHandlerGL2(PackageManager packageManager, SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        Matrix.setIdentityM(rotationMatrix, 0);
        // Without a gyroscope the rotation vector is built from the magnetometer alone and jitters
        // too much to steer with, so it is not used there.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE))
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void registerSensorListeners() {
        if (rotationSensor != null)
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unRegisterSensorListeners() {
        sensorManager.unregisterListener(this);
    }

    public void destroyThis() {
        unRegisterSensorListeners();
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
