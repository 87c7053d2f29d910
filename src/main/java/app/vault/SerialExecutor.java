/*
 * Runs submitted tasks one at a time, in submission order, on the shared single-thread executor
 * from BackgroundExecutors. Each task is wrapped so that scheduleNext starts the next queued task
 * when it finishes or throws. active holds the running wrapper and is null when the executor is
 * idle.
 */
package app.vault;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    private final Queue<Runnable> queue = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;
    /**
     * Static, so setMaxQueued changes the limit for every instance.
     */
    private static int maxQueued = 20;
    private static SerialExecutor instance;

    private SerialExecutor() {
        executor = BackgroundExecutors.getExecutor();
    }

    public static SerialExecutor getInstance() {
        if (instance == null) {
            instance = new SerialExecutor();
        }
        return instance;
    }

    private synchronized void scheduleNext() {
        if ((active = queue.poll()) != null) {
            executor.execute(active);
        }
    }

    public void setMaxQueued(int max) {
        maxQueued = max;
    }

    @Override
    public synchronized void execute(final Runnable command) {
        // Drop the oldest pending task once the queue is over the limit
        if (queue.size() > maxQueued) {
            queue.poll();
        }
        queue.add(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // Starts work only when idle; otherwise the running wrapper's finally block picks up the
        // new task.
        if (active == null) {
            scheduleNext();
        }
    }
}
