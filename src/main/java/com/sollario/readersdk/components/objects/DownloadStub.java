/*
 * Plain mutable record of one download's text fields, URIs, numeric id and status.
 */
package com.sollario.readersdk.components.objects;

public class DownloadStub {
    public String title, description, uri, fileName, localUri;
    public long id;
    public int status;
}
