/*
 * Volley image cache that only reads local files; every other URL, and every decode error, yields
 * null, and putBitmap stores nothing.
 */
package com.sollario.infinity.components.downloads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

public class LocalImageCache implements ImageLoader.ImageCache {
    @Override
    public Bitmap getBitmap(String url) {
        Bitmap result = null;
        try{
            if(url.contains("file://")) {
                result = BitmapFactory.decodeFile(url.substring(url.indexOf("file://")+7));
            }
        } catch(OutOfMemoryError OoME){
        } catch(Exception ex) {
        }
        return result;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {

    }
}
