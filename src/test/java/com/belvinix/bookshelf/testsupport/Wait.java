package com.belvinix.bookshelf.testsupport;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Waits for what the app does on the main looper and on its own threads. */
public final class Wait {
    private Wait() {
    }

    /**
     * Until the condition holds, runs the main looper's next 50 ms (its clock with it) and gives the
     * app's threads 20 ms. After 60 s it fails, naming what (its toString then) and printing where
     * the app's threads are, to tell a hang from a miss.
     */
    public static void waitUntil(Object what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                dumpAppThreads();
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void dumpAppThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StringBuilder trace = new StringBuilder();
            boolean app = false;
            for (StackTraceElement frame : e.getValue()) {
                app |= frame.getClassName().startsWith("com.torvotro") || frame.getClassName().startsWith("com.belvinix");
                trace.append("\n    at ").append(frame);
            }
            if (app) {
                System.err.println("thread " + e.getKey().getName() + " " + e.getKey().getState() + trace);
            }
        }
    }
}
