/*
 * Base RecyclerView adapter that holds a shared typeface, a placeholder drawable and the
 * application, plus helpers its subclasses call while binding rows. loadImage passes a non-empty
 * URL to the application-wide image handler and shows the placeholder otherwise. loadText sets
 * HTML text through the view's UI queue and can then limit the line count to what fits the view's
 * height. Each helper catches and prints its own exceptions, so one bad row does not stop binding.
 */
package com.sollario.infinitypro.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;

public abstract class Adapter_Basic <T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    public Typeface mTypeface;
    public Drawable mBlankImage;
    public InfinityProApplication application;
    public Adapter_Basic(InfinityProApplication _application){
        application = _application;
    }

    protected void loadImage(final ImageView imageView, String url){
        try {
            if(imageView != null) {
                if (!TextUtils.isEmpty(url)) { // attempt to load from store
                    // The URL is stored as the view's tag before the load is requested; a null or
                    // empty URL never reaches the image handler.
                    imageView.setTag(url);
                    InfinityProApplication.mImageHandler.loadImage(imageView, url, false);
                }
                else{ // no image
                    // With no URL, mBlankImage is shown, which is null unless it has been set on
                    // the adapter.
                    imageView.setImageDrawable(mBlankImage);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    protected void loadText(final TextView textView, final String text) {
        try {
            // Uses the adapter's own typeface and always fits the line count to the view's height.
            loadText(textView, text, mTypeface, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadText(final TextView textView, final String text, final Typeface typeface, final boolean applyMaxLines) {
        try {
            if(textView != null && !TextUtils.isEmpty(text)) {
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (typeface != null) {
                                textView.setTypeface(typeface, Typeface.NORMAL);
                            }
                            textView.setText(Html.fromHtml(text));
                            if (applyMaxLines)
                                textView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // This runs in a second post, so the height is read in
                                            // a later UI-thread message after the text is set.
                                            // Example: a height of 100 px and a line height of 30
                                            // px give 3 lines; a height of 0, before layout, gives
                                            // 0, which is raised to 1 below.
                                            int maxLines = textView.getHeight() / textView.getLineHeight();
                                            maxLines = maxLines < 1 ? 1 : maxLines;
                                            textView.setMaxLines(maxLines);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
