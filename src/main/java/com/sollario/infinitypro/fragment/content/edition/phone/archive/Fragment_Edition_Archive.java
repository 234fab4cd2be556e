/*
 * Shows an edition archive as a vertical list whose layout and row adapter come from getLayout and
 * getEditionAdapter. loadEditions first lets the superclass fill mEditionList. It may then start a
 * background download of the first edition and cuts the list down to mArchiveLimit entries. The
 * two protected flags and the limit decide whether each of these steps runs, so a subclass can
 * change them. Most overrides wrap their work in a try/catch that prints the stack trace, so a
 * failing step leaves the fragment partly set up.
 */
package com.sollario.infinitypro.fragment.content.edition.phone.archive;

import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_ArchiveRecycled;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.component.ItemOffsetDecoration;
import com.sollario.infinitypro.fragment.content.edition.phone.Fragment_Edition_Basic;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

public class Fragment_Edition_Archive extends Fragment_Edition_Basic
{
    protected RelativeLayout mSuggestionContainer;
    protected TextView mSuggestionText;

    /**
     * When true, loadEditions keeps only the first mArchiveLimit stubs; for example, with 10 stubs
     * and the limit at 7, stubs 0 to 6 remain.
     */
    protected boolean shouldLimitEditionCount = true;
    /**
     * When true, loadEditions calls downloadFirstEdition once the list is non-empty and its first
     * entry is non-null.
     */
    protected boolean downloadFirstEdition = true;
    protected int mArchiveLimit = 7;
    
    @Override
    protected void assignViews()
    {
        super.assignViews();

        try
        {
            mSuggestionContainer = (RelativeLayout)rootView.findViewById(R.id.sectionArchive_suggestionContainer);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTheme()
    {
        super.applyTheme();

        try
        {
            if(mSuggestionContainer != null)
            {
                // The text view is looked up only when the suggestion container was found, so a
                // layout without that container never assigns mSuggestionText.
                mSuggestionText = (TextView) rootView.findViewById(R.id.sectionArchive_suggestion);

                if(mSuggestionText != null)
                {
                    mSuggestionText.setTextColor(application.mStyleHandler.getTintColour());
                    mSuggestionText.setTypeface(application.mStyleHandler.mAppTypeface);
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter()
    {
        return new Adapter_EditionContent_ArchiveRecycled(application);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_edition_archive;
    }

    @Override
    public void setupLayoutManager()
    {
        super.setupLayoutManager();

        // The cast assumes the superclass created a LinearLayoutManager; any other type throws,
        // the exception is printed and the orientation is left as it was.
        try
        {
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setGridViewSpacing()
    {
        try
        {
            float density = getActivity().getResources().getDisplayMetrics().density;
            // Converts 15 dp to pixels for both offsets; at density 2.0 this gives 30 px, and the
            // int cast truncates any fraction.
            int spacing = (int) (15 * density);
            mRecyclerView.addItemDecoration(new ItemOffsetDecoration(spacing, spacing, false));
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void loadEditions()
    {
        // The superclass must fill mEditionList first, because both the download check and the
        // trimming below read that list.
        super.loadEditions();

        try
        {
            if(mEditionList != null && mEditionList.size() > 0)
            {
                EditionStub firstEdition = mEditionList.get(0);

                if(firstEdition != null)
                {
                    // The download starts before trimming, but trimming keeps the head of the
                    // list, so index 0 is the same either way.
                    if(downloadFirstEdition)
                        downloadFirstEdition();
                }

                if(shouldLimitEditionCount && mEditionList.size() > mArchiveLimit)
                {
                    ArrayList<EditionStub> newArchive = new ArrayList<EditionStub>();
                    int i = 0;

                    // Copies stubs in order and stops when the counter reaches the limit, then
                    // swaps in the new list rather than changing the old one.
                    for(EditionStub es:mEditionList)
                    {
                        newArchive.add(es);
                        i++;

                        if(i == mArchiveLimit)
                            break;
                    }

                    mEditionList = newArchive;
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void downloadFirstEdition()
    {
        try
        {
            if(mEditionList != null && mEditionList.size() > 0)
            {
                EditionStub firstEdition = mEditionList.get(0);

                // Nothing starts if the edition is already downloaded, is already downloading, or
                // the network is unavailable.
                if(!ReaderManager.isDownloadedEdition(firstEdition.mEditionGuid) && !ReaderManager.isDownloadingEdition(firstEdition.mEditionGuid, firstEdition.mPubGuid) && application.isNetworkAvailable())
                {
                    SharedPreferences sharedP = getActivity().getSharedPreferences("prefsFile", 0);

                    // A stored key made of the edition GUID plus "firstEdition" stops the
                    // automatic download; this method checks for that key but never writes it.
                    if (!sharedP.contains(firstEdition.mEditionGuid + "firstEdition"))
                    {
                        if(application.isNetworkAvailable())
                        {
                            application.downloadEdition(getActivity(), firstEdition, null, false, true);
                            // Records the GUID under a single preference key, so each new
                            // automatic download overwrites the previous value; commit writes it
                            // synchronously.
                            sharedP.edit().putString("prefsFileDownloadingEdition", firstEdition.mEditionGuid).commit();
                        }
                    }
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void trackPage()
    {
        try
        {
            // Tracking is skipped when there is no tracking handler, no publication name, or when
            // mIsCoreRefresh is set.
            if(application.mTrackingHandler != null && !TextUtils.isEmpty(mPublicationName) && !mIsCoreRefresh)
                application.mTrackingHandler.trackViewHomePage(mPublicationName);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
