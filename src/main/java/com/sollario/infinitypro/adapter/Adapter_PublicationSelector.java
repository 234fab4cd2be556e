/*
 * Lists publications as cards showing a name, an edition subtitle and a cover image, and passes
 * taps to one shared click listener. mPublicationList sets the row count. When mEditionlist is
 * set, it is read at the same position to fill the subtitle and to build a cover URL from the
 * edition stub. Each bound row's view is tagged with its publication, so the shared listener can
 * tell rows apart. The view holder colours and styles its text once, based on the application's
 * phone flag and style handler.
 */
package com.sollario.infinitypro.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

public class Adapter_PublicationSelector extends Adapter_Basic {
    public View.OnClickListener mPublicationClickListener;
    public ArrayList<AppConfig_Publication> mPublicationList;
    public InfinityProApplication mApplication;
    /**
     * Must hold an entry at every position of mPublicationList; a shorter list throws during
     * binding, and the catch then skips the tag and the listener for that row.
     */
    public ArrayList<EditionStub> mEditionlist;

    public boolean mIsPhone;

    public Adapter_PublicationSelector(InfinityProApplication _application){
        super(_application);
        try {
            mApplication = _application;
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        try {
            // A null list and an empty list both report zero rows.
            if (mPublicationList != null && mPublicationList.size() > 0)
                return mPublicationList.size();
        }catch(Exception ex){ex.printStackTrace();}
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PublicationViewHolder holder = null;
        try {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_publicationselector, parent, false);
            holder = new PublicationViewHolder(v);
        }catch(Exception ex){ex.printStackTrace();}
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if(mPublicationList != null) {

                AppConfig_Publication publication = mPublicationList.get(position);
                PublicationViewHolder publicationViewHolder;

                if (holder instanceof PublicationViewHolder) {
                    publicationViewHolder = (PublicationViewHolder) holder;

                    publicationViewHolder.textView.setText(publication.mPublicationName);

                    if (mEditionlist != null) {
                        // get guid
                        EditionStub stub = mEditionlist.get(position);
                        // A null stub leaves the subtitle and image showing whatever the recycled
                        // view last displayed.
                        if (stub != null) {
                            String pubGuid = stub.mPubGuid;
                            String editionGuid = stub.mEditionGuid;
                            publicationViewHolder.subtitle.setText(stub.mName);
                            // The cover URL carries the edition cover size from ReaderManager, the
                            // edition and publication GUIDs, and a fixed value of 1.
                            String imageUrl = "http://images.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + editionGuid + "&pnum=" + Integer.toString(1) + "&pguid=" + pubGuid;
                            loadImage(publicationViewHolder.imageView, imageUrl);
                        }
                    }

                    // The shared listener receives only the clicked view, so this tag is how it
                    // can read which publication was tapped.
                    publicationViewHolder.itemView.setTag(publication);
                    publicationViewHolder.itemView.setOnClickListener(mPublicationClickListener);
                }
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * This is an inner, non-static class so it can read the adapter's mApplication and mTypeface;
     * the typeface is applied only here, so it must be set before holders are created.
     */
    public class PublicationViewHolder extends RecyclerView.ViewHolder{
        public TextView textView;
        public TextView subtitle;
        public ImageView imageView;

        public PublicationViewHolder(View itemView) {
            super(itemView);
            try {
                imageView = (ImageView) itemView.findViewById(R.id.card_publication_image);
                textView = (TextView) itemView.findViewById(R.id.card_publication_title);
                subtitle = (TextView) itemView.findViewById(R.id.card_publication_subtitle);

                // On phones the title uses the app font colour; on other devices it uses the
                // scroller background colour from the loaded styles.
                if(mApplication.isPhone) {
                    mApplication.mStyleHandler.applyAppFontColour(textView);
                }
                else {
                    textView.setTextColor(mApplication.mStyleHandler.mStyles.mScrollerBgColor);
                }

                if(subtitle != null) mApplication.mStyleHandler.applyAppFontColour(subtitle);
                if(mTypeface != null) {
                    // The title is bold in the shared typeface, while the subtitle takes the
                    // typeface as it is.
                    if (textView != null) textView.setTypeface(mTypeface, Typeface.BOLD);
                    if (subtitle != null) subtitle.setTypeface(mTypeface);
                }

            }catch(Exception ex){ex.printStackTrace();}
        }
    }
}
