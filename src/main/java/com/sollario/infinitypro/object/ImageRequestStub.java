/*
 * Bundles a URL, a target ImageView, Volley success and error listeners, and placeholder and tint
 * settings into one object with public fields and no logic.
 */
package com.sollario.infinitypro.object;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;

//**********************************************************************
//Holds the parameters of an attempt to download an image
//**********************************************************************
public class ImageRequestStub {
    public String mUrl;
    public ImageView mBasicView;
    public Response.Listener<Bitmap> responseListener;
    public Response.ErrorListener errorListener;
    /**
     * When this is false the placeholder id is not meant to be used. Both ints below default to 0.
     */
    public boolean mUsePlaceholder = false;
    public int mPlaceholderId;
    public int mColourTint;
}
