/*
 * Plain holder that pairs a system download id with the listeners and packets attached to it. Its
 * lists stay null until they are set.
 */
package com.sollario.readersdk.components.objects;

import com.sollario.readersdk.components.Listeners;

import java.util.ArrayList;

/**
 * One system download tracked by SollarioDownloadManager: its DownloadManager id plus every
 * listener and packet waiting on it.
 */
public class ManagedDownloadStub {
    public long mDownloadId;
    public ArrayList<Listeners.ManagedDownloadListener> mManagedDownloadListeners;
    public ArrayList<ZipDownloadStub> mZipDownloadStubs;
}
