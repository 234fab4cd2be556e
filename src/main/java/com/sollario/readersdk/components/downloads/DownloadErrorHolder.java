/*
 * Maps Volley's exception classes onto the small DownloadError set, so download listeners can
 * handle failures without Volley types. fromVolleyError is a chain of instanceof tests, and the
 * first one that matches decides the result.
 */
package com.sollario.readersdk.components.downloads;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Reasons a download can fail, as handed to RequestQueueSingleton.DownloadListener.onFailure.
 */
public class DownloadErrorHolder {

    /**
     * Failure reasons as listeners see them; UNKNOWN also covers Volley error types that are not
     * tested here.
     */
    public enum DownloadError {
        NO_CONNECTION,
        TIMEOUT,
        SERVER_ERROR,
        AUTH_FAILURE,
        PARSE_ERROR,
        UNKNOWN
    }

    /**
     * Maps a Volley error to the reason reported to listeners; anything not recognised is UNKNOWN.
     */
    public static DownloadError fromVolleyError(VolleyError error) {
        // A null error fails every instanceof test and so becomes UNKNOWN, as does a plain
        // NetworkError that is none of the listed subclasses.
        try {
            // NoConnectionError extends NetworkError, so it is tested before the generic cases.
            if (error instanceof NoConnectionError) {
                return DownloadError.NO_CONNECTION;
            } else if (error instanceof TimeoutError) {
                return DownloadError.TIMEOUT;
            } else if (error instanceof AuthFailureError) {
                return DownloadError.AUTH_FAILURE;
            } else if (error instanceof ServerError) {
                return DownloadError.SERVER_ERROR;
            } else if (error instanceof ParseError) {
                return DownloadError.PARSE_ERROR;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return DownloadError.UNKNOWN;
    }
}
