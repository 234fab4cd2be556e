package com.sollario.mustachetest.component.helper;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.fonts.FontFileReader;
import com.sollario.mustachetest.component.fonts.TTFFile;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Maps each bundled font's PostScript name to its asset path under "fonts/".
 */
public class FontsHelper {

    protected MustacheApplication mApplication;

    public HashMap<String, String> mFontsMap;

    public FontsHelper(MustacheApplication pSuiteReader){
        try {
            mApplication = pSuiteReader;
            initialiseFonts();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans over the assets of the app searching for the fonts
     * When found reading the ttf file for the postscript name and saving the
     * font location in a map
     * */
    protected void initialiseFonts(){
        try {
            AssetManager assetManager = mApplication.getAssets();

            String[] assets = assetManager.list("fonts");
            if(assets != null && assets.length > 0){
                // Stays null when there are no font assets. A duplicate PostScript name keeps the
                // last file listed.
                mFontsMap = new HashMap<String,String>();
                for(String asset : assets){
                    if(asset.toLowerCase().endsWith(".ttf")){
                        String ttfPostScript = readTTF(assetManager, "fonts/" + asset);
                        if(!TextUtils.isEmpty(ttfPostScript)){
                            mFontsMap.put(ttfPostScript, "fonts/" + asset);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a ttf file from the assets and reads its postscript name
     * */
    protected String readTTF(AssetManager context, String pathToFontInAssets){
        String fontName = null;
        try {
            InputStream ttf = context.open(pathToFontInAssets);
            TTFFile ins = FontFileReader.readTTF(ttf);
            fontName = ins.getPostScriptName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fontName;
    }
}
