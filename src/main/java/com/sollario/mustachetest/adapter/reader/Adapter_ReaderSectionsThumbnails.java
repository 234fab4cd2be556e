/*
 * Shows reader sections as thumbnail cards. It inflates its own card layout, then on bind picks
 * the thumbnail source for each position. If reader pages are given, a URL is built from a
 * template and the page identifier, and a cached file named from the hashed URL is used when it
 * exists. Otherwise the image is fetched by section page number. The public fields must be set
 * before binding. Recycled holders have their image cleared.
 */
package com.sollario.mustachetest.adapter.reader;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.reader.Adapter_ReaderSections;
import com.sollario.infinitypro.object.EditionSection;
import com.sollario.mustachetest.R;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.io.File;
import java.util.ArrayList;

public class Adapter_ReaderSectionsThumbnails extends Adapter_ReaderSections {
    /**
     * The edition and publication GUIDs are used only in the page number fallback URL.
     */
    public String mEditionGuid;
    public String mPublicationGuid;
    /**
     * Template containing the {PAGE_ID_0}, {PAGE_ID_1} and {PAGE_ID} placeholders. It is needed
     * whenever reader pages are present.
     */
    public String mDefaultImageUrl;
    /**
     * Prefix to which the hashed thumbnail URL is appended to form the cached file path.
     */
    public String mFolderPath;

    //Reader Pages carry the page identifiers used to build thumbnail URLs
    // If not present, the thumbnail of the page is requested by pageNumber
    public ArrayList<ReaderPage> mSectionReaderPages;

    public Adapter_ReaderSectionsThumbnails(InfinityProApplication _application) {
        super(_application);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reader_section_thumbnail, parent, false);
            return new SectionThumbnailContentHolder(v);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Returned only when inflation or building the holder throws.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(holder, i);
        try {

            if (holder instanceof SectionThumbnailContentHolder) {
                SectionThumbnailContentHolder viewHolder = (SectionThumbnailContentHolder) holder;
                // Sections and reader pages are read by the same position, so the two lists must
                // line up item by item.
                EditionSection editionSection = mReaderEditionSections.get(i);

                if (viewHolder.mImageView != null) {
                    if (mSectionReaderPages != null && mSectionReaderPages.size() > 0) {
                        ReaderPage readerPage = mSectionReaderPages.get(i);
                        // Worked example: for an identifier "ab12", {PAGE_ID_0} becomes "a",
                        // {PAGE_ID_1} becomes "b" and {PAGE_ID} becomes "ab12". An identifier
                        // shorter than two characters throws, the error is printed, and no image
                        // is loaded.
                        String thumbUrl = mDefaultImageUrl.substring(0);
                        thumbUrl = thumbUrl.replace("{PAGE_ID_0}", readerPage.thumbnailPageIdentifier.substring(0, 1));
                        thumbUrl = thumbUrl.replace("{PAGE_ID_1}", readerPage.thumbnailPageIdentifier.substring(1, 2));
                        thumbUrl = thumbUrl.replace("{PAGE_ID}", readerPage.thumbnailPageIdentifier);

                        //If this path exists, then we'll use that instead
                        String filePath = mFolderPath + ReaderManager.hash(thumbUrl);

                        // A file that exists is loaded from disk. Otherwise the URL is fetched.
                        // The tag records which source this view was bound to.
                        if (thumbnailExists(filePath)) {
                            viewHolder.mImageView.setTag(filePath);
                            application.mImageHandler.loadBitmap(filePath, viewHolder.mImageView);
                        } else {
                            viewHolder.mImageView.setTag(thumbUrl);
                            loadImage(viewHolder.mImageView, thumbUrl);
                        }

                        //Else if nothing set, just fallback to standard fetching by page number
                    } else {
                        // Without reader pages, the URL is built from the cover size, the edition
                        // GUID, this section's page number and the publication GUID.
                        String thumbUrl = "http://edition.publisher.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + mEditionGuid + "&pnum=" + editionSection.pageNumber + "&pguid=" + mPublicationGuid;
                        viewHolder.mImageView.setTag(thumbUrl);
                        loadImage(viewHolder.mImageView, thumbUrl);
                    }
                }
            }
        }
        catch(Exception ex ){
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            if (holder instanceof SectionThumbnailContentHolder) {
                SectionThumbnailContentHolder thumbHolder = (SectionThumbnailContentHolder) holder;
                // Resource 0 clears the image, so a recycled card does not show the previous
                // thumbnail while the new one loads.
                thumbHolder.mImageView.setImageResource(0);
            }
        }
        catch (Exception ex ) {
            ex.printStackTrace();
        }
    }

    // Method checks if a thumbnail file exists.
    protected boolean thumbnailExists(String filePath) {
        // Any error while checking is treated as "no file", so the network URL is used instead.
        boolean exists = false;
        try {
            File file = new File(filePath);
            exists = file.exists();
        } catch (Exception ex) {
        }
        return exists;
    }

    /**
     * Holder for the thumbnail card. It adds only the image view, which stays null if the lookup
     * fails; binding then skips the image.
     */
    protected class SectionThumbnailContentHolder extends SectionContentHolder{
        public ImageView mImageView;

        public SectionThumbnailContentHolder(View itemView) {
            super(itemView);
            try {
                mImageView = (ImageView) itemView.findViewById(R.id.card_reader_section_image);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
