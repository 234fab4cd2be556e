/*
 * Downloads an edition's list of article URLs, then pages through them with a ViewPager whose
 * child pages each download their own article. onActivityCreated wires the buttons and reads the
 * arguments. With a valid edition it builds the list URL and a shared loaded listener before
 * starting the download. loadPopovers runs only after parsePopoverList has filled mPopoverUrls and
 * mParentPages. Loaded articles are kept in mPopovers by position, so an article reaches
 * ReaderManager's tracking listener either when its page is selected or when it arrives while
 * shown. canGoBack returns the current article's parent page before leaving.
 */
package com.sollario.readersdk.fragments.subsections.popovers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.readersdk.R;
import com.sollario.readersdk.adapters.PopoverAdapter;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.Popover;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.Fragment_Basic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Swipeable text versions of the articles of an edition, with previous/next buttons and an
 * "n of total" counter. The list comes from dns_root + urls_readerPopovers, JSON
 * {"popovers":[{"url","parentpage"}]}; each url holds one article. Arguments: "editionGuid" (the
 * EditionStub), "startingId" (opens the first article whose url contains it), "cachePath".
 * Leaving returns the current article's page as result extra "parentPage".
 */
public class Fragment_ReaderPopover extends Fragment_Basic {

    /**
     * Holds a Parcelable EditionStub; any other value leaves mEdition null, and then no list is
     * loaded.
     */
    public static final String ARGS_EDITION = "editionGuid";
    public static final String ARGS_STARTING_ID = "startingId";
    public static final String ARGS_CACHE_PATH = "cachePath";

    protected View mToolBar;
    protected Button mButtonNext, mButtonPrevious;
    protected TextView mPopoverCount;
    protected ViewPager mPager;
    protected ProgressBar mLoadingSpinner;

    protected EditionStub mEdition;
    protected String mDownloadUrl, mStartingId, mCachePath;
    /**
     * Kept parallel to mParentPages: index i in both describes the same article and the same pager
     * position.
     */
    protected ArrayList<String> mPopoverUrls;
    protected ArrayList<Integer> mParentPages;
    /**
     * Articles keyed by pager position. Entries are added only as child pages finish downloading,
     * so a position may have none yet.
     */
    protected SparseArray<Popover> mPopovers = new SparseArray<Popover>();
    protected PopoverAdapter mPagerAdapter;
    protected Listeners.PopoverLoadedListener mLoadedListener;

