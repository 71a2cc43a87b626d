package com.torvotro.bookshelf.utils.asyncoperationsqueue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A named chain of operations run one after another, in the order they were added, on a thread of
 * their own; an operation added with a delay waits that many milliseconds after the one before it.
 * All operations share one result bundle.
 */
public class AndroidOperationQueue {

    private final String name;
    private final List<Operation> operations = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private final Bundle result = new Bundle();

    public AndroidOperationQueue(String name) {
        this.name = name;
    }

    public AndroidOperationQueue addOperationInChain(Operation operation) {
        return addOperationInChainAfterDelay(operation, 0);
    }

    public AndroidOperationQueue addOperationInChainAfterDelay(Operation operation, int delayInMs) {
        operations.add(operation);
        delays.add(delayInMs);
        return this;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < operations.size(); i++) {
                    try {
                        if (delays.get(i) > 0) {
                            Thread.sleep(delays.get(i));
                        }
                        operations.get(i).run(AndroidOperationQueue.this, result);
                    } catch (InterruptedException e) {
                        Timber.d("%s interrupted", name);
                        return;
                    }
                }
            }
        }, name).start();
    }
}
