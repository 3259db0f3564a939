package unnamed;

import java.util.logging.Logger;

/** Stand-in for the measurement client's task base: runs the task, and cancels it when it fails. */
public abstract class TaskBase implements Runnable {
    public final AppServiceHolder holder;
    public final boolean logErrors;

    public TaskBase(AppServiceHolder holder, boolean logErrors) {
        this.holder = holder;
        this.logErrors = logErrors;
    }

    public abstract void execute();

    public abstract void cancelTask();

    @Override
    public void run() {
        try {
            execute();
        } catch (RuntimeException e) {
            if (logErrors) {
                Logger.getLogger(getClass().getName()).warning("task failed: " + e);
            }
            cancelTask();
        }
    }
}
