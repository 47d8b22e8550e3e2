package util;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The main-thread scheduler that request results are delivered on.
 */
public class AndroidScheduler {
    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }
}
