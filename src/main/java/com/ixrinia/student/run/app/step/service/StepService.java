package com.ixrinia.student.run.app.step.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.offline.RunExceptionDataDB;
import com.ixrinia.student.run.app.step.RunTimeListener;
import com.ixrinia.student.run.app.step.StepCountListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cn.bluemobi.dylan.sqlitelibrary.SQLiteManager;

/**
 * Counts the steps of an indoor run from the step detector and ticks its elapsed time each
 * second, both paused while asked. The steps of each counted minute go into the step list. The
 * run's record (intent extra "runExceptionDataDB") is continued from what it holds and kept up
 * to date in its table, so an interrupted run can be resumed.
 */
public class StepService extends Service implements SensorEventListener {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "step";

    public class StepBinder extends Binder {
        public StepService getService() {
            return StepService.this;
        }
    }

    private final StepBinder binder = new StepBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Integer> stepList = new ArrayList<>();
    private RunExceptionDataDB record;
    private StepCountListener stepCountListener;
    private RunTimeListener runTimeListener;
    private boolean started;
    private boolean paused;
    private boolean stopped;
    private long startTime;
    private long endTime;
    /** Counted (not paused) time in milliseconds. */
    private long countTime;
    private int stepCount;
    /** Steps of the minute being counted. */
    private int minuteSteps;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                countTime += 1000;
                if (countTime % 60000 == 0) {
                    stepList.add(minuteSteps);
                    minuteSteps = 0;
                }
                if (runTimeListener != null) {
                    runTimeListener.onRunTime(formatTime());
                }
                save();
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        begin(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "跑步计步", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon).setContentTitle("室内跑步中").build());
        begin(intent);
        return START_NOT_STICKY;
    }

    /** Starts counting once, for the run record the intent carries. */
    private void begin(Intent intent) {
        if (started || intent == null || !intent.hasExtra("runExceptionDataDB")) {
            return;
        }
        started = true;
        record = intent.getParcelableExtra("runExceptionDataDB");
        startTime = intent.getLongExtra("startTime", 0);
        if (startTime == 0) {
            startTime = record.getStartTime();
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        stepCount = record.getStepCount();
        countTime = record.getCountTime();
        if (!TextUtils.isEmpty(record.getStepNumbers())) {
            stepList.addAll(JSON.parseArray(record.getStepNumbers(), Integer.class));
        }
        minuteSteps = stepCount;
        for (int steps : stepList) {
            minuteSteps -= steps;
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor detector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (detector != null) {
            sensorManager.registerListener(this, detector, SensorManager.SENSOR_DELAY_FASTEST);
        }
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (paused || stopped) {
            return;
        }
        int steps = Math.round(event.values[0]);
        stepCount += steps;
        minuteSteps += steps;
        if (stepCountListener != null) {
            stepCountListener.onStepCount(stepCount);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void save() {
        if (record == null || record.getId() == 0) {
            return;
        }
        List<Integer> steps = new ArrayList<>(stepList);
        steps.add(minuteSteps);
        record.setStepCount(stepCount);
        record.setCountTime(countTime);
        record.setLastTime(System.currentTimeMillis());
        record.setStartTime(startTime).setStepNumbers(JSON.toJSONString(steps));
        SQLiteManager.getInstance().update(record);
    }

    private String formatTime() {
        long seconds = countTime / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public void setStepCountListener(StepCountListener listener) {
        stepCountListener = listener;
    }

    public void setRunTimeListener(RunTimeListener listener) {
        runTimeListener = listener;
    }

    /** Steps and time are not counted while paused. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Ends counting: the end time is taken and the last minute's steps go into the step list. */
    public void stopCount() {
        if (stopped) {
            return;
        }
        stopped = true;
        handler.removeCallbacks(tick);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        endTime = System.currentTimeMillis();
        if (minuteSteps > 0 || stepList.isEmpty()) {
            stepList.add(minuteSteps);
            minuteSteps = 0;
        }
    }

    /** Steps per counted minute; their sum is the step count. */
    public List<Integer> getStepList() {
        return stepList;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The run's start time; 0 (a resumed run) keeps the start time of its stored record. */
    public void setStartTime(long startTime) {
        if (startTime > 0) {
            this.startTime = startTime;
        }
    }

    /** When counting stopped, or now while it goes on. */
    public long getEndTime() {
        return endTime == 0 ? System.currentTimeMillis() : endTime;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        super.onDestroy();
    }
}
