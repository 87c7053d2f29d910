package app.vault;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundExecutors {

    private static Executor executor;

    /**
     * Lazily creates the shared single-thread executor.
     *
     * @return an executor that runs the actions in another thread.
     */
    public synchronized static Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

}
