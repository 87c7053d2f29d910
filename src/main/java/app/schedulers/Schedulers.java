/*
 * Keeps five shared schedulers, each built once when this class loads. Four are made by passing a
 * Callable to a b5.a_2 factory method, and the trampoline one comes from g_2.e(). Each Callable
 * reads its instance from a nested holder class, so the concrete scheduler is only built when that
 * holder is first touched. io() passes the stored io scheduler through b5.a_2.o before returning
 * it.
 */
package app.schedulers;

import java.util.concurrent.Callable;

import s4.l_2;

public final class Schedulers {
    static final l_2
            singleScheduler = b5.a_2.g(new SingleTask()),
            computationScheduler = b5.a_2.d(new ComputationTask()),
            ioScheduler = b5.a_2.e(new IoTask()),
            trampolineScheduler = io.reactivex.internal.schedulers.g_2.e(),
            newThreadScheduler = b5.a_2.f(new NewThreadTask());

    /**
     * Callers get whatever b5.a_2.o returns for the stored io scheduler, not the field itself.
     */
    public static l_2 io() {
        return b5.a_2.o(ioScheduler);
    }

    static final class ComputationTask implements Callable<l_2> {
        @Override
        public l_2 call() {
            return ComputationHolder.instance;
        }
    }

    static final class SingleTask implements Callable<l_2> {
        @Override
        public l_2 call() {
            return SingleHolder.instance;
        }
    }

    static final class NewThreadTask implements Callable<l_2> {
        @Override
        public l_2 call() {
            return NewThreadHolder.instance;
        }
    }

    static final class IoTask implements Callable<l_2> {
        @Override
        public l_2 call() {
            return IoHolder.instance;
        }
    }

    /**
     * The JVM initialises a nested holder class only when it is first referenced. So each instance
     * is created once, and only when its Callable's call() first runs.
     */
    static final class NewThreadHolder {
        static final l_2 instance = new io.reactivex.internal.schedulers.c_2();
    }

    static final class IoHolder {
        static final l_2 instance = new io.reactivex.internal.schedulers.b_2();
    }

    static final class ComputationHolder {
        static final l_2 instance = new io.reactivex.internal.schedulers.a_2();
    }

    static final class SingleHolder {
        static final l_2 instance = new io.reactivex.internal.schedulers.f_2();
    }
}
