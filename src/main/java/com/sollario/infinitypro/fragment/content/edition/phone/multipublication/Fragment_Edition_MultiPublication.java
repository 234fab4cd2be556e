/*
 * Builds a home strip that scrolls sideways: the primary edition first, then the newest edition of
 * each other configured publication. assignViews finds the extra views and turns off
 * pull-to-refresh, and initializeFragment wires the "more" and tap-to-read buttons. loadEditions
 * runs the superclass load and then loadSupplements, which replaces mEditionList. The "more"
 * button starts an archive picker through the host activity with request code 1987.
 * onActivityResult opens any EditionStub returned under the "edition" extra. applyTheme styles the
 * buttons, keylines and title from the style handler, falling back to white on black.
 */
package com.sollario.infinitypro.fragment.content.edition.phone.multipublication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_MultiPublication;
import com.sollario.infinitypro.component.ItemOffsetDecoration;
import com.sollario.infinitypro.fragment.content.edition.phone.singlepublicationhighlight.Fragment_Edition_SinglePublicationHighlight;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_EditionArchivePro;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

public class Fragment_Edition_MultiPublication extends Fragment_Edition_SinglePublicationHighlight
{
    /**
     * Looked up only inside mArchiveContent, so it stays null when that container is absent; it is
     * styled only when it is a TextView.
     */
    protected View mMoreButton;

    protected View mPrimaryArchiveKeylineTop;
    protected View mPrimaryArchiveKeylineBottom;

    protected TextView mTodaysEdition;
    protected Button mPrimaryEditionTapToRead;

