/*
 * Tablet layout for the multi-publication edition screen: the main publication's editions fill a
 * grid, and the first cached edition of each other configured publication goes into a separate
 * supplements strip. The strip scrolls horizontally in portrait and vertically otherwise. Most
 * overrides call the parent first and then add supplement handling, so view lookup, adapter
 * set-up, theming and content loading keep the parent's order. loadSupplements fills mSupplements
 * from ReaderManager's shared edition-stub map, updateSupplements hands that list to the
 * supplements adapter, and refreshList asks ReaderManager to download editions for the extra
 * publications. Tapping the supplements button opens a separate activity that hosts the
 * supplements fragment.
 */
package com.sollario.infinitypro.fragment.content.edition.tablet.multipublication;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_MultiPublication;
import com.sollario.infinitypro.component.ItemOffsetDecoration;
import com.sollario.infinitypro.fragment.content.edition.phone.multipublication.Fragment_Edition_MultiPublication;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_EditionSupplements;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.infinitypro.widget.HorizontalDivider;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Fragment_Edition_MultiPublicationTablet extends Fragment_Edition_MultiPublication {

    protected View mCoreArchive;
    protected View mSupplementArchive;
    protected View mSupplementArchiveButton;

    protected RecyclerView mSupplementsRecyclerView;
    protected RecyclerView.LayoutManager mSupplementsLayoutManager;
    protected Adapter_EditionContent_Basic mSupplementsAdapter;
    protected HorizontalDivider mSupplementsDivider;
    /**
     * Holds at most one stub for each publication other than the main one.
     */
    protected ArrayList<EditionStub> mSupplements;

    protected View mSupplementKeylineTop;
    protected View mSupplementKeylineBottom;

    @Override
    protected void assignViews(){
        super.assignViews();
        try {
            // Either container may be absent from the layout, so every later use of these fields
            // is null-checked.
            mCoreArchive = rootView.findViewById(R.id.editionContent_coreContent);
            mSupplementArchive = rootView.findViewById(R.id.editionContent_supplementArchiveContent);

            // Supplement children are looked up inside their own container, so their ids only need
            // to be unique there.
            if(mSupplementArchive != null) {
                mSupplementArchiveButton = (View) mSupplementArchive.findViewById(R.id.editionContent_supplementmoreButton);

                mSupplementsRecyclerView = (RecyclerView) mSupplementArchive.findViewById(R.id.editionContent_supplementrecyclerView);
                mSupplementsDivider = (HorizontalDivider) mSupplementArchive.findViewById(R.id.editionContent_supplementhorizontalDivider);

                mSupplementKeylineTop = (View) mSupplementArchive.findViewById(R.id.editionContent_supplementkeylineTop);
                mSupplementKeylineBottom = (View) mSupplementArchive.findViewById(R.id.editionContent_supplementkeylineBottom);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initializeFragment(){
        super.initializeFragment();
        try {
            if(mHorizontalDivider != null)
                mHorizontalDivider.hideBars();

            if(mSupplementArchiveButton != null) {
                mSupplementArchiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showSupplements();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            if(mSupplementsDivider != null) {
                mSupplementsDivider.hideBars();
                // The divider title gets the translated supplements label.
                mSupplementsDivider.mTitle.setText(application.getTranslatedString(R.string.reader_supplements));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupAdapter(){
        super.setupAdapter();
        try{
            if(mSupplementsRecyclerView != null){
                // Uses the manager that setupLayoutManager built for the strip.
                mSupplementsRecyclerView.setLayoutManager(mSupplementsLayoutManager);
                mSupplementsRecyclerView.setHasFixedSize(true);

                // Builds the adapter on the first call only and reuses it after that.
                setupSupplementsAdapter();
                mSupplementsRecyclerView.setAdapter(mSupplementsAdapter);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void setupSupplementsAdapter(){
        try{
            // The null check keeps one adapter, and its listeners, across repeated setupAdapter
            // calls.
            if(mSupplementsAdapter == null) {
                mSupplementsAdapter = getSupplementsAdapter();
                mSupplementsAdapter.mTypeface = application.mStyleHandler.mAppTypeface;
                mSupplementsAdapter.mSavedClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Passes the supplements list so the shared saved-click handler knows
                            // which RecyclerView the tapped row belongs to.
                            onSavedClicked(v, mSupplementsRecyclerView);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // Reuses the main editions adapter's button listener so both lists respond the
                // same way; mEditionsAdapter must already exist when this runs.
                mSupplementsAdapter.mButtonClickListener = mEditionsAdapter.mButtonClickListener;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Override hook that lets subclasses supply a different adapter type for the strip.
     */
    protected Adapter_EditionContent_Basic getSupplementsAdapter(){
        return new Adapter_EditionContent_MultiPublication(application);
    }

    @Override
    public void setupLayoutManager() {
        try {
            if(mRecyclerView != null) {
                // The grid's column count comes from the application for the current orientation.
                mLayoutManager = new GridLayoutManager(getActivity(), application.getMultiEditionSpanCount(getResources().getConfiguration().orientation));
                ((GridLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(mLayoutManager);
            }

            if(mSupplementsRecyclerView != null){
                mSupplementsLayoutManager = new LinearLayoutManager(getActivity());
                // Portrait turns the strip into a horizontal row; any other orientation stacks it
                // vertically.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    ((LinearLayoutManager)mSupplementsLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
                else
                    ((LinearLayoutManager)mSupplementsLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);

                mSupplementsRecyclerView.setLayoutManager(mSupplementsLayoutManager);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by loadEditions once the main editions are loaded: the supplement list is rebuilt from
     * the reader's cached edition stubs, in a strip of its own.
     */
    @Override
    protected void loadSupplements(){
        try{
            if(application != null && application.mAppConfig != null && application.mAppConfig.mContent != null) {
                ArrayList<AppConfig_Publication> publications = application.mAppConfig.mContent.mPublications;
                // With one publication or none, mSupplements is left as it was. Example:
                // publications A (main), B and C, where B has cached stubs [b1, b2] and C has
                // none, gives mSupplements = [b1].
                if (publications != null && publications.size() > 1) {
                    mSupplements = new ArrayList<>();
                    HashMap<String, ArrayList<EditionStub>> managedPublications = ReaderManager.mEditionStubs;
                    String mainPublicationGuid = application.getPublicationGuid();
                    for (AppConfig_Publication publication : publications) {
                        // The main publication is skipped by comparing guids, ignoring case.
                        if (!publication.mPublicationGuid.equalsIgnoreCase(mainPublicationGuid)) {
                            ArrayList<EditionStub> editions = managedPublications.get(publication.mPublicationGuid);
                            if (editions != null && editions.size() > 0) {
                                // Takes the first stub in the cached list for that publication.
                                mSupplements.add(editions.get(0));
                            }
                        }
                    }
                    // Trims the new list's spare capacity once it is fully built.
                    mSupplements.trimToSize();

                    if (mSupplements != null) {
                        int listL1 = mSupplements.size();
                        // Pre-cache the supplement covers only when on Wi-Fi
                        if (listL1 > 0 && StaticUtils.isConnectedWifi(getActivity())) {
                            for (EditionStub eddie : mSupplements) {
                                // Each cover request carries ReaderManager's cover size, the
                                // edition guid, page 1 and the publication guid, and the call
                                // passes null as its first argument.
                                String url = "http://edition.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + eddie.mEditionGuid + "&pnum=" + Integer.toString(1) + "&pguid=" + eddie.mPubGuid;
                                InfinityProApplication.mImageHandler.loadImage(null, url, false);
                            }
                        }
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshList() {
        // Downloads editions for every configured publication from index 1 on, skipping the first
        // entry by position; loadSupplements instead skips the main publication by guid.
        super.refreshList();
        try {
            if(application != null && application.mAppConfig != null && application.mAppConfig.mContent != null) {
                ArrayList<AppConfig_Publication> publications = application.mAppConfig.mContent.mPublications;
                if (publications != null && publications.size() > 1) {
                    int listL1 = publications.size();
                    for (int i = 1; i < listL1; i++) {
                        ReaderManager.downloadEditions(publications.get(i).mPublicationGuid);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void checkPublication(){
        super.checkPublication();
    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            // Rebinds the supplement rows when the fragment returns, so changes made while it was
            // paused are shown.
            if(mSupplementsAdapter != null)
                mSupplementsAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadContent() {
        super.loadContent();
        try {
            // Runs after the parent's content load and pushes the current supplements into the
            // strip.
            updateSupplements();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateSupplements(){
        try{
            // The adapter shares the list object itself, so if loadSupplements later swaps in a
            // new list, it reaches the strip only on the next call here.
            if(mSupplementsAdapter != null && mSupplements != null){
                mSupplementsAdapter.mEditionList = mSupplements;
                mSupplementsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void NoContentAvailable(boolean isNoContent){
        try {
            // True hides the core archive, the primary edition and the supplements and shows the
            // no-content view; false does the reverse. Each view is skipped when it is absent.
            if(isNoContent) {
                if(mCoreArchive != null)
                    mCoreArchive.setVisibility(View.GONE);
                if(mPrimaryEditionContainer != null)
                    mPrimaryEditionContainer.setVisibility(View.GONE);
                if(mSupplementArchive != null)
                    mSupplementArchive.setVisibility(View.GONE);
                if(mNoContentContainer != null)
                    mNoContentContainer.setVisibility(View.VISIBLE);
            } else {
                if(mCoreArchive != null)
                    mCoreArchive.setVisibility(View.VISIBLE);
                if(mPrimaryEditionContainer != null)
                    mPrimaryEditionContainer.setVisibility(View.VISIBLE);
                if(mSupplementArchive != null)
                    mSupplementArchive.setVisibility(View.VISIBLE);
                if (mNoContentContainer != null)
                    mNoContentContainer.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        try {
            if(mSupplementsAdapter != null) {
                // Sets the typeface again and notifies the adapter so existing rows rebind with
                // the current theme.
                mSupplementsAdapter.mTypeface = application.mStyleHandler.mAppTypeface;
                mSupplementsAdapter.notifyDataSetChanged();
            }

            // The archive background is made transparent after the parent's theming.
            mArchiveContent.setBackgroundColor(Color.TRANSPARENT);

            if(mSupplementsDivider != null)
                mSupplementsDivider.applyTheme();

            if(mSupplementKeylineTop != null)
                mSupplementKeylineTop.setBackgroundColor(application.mStyleHandler.getTintColour());
            if(mSupplementKeylineBottom != null)
                mSupplementKeylineBottom.setBackgroundColor(application.mStyleHandler.getTintColour());

            // The button may be any View, so it is styled only when it is a TextView; a null
            // button fails this check too.
            if (mSupplementArchiveButton instanceof TextView) {
                ((TextView)mSupplementArchiveButton).setTypeface(mTypeface);
                if (application.mStyleHandler.mStyles != null) {
                    // The header foreground and the tint colour are combined by selectorText into
                    // the button's text colour.
                    int headerBg = application.mStyleHandler.mStyles.mHeaderFore;
                    int tintColour = application.mStyleHandler.getTintColour();
                    ((TextView)mSupplementArchiveButton).setTypeface(mTypeface);
                    ((TextView)mSupplementArchiveButton).setTextColor(application.mStyleHandler.selectorText(headerBg, tintColour));
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout(){
        return R.layout.fragment_edition_multipublication;
    }

    @Override
    protected void setGridViewSpacing() {
        try {
            // getDimension already returns pixels for this screen; the value is truncated to an
            // int.
            int spacing = (int) getResources().getDimension(R.dimen.edition_multi_side);
            if (mRecyclerView != null)
                mRecyclerView.addItemDecoration(new ItemOffsetDecoration(spacing, 0, false));
            if (mSupplementsRecyclerView != null)
                mSupplementsRecyclerView.addItemDecoration(new ItemOffsetDecoration(spacing, 0, false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showSupplements() {
        try {
            Intent i = new Intent(getActivity(), Activity_FragmentHolderPro.class);
            // The host activity is told which fragment class to load, what title to show, and that
            // it was opened from a menu.
            i.putExtra("loadThisFragment", Fragment_EditionSupplements.class.getName());
            i.putExtra("fragmentTitle", application.getTranslatedString(R.string.reader_supplements));
            i.putExtra("fromMenu", true);
            // If the fragment is detached, getActivity returns null and the resulting exception is
            // caught below.
            getActivity().startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
