package com.torvotro.bookshelf.login;

import android.os.Looper;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper (and its clock) until a condition holds, for the account tests. */
final class Wait {
    private Wait() {
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                dumpAppThreads();
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** On a time-out, shows where the app's background threads are (to tell a hang from a miss). */
    private static void dumpAppThreads() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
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
