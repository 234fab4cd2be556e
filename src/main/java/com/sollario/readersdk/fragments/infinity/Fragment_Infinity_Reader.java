/*
 * Shows an edition as a horizontal pager of page groups, with a thumbnail strip, an optional
 * navigation bar and background page downloads. onActivityCreated reads the fragment arguments,
 * and loadContent then fetches the page-group JSON from the network or the permanent cache.
 * parseDownloadedEdition hands that JSON to EditionPageGroupParser, and its callback stores
 * mPageGroups, binds the pager and thumbnail adapters through updateAdapter, and then fetches the
 * contents list in downloadSections. mHorizontalPageNumber is the shared current pager position:
 * page selection, the move buttons, the saved timestamps and the page labels all read or update
 * it. Rotation regroups the pages into spreads or single pages through setDoublePaged. Nearby page
 * PDFs are prefetched one at a time from the mWaitingPages stack.
 */
package com.sollario.readersdk.fragments.infinity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.httputils.DownloaderException;
import com.sollario.readersdk.R;
import com.sollario.readersdk.adapters.InfinityHorizontalAdapter;
import com.sollario.readersdk.adapters.InfinityThumbnailGroupAdapter;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.downloads.ProgressiveDownloader;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.parsers.EditionPageGroupParser;
import com.sollario.readersdk.components.io.SavedReaderContentIO;
import com.sollario.readersdk.components.objects.AdvertReaderPage;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.InfinityReaderSection;
import com.sollario.readersdk.components.objects.ReaderAdvert;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.NetworkHandler;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.Fragment_Basic;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.CustomViewPager;
import com.sollario.readersdk.widgets.PageNavigation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

import pdftron.PDF.PDFNet;

public class Fragment_Infinity_Reader extends Fragment_Basic {

	// Views
	protected CustomViewPager mViewPager;

	/**
	 * Horizontal thumbnail strip; updateAdapter binds it to thumbnailGroupAdapter, and
	 * setThumbnailTimeout hides it after a delay.
	 */
	protected RecyclerView mThumbnails;

	protected TextView mThumbnailCloseBtn;

	/**
	 * Created lazily by setThumbnailTimeout and reused, so removeCallbacks can cancel the pending
	 * hide before it is posted again.
	 */
	protected Runnable mThumbnailRunnable;

	/**
	 * Built in setupViews before setupReaderNavigation attaches them to the navigation buttons;
	 * attaching them earlier would set null listeners.
	 */
	protected View.OnClickListener leftClickListener;
	protected View.OnClickListener rightClickListener;
	protected View.OnClickListener startClickListener;
	protected View.OnClickListener endClickListener;

	protected RelativeLayout mThumbnailContainer;

	public PageNavigation mPageNavigation;

	public EditionStub mEdition;

	public Listeners.PageChangeListener mPageChangeListener;

	public Listeners.EditionLoadedListener mEditionLoadedListener;

	public Listeners.EditionDownloadListener mEditionDownloadListener;

	/**
	 * Three levels: pager position, then the horizontal slots shown side by side (one in single
	 * paging, up to two in a spread), then the vertical pages in each slot. Advert groups are
	 * never stored here; updateAdapter inserts them into a separate list for the adapters. The
	 * parser callback and setDoublePaged replace the whole list.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> mPageGroups;

	/**
	 * Table of contents filled by parseSections. It stays null when the response has no usable
	 * "contents" entries.
	 */
	public ArrayList<InfinityReaderSection> mPageSections;

	public Listeners.PhotoVideoSpinnerDisplayListener contentLoadedSpinner;

	public InfinityThumbnailGroupAdapter thumbnailGroupAdapter;

	protected Listeners.ThumbClickListener thumbClickListener;

	protected Listeners.ScaleChangeListener scaleChangeListener;

	public InfinityHorizontalAdapter pageAdapter;

	protected LinearLayoutManager layoutManager;
	
	public Listeners.ProgressiveDownloadListener mProgressiveListener;

	private AlertDialog mSelectPageDialog;

	/**
	 * Taken from mAdvertInterface in getInterstitialAds. A later null or empty result leaves the
	 * previous array in place.
	 */
	public ReaderAdvert[] mAdverts;

	public Listeners.ReaderAdvertInterface mAdvertInterface;

	protected String mEditionUrl;

	protected String mSectionsLink;

	/**
	 * Index into a slot's vertical page list, passed to getReaderPage; this class only reads it.
	 */
	protected int mVerticalPageNumber = 0;

	/**
	 * Current pager position, counting advert groups. It is set by onPageSelected, jumpToPage and
	 * the move methods. Before parsing it may briefly hold a restored page index.
	 */
	public int mHorizontalPageNumber = 0;

	/**
	 * Page count reported by the parser, -1 until then; used in the "page / total" label and in
	 * reverse numbering.
	 */
	public int mTotalPages = -1;

	public boolean isReversePaged = false;

	/**
	 * False while loadContent runs and true once the parser callback has finished; onResume only
	 * checks downloads when it is true.
	 */
	protected boolean isEditionParsed = false;

	/**
	 * Position last passed to updateThumbnails, so that its thumbnail is redrawn without the
	 * selection; -1 before the first call.
	 */
	protected int previousPage = -1;

	/**
	 * Reused for two requests: loadContent sets it for the page-group JSON, and downloadSections
	 * replaces it for the contents list.
	 */
	protected RequestQueueSingleton.DownloadListener mDownloadListener;

	// Are we using the internal menu in this Fragment
	public boolean useInternalMenu = false;

	// Are we using the internal navigation bar in this Fragment
	public boolean useInternalNavigationBar = false;

	// Are we using progressive downloading in this Fragment
	public boolean useProgressiveDownload = false;

	/**
	 * Read from a build flag; toggleUi uses it on phones to hide the action bar and navigation bar
	 * whenever the orientation is not landscape.
	 */
	protected boolean mHideToolbars = false;

	/**
	 * Folder for this edition's downloaded PDFs, set in updateAdapter. checkPagesAround lists this
	 * folder, so updateAdapter must have run before it.
	 */
	protected String folderPath;

	/**
	 * Set on a configuration change so that the next updateThumbnails call skips
	 * mPageChangeListener unless the position is 0; that call then clears it.
	 */
	protected boolean doNotTrack = false;

	/**
	 * URL most recently popped from mWaitingPages by downloadWaitingPage.
	 */
	protected String activeDownloadUrl;

	protected ProgressiveDownloader mProgressiveDownloader;

	protected Listeners.ProgressiveDownloadListener mInternalProgressiveListener;

	/**
	 * Page PDF URLs waiting to be fetched. checkPagesAround refills it, and downloadWaitingPage
	 * pops one at a time. Because it is a stack, the last URL added (the farthest group's last
	 * page) is fetched first.
	 */
	protected Stack<String> mWaitingPages;

	/**
	 * Requested spread mode. Most checks also require landscape orientation before treating groups
	 * as two-page spreads.
	 */
	public boolean isDoublePaged;
	
	/**
	 * Pager position to jump to once parsing finishes; -1 means no jump. The parser callback uses
	 * it and then resets it.
	 */
	public int postLoadPageJump = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any exception here, including a null container, is caught and leaves the returned view
		// null.
		View view = null;

		try {
			if (useInternalMenu) {
				setHasOptionsMenu(true);
			}

			// Read before the base view is inflated; toggleUi reads it later on each orientation
			// change.
			mHideToolbars = container.getContext().getResources().getBoolean(R.bool.buildFlag_reader_hideToolBarInLandscape);
			view = super.onCreateView(inflater, container, savedInstanceState);
			setupViews(view);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return view;
	}

