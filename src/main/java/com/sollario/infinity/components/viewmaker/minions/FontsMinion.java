/*
 * Applies custom typefaces to TextView, ScrollingTextView and Spinner views. Names or URLs that
 * point to Arial use bundled LibSans assets. Other fonts are read from a fonts folder under the
 * app's files directory, and if the file is missing it is downloaded there once per URL. While a
 * download runs, every view that asks for the same URL waits in fontLoadedListeners, and
 * currentDownloads lets the download's listener find its font name and URL. When the download
 * finishes, the file is read and applied to each waiting view, and both map entries are removed so
 * the next request finds the file on disk.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.lastmodified.PS_LastModifiedDownloader;
import com.sollario.infinity.components.adapters.NothingSelectedSpinnerAdapter;
import com.sollario.infinity.widgets.ScrollingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FontsMinion {

    public static final String TAG = "FontsMinion";
    public static HashMap<String, ArrayList<View>> fontLoadedListeners = new HashMap<>(); //Views waiting for a font, keyed by font URL
    /**
     * Maps each running download's listener to {fontName, fontUrl}, because finished() gets no
     * font details and must look up which queue it serves.
     */
    protected static HashMap<PS_LastModifiedDownloader.PS_BinaryFileProgressListener, String[]> currentDownloads = new HashMap<>();

    /**
     * Picks a typeface for typeName and applies it to view, or starts or joins a download when the
     * file is missing. Any exception is printed, so the view just keeps its current typeface.
     */
    public static void loadFont(View view, String typeName, String fontUrl) {
        try {
            // A name containing "Arial", or a URL that is one of the bare Arial file names, is
            // served from bundled assets instead of being downloaded.
            if (typeName.contains("Arial") || fontUrl.equals("Arial.ttf") || fontUrl.equals("Arial.otf")) {
                Typeface typeface = null;
                // An exact "Arial" name or an Arial URL picks the regular face. Otherwise "Bold"
                // and "Italic" in the name choose a variant, so "Arial Bold Italic" gives
                // LibSans-BoldItalic.
                if(typeName.equals("Arial") || fontUrl.equals("Arial.ttf") || fontUrl.equals("Arial.otf")){
                    typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-Regular.ttf");
                }else {
                    boolean isBold = typeName.contains("Bold");
                    boolean isItalic = typeName.contains("Italic");
                    if (isBold && isItalic) {
                        typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-BoldItalic.ttf");
                    } else if (isBold) {
                        typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-Bold.ttf");
                    } else if (isItalic) {
                        typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-Italic.ttf");
                    } else {

                        // Reached only for names that contain "Arial" without Bold or Italic.
                        // isFontAvailable returns true for any such name, so this reads
                        // files/fonts/<typeName> directly, and a read failure lands in the outer
                        // catch.
                        if(isFontAvailable(view.getContext(), typeName, fontUrl)){
                            String fontPath = view.getContext().getFilesDir() + "/fonts/" + typeName;
                            typeface = Typeface.createFromFile(fontPath);
                        }else if (URLUtil.isValidUrl(fontUrl)) {
                            downloadFontFile(view.getContext(), fontUrl, typeName, view);
                        }
                    }
                }
                if (typeface != null) {
                    if(view instanceof TextView) {
                        TextView textView = (TextView)view;
                        // Typeface changes are made on the UI thread, so off the main looper the
                        // call is posted to the view. The final copy is needed because the
                        // anonymous Runnable can only capture effectively final locals, and
                        // typeface is reassigned above.
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            textView.setTypeface(typeface);
                        } else {
                            final Typeface finalTypeface = typeface;
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        textView.setTypeface(finalTypeface);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }else if(view instanceof ScrollingTextView) {
                        ScrollingTextView textView = (ScrollingTextView)view;
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            textView.textView.setTypeface(typeface);
                        } else {
                            final Typeface finalTypeface = typeface;
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        textView.textView.setTypeface(finalTypeface);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }else if(view instanceof Spinner) {
                        Spinner spinner = (Spinner) view;
                        // The cast expects a NothingSelectedSpinnerAdapter, and any other adapter
                        // throws ClassCastException, which is caught below. Setting the same
                        // adapter again makes the spinner rebuild its views so the new typeface
                        // shows.
                        NothingSelectedSpinnerAdapter nothingSelectedAdapter = (NothingSelectedSpinnerAdapter) spinner.getAdapter();
                        if (nothingSelectedAdapter != null){
                            nothingSelectedAdapter.nothingSelectedTypeFace = typeface;
                            spinner.setAdapter(nothingSelectedAdapter);
                        }
                    }
                }
            } else {
                // A font file already on disk with no download pending is loaded at once.
                // Otherwise a valid URL either starts a download or adds this view to the one
                // already running.
                if(isFontAvailable(view.getContext(), typeName, fontUrl)){
                    String fontPath = view.getContext().getFilesDir() + "/fonts/" + typeName;
                    try {
                        Typeface typeface = Typeface.createFromFile(fontPath);
                        setTypeFace(view, typeface, typeName);
                    } catch (RuntimeException ex) {
                        //Font file could not be read
                    }
                }else if (URLUtil.isValidUrl(fontUrl)) {
                    downloadFontFile(view.getContext(), fontUrl, typeName, view);
                }

            }
        }catch(Exception ex){
            ex.printStackTrace(); //Prevents crash due to font loading
        }
    }

    /**
     * Applies an already loaded typeface with the same per-type dispatch and UI-thread rule as
     * loadFont. Download completion uses it for each waiting view.
     */
    protected static void setTypeFace(View view, Typeface typeface, String typeName){
        try {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    textView.setTypeface(typeface);
                } else {
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textView.setTypeface(typeface);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }else if(view instanceof ScrollingTextView) {
                ScrollingTextView textView = (ScrollingTextView)view;
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    textView.textView.setTypeface(typeface);
                } else {
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textView.textView.setTypeface(typeface);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }else if(view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                NothingSelectedSpinnerAdapter nothingSelectedAdapter = (NothingSelectedSpinnerAdapter) spinner.getAdapter();
                if(nothingSelectedAdapter != null) {
                    nothingSelectedAdapter.nothingSelectedTypeFace = typeface;
                    spinner.setAdapter(nothingSelectedAdapter);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * True for any name containing "Arial". False while a download for fontUrl is pending, so the
     * caller queues the view on that download instead of reading the file. Otherwise true only if
     * files/fonts/<fontName> exists, and false if anything throws.
     */
    public static boolean isFontAvailable(Context context, String fontName, String fontUrl){
        boolean fontAvailable = false;
        try {
            if(fontName.contains("Arial")){
                fontAvailable = true;
            }else{
                //Font is still being downloaded
                if(fontLoadedListeners.containsKey(fontUrl)){
                    return false;
                }
                String fontFolder = context.getFilesDir() + "/fonts/";
                File fontDirectory = new File(fontFolder);
                // Creating the folder here means a download started after this check can save into
                // it.
                fontDirectory.mkdirs();
                String fontPath = fontFolder + fontName;
                File myFile = new File(fontPath);
                fontAvailable = myFile.exists();

            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return fontAvailable;
    }

    /**
     * Synchronized on the class so two callers for the same URL cannot both find no queue and
     * start two downloads. The first caller creates the queue and the download; later callers only
     * append their view until a callback removes the queue.
     */
    public static synchronized void downloadFontFile(Context context, final String fontUrl, final String fontName, View view){
        try {
            if (fontName.contains("Arial") || fontUrl.equals("Arial.ttf") || fontUrl.equals("Arial.otf")) {
            } else {
                if(!fontLoadedListeners.containsKey(fontUrl)) {
                    ArrayList<View> views = new ArrayList<>();
                    views.add(view);
                    fontLoadedListeners.put(fontUrl, views);

                    // This listener instance is also the key in currentDownloads, so each callback
                    // finds its font by looking itself up.
                    PS_LastModifiedDownloader.PS_BinaryFileProgressListener operationListener = new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {
                        @Override
                        public void updateProgress(Integer progress) {
                        }

                        @Override
                        public void finished() {
                            try{
                                // Serves every view queued for the URL, including views added
                                // after the download began.
                                String[] fontDetails = currentDownloads.get(this); //fontName, fontUrl
                                if(fontDetails != null) {
                                    String fontName = fontDetails[0];
                                    String fontUrl = fontDetails[1];

                                    ArrayList<View> views = fontLoadedListeners.get(fontUrl);

                                    if (views != null && views.size() > 0) {

                                        Typeface typeface = null;
                                        String fontPath = null;
                                        // The path comes from the first non-null view's context,
                                        // and the typeface is built once. If building fails, it is
                                        // retried for the next view, and views get nothing while
                                        // it stays null. For example, three views waiting on one
                                        // URL share one download and one typeface.
                                        for (View view : views) {
                                            if (view != null) {
                                                if (fontPath == null) {
                                                    //Prevent multiple context lookups
                                                    fontPath = view.getContext().getFilesDir() + "/fonts/" + fontName;
                                                }

                                                if (typeface == null) {
                                                    try {
                                                        typeface = Typeface.createFromFile(fontPath);

                                                    } catch (Exception ex) {//assume error is file not found
                                                    }
                                                }
                                                if (typeface != null) {
                                                    setTypeFace(view, typeface, fontName);
                                                }
                                            }
                                        }
                                        views.clear();
                                    }

                                    // Removing both entries stops isFontAvailable from treating
                                    // the URL as pending, so later loadFont calls read the saved
                                    // file instead of queuing.
                                    currentDownloads.remove(this);
                                    fontLoadedListeners.remove(fontUrl);
                                }

                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(DownloaderException e) {
                            //Font failed
                            try {
                                // On failure both maps are cleared, so a later call for the URL
                                // can start a new download.
                                String[] fontDetails = currentDownloads.get(this); //fontName, fontUrl
                                // Queued views are dropped here without a new typeface and keep
                                // whatever they had.
                                if(fontDetails != null) {
                                    String fontName = fontDetails[0];
                                    String fontUrl = fontDetails[1];
                                    currentDownloads.remove(this);
                                    fontLoadedListeners.remove(fontUrl);
                                }
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    };

                    // Stored before the download starts, so even a callback that fires quickly
                    // finds its entry.
                    String[] fontDetails = new String[]{fontName, fontUrl};
                    currentDownloads.put(operationListener, fontDetails);

                    String saveLocation = context.getFilesDir() + "/fonts/" + fontName;
                    PS_LastModifiedDownloader downloadFontFile = new PS_LastModifiedDownloader(context, saveLocation, false, operationListener);
                    downloadFontFile.execute(fontUrl);
                }else{
                    // Joins the pending download; this view is served when it finishes.
                    ArrayList<View> views = fontLoadedListeners.get(fontUrl);
                    views.add(view);
                    fontLoadedListeners.put(fontUrl, views);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
