/*
 * Counts down a fixed number of completions and calls the listener once when the count reaches
 * zero.
 */
package com.sollario.subscriptionsdk.managers.standard;

/**
 * Waits for a number of tasks: each task calls {@link #count()} when it is done, and the listener
 * is told once the last one has. With nothing to wait for, the listener is told straight away.
 */
public class Semaphore {

    private int mRemaining;
    private SemaphoreListener mListener;

    public Semaphore(int count, SemaphoreListener listener) {
        mRemaining = count;
        mListener = listener;
        // A count of zero or less finishes inside the constructor, before the caller even holds
        // the object.
        if (mRemaining <= 0) {
            finish();
        }
    }

    /**
     * One task is done.
     */
    public synchronized void count() {
        // Calls beyond the count are ignored, so the listener runs at most once. synchronized
        // keeps the decrement and the zero check together across threads.
        if (mRemaining > 0) {
            mRemaining--;
            if (mRemaining == 0) {
                finish();
            }
        }
    }

    private void finish() {
        try {
            if (mListener != null) {
                mListener.onFinished();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
