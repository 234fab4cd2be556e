/*
 * Shows the edition archive of one publication and sends both kinds of tap through the
 * application's payment check before acting on them. onActivityCreated first copies the
 * "PUBLICATIONGUID" argument under the parent's publication key when that key is empty. It then
 * builds the row-tap and button listeners and installs a new adapter, and only after that hands
 * over to the parent. Both listeners end in checkAccess. Its success callback calls
 * onEditionSelected, which either starts a download and redraws the row or passes the edition to
 * editionSelected. mProApplication must be set in onActivityCreated before any tap arrives.
 */
package com.sollario.infinitypro.fragment.reader.subsections;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.reader.Adapter_EditionArchivePro;
import com.sollario.readersdk.adapters.ArchiveAdapter;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.subsections.Fragment_EditionArchiveWithSelector;

/**
 * The reader's edition archive, with a read/download button on every edition. Tapping an edition,
 * or the read button of a downloaded one, returns it to the screen that asked (after the payment
 * check); the download button of one not yet downloaded downloads it. The publication comes from
 * the "PUBLICATIONGUID" (or "pubGuid") argument.
 */
public class Fragment_EditionArchivePro extends Fragment_EditionArchiveWithSelector {

    /**
     * Set in onActivityCreated. checkAccess and downloadEdition use it without a null check, while
     * getTranslatedString falls back to the app's resources as long as it is null.
     */
    protected InfinityProApplication mProApplication;
    /**
     * The adapter built in onActivityCreated; onResume redraws all of its rows every time the
     * screen comes back.
     */
    protected ArchiveAdapter mAdapter;
    protected View.OnClickListener itemClickListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            mProApplication = InfinityProApplication.getInstance();

            Bundle args = getArguments();
            // The copy happens only when the parent's key is empty and the other key has a value,
            // so a value already under the parent's key always wins. It is done before
            // super.onActivityCreated, which this method calls last.
            if (args != null && TextUtils.isEmpty(args.getString(ARGS_PUB_GUID)) && !TextUtils.isEmpty(args.getString("PUBLICATIONGUID"))) {
                args.putString(ARGS_PUB_GUID, args.getString("PUBLICATIONGUID"));
            }

            // The adapter is made here, once the subclass' settings are in place, and replaces the
            // one made with the view.
            setItemClickListener();
            // setItemClickListener must run first, because its listener is copied into the adapter
            // field on the next line; a later call would not reach this adapter.
            mAdapter = getArchiveAdapter();
            mAdapter.itemClickListener = itemClickListener;
            recyclerView.setAdapter(mAdapter);
        } catch (Exception ex) {
            // Any failure here is only logged, and super.onActivityCreated still runs below.
            ex.printStackTrace();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected ArchiveAdapter getArchiveAdapter() {
        Adapter_EditionArchivePro adapter = new Adapter_EditionArchivePro();
        try {
            // If building the button listener fails, the adapter is still returned, just without a
            // button listener.
            adapter.mButtonClickListener = getButtonClickListener();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adapter;
    }

    /**
     * The read/download button of an edition.
     */
    protected View.OnClickListener getButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isAdded() && getActivity() != null && v != null) {
                        // A button carries the edition and its list position under two separate
                        // tag ids. A missing or non-Integer position becomes -1, which
                        // downloadEdition takes to mean there is no row to redraw.
                        Object stub = v.getTag(R.id.tag_editionStub);
                        Object position = v.getTag(R.id.tag_recyclerPosition);
                        if (stub instanceof EditionStub) {
                            // true marks a button press, so onEditionSelected may download the
                            // edition instead of returning it.
                            checkAccess((EditionStub) stub, position instanceof Integer ? (Integer) position : -1, true);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * A tap on an edition (its view's tag is the edition).
     */
    protected void setItemClickListener() {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isAdded() && getActivity() != null && v != null && v.getTag() instanceof EditionStub) {
                        // -2 stands in as the position for a row tap. Being negative, it never
                        // redraws a row, and with false the tap always ends in editionSelected.
                        checkAccess((EditionStub) v.getTag(), -2, false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    protected void checkAccess(EditionStub stub, int position, final boolean isDownloadClick) {
        // The position goes through the payment check and comes back as recyclerPosition in
        // onSuccess, so the row to redraw is still known after payment. onFailure is empty, so a
        // failed check leaves the screen as it was.
        mProApplication.checkPaymentsMethod(getActivity(), stub, position, new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse() {
            @Override
            public void onSuccess(Object item, int recyclerPosition) {
                try {
                    // The callback can arrive after the fragment has been detached, so it acts
                    // only while the fragment is added and has an activity.
                    if (isAdded() && getActivity() != null && item instanceof EditionStub) {
                        onEditionSelected(isDownloadClick, (EditionStub) item, recyclerPosition);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * The download button of an edition not yet downloaded downloads it; anything else returns the
     * edition to the asking screen.
     */
    protected void onEditionSelected(boolean isDownloadClick, EditionStub stubClicked, int recyclerPosition) {
        try {
            // Whether an edition is downloaded is looked up by its mEditionGuid in ReaderManager.
            if (isDownloadClick && !ReaderManager.isDownloadedEdition(stubClicked.mEditionGuid)) {
                downloadEdition(stubClicked, recyclerPosition);
            } else {
                editionSelected(stubClicked);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadEdition(EditionStub stubClicked, int recyclerPosition) {
        try {
            mProApplication.downloadEdition(getActivity(), stubClicked, null, false, false);
            // Only a non-negative position redraws its row: 3 redraws row 3, while -1 (no position
            // tag) and -2 (row tap) redraw nothing.
            if (recyclerPosition >= 0 && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemChanged(recyclerPosition);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getTranslatedString(int id) {
        // Before onActivityCreated sets mProApplication, texts come from the app's own resources
        // instead of the application's translations.
        return mProApplication != null ? mProApplication.getTranslatedString(id) : getString(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // mAdapter is null until onActivityCreated has run, or if building it failed.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
