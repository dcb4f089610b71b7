package com.h264.drone.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tilt control: the accelerometer's pull along the screen's width and height in landscape, mapped
 * to 0..63 with 32 when the phone lies level.
 */
public class Sensors implements SensorEventListener {

    public interface OnSensorValue {
        void setValue(int x, int y);
    }

    private SensorManager manager = null;
    private OnSensorValue onSensorValue = null;

    public Sensors(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnSensorValue(OnSensorValue onSensorValue) {
        this.onSensorValue = onSensorValue;
    }

    public void register() {
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregister() {
        manager.unregisterListener(this);
    }

    /** A full tilt (the whole of gravity on one axis) reaches 0 or 63. */
    private int toRange(float value) {
        int v = 32 + Math.round(value * 32 / SensorManager.GRAVITY_EARTH);
        return Math.max(0, Math.min(63, v));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In landscape the device's y axis runs along the screen's width and its x axis along
        // the height.
        if (onSensorValue != null) {
            onSensorValue.setValue(toRange(event.values[1]), toRange(event.values[0]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