	protected void setupViews(View view) {
		try {
			// Created first because checkPagesAround synchronizes on this stack and runs on every
			// page selection.
			mWaitingPages = new Stack<String>();
			View v = view.findViewById(R.id.readerFragment_pager);
			if (v instanceof CustomViewPager) {
				mViewPager = (CustomViewPager) v;
				// On each selection, in order: record the position, refresh the thumbnails and
				// saved timestamp, run the zoom hook, report tracking, then queue prefetches
				// around the new position.
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						try {
							mHorizontalPageNumber = position;
							updateThumbnails(position);
							checkSelectedZoomState(position);
							trackPageChange(position);
							checkPagesAround();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onPageScrolled(int position, float arg1, int arg2) {
						// Do nothing at the moment
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// Do nothing at the moment
					}
				});
			}

			leftClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						moveDirection(-1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			rightClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						moveDirection(1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			startClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						moveStart();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			endClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						moveEnd();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			// Runs after the four click listeners exist, so the buttons receive non-null
			// listeners.
			setupReaderNavigation(view);

			v = view.findViewById(R.id.readerFragment_thumbnailsContainer);
			if (v instanceof RelativeLayout) {
				mThumbnailContainer = (RelativeLayout) v;
				mThumbnailContainer.setVisibility(View.GONE);
			}

			v = view.findViewById(R.id.readerFragment_thumbnails);
			if (v instanceof RecyclerView) {
				mThumbnails = (RecyclerView) v;
				layoutManager = new LinearLayoutManager(view.getContext());
				layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
				mThumbnails.setLayoutManager(layoutManager);
				thumbnailGroupAdapter = getThumbnailGroupAdapter();
				// The adapter receives the cover size as a pixel count converted to a string.
				thumbnailGroupAdapter.mEditionCoverSize = Integer.toString(getResources().getDimensionPixelSize(R.dimen.editionCoverSize));
			}

			v = view.findViewById(R.id.readerFragment_thumbnails_close);
			if (v instanceof TextView) {
				mThumbnailCloseBtn = (TextView) v;
				mThumbnailCloseBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (isAdded() && getActivity() != null) {
								toggleThumbnails(true);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			// Initial spread mode follows the current orientation. onActivityCreated uses this
			// value to decide whether a saved page number can be used directly as a pager
			// position.
			isDoublePaged = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

			// Forward progressive download events to the external listener
			mInternalProgressiveListener = new Listeners.ProgressiveDownloadListener() {

				@Override
				public void progressiveDownloadComplete() {
					try {
						ReaderManager.saveEdition(mEdition);
						if (mProgressiveListener != null) {
							mProgressiveListener.progressiveDownloadComplete();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void progressiveDownloadUpdate(int position) {
					try {
						if (mProgressiveListener != null) {
							mProgressiveListener.progressiveDownloadUpdate(position);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void ProgressiveDownloadFailed() {
					try {
						if (mProgressiveListener != null) {
							mProgressiveListener.ProgressiveDownloadFailed();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			// Passed into each pager adapter in getPagerAdapter; every zoom change reaches the
			// scaleUpdated hook.
			scaleChangeListener = new Listeners.ScaleChangeListener() {

				@Override
				public void scaledChanged(double scale, Boolean isMax, boolean isDefaultDoubleTapAmount) {
					try {
						scaleUpdated(scale, isMax, isDefaultDoubleTapAmount);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called on every page selection; does nothing here.
	 */
	protected void checkSelectedZoomState(int position)
	{
		// Child class should potentially override?
	}

	// Get and bind the active view from the page navigation view
	protected void setupReaderNavigation(View view) {
		try {
			// If we don't have the page navigation yet, get it from our layout
			if (mPageNavigation == null) {
				// Looked up only once; later calls reuse the bar found earlier and just reattach
				// the listeners.
				View v = view.findViewById(R.id.readerFragment_pageNavigation);
				if (v instanceof PageNavigation) {
					mPageNavigation = (PageNavigation) v;
				}
			}

			// If we have just loaded/achieved our page navigation bar, reapply
			// the navigation listeners etc
			if (mPageNavigation.startButton != null) {
				// A null button is skipped, so a navigation layout may omit any of them.
				mPageNavigation.startButton.setOnClickListener(startClickListener);
			}

			if (mPageNavigation.endButton != null) {
				mPageNavigation.endButton.setOnClickListener(endClickListener);
			}

			if (mPageNavigation.leftButton != null) {
				mPageNavigation.leftButton.setOnClickListener(leftClickListener);
			}

			if (mPageNavigation.rightButton != null) {
				mPageNavigation.rightButton.setOnClickListener(rightClickListener);
			}

			// Tapping the page number opens the page picker
			if (mPageNavigation.pageNumber != null) {
				// The tap is ignored while the fragment is detached, so the dialog never opens
				// without an activity.
				mPageNavigation.pageNumber.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (isAdded() && getActivity() != null) {
								openPageNumberSpinner();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			// Hide or display the page navigation depending on menu setting
			if (useInternalNavigationBar) {
				// Visibility comes only from useInternalNavigationBar here; toggleUi may change it
				// again on rotation.
				mPageNavigation.setVisibility(View.VISIBLE);
			} else {
				mPageNavigation.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subclasses can override this to supply their own thumbnail adapter; setupViews calls it
	 * once.
	 */
	protected InfinityThumbnailGroupAdapter getThumbnailGroupAdapter() {
		return new InfinityThumbnailGroupAdapter();
	}

	public void downloadEdition() {
		try {
			// Starts the whole-edition download in ReaderManager and reports progress to
			// mEditionDownloadListener; the toast only confirms that it has started.
			ReaderManager.downloadEdition(mEdition, mEditionDownloadListener);

			// Display a "Background edition download has started" toast :)
			displayToast(getTranslatedString(R.string.reader_downloadingEdition), false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected String getTranslatedString(int input) {
		// Single point for resolving strings, so a subclass can change how text is looked up.
		return getString(input);
	}

	/**
	 * Queues the PDF URLs of the current group and of up to five following groups, removes the
	 * ones already on disk, and starts the download chain. For example, at position 3 with 10
	 * groups it collects groups 3 to 8. Near the end, getPageUrlsForGroup returns null for indexes
	 * past the list, so nothing is added for them.
	 */
	protected void checkPagesAround() {
		try {
			synchronized (mWaitingPages) {
				ArrayList<String> currentWaitingList = null;
				// The pending queue is cleared so that prefetching restarts from the new position
				// rather than continuing with the old one.
				if (!mWaitingPages.isEmpty()) {
					currentWaitingList = new ArrayList<String>();
					currentWaitingList.addAll(mWaitingPages);
					mWaitingPages.clear();
				}

				ArrayList<String> currentPageUrls;
				currentPageUrls = getPageUrlsForGroup(mHorizontalPageNumber);
				if (currentPageUrls != null) {
					mWaitingPages.addAll(currentPageUrls);
				}

				if (mHorizontalPageNumber < mPageGroups.size()) {
					currentPageUrls = getPageUrlsForGroup(mHorizontalPageNumber + 1);
					if (currentPageUrls != null) {
						mWaitingPages.addAll(currentPageUrls);
					}
				}

				if (mHorizontalPageNumber + 1 < mPageGroups.size()) {
					currentPageUrls = getPageUrlsForGroup(mHorizontalPageNumber + 2);
					if (currentPageUrls != null) {
						mWaitingPages.addAll(currentPageUrls);
					}
				}

				if (mHorizontalPageNumber + 2 < mPageGroups.size()) {
					currentPageUrls = getPageUrlsForGroup(mHorizontalPageNumber + 3);
					if (currentPageUrls != null) {
						mWaitingPages.addAll(currentPageUrls);
					}
				}

				if (mHorizontalPageNumber + 3 < mPageGroups.size()) {
					currentPageUrls = getPageUrlsForGroup(mHorizontalPageNumber + 4);
					if (currentPageUrls != null) {
						mWaitingPages.addAll(currentPageUrls);
					}
				}

				if (mHorizontalPageNumber + 4 < mPageGroups.size()) {
					currentPageUrls = getPageUrlsForGroup(mHorizontalPageNumber + 5);
					if (currentPageUrls != null) {
						mWaitingPages.addAll(currentPageUrls);
					}
				}

				if (currentWaitingList != null) {
					for (String waitingUrl : currentWaitingList) {
					}

					// In operation so ignore the active waiting list
					currentWaitingList.removeAll(mWaitingPages);
				}

				if (!mWaitingPages.isEmpty()) {
					ArrayList<String> existingFiles = new ArrayList<String>();

					// Get list of already downloaded files
					String[] existing = new File(folderPath).list(null);
					ArrayList<String> editionFiles = new ArrayList<String>();
					for (String file : existing) {
						editionFiles.add(file);
					}

					// Check to see if there are files in the list already
					// downloaded
					Enumeration<String> enumerator = mWaitingPages.elements();
					while (enumerator.hasMoreElements()) {
						String url = enumerator.nextElement();
						String fileName = ReaderManager.hash(url);
						// If we already have a download queued for this, skip
						// it :)
						if (editionFiles.contains(fileName) && !ReaderManager.mDownloadManager.isDownloading(url)) {
							existingFiles.add(url);
						}
					}

					if (existingFiles.size() > 0) {
						mWaitingPages.removeAll(existingFiles);
					}

					if (!mWaitingPages.isEmpty()) {
						downloadWaitingPage();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Flattens every slot and vertical page of one group into a list of PDF URLs. It returns null
	 * when the index is past the end or no groups are loaded.
	 */
	protected ArrayList<String> getPageUrlsForGroup(int i) {
		try {
			if (mPageGroups != null && i < mPageGroups.size()) {
				ArrayList<ArrayList<ReaderPage>> currentGroup = mPageGroups.get(i);
				if (currentGroup != null) {
					ArrayList<String> pageUrls = new ArrayList<String>();
					for (ArrayList<ReaderPage> pageGroup : currentGroup) {
						for (ReaderPage pages : pageGroup) {
							pageUrls.add(pages.pdfUrl);
						}
					}

					pageUrls.trimToSize();
					return pageUrls;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Pops one URL and downloads it to folderPath plus the URL's hash. Both the failure and the
	 * completion callbacks call this method again, so the chain runs until the stack is empty or
	 * the fragment is detached.
	 */
	protected void downloadWaitingPage() {
		try {
			if (!mWaitingPages.isEmpty()) {
				activeDownloadUrl = mWaitingPages.pop();
				String localPid = ReaderManager.hash(activeDownloadUrl);

				String fileName = folderPath + localPid;

				// Create the Packet to expect back from ManagedDownloads
				ZipDownloadStub packet = new ZipDownloadStub();
				packet.mFileName = fileName;
				packet.mZipUrl = activeDownloadUrl;

				// Begin managing the download
				ReaderManager.mDownloadManager.download(activeDownloadUrl, ReaderManager.hash(activeDownloadUrl), ReaderManager.getName() + " " + mApplication.getString(R.string.downloadManager_downloadingPage), new Listeners.ManagedDownloadListener() {

					@Override
					public void progressUpdate(int percent, ZipDownloadStub extraContent) {
						// Do nothing in this mode at the moment
					}

					@Override
					public void downloadFailed(ZipDownloadStub extraContent, DownloaderException exception) {
						try {
							if (isAdded() && getActivity() != null) {
								downloadWaitingPage();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void downloadComplete(long downloadID, String folderLocation, ZipDownloadStub extraContent) {
						try {
							// We now have the parcelFile descriptor from the
							// Download Manager, make a file input stream
							// from it.
							ParcelFileDescriptor pfd = mApplication.getContentResolver().openFileDescriptor(Uri.parse(folderLocation), "r");

							if (pfd != null) {
								pfd.close();
							}

							File newFile = new File(extraContent.mFileName);
							// mkdirs creates the parent folders along with a folder at the file's
							// own path; deleting that empty folder lets FileOutputStream create
							// the file there.
							newFile.mkdirs();
							if (newFile.exists()) {
								newFile.delete();
							}

							if (newFile != null) {
								InputStream in = mApplication.getContentResolver().openInputStream(Uri.parse(folderLocation));
								OutputStream out = new FileOutputStream(newFile);
								byte[] buf = new byte[1024];
								int len;
								// Copies in 1 KB chunks until read returns 0 or -1.
								while (0 < (len = in.read(buf))) {
									out.write(buf, 0, len);
								}
								in.close();
								out.flush();
								out.close();
							}

							// Tell the download manager that we are not looking
							// for this file any more as we have just put it in
							// our own directory :D
							if (ReaderManager.mDownloadManager != null) {
								String url = extraContent.mZipUrl;
								// The download manager's copy is released only after it has been
								// copied into the edition folder.
								ReaderManager.mDownloadManager.fileNoLongerNeeded(url);
							}

							if (isAdded()) {
								downloadWaitingPage();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, packet);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			if (isAdded()) {
				// Initialise PDF Viewer stuff
				PDFNet.initialize(getActivity(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");

				PDFNet.setViewerCache(0, false);

				// Load the previous saved positions so they are available
				if (ReaderManager.mEditionPageTimeStamp == null) {
					ReaderManager.mEditionPageTimeStamp = SavedReaderContentIO.loadTimeStamps(getActivity());
				}

				Bundle extras = getArguments();
				if (extras != null) {
					// A "savedPage" argument takes priority over "edition". A saved page builds a
					// minimal EditionStub from the saved fields.
					Serializable object = extras.getSerializable("savedPage");

					if (object instanceof SavedReaderPage) {
						SavedReaderPage page = (SavedReaderPage) object;
						mEdition = new EditionStub();
						mEdition.mName = page.editionName;
						mEdition.mEditionGuid = page.editionGuid;
						mEdition.mPubGuid = page.publicationGuid;
						mEdition.mPubName = page.publicationName;
						
						if(!isDoublePaged){
							// Saved page numbers start at 1, so page 5 becomes position 4. In
							// spread mode the position is found later, when the parser callback
							// searches the groups for the saved page number.
							mHorizontalPageNumber = page.pageNumber -1;
						}
					} else {
						object = extras.getSerializable("edition");
						if (object instanceof EditionStub) {
							mEdition = (EditionStub) object;
							// Passing false always starts at position 0; the remembered position
							// is not used here.
							setHorizontalPage(false);
						}
					}

					if (mEdition != null) {
						loadContent();
					} else if (contentLoadedSpinner != null) {
						// No usable edition means nothing will load, so the spinner is hidden at
						// once.
						contentLoadedSpinner.hideSpinner();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The spinner lists the labels of non-advert pager positions only, and positions maps each
	 * spinner index back to its pager position. With an advert at position 2, positions is
	 * [0,1,3,4]; if the reader is on position 2, the preselected entry is index 1, the last
	 * non-advert position at or before the current one.
	 */
	protected void openPageNumberSpinner() {
		try {
			LayoutInflater li = LayoutInflater.from(getActivity());
			View promptsView = li.inflate(R.layout.view_reader_pagenumber, null);

			final AlertDialog alertDialogBuilder = new AlertDialog.Builder(getActivity()).setView(promptsView).show();

			final Spinner mSpinner = (Spinner) promptsView.findViewById(R.id.spinnerView);
			Button mButton = (Button) promptsView.findViewById(R.id.spinnerButton);
			// Pager position of each entry; advert groups get no entry.
			final ArrayList<Integer> positions = new ArrayList<Integer>();

			mButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (isAdded() && getActivity() != null) {
							int pageIndex = mSpinner.getSelectedItemPosition();
							jumpToPage(0, positions.get(pageIndex));
							alertDialogBuilder.dismiss();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			ArrayList<String> pages = new ArrayList<String>();
			int selection = 0;

			// Counts from the adapter's list when it exists, because that list includes advert
			// groups and matches pager positions.
			int total = pageAdapter != null && pageAdapter.pageGroups != null ? pageAdapter.pageGroups.size() : mPageGroups.size();
			for (int i = 0; i < total; i++) {
				if (getAdvert(i) == null) {
					if (i <= mHorizontalPageNumber) {
						selection = positions.size();
					}
					positions.add(i);
					pages.add(getPageNumber(i));
				}
			}

			pages.trimToSize();

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, pages);
			mSpinner.setAdapter(adapter);
			mSpinner.setSelection(selection);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * With rememberPreviousPage true, restores the stored {page, timestamp} entry for this
	 * edition, unless it is more than 30 minutes old, in which case the position is reset to 0. In
	 * landscape spread mode the stored single-page index is turned into a spread index by rounding
	 * odd values up and halving: 5 becomes 6 and then 3, and 4 becomes 2. With no entry, or with
	 * false passed, the position is 0.
	 */
	public void setHorizontalPage(boolean rememberPreviousPage) {
		try {
			if(rememberPreviousPage){
				Object[] packet = ReaderManager.mEditionPageTimeStamp.get(mEdition.mEditionGuid);
				if (packet != null) {
					// Previous position reached
					mHorizontalPageNumber = (Integer) packet[0];
					long timeStamp = (Long) packet[1];
					long now = System.currentTimeMillis();
	
					// Forget the page number if it is over 30 minutes since
					// we were already referring to it
					if (now - timeStamp > 1800000L) {
						mHorizontalPageNumber = 0;
						return;
					}
	
					if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if(mHorizontalPageNumber % 2 == 1){
							mHorizontalPageNumber++;
						}
						mHorizontalPageNumber = mHorizontalPageNumber / 2;
					}
	
					return;
				}
			}

			// Previous position has not been reached so start from the
			// beginning
			mHorizontalPageNumber = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the same single-page-to-spread conversion to the current position, for example 3
	 * becomes 2. It does nothing outside landscape spread mode.
	 */
	public void SetHorizontalPageFromSaved(){
		try {
			if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(mHorizontalPageNumber % 2 == 1){
					mHorizontalPageNumber++;
				}
				mHorizontalPageNumber = mHorizontalPageNumber / 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the parse state and stops any progressive downloader, which holds the previous
	 * edition's groups. It then clears the static zoom map, sets the title and builds the
	 * listeners. Finally it fetches the page-group JSON. A live request is made only when the
	 * device is connected, the edition is not downloaded and the connection is not marked slow.
	 * Otherwise the permanent cache is tried first, and only a cache miss falls back to a request.
	 */
	public void loadContent() {
		try {
			isEditionParsed = false;
			if (mEditionLoadedListener != null) {
				mEditionLoadedListener.editionLoaded(mEdition);
			}

			if (mProgressiveDownloader != null) {
				mProgressiveDownloader.cancel();
				mProgressiveDownloader = null;
			}

			ReaderManager.mEditionZooms = new HashMap<>();

			// Update the Edition Name
			if (getActivity() != null && getActivity().getActionBar() != null && mEdition.mName != null) {
				getActivity().getActionBar().setDisplayShowTitleEnabled(true);
				getActivity().getActionBar().setTitle(mEdition.mName);
			}

			mDownloadListener = new RequestQueueSingleton.DownloadListener() {

				@Override
				public void onSuccess(String url, boolean fromCache, Cache.Entry entry) {
					try {
						parseDownloadedEdition(entry);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onFailure(String url, DownloadErrorHolder.DownloadError error) {
					try {
						if (isAdded()) {
							if (contentLoadedSpinner != null) {
								contentLoadedSpinner.hideSpinner();
							}

							if (!StaticUtils.isConnected(getActivity())) {
								// Run the toast as a run on UI thread
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											Toast.makeText(getActivity(), getTranslatedString(R.string.reader_notAvailableOffline), Toast.LENGTH_LONG).show();
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								});
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onAddedToDownloadQueue() {
				}
			};

			// The hook runs before the jump, so subclasses see the click while the old position is
			// still current.
			thumbClickListener = new Listeners.ThumbClickListener() {

				@Override
				public void pageClicked(int page, int pageGroup) {
					try {
						clickedThumbnail(page, pageGroup);
						jumpToPage(page, pageGroup);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			// Configure the EditionPages url string based on settings
			getEditionPagesUrl();

			if (Consts.isDebug) {
				Log.d(this.getClass().getSimpleName(), "" + mEditionUrl);
			}

			if (StaticUtils.isConnected(getActivity()) && !ReaderManager.isDownloadedEdition(mEdition.mEditionGuid) && !NetworkHandler.isSlowConnection) {
				if (contentLoadedSpinner != null) {
					contentLoadedSpinner.showSpinner();
				}
				// Load page groups
				RequestQueueSingleton.getInstance().download(mEditionUrl, true, mDownloadListener);
			} else {
				// Attempt to load the data from perm cache which will be
				// available, if it isn't then try get it anyway
				Cache.Entry entry = RequestQueueSingleton.getInstance().getPermCacheEntry(mEditionUrl);
				if (entry != null) {
					// A cached entry is parsed at once, so no spinner is shown on this path.
					parseDownloadedEdition(entry);
				} else {
					if (contentLoadedSpinner != null) {
						contentLoadedSpinner.showSpinner();
					}
					// Load page groups
					RequestQueueSingleton.getInstance().download(mEditionUrl, mDownloadListener);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Configure the EditionPages url string based on settings
	 */
	protected void getEditionPagesUrl() {
		// Fills the placeholders in the URL template. The platform value depends only on
		// ReaderManager.mIsPhone.
		try {
			// Grab the EditionPages url String resource now
			mEditionUrl = getString(R.string.dns_root) + getString(R.string.urls_editionPages);

			// Add our app key, the edition guid and the platform to the url
			mEditionUrl = mEditionUrl.replace("{APP_ID}", ReaderManager.mAppId);
			mEditionUrl = mEditionUrl.replace("{EGUID}", mEdition.mEditionGuid);
			mEditionUrl = mEditionUrl.replace("{PLATFORMID}", ReaderManager.mIsPhone ? "3" : "1");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes the body with the charset from the response headers and stores the entry as the
	 * offline copy; this happens on the cache path as well. It then runs the parser and does
	 * nothing further if the fragment has been detached.
	 */
	protected void parseDownloadedEdition(Cache.Entry entry) {
		try {
			String result = new String(entry.data, HttpHeaderParser.parseCharset(entry.responseHeaders));

			// Put the file away to be used as an offline feed.
			RequestQueueSingleton.getInstance().fileWasGood(mEditionUrl, entry);

			if (isAdded()) {
				EditionPageGroupParser parser = getPageParser();
				// The parser builds spreads only when double paging and landscape are both true.
				parser.isDoublePaged = isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				parser.listener = new Listeners.EditionParserListener() {

					@Override
					public void editionParseFailed() {
						try {
							if (isAdded() && getActivity() != null) {

								if (contentLoadedSpinner != null) {
									contentLoadedSpinner.hideSpinner();
								}

								// We could not parse the edition
								displayToast(getTranslatedString(R.string.Unexpected_Error), false);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups, int totalPages) {
						try {
							if (isAdded() && getActivity() != null) {
								// The total is stored even when pageGroups is null, and the load
								// still goes on to the download check and the sections.
								mTotalPages = totalPages;

								if (pageGroups != null) {
									mPageGroups = pageGroups;
									
									SavedReaderPage savedPage = null;

									if (getArguments() != null && getArguments().containsKey("savedPage")) {
										Serializable object = getArguments().getSerializable("savedPage");

										if (object instanceof SavedReaderPage) {
											savedPage = (SavedReaderPage) object;
											int position = savedPage.pageNumber;
											int index = 0;
											String positionStr = Integer.toString(position);
											// Counts the groups that come before the one
											// containing the saved page number. For example, with
											// groups [1], [2,3], [4,5], saved page 3 gives index
											// 1. If the page is not found, the index ends up equal
											// to the group count.
											outerloop: for (ArrayList<ArrayList<ReaderPage>> pageGroup : mPageGroups) {
												for (ArrayList<ReaderPage> horizontalGroups : pageGroup) {
													for (ReaderPage pagee : horizontalGroups) {
														if (positionStr.equals(pagee.pageNum)) {
															// Break out of 3
															// array loops
															break outerloop;
														}
													}
												}
												index++;
											}

											postLoadPageJump = index;
										}
									}
									
									verifyIsDoublePaged();
									
									// The halving applies only to a jump that was set outside this
									// search while a spread is shown: 5 and 4 both give 2, and 3
									// gives 1. An index found by the search is already a group
									// position.
									if(postLoadPageJump != -1){
										if(savedPage == null && isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
											postLoadPageJump = postLoadPageJump % 2 == 1 ? (postLoadPageJump - 1) / 2 : postLoadPageJump / 2;
										}
										jumpToPage(0, postLoadPageJump);
										postLoadPageJump = -1;
									}
								}

								isEditionParsed = true;

								// Runs after mPageGroups is set, because a progressive download
								// needs the groups.
								checkIsDownloading(true);

								// The contents request comes last; parseSections moves the pager
								// to mHorizontalPageNumber and hides the spinner.
								downloadSections();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				parser.execute(result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * In landscape, if the flag is not yet set, setDoublePaged regroups the pages
	 * and also calls updateAdapter.
	 */
	protected void verifyIsDoublePaged() {
		try {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isDoublePaged) {
				setDoublePaged(true, orientation);
			} else {
				// Also reached when landscape spreads are already set, so the adapters are rebuilt
				// from the groups just parsed.
				updateAdapter();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Subclasses can supply their own parser; parseDownloadedEdition creates a new one for each
	 * load.
	 */
	protected EditionPageGroupParser getPageParser() {
		return new EditionPageGroupParser();
	}

	/**
	 * If a whole-edition zip download is running, attaches to it with a packet for this edition.
	 * Otherwise a progressive download starts only when showQuery is true and progressive mode is
	 * on. onResume passes false, so it only reattaches.
	 */
	protected void checkIsDownloading(boolean showQuery) {
		try {
			String zipUrl = ReaderManager.getEditionZipUrl(mEdition.mEditionGuid, mEdition.mPubGuid);
			boolean isDownloading = ReaderManager.mDownloadManager.isDownloading(zipUrl);
			if (isDownloading) {
				ZipDownloadStub packet = new ZipDownloadStub();
				packet.mEditionStub = mEdition;
				ReaderManager.mDownloadManager.addDownloadListener(zipUrl, packet);
			} else if (showQuery && useProgressiveDownload) {
				// Download page by page if set
				downloadProgressively();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Download the Edition page by page in the background, reporting through
	 * the internal progressive listener.
	 */
	public void downloadProgressively() {
		try {
			// Starts only when connected, when no whole-edition download is running or finished,
			// when no progressive downloader exists yet, and when at least one group is loaded.
			// mPageGroups must not be null.
			if (StaticUtils.isConnected(getActivity()) && !ReaderManager.isDownloadingEdition(mEdition.mEditionGuid, mEdition.mPubGuid) && !ReaderManager.isDownloadedEdition(mEdition.mEditionGuid) && mProgressiveDownloader == null && mPageGroups.size() > 0) {
				ReaderManager.downloadPageThumbnail(1, mEdition.mPubGuid, mEdition.mEditionGuid);
				mProgressiveDownloader = new ProgressiveDownloader();
				mProgressiveDownloader.editionGuid = mEdition.mEditionGuid;
				mProgressiveDownloader.mApplication = mApplication;
				mProgressiveDownloader.pageGroups = mPageGroups;
				mProgressiveDownloader.publicationGuid = mEdition.mPubGuid;
				// This is the same folder layout that updateAdapter uses for folderPath, so
				// progressive and prefetched pages share one location.
				mProgressiveDownloader.folderPath = getActivity().getFilesDir() + "/pdfs/" + mEdition.mPubGuid + "/" + mEdition.mEditionGuid + "/";
				mProgressiveDownloader.mListener = mInternalProgressiveListener;
				mProgressiveDownloader.downloadPages();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the advert-augmented group list and rebinds both the thumbnail adapter and a new
	 * pager adapter. Thumbnail selection and the saved position are then refreshed for
	 * mHorizontalPageNumber.
	 */
	protected void updateAdapter() {
		try {
			if (isAdded() && getActivity() != null) {
				getInterstitialAds();
				ArrayList<ArrayList<ArrayList<ReaderPage>>> advertedPageGroups = null;

				if (mAdverts != null && mAdverts.length > 0) {

					if (Consts.isDebug) {
						Log.w("Robin", "Adverts available: " + mAdverts.length);
					}
					SparseArray<ReaderAdvert> advertSparseArray = new SparseArray<ReaderAdvert>();
					for (ReaderAdvert advert : mAdverts) {
						// SparseArray keys are advert page numbers. A duplicate key replaces the
						// earlier advert, so only the last one for a page is kept.
						advertSparseArray.append(advert.pageNumber, advert);
					}

					int index = 0;
					advertedPageGroups = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
					for (ArrayList<ArrayList<ReaderPage>> pageGroup : mPageGroups) {
						advertedPageGroups.add(pageGroup);
						if (Consts.isDebug) {
							Log.w("Robin", "Index: " + index);
						}

						// index is the page index at the start of each group, so an advert is
						// inserted after the group starting at its page number. In single paging,
						// an advert for page 2 goes after the third group. In landscape spreads
						// the index steps by 2 (0, 2, 4 and so on), so only even page numbers can
						// match.
						ReaderAdvert advert = advertSparseArray.get(index, null);
						if (advert != null) {
							// Add a group of pages here containing 1 page with
							// an advert :)
							if (Consts.isDebug) {
								Log.e("Robin", "Adding advert at: " + index);
							}
							ArrayList<ReaderPage> advertPages = new ArrayList<ReaderPage>();
							AdvertReaderPage advertPage = new AdvertReaderPage();
							advertPage.isAdvert = true;
							advertPage.readerAdvert = advert;
							advertPages.add(advertPage);
							ArrayList<ArrayList<ReaderPage>> advertPageGroup = new ArrayList<ArrayList<ReaderPage>>();
							advertPageGroup.add(advertPages);
							advertPageGroup.trimToSize();
							advertedPageGroups.add(advertPageGroup);
						}

						index += isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
					}
					advertedPageGroups.trimToSize();
				} else {
					if (Consts.isDebug) {
						Log.e("Robin", "No adverts available");
					}
				}

				if (thumbnailGroupAdapter != null && mThumbnails != null) {
					// Sets folderPath for checkPagesAround and creates the folder, but only when
					// the thumbnail strip exists.
					folderPath = getActivity().getFilesDir() + "/pdfs/" + mEdition.mPubGuid + "/" + mEdition.mEditionGuid + "/";
					// Make the edition path if it doesn't exist
					File folder = new File(folderPath);
					folder.mkdirs();

					thumbnailGroupAdapter.rootDir = folderPath;
					thumbnailGroupAdapter.pageClickListener = thumbClickListener;
					thumbnailGroupAdapter.mEditionGuid = mEdition.mEditionGuid;
					mThumbnails.setAdapter(thumbnailGroupAdapter);
				}

				// thumbnailGroupAdapter is used without a null check; if setupViews never created
				// it, the exception is caught and the pager adapter below is never built.
				thumbnailGroupAdapter.pageGroups = advertedPageGroups != null ? advertedPageGroups : mPageGroups;
				thumbnailGroupAdapter.isDoublePaged = isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				thumbnailGroupAdapter.isReversePaged = isReversePaged;

				thumbnailGroupAdapter.notifyDataSetChanged();

				// A fresh pager adapter replaces the old one on every call, which drops the
				// fragments the previous adapter created.
				pageAdapter = getPagerAdapter();
				pageAdapter.pageGroups = advertedPageGroups != null ? advertedPageGroups : mPageGroups;
				pageAdapter.mEdition = mEdition;
				pageAdapter.isDoublePaged = isDoublePaged;
				pageAdapter.allowDoubleTapZoom = HasDoubleTapZooming();
				pageAdapter.notifyDataSetChanged();

				if (mViewPager != null) {
					mViewPager.setAdapter(pageAdapter);
				}

				// Call page change update for the selected page
				updateThumbnails(mHorizontalPageNumber);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Subclasses can override this to turn off double-tap zoom on the pages.
	 */
	protected boolean HasDoubleTapZooming(){
		return true;
	}

	protected InfinityHorizontalAdapter getPagerAdapter() {
		InfinityHorizontalAdapter adapter = null;
		try {
			adapter = new InfinityHorizontalAdapter(getChildFragmentManager());
			// When a vertical page changes inside a group, the thumbnail and saved timestamp are
			// refreshed for the current horizontal position.
			adapter.verticalPageChangeListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int arg0) {
					try {
						if (isAdded() && getActivity() != null) {
							updateThumbnails(mHorizontalPageNumber);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// Do nothing for now
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
					// Do nothing for now
				}
			};

			adapter.scaleChangeListener = scaleChangeListener;
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure returns null, and updateAdapter then stops before binding the pager.
			adapter = null;
		}

		return adapter;
	}

	protected void trackPageChange(int position) {
		try {
			if (ReaderManager.mTrackingListener != null) {
				// Advert positions are reported with the label "Advert", as getPageNumber returns
				// it.
				String page = getPageNumber(position);
				ReaderManager.mTrackingListener.trackPageChange(mEdition, page);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Selects and scrolls to a thumbnail, saves a timestamped position, updates the navigation
	 * label and notifies mPageChangeListener.
	 */
	protected void updateThumbnails(int arg0) {
		try {
			if (thumbnailGroupAdapter != null && mThumbnails != null) {
				thumbnailGroupAdapter.selectedGroup = arg0;
				mThumbnails.getLayoutManager().scrollToPosition(arg0);
				// Both the new and the previous thumbnails are redrawn so that only one appears
				// selected.
				thumbnailGroupAdapter.notifyItemChanged(arg0);

				if (previousPage != -1) {
					thumbnailGroupAdapter.notifyItemChanged(previousPage);
				}
			}
			
			Object[] packet = new Object[2];
			
			int pageNumber = arg0;	
			// In landscape spreads the position is stored as a single-page index: position 3
			// becomes 6 and then 5. Position 0 becomes -1, which setHorizontalPage turns back into
			// 0. This lets setHorizontalPage convert the value back.
			if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				pageNumber = pageNumber * 2;
				if(pageNumber % 2 == 0){
					pageNumber--;
				}
			}		
			packet[0] = pageNumber;
			packet[1] = System.currentTimeMillis();
			
			ReaderManager.mEditionPageTimeStamp.put(mEdition.mEditionGuid, packet);

			// Save these timeStamps out so they are available in the event of
			// subsequent loads
			SavedReaderContentIO.saveToFile(getActivity(), ReaderManager.mEditionPageTimeStamp, "editionPageTimeStamp");

			String page = getPageNumber(mHorizontalPageNumber);
			if (mPageNavigation != null) {
				// The label uses mHorizontalPageNumber rather than arg0; the two differ when a
				// vertical page change inside a group calls this method.
				mPageNavigation.pageNumber.setText(page + " / " + mTotalPages);
			}

			// After a rotation only position 0 is reported, which avoids reporting the regrouped
			// position as a new page.
			if (mPageChangeListener != null && (!doNotTrack || arg0 == 0)) {
				mPageChangeListener.pageChangedTo(arg0, getAdvert(arg0));
			}

			previousPage = arg0;
			doNotTrack = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Flips the whole thumbnail container between visible and gone; it throws, and the exception
	 * is caught, if the container was not found in the layout.
	 */
	public void toggleThumbnails(boolean isFromMenu) {
		try {
			if (mThumbnailContainer.getVisibility() == View.VISIBLE) {
				mThumbnailContainer.setVisibility(View.GONE);
			} else {
				mThumbnailContainer.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Debounced hide: each call cancels any pending hide and schedules a new one 4 seconds later.
	 * It hides the thumbnail list itself, not its container.
	 */
	protected void setThumbnailTimeout() {
		try {
			if (mThumbnails != null) {
				if (mThumbnailRunnable == null)

				{
					mThumbnailRunnable = new Runnable() {

						@Override
						public void run() {
							try {
								// Hide thumbnails if they are active
								if (isAdded() && getActivity() != null && mThumbnails != null && mThumbnails.getVisibility() == View.VISIBLE) {
									mThumbnails.setVisibility(View.GONE);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
				}
				mThumbnails.removeCallbacks(mThumbnailRunnable);
				mThumbnails.postDelayed(mThumbnailRunnable, 4000);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void moveDirection(int dir) {
		try {
			// The move is allowed only if the new position stays within 0 and one less than the
			// mPageGroups size.
			if (isAdded() && getActivity() != null && mPageGroups != null && mHorizontalPageNumber + dir >= 0 && mHorizontalPageNumber + dir < mPageGroups.size()) {
				mHorizontalPageNumber += dir;
				jumpToPage(0, mHorizontalPageNumber);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void moveStart() {
		try {
			mHorizontalPageNumber = 0;
			jumpToPage(0, mHorizontalPageNumber);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void moveEnd() {
		try {
			if (mPageGroups != null) {
				// The last position of the adapter's list, which includes advert groups, when that
				// list exists.
				mHorizontalPageNumber = (pageAdapter != null && pageAdapter.pageGroups != null ? pageAdapter.pageGroups.size() : mPageGroups.size()) - 1;
				jumpToPage(0, mHorizontalPageNumber);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void moveUp() {
		// Do nothing at the moment
	}

	protected void moveDown() {
		// Do nothing at the moment
	}

	/**
	 * page is not used; only the group position moves the pager. When the pager is already at
	 * pageGroup, mHorizontalPageNumber is left as it is.
	 */
	public void jumpToPage(int page, int pageGroup) {
		try {
			// Only move when attached and not already on this page group
			if (isAdded() && getActivity() != null && mViewPager != null && mViewPager.getCurrentItem() != pageGroup) {
				mViewPager.setCurrentItem(pageGroup);
				mHorizontalPageNumber = pageGroup;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the printed page label for a pager position. Advert positions return "Advert". Other
	 * positions subtract the adverts before them. With an advert at position 2, position 4 becomes
	 * index 3, which is labelled "4" in single paging. In spreads, index 0 is "1" (or "1 - 2" with
	 * two slots) and index 3 is "6 - 7". In reverse paging with 20 pages, "4" becomes "17" and "6
	 * - 7" becomes "15 - 14". It returns null when no label can be built.
	 */
	public String getPageNumber(int currentPage) {
		try {
			if (mPageGroups != null) {
				int advertsPassed = 0;
				if (mAdverts != null && mAdverts.length > 0) {
					ReaderAdvert currentAdvert = getAdvert(currentPage);
					if (currentAdvert != null) {
						return "Advert";
					} else {
						for (int i = 0; i < currentPage; i++) {
							if (getAdvert(i) != null) {
								advertsPassed += 1;
							}
						}
					}
				}

				int pageIndex = currentPage - advertsPassed;

				// An index past the end of mPageGroups yields null, and callers that split the
				// label then throw.
				if (pageIndex < mPageGroups.size()) {
					ArrayList<ArrayList<ReaderPage>> group = mPageGroups.get(pageIndex);

					String s;
					if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (pageIndex != 0) {
							s = Integer.toString(pageIndex * 2);
						} else {
							s = "1";
						}
						if (group.size() > 1) {
							if (pageIndex != 0) {
								s += " - " + Integer.toString((pageIndex * 2) + 1);
							} else {
								s += " - 2";
							}
						}
					} else {
						s = Integer.toString(pageIndex + 1);
					}

					if (isReversePaged) {
						if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							String[] splitter = s.replace(" ", "").split("-");

							s = "";
							for (int i = 0, listL1 = splitter.length; i < listL1; i++) {
								int reverseNo = Integer.parseInt(splitter[i]) - 1;
								if (i == 0) {
									s = Integer.toString(mTotalPages - reverseNo);
								} else {
									s += " - " + Integer.toString(mTotalPages - reverseNo);
								}
							}
						} else {
							int reverseNo = Integer.parseInt(s) - 1;
							s = Integer.toString(mTotalPages - reverseNo);
						}
					}

					if (Consts.isDebug) {
						Log.w("Robin", "[" + currentPage + "] : " + pageIndex + " : " + s);
					}

					return s;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * A position is an advert only when the first page of its first slot in the pager adapter's
	 * list is an AdvertReaderPage. An out-of-range position throws, and the exception is caught,
	 * giving null.
	 */
	protected ReaderAdvert getAdvert(int currentPage) {
		try {
			if (mAdverts != null && mAdverts.length > 0) {
				PagerAdapter adapter = mViewPager.getAdapter();
				if (adapter instanceof InfinityHorizontalAdapter) {
					InfinityHorizontalAdapter horizontalAdapter = (InfinityHorizontalAdapter) adapter;
					ArrayList<ArrayList<ReaderPage>> group = horizontalAdapter.pageGroups.get(currentPage);
					if (group != null && group.size() > 0) {
						ArrayList<ReaderPage> pages = group.get(0);
						if (pages != null && pages.size() > 0) {
							Object advertPage = pages.get(0);
							if (advertPage instanceof AdvertReaderPage) {
								return ((AdvertReaderPage) advertPage).readerAdvert;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * A two-page spread first asks whether the left or right page is wanted, then saves only the
	 * chosen one. Otherwise every page from getSavedReaderPages is saved at once.
	 */
	public void downloadPage() {
		try {
			final ArrayList<SavedReaderPage> array = getSavedReaderPages();
			if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && array.size() > 1) {
				array.clear();
				// Select left or right page
				showSelectPageDialog(R.string.reader_dialog_selectPageDownload_Message, new Listeners.PageSelectedListener() {

					@Override
					public void leftPageSelected() {
						try {
							if (isAdded() && getActivity() != null) {
								// Left Page
								array.add(getSavedReaderPage(false));
								doPageDownload(array);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void rightPageSelected() {
						try {
							if (isAdded() && getActivity() != null) {
								// Right Page
								array.add(getSavedReaderPage(true));
								doPageDownload(array);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, null, null);
			} else {
				doPageDownload(array);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Display add page dialog, ask if the user if they want the left or right
	 * page.
	 */
	public void showSelectPageDialog(int messageResource, final Listeners.PageSelectedListener listener, String leftButtonString, String rightButtonString) {
		try {
			if (isAdded() && getActivity() != null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				ViewGroup buttonsView = (ViewGroup) inflater.inflate(R.layout.dialog_select_page, (ViewGroup) getView(), false);
				TextView buttonLeft = (TextView) buttonsView.findViewById(R.id.left);
				TextView buttonRight = (TextView) buttonsView.findViewById(R.id.right);

				if (!TextUtils.isEmpty(leftButtonString)) {
					buttonLeft.setText(leftButtonString);
				}

				if (!TextUtils.isEmpty(rightButtonString)) {
					buttonRight.setText(rightButtonString);
				}

				// Left Page
				buttonLeft.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (isAdded() && getActivity() != null) {
								listener.leftPageSelected();
								// mSelectPageDialog is assigned below, before the dialog is shown,
								// so it is set by the time a button can be clicked.
								mSelectPageDialog.dismiss();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				// Right Page
				buttonRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (isAdded() && getActivity() != null) {
								listener.rightPageSelected();
								mSelectPageDialog.dismiss();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				mSelectPageDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.reader_dialog_selectPage_Title).setMessage(messageResource).setView(buttonsView).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (isAdded() && getActivity() != null) {
								dialog.dismiss();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).create();
				mSelectPageDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds each page that is not already saved to the saved-pages map, which is keyed by page
	 * name. A page counts as already saved when an entry has the same edition guid, ignoring case,
	 * and the same page number. The toast says the pages are being downloaded only if at least one
	 * was added; otherwise it says they are already downloaded.
	 */
	public void doPageDownload(ArrayList<SavedReaderPage> array) {
		try {
			HashMap<String, SavedReaderPage> pages = SavedReaderContentIO.loadSavedPages(getActivity());

			// Return true if there has been at least 1 page added, otherwise
			// we should say that it's already been downloaded
			boolean positiveResult = false;

			String message = getTranslatedString(R.string.error_alreadyDownloadedEdition);

			for (SavedReaderPage thisPage : array) {
				boolean add = true;
				Set<Map.Entry<String, SavedReaderPage>> entrySet = pages.entrySet();
				for (Map.Entry<String, SavedReaderPage> entry : entrySet) {
					if (entry.getValue().editionGuid.equalsIgnoreCase(thisPage.editionGuid) && entry.getValue().pageNumber == thisPage.pageNumber) {
						add = false;
					}
				}

				if (add) {
					pages.put(thisPage.name, thisPage);
					ReaderManager.downloadPageThumbnail(thisPage.pageNumber, mEdition.mPubGuid, mEdition.mEditionGuid);
					SavedReaderContentIO.saveToFile(getActivity(), mEdition, mEdition.mEditionGuid);
					// The edition and the whole map are written again for each added page, so a
					// failure partway through still leaves the earlier additions saved.
					SavedReaderContentIO.saveToFile(getActivity(), pages, "savedEditionPages.bodge");
					positiveResult = true;
					message = getTranslatedString(R.string.reader_downloadingPage);

					ReaderManager.downloadPageThumbnail(thisPage.pageNumber, thisPage.publicationGuid, thisPage.editionGuid);
				}
			}

			// Display a "Background Page download has started" toast :)
			displayToast(message, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Takes slot 0 or slot 1 of the current group and the matching part of its label: "6 - 7"
	 * gives 6 or 7. If no reader page exists there, an empty SavedReaderPage is returned rather
	 * than null.
	 */
	public SavedReaderPage getSavedReaderPage(boolean isSecondPage) {
		SavedReaderPage savedReaderPage = null;
		try {
			savedReaderPage = new SavedReaderPage();
			ReaderPage readerPage = getReaderPage(mHorizontalPageNumber, mVerticalPageNumber, isSecondPage);
			if (readerPage != null) {
				String[] origin = getPageNumber(mHorizontalPageNumber).split("-");
				String pageNum = origin[isSecondPage ? origin.length - 1 : 0].trim();
				
				savedReaderPage = new SavedReaderPage();
				savedReaderPage.name = mEdition.mName + " " + getTranslatedString(R.string.str_page) + " " + pageNum;
				savedReaderPage.pageIdentifier = readerPage.pageIdentifier;
				savedReaderPage.thumbnailPageIdentifier = readerPage.thumbnailPageIdentifier;
				savedReaderPage.pdfUrl = readerPage.pdfUrl;
				savedReaderPage.preview = readerPage.preview;
				savedReaderPage.suggestDpsMode = readerPage.suggestDpsMode;
				savedReaderPage.viewId = readerPage.viewId;
				savedReaderPage.editionName = mEdition.mName;
				savedReaderPage.editionGuid = mEdition.mEditionGuid;
				savedReaderPage.publicationGuid = mEdition.mPubGuid;
				savedReaderPage.publicationName = mEdition.mPubName;
				savedReaderPage.pageNumber = Integer.parseInt(pageNum);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return savedReaderPage;
	}

	/**
	 * In landscape spreads, returns one entry per existing slot, labelled with the first or last
	 * part of the page label. Otherwise the list holds the single result of getSavedReaderPage(),
	 * which may be null. Any failure returns null instead of a list.
	 */
	public ArrayList<SavedReaderPage> getSavedReaderPages() {
		ArrayList<SavedReaderPage> list = null;

		try {
			list = new ArrayList<SavedReaderPage>();
			if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Add both pages in the Spread view
				ReaderPage readerPage = getReaderPage(mHorizontalPageNumber, mVerticalPageNumber, false);

				if (readerPage != null) {
					String pageNum = getPageNumber(mHorizontalPageNumber).split("-")[0].trim();
					SavedReaderPage savedReaderPage = new SavedReaderPage();
					savedReaderPage.name = mEdition.mName + " " + getTranslatedString(R.string.str_page) + " " + pageNum;
					savedReaderPage.pageIdentifier = readerPage.pageIdentifier;
					savedReaderPage.thumbnailPageIdentifier = readerPage.thumbnailPageIdentifier;
					savedReaderPage.pdfUrl = readerPage.pdfUrl;
					savedReaderPage.preview = readerPage.preview;
					savedReaderPage.suggestDpsMode = readerPage.suggestDpsMode;
					savedReaderPage.viewId = readerPage.viewId;
					savedReaderPage.editionName = mEdition.mName;
					savedReaderPage.editionGuid = mEdition.mEditionGuid;
					savedReaderPage.publicationGuid = mEdition.mPubGuid;
					savedReaderPage.publicationName = mEdition.mPubName;
					savedReaderPage.pageNumber = Integer.parseInt(pageNum);
					list.add(savedReaderPage);
				}

				readerPage = getReaderPage(mHorizontalPageNumber, mVerticalPageNumber, true);
				if (readerPage != null) {
					String[] origin = getPageNumber(mHorizontalPageNumber).split("-");
					String pageNum = origin[origin.length - 1].trim();
					SavedReaderPage savedReaderPage = new SavedReaderPage();
					savedReaderPage.name = mEdition.mName + " " + getTranslatedString(R.string.str_page) + " " + pageNum;
					savedReaderPage.pageIdentifier = readerPage.pageIdentifier;
					savedReaderPage.thumbnailPageIdentifier = readerPage.thumbnailPageIdentifier;
					savedReaderPage.pdfUrl = readerPage.pdfUrl;
					savedReaderPage.preview = readerPage.preview;
					savedReaderPage.suggestDpsMode = readerPage.suggestDpsMode;
					savedReaderPage.viewId = readerPage.viewId;
					savedReaderPage.editionName = mEdition.mName;
					savedReaderPage.editionGuid = mEdition.mEditionGuid;
					savedReaderPage.publicationGuid = mEdition.mPubGuid;
					savedReaderPage.publicationName = mEdition.mPubName;
					savedReaderPage.pageNumber = Integer.parseInt(pageNum);
					list.add(savedReaderPage);
				}
			} else {
				// Single page view?
				list.add(getSavedReaderPage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			list = null;
		}

		return list;
	}

	public SavedReaderPage getSavedReaderPage() {
		try {
			ReaderPage readerPage = getReaderPage(mHorizontalPageNumber, mVerticalPageNumber, false);
			if (readerPage != null) {
				String pageNum = getPageNumber(mHorizontalPageNumber).split("-")[0].trim();
				SavedReaderPage savedReaderPage = new SavedReaderPage();
				savedReaderPage.name = mEdition.mName + " " + getTranslatedString(R.string.str_page) + " " + pageNum;
				savedReaderPage.pageIdentifier = readerPage.pageIdentifier;
				savedReaderPage.thumbnailPageIdentifier = readerPage.thumbnailPageIdentifier;
				savedReaderPage.pdfUrl = readerPage.pdfUrl;
				savedReaderPage.preview = readerPage.preview;
				savedReaderPage.suggestDpsMode = readerPage.suggestDpsMode;
				savedReaderPage.viewId = readerPage.viewId;
				savedReaderPage.editionName = mEdition.mName;
				savedReaderPage.editionGuid = mEdition.mEditionGuid;
				savedReaderPage.publicationGuid = mEdition.mPubGuid;
				savedReaderPage.publicationName = mEdition.mPubName;
				savedReaderPage.pageNumber = Integer.parseInt(pageNum);
				return savedReaderPage;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * The index is a pager position, so the adapter's advert-augmented list is used when one
	 * exists. is2ndPage selects slot 1. A missing slot or vertical page gives null, and an index
	 * past the end throws, which is caught and gives null.
	 */
	protected ReaderPage getReaderPage(int index, int vIndex, boolean is2ndPage) {
		try {
			if (mPageGroups != null && mPageGroups.size() > 0) {
				ArrayList<ArrayList<ReaderPage>> group = (pageAdapter != null && pageAdapter.pageGroups != null ? pageAdapter.pageGroups : mPageGroups).get(index);
				if (group != null && group.size() > 0) {
					int cnt = 0;
					if (is2ndPage) {
						cnt = 1;
					}

					if (group.size() > cnt) {
						ArrayList<ReaderPage> selectedPage = group.get(cnt);

						if (selectedPage != null && selectedPage.size() > 0 && selectedPage.size() > vIndex) {
							return selectedPage.get(vIndex);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads mPageGroups directly, without advert groups, and always uses slot 0.
	 */
	protected ReaderPage getReaderPage(int index, int vIndex) {
		try {
			if (mPageGroups != null && mPageGroups.size() > 0) {
				ArrayList<ArrayList<ReaderPage>> group = mPageGroups.get(index);
				if (group != null && group.size() > 0) {
					ArrayList<ReaderPage> selectedPage = group.get(0);
					if (selectedPage != null && selectedPage.size() > 0 && selectedPage.size() > vIndex) {
						return selectedPage.get(vIndex);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			// Stops the regrouped position from being reported as a page change, and clears the
			// zoom states recorded for the old layout.
			doNotTrack = true;
			ReaderManager.mEditionZooms = new HashMap<>();
			updateDps(newConfig.orientation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Landscape requests spreads and any other orientation requests single pages; setDoublePaged
	 * does the regrouping only when the flag actually changes.
	 */
	protected void updateDps(int orientation){
		try {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setDoublePaged(true, orientation);
			} else {
				setDoublePaged(false, orientation);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * When the flag changes, notes the first page of the current group, flattens every slot into a
	 * single list and regroups it. It then rebuilds the adapters and jumps to the group that now
	 * holds the noted page. The toolbar visibility is updated in every case.
	 */
	public void setDoublePaged(boolean makeDoubled, final int orientation) {
		try {
			if (isDoublePaged != makeDoubled) {
				// Update the internal boolean to the value being requested
				isDoublePaged = makeDoubled;
				if (mPageGroups != null && mViewPager != null) {
					int currentPage = mViewPager.getCurrentItem();
					ReaderPage currentReaderPage = null;
					if (pageAdapter != null && pageAdapter.pageGroups != null) {
						ArrayList<ArrayList<ReaderPage>> currentPageGroup = pageAdapter.pageGroups.get(currentPage);
						// The first page of the first slot identifies the current position across
						// the regrouping; an advert group is identified by its advert.
						ArrayList<ReaderPage> leftGroup = currentPageGroup.get(0);
						currentReaderPage = leftGroup.get(0);
					}

					// Create a copy array list containing the Single Page
					// array lists
					ArrayList<ArrayList<ArrayList<ReaderPage>>> updatedArray = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
					ArrayList<ArrayList<ReaderPage>> copiedPageGroups = new ArrayList<ArrayList<ReaderPage>>();
					// mPageGroups holds no advert groups, so the flattened list holds only real
					// pages; updateAdapter adds the adverts back.
					for (ArrayList<ArrayList<ReaderPage>> pageGroup : mPageGroups) {
						for (ArrayList<ReaderPage> pages : pageGroup) {
							copiedPageGroups.add(pages);
						}
					}

					copiedPageGroups.trimToSize();

					int i = 0;
					int pageGroupCount = copiedPageGroups.size();
					ArrayList<ArrayList<ReaderPage>> copiedPageGroup = new ArrayList<ArrayList<ReaderPage>>();
					for (ArrayList<ReaderPage> pageGroup : copiedPageGroups) {
						copiedPageGroup.add(pageGroup);
						// In portrait every single-page list becomes its own group, so N pages
						// give N groups.
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							copiedPageGroup.trimToSize();
							updatedArray.add(copiedPageGroup);
							copiedPageGroup = new ArrayList<ArrayList<ReaderPage>>();
						} else {
							// In landscape spreads the first slot stands alone and later slots are
							// paired, and the last slot always closes a group. Six slots give [0],
							// [1,2], [3,4], [5]; five slots give [0], [1,2], [3,4].
							if(isDoublePaged && i < pageGroupCount - 1){
								if (i % 2 == 0) {
									copiedPageGroup.trimToSize();
									updatedArray.add(copiedPageGroup);
									copiedPageGroup = new ArrayList<ArrayList<ReaderPage>>();
								}
							} else {
								copiedPageGroup.trimToSize();
								updatedArray.add(copiedPageGroup);
								copiedPageGroup = new ArrayList<ArrayList<ReaderPage>>();
							}
						}

						i++;
					}

					updatedArray.trimToSize();
					mPageGroups = updatedArray;

					updateAdapter();

					if (pageAdapter != null && pageAdapter.pageGroups != null && currentReaderPage != null) {
						int currentPage1 = 0;

						// Scan to see if we are in an Advert and respond accordingly
						AdvertReaderPage currentAdvertReaderPage = null;
						if (currentReaderPage instanceof AdvertReaderPage) {
							currentAdvertReaderPage = (AdvertReaderPage) currentReaderPage;
						}

						// Finds the new position of the noted page: adverts are matched by their
						// advert page number and other pages by pageNum. If nothing matches, the
						// count equals the number of groups.
						outerloop: for (ArrayList<ArrayList<ReaderPage>> pageGroups : pageAdapter.pageGroups) {
							for (ArrayList<ReaderPage> horizontalGroups : pageGroups) {
								for (ReaderPage page : horizontalGroups) {
									if (currentAdvertReaderPage != null) {
										if (page instanceof AdvertReaderPage) {
											AdvertReaderPage advertReaderPage = (AdvertReaderPage) page;
											if (advertReaderPage.readerAdvert.pageNumber == currentAdvertReaderPage.readerAdvert.pageNumber) {
												// Break out of 3 array loops
												break outerloop;
											}
										}
									} else if (page.pageNum != null && page.pageNum.equals(currentReaderPage.pageNum)) {
										// Break out of 3 array loops
										break outerloop;
									}
								}
							}
							currentPage1++;
						}

						jumpToPage(0, currentPage1);
					}
				}
			}

			// toggleUi touches views, so off the main thread it is posted to the fragment's root
			// view.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				toggleUi(orientation);
			} else {
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						try {
							toggleUi(orientation);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only on phones: outside landscape, with mHideToolbars set, the action bar and navigation bar
	 * are hidden. Otherwise the action bar is shown, and the navigation bar is shown only when the
	 * internal bar is in use.
	 */
	protected void toggleUi(int orientation) {
		try{
			// Only phones toggle the toolbars
			if (isAdded() && ReaderManager.mIsPhone) {
				ActionBar actionBar = getActivity().getActionBar();

				// In landscape show all the toolbars, otherwise hide them as
				// determined by the boolean
				if (orientation != Configuration.ORIENTATION_LANDSCAPE && mHideToolbars) {
					if (actionBar != null) {
						actionBar.hide();
					}

					if (mPageNavigation != null) {
						mPageNavigation.setVisibility(View.GONE);
					}
				} else {
					// Display the action bar to enable easy navigation.
					if (actionBar != null) {
						actionBar.show();
					}

					if (useInternalNavigationBar && mPageNavigation != null) {
						mPageNavigation.setVisibility(View.VISIBLE);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Populate the Content Table List for this edition.
	 */
	protected void downloadSections() {
		try {
			if (isAdded()) {
				// Get sections URL so we can populate the Content Table for
				// the Edition
				mSectionsLink = getString(R.string.urls_editioncontents) + mEdition.mEditionGuid;

				// Replaces the edition listener; the edition JSON has already been parsed by the
				// time this runs.
				mDownloadListener = new RequestQueueSingleton.DownloadListener() {

					@Override
					public void onSuccess(String url, boolean isSecondPass, final Cache.Entry entry) {
						try {
							parseSections(url, isSecondPass, entry);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onFailure(String url, final DownloadErrorHolder.DownloadError error) {
						try {
							if (isAdded()) {
								if (contentLoadedSpinner != null) {
									contentLoadedSpinner.hideSpinner();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onAddedToDownloadQueue() {
					}
				};

				if (StaticUtils.isConnected(getActivity()) && !NetworkHandler.isSlowConnection) {
					RequestQueueSingleton.getInstance().download(mSectionsLink, mDownloadListener);
				} else {
					// Attempt to load the data from perm cache which will be
					// available, if it isn't then hide the spinner
					Cache.Entry entry = RequestQueueSingleton.getInstance().getPermCacheEntry(mSectionsLink);
					if (entry != null) {
						// true is passed for isSecondPass so that a cached entry is not stored
						// again as the offline copy.
						parseSections(mSectionsLink, true, entry);
					} else {
						if (contentLoadedSpinner != null) {
							contentLoadedSpinner.hideSpinner();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the entry as the offline copy unless it came from the cache. It then rebuilds
	 * mPageSections from "contents" entries that have a page number and a non-empty name.
	 * Afterwards it moves the pager to mHorizontalPageNumber and hides the spinner. Malformed JSON
	 * throws, and the exception is caught, so neither the jump nor the spinner hiding happens
	 * then.
	 */
	protected void parseSections(String url, boolean isSecondPass, Cache.Entry entry) {
		try {

			if (isAdded() && getActivity() != null) {
				String result = new String(entry.data, HttpHeaderParser.parseCharset(entry.responseHeaders));

				if (!TextUtils.isEmpty(result)) {
					JSONObject rootObject = new JSONObject(result);
					if (rootObject != null) {
						if (!isSecondPass) {
							// Put the file away to be used as an offline feed.
							RequestQueueSingleton.getInstance().fileWasGood(url, entry);
						}

						JSONArray contentArray = rootObject.optJSONArray("contents");
						if (contentArray != null) {
							int length = contentArray.length();

							if (length > 0) {
								mPageSections = new ArrayList<InfinityReaderSection>();
								String name;
								int pageNumber;

								for (int i = 0; i < length; i++) {
									JSONObject sectionObject = contentArray.optJSONObject(i);
									if (sectionObject != null) {
										pageNumber = sectionObject.optInt("page", -1);
										name = sectionObject.optString("name", "");
										if (pageNumber != -1 && !name.equals("")) {
											// Create and populate the Table of
											// content section
											InfinityReaderSection readerSection = new InfinityReaderSection();
											readerSection.sectionName = name;
											readerSection.pageNumber = pageNumber;
											mPageSections.add(readerSection);
										}
									}
								}

								mPageSections.trimToSize();
							}
						}
					}
				}
				
				// This jump is what moves the pager to the restored position once the load is
				// complete.
				jumpToPage(0, mHorizontalPageNumber);
				
				// Call Tracking for page 1
				if(mHorizontalPageNumber == 0){
					// jumpToPage does nothing when the pager is already at position 0, so
					// onPageSelected never fires for it and the first page is tracked here
					// instead.
					trackPageChange(mHorizontalPageNumber);
				}	
				
				if (contentLoadedSpinner != null) {
					contentLoadedSpinner.hideSpinner();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Runs only after a completed parse; false keeps it to reattaching to a running zip
			// download, without starting a progressive one.
			if (mEdition != null && mEditionDownloadListener != null && mPageGroups != null && isEditionParsed) {
				// Make sure we are still waiting for any in progress downloads
				// to complete.
				checkIsDownloading(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Cancels the background page downloads before the fragment is destroyed, so they stop
			// reporting to it.
			if (mProgressiveDownloader != null) {
				mProgressiveDownloader.cancel();
				mProgressiveDownloader = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	protected void getInterstitialAds() {
		try {
			if (mAdvertInterface != null) {
				// Called at the start of each updateAdapter, so the advert list is refreshed every
				// time the groups are rebound.
				ReaderAdvert[] adverts = mAdvertInterface.getAdverts();

				if (adverts != null && adverts.length > 0) {
					mAdverts = adverts;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_reader_internals;
	}

	/**
	 * Receives every zoom change from the pages; does nothing here.
	 */
	protected void scaleUpdated(double zoom, Boolean zoomIn, boolean isDoubleTapAction) {
		// Child class should potentially override?
	}

	/**
	 * Called before jumpToPage on each thumbnail click; does nothing here.
	 */
	protected void clickedThumbnail(int page, int parentPage) {
		// Override if required from child classes
	}
}
