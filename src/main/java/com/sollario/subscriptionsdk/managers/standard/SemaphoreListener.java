/*
 * Callback interface that a Semaphore calls once its count reaches zero.
 */
package com.sollario.subscriptionsdk.managers.standard;

/**
 * Told when every task a {@link Semaphore} waits for has counted in.
 */
public interface SemaphoreListener {
    void onFinished();
}
