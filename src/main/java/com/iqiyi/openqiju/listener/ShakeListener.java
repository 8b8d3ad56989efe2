/*
 * Detects shakes from accelerometer readings. start registers for game-rate samples when an
 * accelerometer exists, and stop unregisters. A sample arriving less than 70 ms after the last
 * accepted one is dropped. Otherwise the change in the three axes since that sample is scaled by
 * the elapsed time into a speed, and a speed of 3000 or more calls the OnShakeListener.
 */
package com.iqiyi.openqiju.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener {

    /**
     * Compared with the scaled speed computed in onSensorChanged; see the worked example there.
     */
    private static final long SHAKE_THRESHOLD = 3000;
    /**
     * Minimum gap, in milliseconds, between accepted samples.
     */
    private static final long UPDATE_INTERVAL = 70;

    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private OnShakeListener onShakeListener;

    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Time of the last accepted sample, not of the last shake. It starts at 0, so the first sample
     * gives a huge interval and a near-zero speed, even though the stored axes also start at 0.
     */
    private long lastShakeTime;

    public ShakeListener(Context context) {
        this.context = context;
        sensorManager = (SensorManager) this.context
                .getSystemService(Context.SENSOR_SERVICE);
        // accelerometer stays null when the service or sensor is missing, which makes start do
        // nothing.
        if (sensorManager != null) {
            accelerometer = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * 开始
     */
    public void start() {
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * 停止检测
     */
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public interface OnShakeListener {
        public void onShake();
    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        this.onShakeListener = onShakeListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastShakeTime;

        // A dropped sample updates neither the time nor the stored axes, so the next accepted
        // delta spans the whole gap.
        if (timeInterval < UPDATE_INTERVAL) {
            return;
        }
        lastShakeTime = currentTime;

        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];

        float deltaX = currentX - lastX;
        float deltaY = currentY - lastY;
        float deltaZ = currentZ - lastZ;

        lastX = currentX;
        lastY = currentY;
        lastZ = currentZ;

        // Magnitude of the change per millisecond, times 10000. Example: a change of 21 over 70 ms
        // gives 21 / 70 * 10000 = 3000, exactly the threshold, so onShake fires; the same change
        // over 140 ms gives 1500 and does not.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                / timeInterval * 10000;

        // onShakeListener is called without a null check, so set it before calling start.
        if (speed >= SHAKE_THRESHOLD) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
