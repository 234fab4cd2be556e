/*
 * Carries one failure kind from the downloaders to their listeners, with an optional cause and
 * HTTP code. error() reads the kind back. The HTTP code is kept in a protected field and in the
 * message.
 */
package com.sollario.httputils;

/**
 * Failure reported by the downloaders in this package. The ERROR value tells the listener what went
 * wrong; the cause and the HTTP code are kept where the downloader had them.
 */
public class DownloaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ERROR {
		/** The download failed (or did not parse) and there is no cached copy to fall back on. */
		BADDOWNLOAD_NOCACHE,
		/** An unexpected exception stopped the download. */
		EXCEPTION,
		/** Reading from or writing to the connection or the disk failed. */
		IOEXCEPTION,
		/** There is no network and no cached copy may be used. */
		NO_NETWORK_NOCACHE,
		REQUEST_404,
		REQUEST_BAD_REQUEST,
		REQUEST_CANCELLED,
		/** Any other HTTP code of 400 or above; the code is kept in the exception. */
		REQUEST_OTHERHTTPCODE,
		REQUEST_TIMEOUT,
		/** The request is still running after the caller's own time limit. */
		REQUEST_TIMEOUT_SLOW,
		/** The transfer rate is too low to finish in a useful time. */
		REQUEST_TOO_SLOW
	}

	protected ERROR mError;
	/**
	 * Stays 0 when there was no HTTP answer to report; PS_HttpRetrieverV25 sets it only for
	 * REQUEST_OTHERHTTPCODE.
	 */
	protected int mHttpCode;

	public DownloaderException(ERROR error) {
		// With no cause and code 0 the message is just the error name, e.g. "NO_NETWORK_NOCACHE".
		this(error, null, 0);
	}

	public DownloaderException(ERROR error, Exception cause, int httpCode) {
		// The message carries the HTTP code only when there was one, e.g. "REQUEST_OTHERHTTPCODE (503)".
		super(String.valueOf(error) + (httpCode != 0 ? " (" + httpCode + ")" : ""), cause);
		mError = error;
		mHttpCode = httpCode;
	}

	public ERROR error() {
		return mError;
	}
}
