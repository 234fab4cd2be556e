/*
 * Plain mutable holder with one public field per editions column except _id, filled by
 * PS_EditionDataSource.cursorToEdition.
 */
package com.sollario.readersdkv3.sql.models;

/**
 * One row of the editions table: an edition stored on the device with its download state.
 */
public class PS_EditionModel
{
	/**
	 * download_state values.
	 */
	public static final int STATE_QUEUED = 0;
	public static final int STATE_PAUSED = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_DOWNLOADED = 4;

	public String guid;
	public String pubGuid;
	public String pubName;
	public String name;
	public String date;
	public String lastModified;
	public int pageCount;
	/**
	 * Holds one of the STATE_ values; PS_EditionDataSource writes them and getEditions(true)
	 * filters on STATE_DOWNLOADED.
	 */
	public int download_state;
	/**
	 * Percent, 0 to 100.
	 */
	public int downloadProgress;

	public PS_EditionModel()
	{
	}
}
