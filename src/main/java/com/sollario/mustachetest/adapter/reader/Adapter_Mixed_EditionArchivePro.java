/*
 * Styles the edition archive cards as each view holder is created, on top of the inherited archive
 * adapter. The parent builds the holder, then its type is checked: every edition holder gets the
 * title colour, Pro holders also get a tinted download button, and downloading holders get a
 * coloured progress drawable. The colour fields are read only at creation time, so they must be
 * set before the list first lays out its rows.
 */
package com.sollario.mustachetest.adapter.reader;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sollario.infinitypro.adapter.reader.Adapter_EditionArchivePro;
import com.sollario.readersdk.adapters.ArchiveAdapter;

public class Adapter_Mixed_EditionArchivePro extends Adapter_EditionArchivePro {
    /**
     * Public so the host screen can override them; mProgressColour is 0 unless it is assigned.
     */
    public int mTextColour = Color.WHITE;
    public int mTitleColour = Color.BLACK;
    public int mProgressColour;

    public Adapter_Mixed_EditionArchivePro(){
        super();
        // Clears the inherited flag before any holder is built, so it holds for every row.
        applyDefaultBackgrounds = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int _type) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, _type);
        // A failure while styling is printed and the holder from the parent is still returned,
        // possibly only partly styled.
        try {
            if(viewHolder instanceof ArchiveAdapter.EditionViewHolder){
                ((ArchiveAdapter.EditionViewHolder)viewHolder).textView.setTextColor(mTitleColour);
                if(viewHolder instanceof Adapter_EditionArchivePro.EditionProViewHolder){
                    mApplication.mStyleHandler.applyBackground(((Adapter_EditionArchivePro.EditionProViewHolder) viewHolder).mDownloadButton, mTintColour, mTextColour, true);
                    ((Adapter_EditionArchivePro.EditionProViewHolder) viewHolder).mDownloadButton.setTextColor(mApplication.mStyleHandler.selectorText(mTextColour, mTintColour));
                }

                // Checked separately rather than with else, so a holder that is both kinds gets
                // both stylings.
                if(viewHolder instanceof Adapter_EditionArchivePro.EditionDownloadingViewHolder){
                    ((Adapter_EditionArchivePro.EditionDownloadingViewHolder) viewHolder).mProgress.setProgressDrawable(mApplication.mStyleHandler.createDrawable(mApplication, mProgressColour));
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return viewHolder;
    }
}
