/*
 * Turns device tilt into joystick positions for one of three rocker views. It reads the gravity
 * sensor, or the accelerometer when no gravity sensor exists. Each bind method stores a view and
 * registers the listener at game rate. Every reading is clamped, mapped to a 0..18 scale and then
 * scaled to the view's range, and only the first bound view in the order RockerView2,
 * RockerGroupView2, RockerGroupView receives it. unregister clears all the views and stops the
 * listener.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdelix.baselibrary.widgets.RockerGroupView;
import com.valdelix.baselibrary.widgets.RockerGroupView2;
import com.valdelix.baselibrary.widgets.RockerView2;

public class TiltSensorHelper {

    /**
     * These fields are static, so each new instance replaces the manager and sensor that earlier
     * instances use.
     */
    private static SensorManager sensorManager;
    private static Sensor sensor;

    private RockerView2 ballView;
    private RockerGroupView2 ballFrame;
    private RockerGroupView ballPanel;

    /**
     * The listener is registered without a Handler, so readings arrive on the main thread, where
     * the views are updated.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            //获取x、y两个方向的加速度
            float x = event.values[0];
            float y = event.values[1];

            //处理y方向(-9,9)+9 -->(0,18)
            float offsetY = y + 9;
            // Readings are in m/s², and clamping to ±9 holds any stronger reading at the edge. For
            // example, y = 12 gives 21, which is clamped to 18.
            if (offsetY < 0)
                offsetY = 0;
            else if (offsetY > 18)
                offsetY = 18;

            //处理x方向(-9,9)+9 -->(0,18)，再取反
            float offsetX = x + 9;
            if (offsetX < 0)
                offsetX = 0;
            else if (offsetX > 18)
                offsetX = 18;
            // Inverting the value means x = 9 ends at 0 and x = -9 ends at 18.
            offsetX = 18 - offsetX;
            if (ballView != null) {
                // pref scales the 0..18 range to 0..maxX. For example, maxX 180 gives pref 10, so
                // a flat device (x = y = 0, both offsets 9) maps to 90, 90 in either orientation.
                float pref = ballView.getMaxX() / 18.0f;
                int xV, yV;
                // In landscape the axes swap: the sensor's y drives the horizontal value and the
                // inverted x drives the vertical. In portrait the vertical value uses 18 -
                // offsetY.
                if (ballView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    xV = (int) (offsetY * pref);
                    yV = (int) (offsetX * pref);
                } else {
                    xV = (int) (offsetX * pref);
                    yV = (int) ((18 - offsetY) * pref);
                }

                ballView.setXV(xV);
                ballView.setYV(yV);
                ballView.clampOffset();
            } else if (ballFrame != null) {
                float pref = ballFrame.getMaxX() / 18.0f;
                int xV, yV;
                if (ballFrame.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    xV = (int) (offsetY * pref);
                    yV = (int) (offsetX * pref);
                } else {
                    xV = (int) (offsetX * pref);
                    yV = (int) ((18 - offsetY) * pref);
                }

                ballFrame.setXV(xV);
                ballFrame.setYV(yV);
                ballFrame.reset();
            } else if (ballPanel != null) {
                float pref = ballPanel.getMaxX() / 18.0f;
                int xV, yV;
                if (ballPanel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    xV = (int) (offsetY * pref);
                    yV = (int) (offsetX * pref);
                } else {
                    xV = (int) (offsetX * pref);
                    yV = (int) ((18 - offsetY) * pref);
                }

                ballPanel.setXV(xV);
                ballPanel.setYV(yV);
                ballPanel.reset();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 构造函数
     */
    public TiltSensorHelper(Context context) {
        //获取传感器管理者对象
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null)
            LogUtils.e("deveice not support SensorManager");
        else {
            // The gravity sensor is preferred because it leaves out linear acceleration, which the
            // accelerometer fallback includes.
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (sensor == null)
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * Returns true whenever a SensorManager exists; the result of registerListener is not passed
     * on.
     */
    private boolean registerSensor() {
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);

            return true;
        } else
            return false;
    }


    /**
     * Binding does not clear the other views, so a bound RockerView2 keeps priority over any view
     * bound later.
     */
    public boolean bindBallView(RockerView2 ballView) {
        this.ballView = ballView;
        return registerSensor();
    }

    public boolean bindBallFrame(RockerGroupView2 ballFrame) {
        this.ballFrame = ballFrame;
        return registerSensor();
    }

    public boolean bindBallPanel(RockerGroupView ballPanel) {
        this.ballPanel = ballPanel;
        return registerSensor();
    }

    /**
     * Removes this listener from every sensor, while the static manager and sensor stay set.
     */
    public void unregister() {
        ballView = null;
        ballFrame = null;
        ballPanel = null;
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
    }
}
