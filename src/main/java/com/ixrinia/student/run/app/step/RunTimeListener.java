package com.ixrinia.student.run.app.step;

/** Told the run's elapsed time ("HH:mm:ss") each second. */
public interface RunTimeListener {
    void onRunTime(String time);
}
