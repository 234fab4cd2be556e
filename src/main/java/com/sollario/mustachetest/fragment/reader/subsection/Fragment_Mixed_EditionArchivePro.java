/*
 * Shows the edition archive using the app colour scheme and routes every edition click through
 * MustacheApplication.loadEdition. Colours are taken from the "App" scheme and handed to the
 * adapter and to the no-results and selector texts. Clicks come from two paths: the per-row
 * download/open button, which carries a stub and a row position in view tags, and the whole item,
 * which carries only a stub. Each path waits for the payment response callback and then calls
 * onEditionSelected, which either opens an edition or starts its download and refreshes that row.
 */
package com.sollario.mustachetest.fragment.reader.subsection;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinitypro.fragment.reader.subsections.Fragment_EditionArchivePro;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_EditionArchivePro;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.adapters.ArchiveAdapter;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.subscriptionservice.subscription.component.Listeners;

/**
 * Edition archive fragment for the reader
 *
 */
public class Fragment_Mixed_EditionArchivePro extends Fragment_EditionArchivePro{
    /**
     * Set from the "fromMenu" argument and false when that key is absent.
     */
    protected boolean isFromMain;
    protected int tintColour, invertedTintColour, textColour;
    protected MustacheApplication mMustacheApplication = MustacheApplication.getInstance();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try{
            Bundle args = getArguments();
            // containsKey is checked first, so a missing key leaves the field at its current value
            // instead of forcing false.
            if ((args != null) && (args.containsKey("fromMenu"))) {
                isFromMain = args.getBoolean("fromMenu",false);
            }

            // If the scheme map has no "App" entry, both tint fields stay at the int default 0,
            // which is fully transparent as an ARGB colour.
            AppConfig_ColourScheme mLocalColourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
            if(mLocalColourScheme != null){
                tintColour = mLocalColourScheme.mBackgroundColour;
                invertedTintColour = mLocalColourScheme.mForegroundColour;
            }

            // Opaque black in ARGB. It is used for the no-results text and the adapter title
            // colour.
            textColour = 0xFF000000;

            // The colours are resolved before the super call, so anything built during it through
            // getArchiveAdapter reads these values instead of zeros.
            super.onActivityCreated(savedInstanceState);

            // instanceof also rejects null, so these views are styled only when super has left
            // TextViews in them.
            if(mNoResultsText instanceof TextView){
                ((TextView) mNoResultsText).setTextColor(textColour);
            }

            if(mSelectorText instanceof TextView){
                ((TextView) mSelectorText).setTextColor(mMustacheApplication.mStyleHandler.selectorText(invertedTintColour, tintColour));
                mMustacheApplication.mStyleHandler.applyBackground(mSelectorText, tintColour, invertedTintColour, false);
                ((TextView) mSelectorText).setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            // Rebinds every row on return so the archive reflects current state. It is skipped
            // when the adapter is null or holds no items.
            if(mAdapter != null && mAdapter.getItemCount() > 0){
                mAdapter.notifyDataSetChanged();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected ArchiveAdapter getArchiveAdapter() {
        Adapter_Mixed_EditionArchivePro archiveAdapter = new Adapter_Mixed_EditionArchivePro();

        // If a style lookup throws, the adapter is still returned with whatever fields were set
        // before the failure.
        try{
            archiveAdapter.mTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
            archiveAdapter.mApplication = mMustacheApplication;
            archiveAdapter.mButtonClickListener = getButtonClickListener();

            // Titles use the fixed black text colour, while progress and body text use the
            // inverted tint against the tint background.
            archiveAdapter.mTitleColour = textColour;
            archiveAdapter.mProgressColour = invertedTintColour;

            archiveAdapter.mTextColour = invertedTintColour;
            archiveAdapter.mTintColour = tintColour;
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return archiveAdapter;
    }

    @Override
    protected View.OnClickListener getButtonClickListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    if(isAdded() && getActivity() != null && v != null){
                        // The button carries its stub and its row position under separate tag ids.
                        // A button without an EditionStub tag or without a position tag does
                        // nothing.
                        Object tag = v.getTag(R.id.tag_editionStub);
                        if(tag instanceof EditionStub){
                            EditionStub stubClicked = (EditionStub)tag;
                            if(stubClicked != null){

                                tag = v.getTag(R.id.tag_recyclerPosition);
                                if(tag != null){
                                    // The tag must be an Integer. Any other type throws
                                    // ClassCastException, which the outer catch swallows.
                                    int recyclerPosition = (Integer)tag;
                                    // Loading waits on the payment response. On success the
                                    // callback's own recyclerPosition parameter, which shadows
                                    // this local, is what gets passed on.
                                    mMustacheApplication.loadEdition(getActivity(), stubClicked, recyclerPosition, new Listeners.Listener_PaymentResponse(){
                                        @Override
                                        public void onSuccess(Object responseObject, int recyclerPosition) {
                                            try{
                                                if(isAdded() && getActivity() != null && responseObject != null){
                                                    // true marks a button click, so onEditionSelected
                                                    // may download the edition instead of opening it.
                                                    onEditionSelected(true, (EditionStub)responseObject, recyclerPosition);
                                                }
                                            }catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }

                                        // Failures are ignored, so the user sees no feedback and
                                        // the row is not refreshed.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                }
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void setItemClickListener() {
        try{
            itemClickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try{
                        if(isAdded() && getActivity() != null && v != null){
                            // Item clicks read the default view tag, unlike the button, which uses
                            // keyed tags.
                            Object tag = v.getTag();
                            if(tag instanceof EditionStub) {
                                EditionStub stubClicked = (EditionStub)v.getTag();
                                if(stubClicked != null){
                                    // -2 is passed where the button path passes a row position.
                                    // onEditionSelected ignores the position when
                                    // isDownloadDownloadClick is false.
                                    mMustacheApplication.loadEdition(getActivity(), stubClicked, -2, new Listeners.Listener_PaymentResponse(){
                                        @Override
                                        public void onSuccess(Object responseObject, int recyclerPosition) {
                                            try{
                                                if(isAdded() && getActivity() != null && responseObject != null){
                                                    onEditionSelected(false, (EditionStub)responseObject, recyclerPosition);
                                                }
                                            }catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                }
                            }
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onEditionSelected(boolean isDownloadDownloadClick, EditionStub stubClicked, int recyclerPosition){
        try{
            // Decision table: a button click on a downloaded edition opens it, a button click on
            // one not yet downloaded downloads it, and an item click always opens it.
            if(isDownloadDownloadClick){//Download / Open Button was clicked
                if(ReaderManager.isDownloadedEdition(stubClicked.mEditionGuid)){
                    mMustacheApplication.loadEdition(getActivity(), stubClicked);
                }else{
                    downloadEdition(stubClicked, recyclerPosition);
                }
            }else{//Edition was clicked, launch as usual...
                mMustacheApplication.loadEdition(getActivity(), stubClicked);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Download the edition
     * @param stubClicked
     * @param recyclerPosition
     */
    @Override
    protected void downloadEdition(EditionStub stubClicked, int recyclerPosition){
        try{
            // Starts the download with a null argument and both flags false, and does not wait for
            // it to finish before the row refresh below.
            mMustacheApplication.downloadEdition(getActivity(), stubClicked, null, false, false);
            // Refreshes only the clicked row. A position that does not match the recycler's
            // adapter, or an adapter that is null, throws, and the exception is caught here.
            recyclerView.getAdapter().notifyItemChanged(recyclerPosition);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
