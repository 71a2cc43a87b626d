/*
 * Runs Rx work on one pool whose unbounded PriorityBlockingQueue orders the waiting tasks. Each
 * Scheduler from priority wraps the pool in an Executor that tags every task with its priority and
 * a number from the shared counter, and PriorityRunnable.compareTo turns these two values into
 * queue order.
 */
package com.torvotro.bookshelf.server;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * A pool of background threads whose waiting work runs by priority (higher first, then in order
 * of arrival). priority(int) gives an rx Scheduler that queues its work at that priority.
 */
public class PriorityScheduler {

    private static final int THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());

    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor;

    private PriorityScheduler() {
        // Core and maximum sizes are equal and the queue never fills, so extra work waits in the
        // queue. A task that arrives while fewer than THREADS threads exist gets a thread at once,
        // so priority only orders tasks that had to wait.
        executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "PriorityScheduler");
                    thread.setDaemon(true);
                    return thread;
                });
        // Idle threads, core ones included, end after 30 seconds; new ones are made when work
        // comes.
        executor.allowCoreThreadTimeOut(true);
    }

    public static PriorityScheduler create() {
        return new PriorityScheduler();
    }

    public Scheduler priority(final int priority) {
        return Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                // One counter numbers the tasks of every scheduler made by this instance, so equal
                // priorities run in order of arrival.
                executor.execute(new PriorityRunnable(command, priority, sequence.getAndIncrement()));
            }
        });
    }

    private static final class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
        private final Runnable runnable;
        private final int priority;
        private final long order;

        PriorityRunnable(Runnable runnable, int priority, long order) {
            this.runnable = runnable;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            runnable.run();
        }

        @Override
        public int compareTo(PriorityRunnable other) {
            if (priority != other.priority) {
                // The reversed arguments put higher priority first: priority 5 against 1 gives a
                // negative result, so 5 runs first.
                return Integer.compare(other.priority, priority);
            }
            return Long.compare(order, other.order);
        }
    }
}
