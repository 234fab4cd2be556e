/*
 * Only the contract is declared here. Every collaborator, from the edition and its data source to
 * the context, application and listener, is handed over through a setter rather than a
 * constructor. An implementation can therefore be created empty and filled in by its caller before
 * execute runs.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

/**
 * Fetches the files of one edition. {@link PS_DownloadManager} sets it up with the setters, starts
 * it with {@link #execute()} and hears about it through the progress listener: updateProgress
 * while it runs, then finished or interupted.
 */
public interface PS_EditionDownloader
{
	/**
	 * Stops the download; the progress listener may still be told it was interupted.
	 */
	public void doCancel(boolean mayInterruptIfRunning);

	public PS_EditionModel getEdition();

	public void setEdition(PS_EditionModel edition);

	public void setEditionDataSource(PS_EditionDataSource editionDataSource);

	public void setContext(Context context);

	public void setApplication(V3_Application application);

	public void setProgressListener(V3_Listeners.ProgressListener progressListener);

	public void execute();

	public String getEditionGuid();
}
