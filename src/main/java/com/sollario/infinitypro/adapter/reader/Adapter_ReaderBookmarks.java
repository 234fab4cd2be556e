/*
 * Supplies the title and thumbnail for saved reader pages in a bookmark list. getContentImage
 * builds an image URL from the page's thumbnail identifier and also stores the page in the
 * savedReaderPage field. loadImage reads that field to find a cached file or to build a server
 * request, so it relies on getContentImage having been called for the same page first.
 */
package com.sollario.infinitypro.adapter.reader;

import android.text.TextUtils;
import android.widget.ImageView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Basic_SavedContent;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.io.File;

public class Adapter_ReaderBookmarks extends Adapter_Basic_SavedContent{

    /**
     * Set by getContentImage and read by loadImage; it holds whichever page was handled last.
     */
    private SavedReaderPage savedReaderPage;

    public Adapter_ReaderBookmarks(InfinityProApplication _application) {
        super(_application);
    }

    @Override
    protected String getContentTitle(Object savedContent) {
        try {
            if (savedContent instanceof SavedReaderPage) {
                SavedReaderPage savedReaderPage = (SavedReaderPage) savedContent;
                return savedReaderPage.name;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getContentImage(Object savedContent) {
        try {
            if (savedContent instanceof SavedReaderPage) {
                savedReaderPage = (SavedReaderPage) savedContent;

                // The template placeholders receive the first character, the second character and
                // the whole identifier. An identifier shorter than two characters makes substring
                // throw, and the method then returns null.
                String defaultImage = ReaderManager.getString(R.string.urls_editionPageImage);

                defaultImage = defaultImage.replace("{PAGE_ID_0}", savedReaderPage.thumbnailPageIdentifier.substring(0, 1));
                defaultImage = defaultImage.replace("{PAGE_ID_1}", savedReaderPage.thumbnailPageIdentifier.substring(1, 2));
                defaultImage = defaultImage.replace("{PAGE_ID}", savedReaderPage.thumbnailPageIdentifier);

                return defaultImage;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void loadImage(ImageView imageView, String url) {
        if (imageView != null) {
            try {
                if (!TextUtils.isEmpty(url)) {
                    imageView.setTag(url);
                    // Cached images are stored under the app files directory in
                    // pdfs/<publication>/<edition>/ and named by the hash of the URL; an existing
                    // file is loaded locally.
                    String rootDir=application.getFilesDir()+"/pdfs/"+savedReaderPage.publicationGuid+"/"+savedReaderPage.editionGuid+"/";
                    String imagePath=rootDir+ReaderManager.hash(url);
                    File f=new File(imagePath);
                    if(f.exists()){
                        InfinityProApplication.mImageHandler.loadImage(imageView, url, imagePath);
                    }
                    else{
                        // When there is no cached file, a request URL is built from the cover
                        // height, edition id, page number and publication id. It replaces the
                        // earlier tag before the base loader is called.
                        StringBuilder imageUrl = new StringBuilder();
                        imageUrl.append("http://edition.example/get_image.aspx?h="+ ReaderManager.mEditionCoverSize);
                        imageUrl.append("&eid="+savedReaderPage.editionGuid);
                        imageUrl.append("&pnum="+Integer.toString(savedReaderPage.pageNumber));
                        imageUrl.append("&pguid="+savedReaderPage.publicationGuid);
                        String s = imageUrl.toString();
                        imageView.setTag(s);
                        super.loadImage(imageView, s);
                    }
                } else {
                    // A null or empty URL shows the blank placeholder.
                    imageView.setImageDrawable(mBlankImage);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
