package com.torvotro.bookshelf.utils.asyncoperationsqueue;

import android.os.Bundle;

/**
 * One step of an {@link AndroidOperationQueue}. It runs on the queue's own thread and gets the queue
 * and the result bundle shared by all steps of the chain.
 */
public abstract class Operation {

    public abstract void run(AndroidOperationQueue queue, Bundle result);
}
