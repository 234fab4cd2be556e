package com.sollario.readersdk.components.objects;

/**
 * Packet handed to SollarioDownloadManager with a download and handed back in every callback, so
 * the caller knows where the finished file has to go and which edition it belongs to.
 */
public class ZipDownloadStub {
    /**
     * Local path the downloaded file is copied to once the system download has finished.
     */
    public String mFileName;
    /**
     * Source url of the download; also the key the download manager tracks the job under.
     */
    public String mZipUrl;
    /**
     * Edition the download belongs to; null for single page downloads.
     */
    public EditionStub mEditionStub;
}