    @Override
    protected int getLayout() {
        return R.layout.readersdk_fragment_reader_popover;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mToolBar = view.findViewById(R.id.readerPopover_toolbar);
            mButtonPrevious = (Button) view.findViewById(R.id.readerPopover_previous);
            mButtonNext = (Button) view.findViewById(R.id.readerPopover_next);
            mPopoverCount = (TextView) view.findViewById(R.id.readerPopover_count);
            mPager = (ViewPager) view.findViewById(R.id.readerPopover_pager);
            mLoadingSpinner = (ProgressBar) view.findViewById(R.id.readerPopover_spinner);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mButtonPrevious.setText(getTranslatedString(R.string.reader_popoverPrevious));
            mButtonNext.setText(getTranslatedString(R.string.reader_popoverNext));
            mButtonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bounds check keeps the pager from being asked for a position before the
                    // first article.
                    if (mPager != null && mPager.getCurrentItem() > 0) {
                        mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
                    }
                }
            });
            mButtonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mPopoverUrls is null until the list has loaded, so Next does nothing before
                    // then; the upper bound stops at the last article.
                    if (mPager != null && mPopoverUrls != null && mPager.getCurrentItem() < mPopoverUrls.size() - 1) {
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                    }
                }
            });

            Bundle args = getArguments();
            if (args != null) {
                Parcelable edition = args.getParcelable(ARGS_EDITION);
                if (edition instanceof EditionStub) {
                    mEdition = (EditionStub) edition;
                }
                mStartingId = args.getString(ARGS_STARTING_ID);
                mCachePath = args.getString(ARGS_CACHE_PATH);
            }

            if (mEdition != null && !TextUtils.isEmpty(mEdition.mEditionGuid)) {
                // The two resource strings are joined, and the {EDITION_GUID} placeholder is
                // replaced with the edition's guid.
                mDownloadUrl = getString(R.string.dns_root) + getString(R.string.urls_readerPopovers);
                mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", mEdition.mEditionGuid);

                // One listener is shared by all child pages. Each page reports its own position,
                // which is how a loaded article reaches the right mPopovers slot.
                mLoadedListener = new Listeners.PopoverLoadedListener() {
                    @Override
                    public void loaded(Popover popover, int pageNumber) {
                        try {
                            mPopovers.put(pageNumber, popover);
                            // Only the article on screen is tracked here; the others are tracked
                            // by updatePage when the user reaches them.
                            if (mPager != null && mPager.getCurrentItem() == pageNumber) {
                                trackPopover(popover);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                downloadPopoversList();
            } else {
                // Without an edition guid nothing is downloaded, so the spinner is hidden and the
                // screen stays empty.
                hideLoadingSpinner();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getTranslatedString(int resourceId) {
        return getString(resourceId);
    }

    protected void downloadPopoversList() {
        try {
            if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisibility(View.VISIBLE);
            }
            RequestQueueSingleton.getInstance().download(mDownloadUrl, new RequestQueueSingleton.DownloadListener() {
                @Override
                public void onSuccess(String url, boolean fromCache, Cache.Entry entry) {
                    try {
                        // The response may arrive after the fragment is detached; then neither the
                        // pager nor the spinner is touched.
                        if (isAdded()) {
                            String result = new String(entry.data, HttpHeaderParser.parseCharset(entry.responseHeaders));
                            if (parsePopoverList(result)) {
                                // Only a list fetched fresh from the network and parsed
                                // successfully is reported as good. A response that does not parse
                                // still hides the spinner but leaves the pager without an adapter.
                                if (!fromCache) {
                                    RequestQueueSingleton.getInstance().fileWasGood(mDownloadUrl, entry);
                                }
                                loadPopovers();
                            }
                            hideLoadingSpinner();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String url, DownloadErrorHolder.DownloadError error) {
                    // The spinner is hidden even when the fragment is detached. The toast needs an
                    // attached fragment for its context and strings.
                    hideLoadingSpinner();
                    if (isAdded()) {
                        displayToast(getTranslatedString(R.string.reader_notAvailableOffline));
                    }
                }

                @Override
                public void onAddedToDownloadQueue() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills mPopoverUrls and mParentPages; entries without a url are left out. False when the
     * text is not a popover list or it is empty.
     */
    protected boolean parsePopoverList(String json) {
        try {
            JSONArray list = new JSONObject(json).optJSONArray("popovers");
            if (list != null) {
                ArrayList<String> urls = new ArrayList<String>();
                ArrayList<Integer> parentPages = new ArrayList<Integer>();
                // Example: [{"url":"a","parentpage":3},{"parentpage":4},{"url":"b"}] keeps "a"
                // with page 3 and "b" with page 0, since optInt defaults to 0.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null && !TextUtils.isEmpty(item.optString("url"))) {
                        urls.add(item.optString("url"));
                        parentPages.add(item.optInt("parentpage"));
                    }
                }
                // The fields are replaced only when at least one URL survives, so an empty or
                // broken list keeps any list loaded before.
                if (urls.size() > 0) {
                    mPopoverUrls = urls;
                    mParentPages = parentPages;
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    protected void loadPopovers() {
        try {
            mPagerAdapter = getPopoverAdapter();
            // The adapter receives the same list instance that this fragment holds in
            // mPopoverUrls.
            mPagerAdapter.mUrls = mPopoverUrls;
            mPagerAdapter.mCachePath = mCachePath;
            mPagerAdapter.loadedListener = mLoadedListener;
            mPager.setAdapter(mPagerAdapter);
            // setOnPageChangeListener replaces any earlier listener, so a second call to
            // loadPopovers does not stack them.
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updatePage(position);
                }
            });

            // The first article whose url contains the starting id; else the first article.
            int startingPosition = 0;
            if (!TextUtils.isEmpty(mStartingId)) {
                for (int i = 0; i < mPopoverUrls.size(); i++) {
                    // A plain substring match: a starting id of "12" also matches a URL containing
                    // "123", and the first such URL wins.
                    if (mPopoverUrls.get(i).contains(mStartingId)) {
                        startingPosition = i;
                        break;
                    }
                }
            }
            mPager.setCurrentItem(startingPosition, false);
            // Selecting the page already shown reports no change, so the counter is set here.
            updatePage(startingPosition);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected PopoverAdapter getPopoverAdapter() {
        return new PopoverAdapter(getChildFragmentManager());
    }

    /**
     * Shows "n of total" for the article at position and greys out the buttons at either end.
     */
    protected void updatePage(int position) {
        try {
            // Example: with 5 articles, position 0 fills the counter with "1" and "5", disables
            // Previous and enables Next; position 4 disables Next.
            int total = mPopoverUrls != null ? mPopoverUrls.size() : 0;
            if (mPopoverCount != null) {
                mPopoverCount.setText(getTranslatedString(R.string.reader_popoverCount).replace("{CURRENT}", Integer.toString(position + 1)).replace("{TOTAL}", Integer.toString(total)));
            }
            if (mButtonPrevious != null) {
                mButtonPrevious.setEnabled(position > 0);
            }
            if (mButtonNext != null) {
                // With a total of 0, Next is disabled too, because 0 < -1 is false.
                mButtonNext.setEnabled(position < total - 1);
            }
            Popover popover = mPopovers.get(position);
            if (popover != null) {
                trackPopover(popover);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void trackPopover(Popover popover) {
        try {
            if (ReaderManager.mTrackingListener != null) {
                ReaderManager.mTrackingListener.trackArticlePopover(popover);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void hideLoadingSpinner() {
        try {
            if (mLoadingSpinner != null) {
                // Posted to the spinner's message queue so the change runs on the UI thread,
                // whichever thread calls this.
                mLoadingSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the page of the article being read back, so the reader can show that page.
     */
    @Override
    public boolean canGoBack() {
        try {
            // The size check covers a pager position with no matching entry, such as position 0
            // before any list has loaded.
            if (mPager != null && mParentPages != null && mParentPages.size() > mPager.getCurrentItem()) {
                int parentPage = mParentPages.get(mPager.getCurrentItem());
                // A parent page of 0, which is what a missing "parentpage" gives, sets no result,
                // so the caller stays on its current page.
                if (parentPage > 0) {
                    Intent result = new Intent();
                    // Sent as a String rather than an int, so the receiver must read it with
                    // getStringExtra.
                    result.putExtra("parentPage", Integer.toString(parentPage));
                    getActivity().setResult(Activity.RESULT_OK, result);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.canGoBack();
    }
}
