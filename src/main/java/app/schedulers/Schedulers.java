/*
 * Keeps five shared schedulers, each built once when this class loads. Four are made by passing a
 * Callable to an RxJavaPlugins init method, and the trampoline one comes from
 * TrampolineScheduler.instance(). Each Callable reads its instance from a nested holder class, so
 * the concrete scheduler is only built when that holder is first touched. io() passes the stored
 * io scheduler through RxJavaPlugins.onIoScheduler before returning it.
 */
package app.schedulers;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;

public final class Schedulers {
    static final Scheduler
            singleScheduler = RxJavaPlugins.initSingleScheduler(new SingleTask()),
            computationScheduler = RxJavaPlugins.initComputationScheduler(new ComputationTask()),
            ioScheduler = RxJavaPlugins.initIoScheduler(new IoTask()),
            trampolineScheduler = io.reactivex.internal.schedulers.TrampolineScheduler.instance(),
            newThreadScheduler = RxJavaPlugins.initNewThreadScheduler(new NewThreadTask());

    /**
     * Callers get whatever RxJavaPlugins.onIoScheduler returns for the stored io scheduler, not the
     * field itself.
     */
    public static Scheduler io() {
        return RxJavaPlugins.onIoScheduler(ioScheduler);
    }

    static final class ComputationTask implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return ComputationHolder.instance;
        }
    }

    static final class SingleTask implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return SingleHolder.instance;
        }
    }

    static final class NewThreadTask implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return NewThreadHolder.instance;
        }
    }

    static final class IoTask implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return IoHolder.instance;
        }
    }

    /**
     * The JVM initialises a nested holder class only when it is first referenced. So each instance
     * is created once, and only when its Callable's call() first runs.
     */
    static final class NewThreadHolder {
        static final Scheduler instance = new io.reactivex.internal.schedulers.NewThreadScheduler();
    }

    static final class IoHolder {
        static final Scheduler instance = new io.reactivex.internal.schedulers.IoScheduler();
    }

    static final class ComputationHolder {
        static final Scheduler instance = new io.reactivex.internal.schedulers.ComputationScheduler();
    }

    static final class SingleHolder {
        static final Scheduler instance = new io.reactivex.internal.schedulers.SingleScheduler();
    }
}
