package com.ixrinia.student.run.app.step;

/** Told the run's step count each time it changes. */
public interface StepCountListener {
    void onStepCount(int count);
}
