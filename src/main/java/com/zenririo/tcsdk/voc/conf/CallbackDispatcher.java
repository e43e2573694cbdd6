package com.zenririo.tcsdk.voc.conf;

import com.zenririo.tcsdk.voc.openapi.Action;
import com.zenririo.tcsdk.voc.openapi.ErrorResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's own threads: jobs (sends, which may block while logging in, and listener calls) run
 * in order on one thread; results of actions on another, so a job waiting for a reply is not
 * waiting for its own thread.
 */
class CallbackDispatcher {

    /**
     * Each executor has one thread, so jobs run in submit order and results run in the order they
     * are reported.
     */
    private static final ExecutorService jobs = Executors.newSingleThreadExecutor(named("tc-callback"));
    private static final ExecutorService results = Executors.newSingleThreadExecutor(named("tc-result"));

    private static ThreadFactory named(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                // Daemon threads do not keep the process alive.
                t.setDaemon(true);
                return t;
            }
        };
    }

    static void post(Runnable job) {
        jobs.execute(job);
    }

    static <T> void notifySuccess(final Action<T> action, final T value) {
        results.execute(new Runnable() {
            @Override
            public void run() {
                // An exception here ends only this task; the executor starts a new thread for the
                // next one.
                action.accept(value);
            }
        });
    }

    static void notifyFailure(final Action action, final ErrorResult errResult) {
        results.execute(new Runnable() {
            @Override
            public void run() {
                action.fail(errResult);
            }
        });
    }
}