    @Override
    protected void assignViews()
    {
        super.assignViews();

        try
        {
            // The "more" button and keylines are searched within the archive content container,
            // while the title and tap-to-read button are searched from rootView.
            if (mArchiveContent != null)
            {
                mMoreButton = mArchiveContent.findViewById(R.id.editionContent_moreButton);
                mPrimaryArchiveKeylineTop = mArchiveContent.findViewById(R.id.editionContent_keylineTop);
                mPrimaryArchiveKeylineBottom = mArchiveContent.findViewById(R.id.editionContent_keylineBottom);
            }

            mTodaysEdition = (TextView) rootView.findViewById(R.id.editionContent_primaryEdition_title);
            mPrimaryEditionTapToRead = (Button) rootView.findViewById(R.id.editionContent_primaryEdition_tapToRead);

            if(mPrimaryEditionTitle != null)
                mPrimaryEditionTitle.setVisibility(View.VISIBLE);

            // Pull-to-refresh is turned off for this screen.
            if(mSwipeRefresh != null)
                mSwipeRefresh.setEnabled(false);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initializeFragment()
    {
        super.initializeFragment();

        try
        {
            if (mMoreButton != null)
            {
                mMoreButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            openPrimaryArchive();
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            if(mPrimaryEditionTapToRead != null)
            {
                mPrimaryEditionTapToRead.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The listener reads mPrimaryEditionStub when it is clicked, not when
                            // it is wired, so it opens whichever primary edition is current at
                            // that moment.
                            openEdition(mPrimaryEditionStub, -1);
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            if(mHorizontalDivider != null)
                mHorizontalDivider.hideBars(false);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void openPrimaryArchive()
    {
        try
        {
            // Does nothing until a primary edition stub has been set.
            if(mPrimaryEditionStub != null)
                openArchive(mPrimaryEditionStub.mPubGuid);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void openArchive(String pubGuid)
    {
        try
        {
            Intent archivePickerIntent = new Intent(getActivity(), Activity_FragmentHolderPro.class);
            // The extras tell the host activity which fragment class to load by name, what title
            // to show and which publication's archive to list.
            archivePickerIntent.putExtra("loadThisFragment", Fragment_EditionArchivePro.class.getName());
            archivePickerIntent.putExtra("fragmentTitle", getResources().getString(R.string.reader_archive));
            archivePickerIntent.putExtra("PUBLICATIONGUID", pubGuid);

            // Started from the activity, so the result reaches the activity's onActivityResult
            // first; this fragment's handler runs only if the activity passes the result on.
            getActivity().startActivityForResult(archivePickerIntent, 1987);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Acts on any request code that comes back with RESULT_OK, provided the intent holds an
        // EditionStub under "edition".
        if(resultCode == Activity.RESULT_OK && intent != null)
        {
            try
            {
                Bundle extras = intent.getExtras();

                if(extras != null)
                {
                    Parcelable parcelable = extras.getParcelable("edition");

                    // The instanceof test also covers a missing extra, since a null parcelable
                    // fails it without throwing.
                    if(parcelable instanceof EditionStub)
                    {
                        EditionStub edition = (EditionStub)parcelable;
                        openEdition(edition, -1);
                    }
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void applyTheme()
    {
        super.applyTheme();

        try
        {
            if(application != null && application.mStyleHandler != null)
            {
                // These defaults are used when no styles are loaded; in that case the button
                // backgrounds are left alone and only typefaces and the "more" text selector are
                // applied.
                int headerFgColor = Color.WHITE;
                int headerBgColor = Color.BLACK;

                if(application.mStyleHandler.mStyles != null)
                {
                    headerBgColor = application.mStyleHandler.mStyles.mHeaderBg;
                    headerFgColor = application.mStyleHandler.getTintColour();
                }

                // instanceof already rules out null, so the null test adds nothing more.
                if (mMoreButton != null && mMoreButton instanceof TextView)
                {
                    ((TextView)mMoreButton).setTypeface(mTypeface);
                    ((TextView)mMoreButton).setTextColor(application.mStyleHandler.selectorText(headerFgColor, headerBgColor));
                }

                if(mPrimaryArchiveKeylineTop != null)
                    mPrimaryArchiveKeylineTop.setBackgroundColor(application.mStyleHandler.getTintColour());

                if(mPrimaryArchiveKeylineBottom != null)
                    mPrimaryArchiveKeylineBottom.setBackgroundColor(application.mStyleHandler.getTintColour());

                if(mPrimaryEditionTapToRead != null)
                {
                    if(application.mStyleHandler.mStyles != null)
                    {
                        // The background selector takes the colours as (background, foreground),
                        // and the text selector below takes them as (foreground, background).
                        Drawable drawable = application.mStyleHandler.selectorBackgroundColor(headerBgColor, headerFgColor, getShouldApplyButtonBorder());

                        if(drawable != null)
                        {
                            // setBackground exists only from API 16, so older devices use the
                            // deprecated setBackgroundDrawable.
                            if(Build.VERSION.SDK_INT >= 16)
                                mPrimaryEditionTapToRead.setBackground(drawable);
                            else
                                mPrimaryEditionTapToRead.setBackgroundDrawable(drawable);
                        }

                        mPrimaryEditionTapToRead.setTextColor(application.mStyleHandler.selectorText(headerFgColor, headerBgColor));
                    }

                    mPrimaryEditionTapToRead.setTypeface(mTypeface);
                }

                if(mPrimaryEditionDownloadButton != null)
                {
                    if(application.mStyleHandler.mStyles != null)
                    {
                        Drawable drawable = application.mStyleHandler.selectorBackgroundColor(headerBgColor, headerFgColor, getShouldApplyButtonBorder());

                        if(drawable != null)
                        {
                            if(Build.VERSION.SDK_INT >= 16)
                                mPrimaryEditionDownloadButton.setBackground(drawable);
                            else
                                mPrimaryEditionDownloadButton.setBackgroundDrawable(drawable);
                        }

                        mPrimaryEditionDownloadButton.setTextColor(application.mStyleHandler.selectorText(headerFgColor, headerBgColor));
                    }

                    mPrimaryEditionDownloadButton.setTypeface(mTypeface);
                }

                if(mTodaysEdition != null)
                {
                    if(application.mStyleHandler.mStyles != null)
                        mTodaysEdition.setTextColor(headerFgColor);

                    mTodaysEdition.setTypeface(mTypeface);
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Subclasses can override this to change the third argument passed to selectorBackgroundColor
     * for both buttons.
     */
    protected boolean getShouldApplyButtonBorder()
    {
        return true;
    }

    @Override
    protected void loadEditions()
    {
        super.loadEditions();
        // Must run after the superclass load, because loadSupplements takes the first entry of the
        // list that the load has just built.
        loadSupplements();
    }

    /**
     * Puts the newest edition of every other configured publication after the primary edition, so
     * the strip shows one card for each; a publication whose editions are not known yet is
     * downloaded, and the list is loaded again when they arrive.
     */
    protected void loadSupplements()
    {
        try
        {
            // With an empty list or no content config, mEditionList is left as the superclass
            // built it.
            if (mEditionList != null && mEditionList.size() > 0 && application.mAppConfig != null && application.mAppConfig.mContent != null)
            {
                ArrayList<EditionStub> editions = new ArrayList<EditionStub>();
                // Only the primary edition survives from the original list; for example, 5 primary
                // stubs plus two other publications with known editions give a strip of 3.
                editions.add(mEditionList.get(0));
                for (AppConfig_Publication publication : application.mAppConfig.mContent.mPublications)
                {
                    ArrayList<EditionStub> publicationEditions = ReaderManager.mEditionStubs.get(publication.mPublicationGuid);
                    // The primary publication is skipped by a case-insensitive GUID match; its map
                    // lookup above happens first but its result is not used.
                    if (publication.mPublicationGuid.equalsIgnoreCase(publicationGuid))
                        continue;
                    if (publicationEditions == null)
                    {
                        // While a publication's stubs are still unknown, each pass registers this
                        // fragment's listener under that GUID and asks for another download.
                        ReaderManager.mEditionsDownloadlisteners.put(publication.mPublicationGuid, mEditionsDownloadListener);
                        ReaderManager.downloadEditions(publication.mPublicationGuid);
                    }
                    else if (publicationEditions.size() > 0)
                    {
                        // A publication whose stub list is known but empty adds no card.
                        editions.add(publicationEditions.get(0));
                    }
                }
                mEditionList = editions;
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter()
    {
        return new Adapter_EditionContent_MultiPublication(application);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_edition_multipublication;
    }

    @Override
    public void setupLayoutManager()
    {
        try
        {
            // Does not call the superclass; each call creates a fresh horizontal
            // LinearLayoutManager and attaches it to the RecyclerView.
            mLayoutManager= new LinearLayoutManager(getActivity());
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerView.setLayoutManager(mLayoutManager);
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
            // Converts 4 dp to pixels and passes it as the first offset with 0 as the second; at
            // density 3.0 this gives 12 px.
            int spacing = (int) (4 * density);
            mRecyclerView.addItemDecoration(new ItemOffsetDecoration(spacing, 0, false));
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
            // Same guard as in the archive screen: no handler, no publication name or a core
            // refresh means no page view is tracked.
            if(application.mTrackingHandler != null && !TextUtils.isEmpty(mPublicationName) && !mIsCoreRefresh)
                application.mTrackingHandler.trackViewHomePage(mPublicationName);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
