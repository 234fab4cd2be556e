/*
 * Runs the edition reader: it fetches an edition's page feed, parses it into pageGroups and hands
 * those groups to a ViewPager adapter for the pages and a RecyclerView adapter for the thumbnail
 * strip. onActivityCreated applies saved state and launch arguments and starts
 * downloadEditionPages. The parse callback then rebuilds the adapters, jumps to the stored page,
 * starts or follows a download, loads the custom menu and tracks the open. horizontalPageNumber,
 * pageGroups and isDoublePaged are read by the navigation, labelling and tracking methods. Page
 * changes pass through jumpToPage or the pager listener into savePageIndex and
 * triggerOnValueChangedEvents.
 */
package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.LocalImageCache;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.HorizontalAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailGroupAdapter;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.downloads.InfinityEditionDownloader;
import com.sollario.infinity.reader.downloads.InfinityProgressiveDownloader;
import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.CustomSectionJumpMenuItem;
import com.sollario.infinity.reader.objectified.ParcelableEdition;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.parser.MenuParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.VisibilityStateAwareRelativeLayout;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pdftron.PDF.PDFNet;

/**
 * Methods that wrap their body in try/catch only print the exception, so a failure skips the rest
 * of that method and never reaches the caller.
 */
public class ReaderFragment extends BasicFragment {

	public static final String TAG = "ReaderFragment";

	/**
	 * horizontalPageNumber is the index of the current ViewPager item, which is a spread rather
	 * than a single page in landscape double paging; verticalPageNumber is the last position
	 * reported through verticalPageChangeListener.
	 */
	public int horizontalPageNumber = 0, verticalPageNumber = 0;
	protected RecyclerView thumbnails;

	/**
	 * Hex colour string used to tint the progress bars, highlight thumbnails and theme search;
	 * Color.parseColor rejects malformed values, and setupViews ignores that failure.
	 */
	public String foregroundColour = "#0099ff";

	protected ViewPager viewPager;
	/**
	 * The vertical listener is handed to every pager adapter built by getPagerAdapter; the
	 * horizontal one is attached to viewPager and is also called directly by updateAdapter.
	 */
	protected ViewPager.OnPageChangeListener verticalPageChangeListener, horizontalPageChangeListener;
	protected View.OnClickListener pageClickListener;
	/**
	 * downloadUrl is shared by the edition feed and the reader menu request; downloadReaderMenu
	 * overwrites it, so later parse reports use whichever URL was set last.
	 */
	protected String editionGuid, publicationGuid, downloadUrl;
	/**
	 * isDoublePaged is only a request: every layout decision also checks that the current
	 * orientation is landscape. isProgressive marks that checkProgressiveDownload found no local
	 * copy while a network was available.
	 */
	public boolean isDoublePaged = false, isProgressive = false;
	/**
	 * Set only after the first successful feed parse; until then the horizontal listener ignores
	 * page changes, and setupViews may still start the feed download.
	 */
	protected boolean isLoaded = false;

	/**
	 * Replaced by updateAdapter on every regroup, so page fragments are looked up through its
	 * registeredFragments instead of being kept here.
	 */
	protected HorizontalAdapter pageAdapter;
	/**
	 * Created once in setupViews; updateAdapter pushes the current groups, reading direction and
	 * sections into it.
	 */
	public ThumbnailGroupAdapter thumbnailGroupAdapter;
	/**
	 * Local edition store that a finished full download writes the edition record and its progress
	 * into.
	 */
	protected PS_EditionDataSource dataSource;
	public PS_Edition edition;

	public ProgressBar progressBar, loadingSpinner;
	/**
	 * Outer list: one entry per ViewPager item. Middle list: the page columns shown in that item,
	 * one or two in a landscape spread. Inner list: the ReaderPage entries of a column, addressed
	 * by the position passed to moveTo.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;

	/**
	 * Receives the current page index as a string under the key "pageNumber", about 100 ms after
	 * each page change.
	 */
	public Listeners.ValueChangeListener pageChangeListener;
	/**
	 * Cleared on every page change and set once trackPageLoaded runs, so analytics fire once per
	 * page; onConfigurationChanged sets it so the regroup after rotation is not tracked.
	 */
	public boolean alreadyNotified = false;

	/**
	 * Listener which will be notified when a thumbnail is clicked
	 */
	protected com.sollario.infinity.reader.Listeners.ThumbClickListener thumbClickListener;
	/**
	 * Internal download listener; it filters events to the edition shown and relays them to
	 * containerEditionListener.
	 */
	protected Listeners.EditionChangeListener editionChangeListener;
	/**
	 * Optional outer listener that receives the same filtered progress, start and finish events.
	 */
	public Listeners.EditionChangeListener containerEditionListener;
	/**
	 * Called after the fragment's own page-tap handling; each call also flips isMenuBarHidden.
	 */
	public View.OnClickListener publicPageClickListener;
	/**
	 * Must be set before updateAdapter runs while buildFlag_reader_allowHideMenu is on, because it
	 * is called there without a null check.
	 */
	public Listeners.MenuHiderCallback menuHiderCallback;
	public com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;
	/**
	 * Null until the menu feed returns a non-empty list; while null the popup uses the built-in
	 * reader_main menu, otherwise each item's menu id is its index in this list.
	 */
	protected ArrayList<CustomMenuItem> customMenuItems;
	/**
	 * Extra analytics values from the launch bundle, converted and merged into the payloads built
	 * by getOmnitureParams and trackEditionOpen.
	 */
	protected HashMap<String, String> mOmnitureParams;
	/**
	 * Opened once per instance in onActivityCreated and used for the per-edition page bookmark.
	 */
	protected  SharedPreferences mSharedPreferences;

	/**
	 * Entries of the form name:offset from the parsed feed, where offset is the number of pages
	 * before that section; getMySection shows a worked example.
	 */
	protected String[] sections;

	/**
	 * Label of the last page sent to analytics; trackPageLoaded skips a page whose label matches
	 * it.
	 */
	protected String lastPage = "";

	/**
	 * Cached reference; downloadEdition fetches it again from the application before use.
	 */
	protected InfinityDownloadManager downloadManager;

	protected int lastOrientation;
	/**
	 * Set from the parsed feed. When true pageGroups is stored reversed, so the last index holds
	 * the first page and labels are computed from the mirrored index.
	 */
	public boolean isRightToLeft = false;
	protected boolean hasTrackedEdition = false;

	/**
	 * The request in flight. After a parse its outcome is reported once and the field is nulled,
	 * which lets the menu request reuse it.
	 */
	protected PS_HttpRetrieverV25 downloader;
	/**
	 * useSections switches page labels and counts to section-relative numbers.
	 * alreadyShownThumbnails, once true, stops updateAdapter from showing the thumbnail strip
	 * again.
	 */
	protected boolean useSections = false, alreadyShownThumbnails = false;
	/**
	 * Selects the archive label when building CoreMetrics page ids.
	 */
	public boolean isFromArchive = false;

	/**
	 * Thumbnail strip container; when fading is enabled its timer hides it after a timeout, and
	 * touches on the strip pause and restart that timer.
	 */
	protected VisibilityStateAwareRelativeLayout thumbnailsContainer;
	/**
	 * Fetches pages in the background for an edition with no local copy; cancelled when another
	 * edition opens, when a full download starts and in onDestroy.
	 */
	public InfinityProgressiveDownloader progressiveDownloader;

	/**
	 * Menu bar state toggled by page taps, kept so updateAdapter can reapply it after regrouping.
	 */
	private boolean isMenuBarHidden = false, isFading = false;
	/**
	 * title:pageNumber entries for each jumpToSection menu item, filled only when useSections is
	 * on.
	 */
	public ArrayList<String> sectionTitles;

	/**
	 * Number of pages a logged-out reader may open, or -1 for no limit; past it jumpToPage and the
	 * pager listener open the subscription screen.
	 */
	protected int pageLimit = -1;

	/**
	 * Inflates the layout and wires the thumbnail strip; any failure returns a null view and
	 * leaves the remaining view fields unset.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = null;

		try {
 			// Inflate the layout for this fragment
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_reader, container, false);

			// Setup the ViewPager to handle paging
			viewPager = (ViewPager) rootView.findViewById(R.id.readerFragment_pager);

			progressBar = (ProgressBar) rootView.findViewById(R.id.readerFragment_progressBar);
			loadingSpinner = (ProgressBar) rootView.findViewById(R.id.readerFragment_loadingSpinner);
			
			thumbnailsContainer = (VisibilityStateAwareRelativeLayout) rootView.findViewById(R.id.readerFragment_thumbnailsContainer);
			
			// The strip only auto-hides when this build flag is set.
			thumbnailsContainer.setCanFade(getResources().getBoolean(R.bool.buildFlag_reader_hideThumbnailsAfterTimeout));
			
			thumbnails = (RecyclerView) thumbnailsContainer.findViewById(R.id.readerFragment_thumbnails);
			
			// Returning false leaves scrolling to the RecyclerView; any gesture in progress stops
			// the hide timer and lifting the finger restarts it, so the strip stays up while it is
			// being scrolled.
			thumbnails.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_UP:
						thumbnailsContainer.startTimer();
						break;
					default:
						thumbnailsContainer.stopTimer();
						break;
					}
					return false;
				}
				
			});
			
			// The close button stops the hide timer before hiding the strip.
			TextView thumbnailCloseButton = (TextView) thumbnailsContainer.findViewById(R.id.readerFragment_thumbnails_close);
			thumbnailCloseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						thumbnailsContainer.stopTimer();
						thumbnailsContainer.setVisibility(View.INVISIBLE);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				
			});

			// The close button stays hidden unless the build flag shows it.
			if(getResources().getBoolean(R.bool.buildFlag_reader_showThumbnailCloseButton)) {
				thumbnailCloseButton.setVisibility(View.VISIBLE);
			}

			// Creation in landscape starts in double-paged mode; in portrait the field keeps its
			// current value.
			lastOrientation = getResources().getConfiguration().orientation;

			if(lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				isDoublePaged = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			rootView = null;
		}

		return rootView;
	}

	/**
	 * Saves the state that onActivityCreated reads back when the fragment is recreated; the index
	 * is stored under the key "pageNumber".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			outState.putString("publicationGuid", publicationGuid);
			outState.putString("editionGuid", editionGuid);
			outState.putBoolean("isDoublePaged", isDoublePaged);
			outState.putInt("pageNumber", horizontalPageNumber);
			outState.putString("foregroundColour", foregroundColour);
			outState.putBoolean("alreadyShownThumbnails", alreadyShownThumbnails);

			super.onSaveInstanceState(outState);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Restores state, wires listeners, applies launch arguments and builds the views. setupViews
	 * sits outside the try, so the adapters are still created if an earlier step throws.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);

			// Read here so page labels built during the first load already honour the section
			// setting.
			useSections = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);

			// Saved state replaces the defaults; the launch bundle applied further down can
			// override the guid and the index again.
			if (savedInstanceState != null) {
				editionGuid = savedInstanceState.getString("editionGuid");
				publicationGuid = savedInstanceState.getString("publicationGuid");
				isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
				horizontalPageNumber = savedInstanceState.getInt("pageNumber");
				foregroundColour = savedInstanceState.getString("foregroundColour");
			}

			// The bookmark is read only when the build flag enables it; its key joins
			// "HorizontalPage" with editionGuid as it stands at this point.
			if(mSharedPreferences == null){
				mSharedPreferences = getActivity().getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE);
				if(mSharedPreferences.contains("HorizontalPage"+editionGuid) && getResources().getBoolean(R.bool.buildFlag_bookmarkReaderPages)){
					horizontalPageNumber = mSharedPreferences.getInt("HorizontalPage"+editionGuid, 0);
				}
			}

			// Initialises the PDF library once the activity exists and before setupViews builds
			// the page adapters.
			PDFNet.initialize(getActivity(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");

			// Thumbnail groups count spreads in landscape double paging; doubling here undoes the
			// halving in jumpToPage, e.g. group 3 becomes 6, and 6/2 selects spread 3 again.
			thumbClickListener = new com.sollario.infinity.reader.Listeners.ThumbClickListener() {

				@Override
				public void pageClicked(int position, int pageGroup) {
					try {
						if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							ReaderFragment.this.jumpToPage(position, pageGroup*2);
						} else {
							ReaderFragment.this.jumpToPage(position, pageGroup);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

			};

			// Page taps toggle the thumbnail strip unless taps are configured to show the menu,
			// and are then always forwarded to publicPageClickListener.
			pageClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						
						boolean allowPageClicks = getResources().getBoolean(R.bool.buildFlag_reader_clickShowsMenu);
						
						if(!allowPageClicks) {
							// When the strip is made visible, a one-shot layout listener waits
							// until it has a real height, removes itself and clears
							// alreadyShownThumbnails.
							if(thumbnailsContainer.getVisibility() != View.VISIBLE) {
								thumbnailsContainer.setVisibility(View.VISIBLE);
								thumbnailsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

									@SuppressLint("NewApi")
									@Override
									public void onGlobalLayout() {
										try {
											int height = thumbnailsContainer.getHeight();
											if(height > 0) {
												// The removal method was renamed in API 16; older
												// releases only have removeGlobalOnLayoutListener.
												if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
													thumbnailsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
												} else {
													thumbnailsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
												}
												
												alreadyShownThumbnails = false;
											}
										} catch(Exception ex) {
											ex.printStackTrace();
										}
									}

								});
								
							} else {
								// Hiding the strip by tap records that the reader dismissed it, so
								// updateAdapter keeps it hidden on later regroups.
								thumbnailsContainer.setVisibility(View.INVISIBLE);
								alreadyShownThumbnails = true;
							}
						}
						
						if(publicPageClickListener != null) {
							publicPageClickListener.onClick(v);
							// Each forwarded tap flips the stored state that updateAdapter replays
							// through menuHiderCallback.
							isMenuBarHidden = isMenuBarHidden ? false : true;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

			};

			// Vertical moves refresh thumbnail selection and page events only when the position
			// really changes; clearing alreadyNotified lets the new position be tracked.
			verticalPageChangeListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int arg0) {
					try {
						if(verticalPageNumber != arg0) {
							alreadyNotified = false;
							verticalPageNumber = arg0;
							updateThumbnails(arg0);

							triggerOnValueChangedEvents();
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

			};

			// Handles every horizontal page change, including the direct call made by
			// updateAdapter.
			horizontalPageChangeListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int arg0) {
					try {
						// Selection is updated even before the edition is loaded, so the strip
						// highlights the current group.
						thumbnailGroupAdapter.selectedGroup = arg0;
						thumbnailGroupAdapter.notifyDataSetChanged();

						// Only moves to an adjacent group scroll the strip smoothly; longer jumps
						// leave the strip where it is.
						if(Math.abs(arg0-horizontalPageNumber) <= 1) {
							thumbnails.smoothScrollToPosition(arg0);
						}

						// Changes before isLoaded, or to the same index, are ignored, so the first
						// positioning after a parse does not count as a page turn.
						if(isLoaded && horizontalPageNumber != arg0) {
							alreadyNotified = false;

							horizontalPageNumber = arg0;

							// Logged-out readers with a limit are sent back to the last allowed
							// page and shown the subscription screen.
							if(pageLimit != -1 && !application.isLoggedIn()){
								Log.i("Jordan","Arg0: " + arg0);
								// Here arg0 counts spreads. With pageLimit 5: doubledPageAmt 2 and
								// changeInt 1, so spread 3 or later jumps to page 3; with
								// pageLimit 4: doubledPageAmt 1, changeInt 2 and finalAmt 1, so
								// spread 3 or later also jumps to page 3.
								if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									int doubledPageAmt = (pageLimit-1)/2;
									int changeInt = pageLimit%2 == 0 ? 2 : 1;
									if(arg0 >= doubledPageAmt+changeInt) {
										int finalAmt = pageLimit%2 != 0 ? 2 : 1;
										jumpToPage(pageLimit - finalAmt, pageLimit - finalAmt);
										((InfinityReaderActivity)getActivity()).openSubs(editionGuid);
										return;
									}
								}

								// Single-page check: with pageLimit 3, index 3 or beyond jumps
								// back to index 2.
								if(arg0 > pageLimit-1) {
									jumpToPage(pageLimit-1, pageLimit-1);
									((InfinityReaderActivity)getActivity()).openSubs(editionGuid);
									return;
								}

							}
							// The index is saved and the page reported only after the limit checks
							// pass.
							savePageIndex();
							triggerOnValueChangedEvents();
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

			};
			// setOnPageChangeListener holds a single listener, replacing any earlier one.
			viewPager.setOnPageChangeListener(horizontalPageChangeListener);
			
			// Download events arrive for any edition the manager handles; each handler here acts
			// only when the guid matches the edition shown now.
			editionChangeListener = new Listeners.EditionChangeListener() {

				@Override
				public void resumeDownload(String editionGuid) {
				}

				@Override
				public void progressUpdate(String editionGuid, int progress) {
					try {
						
						if(editionGuid.equals(ReaderFragment.this.editionGuid)) {
							// The bar starts indeterminate and switches to a determinate value at
							// the first progress report.
							if(progressBar.isIndeterminate()) {
								progressBar.setIndeterminate(false);
							}
							
							progressBar.setProgress(progress);
							
							if(containerEditionListener != null) {
								containerEditionListener.progressUpdate(editionGuid, progress);
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void pauseDownload(String editionGuid) {
				}

				@Override
				public void downloadStarted(String editionGuid) {
					try {
						
						if(editionGuid.equals(ReaderFragment.this.editionGuid)) {
							progressBar.setVisibility(View.VISIBLE);
							
							if(containerEditionListener != null) {
								containerEditionListener.downloadStarted(editionGuid);
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void downloadFinished(final String editionGuid) {
					
					try {
						if(editionGuid.equals(ReaderFragment.this.editionGuid)) {
							// The thumbnail is cached first; recording the edition and the
							// remaining steps run in its callback.
							InfinityEditionDownloader.cacheThumbnail(editionGuid, new Listeners.CallbackListener() {

								@Override
								public Object doCallback(Object...params) {
									isProgressive = false;
									
									progressBar.setVisibility(View.GONE);
									// Records the edition in the local store, with the page count
									// parsed from edition.pages (0 when empty) and the date used
									// as the name when the name is empty.
									dataSource.createEdition(ReaderFragment.this.edition.editionguid, ReaderFragment.this.edition.pubguid, StaticUtils.isNotEmptyOrNull(ReaderFragment.this.edition.pages) ? Integer.parseInt(ReaderFragment.this.edition.pages) : 0, TextUtils.isEmpty(ReaderFragment.this.edition.name) ? ReaderFragment.this.edition.date : ReaderFragment.this.edition.name, ReaderFragment.this.edition.date, ReaderFragment.this.edition.pubName);
									dataSource.setDownloadProgress(ReaderFragment.this.edition.editionguid, 100);
									dataSource.notifyDownloadFinished(ReaderFragment.this.edition.editionguid);
									if(downloadManager != null){
										if(isProgressive){
											downloadManager.downloadFinished(ReaderFragment.this.editionGuid);
										}
										// Once finished, the fragment stops listening to the
										// manager.
										if(downloadManager.downloadChangeListeners != null){
											downloadManager.downloadChangeListeners.remove(editionChangeListener);
										}
									}

									application.editionDownloadComplete(edition.name);
									if(containerEditionListener != null) {
										containerEditionListener.downloadFinished(editionGuid);
									}
									
									return null;
								}
								
							});
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void deletePage(String page) {
				}

				@Override
				public void deleteEdition(String editionGuid) {
				}

				@Override
				public void cancelDownload(String editionGuid) {
				}

			};

			// The data source comes from the download manager, the same store
			// checkProgressiveDownload queries for a local copy.
			downloadManager = (InfinityDownloadManager) application.getDownloadManager();
			dataSource = downloadManager.getEditionDataSource();

			// Check to see if there is any arguments, if so, update the values from the bundle
			if (getArguments() != null) {
				// Launch values sit under the nested "readerBundle" key; without it the fragment
				// relies on saved state alone.
				Bundle args = getArguments().getBundle("readerBundle");
				if (args != null) {
					updateReader(args);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Initialise all views
		setupViews();
	}

	/**
	 * Chooses how download progress is shown after a parse. With no local record and a network,
	 * pages are fetched progressively into files/pdfs/<publication>/<edition>/, the folder the
	 * thumbnail adapter reads. With a record in any state other than 4 and a network, the
	 * manager's download is followed instead. Otherwise the progress bar is hidden.
	 */
	protected void checkProgressiveDownload() {
		try {
			final InfinityDownloadManager downloadManager = (InfinityDownloadManager) application.getDownloadManager();
			final PS_EditionModel _edition = downloadManager.getEditionDataSource().getEdition(ReaderFragment.this.editionGuid);

			if(_edition == null && application.isNetworkAvailable()) {
				// A progressive download needs the parsed groups; with none the bar is simply
				// hidden.
				if(pageGroups != null && pageGroups.size() > 0) {
					progressiveDownloader = new InfinityProgressiveDownloader();
					progressiveDownloader.edition = edition;
					progressiveDownloader.context = application;
					progressiveDownloader.folderPath = application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
					progressiveDownloader.pageGroups = pageGroups;
					progressiveDownloader.editionChangeListener = editionChangeListener;
					progressiveDownloader.downloadPages();
				} else {
					progressBar.setVisibility(View.GONE);	
				}
				this.isProgressive = true;
			} else {
				if(_edition != null && (_edition != null && _edition.download_state != 4) && application.isNetworkAvailable()) {
					// The contains check means repeated parses register the listener only once.
					if(!downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
						downloadManager.downloadChangeListeners.add(editionChangeListener);
					}
				} else {
					progressBar.setVisibility(View.GONE);	
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reports the page to pageChangeListener and fires page analytics at most once per page;
	 * nothing happens while no listener is attached.
	 */
	public void triggerOnValueChangedEvents() {
		try {
			if(pageChangeListener != null) {
				
				if(getView() != null) {
					// The value is read when the delayed runnable runs, 100 ms later, not at the
					// time of the call.
					getView().postDelayed(new Runnable() {
	
						@Override
						public void run() {
							try {
								// Right-to-left groups are reversed, so the index is mirrored:
								// with 10 groups, index 9 is reported as 1. Left-to-right reports
								// the raw zero-based index.
								String pgNumber = Integer.toString(isRightToLeft ? pageGroups.size()-horizontalPageNumber : horizontalPageNumber);
	
								pageChangeListener.valueChanged("pageNumber", pgNumber);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
	
					}, 100);
				}

				if(!alreadyNotified) {
					// Track page load
					trackPageLoaded();

					alreadyNotified = true;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends one page view per new page label. The first tracking config that defines a PageLoaded
	 * event ends the search, and Google Analytics fires only if that config names it. Omniture
	 * then takes precedence over CoreMetrics, and lastPage is updated whether or not anything was
	 * sent.
	 */
	protected void trackPageLoaded() {
		try {
			// Resources and the activity are needed below, so a detached fragment tracks nothing.
			if(!isAdded()) return;
			
			String currentPage = getPageNumber();

			if(currentPage != null && application != null && !lastPage.equals(currentPage)) {
				ArrayList<TrackingConfig> views = application.trackingConfigs;

				// First check if we're tracking third party views

				if(views != null && views.size() > 0) {
					Bundle params = new Bundle();
					params.putString("PUBLICATIONNAME", edition.pubName);
					params.putString("PUBLICATIONGUID", edition.pubguid);
					params.putString("EDITIONGUID", edition.editionguid);
					params.putString("EDITIONNAME", edition.name);
					params.putString("PAGENUMBER", currentPage);

					TrackingEvent eventToTrack = null;

					for(TrackingConfig config : views) {
						if(config.events != null) {
							eventToTrack = config.events.get("PageLoaded");

							if(eventToTrack != null) {
								if(config.provider.equals("Google Analytics")) {
									// setup the view screen
									String category = "Reader - " + edition.name + " - " + currentPage.split(" ")[0];
									TrackingMinion.setScreenName(category);

									// track the custom event
									TrackingMinion.trackSpecialOnGA(eventToTrack, params);

									// Set it so we track a page session
									TrackingMinion.trackPageSession(getActivity(), category);
								}

								// Stops at the first config that defines the event, whatever
								// provider it names.
								break;
							}
						}
					}
				}

				// Omniture and CoreMetrics are exclusive: CoreMetrics runs only when Omniture is
				// not fully configured.
				if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
					HashMap<String, Object> omnitureParams = getOmnitureParams();

					if(omnitureParams != null) {
						application.mOmnitureHandler.triggerEvent(getActivity(), "editionPageView", omnitureParams);
					}
				} else {
					if(application.enableCoreMetricsTracking) {
						trackCoreMetrics();
					}
				}

				lastPage = currentPage;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the event payload from generateEditionOmniture, replaces the edition entry with a
	 * ParcelableEdition copy of its fields and merges the converted launch extras. Returns null
	 * when Omniture is not configured or a step throws.
	 */
	protected HashMap<String, Object> getOmnitureParams() {
		try {
			HashMap<String, Object> params = generateEditionOmniture(getPageNumber());

			if(params != null) {
				ParcelableEdition parceledEdition = new ParcelableEdition();
				parceledEdition.date = edition.date;
				parceledEdition.editionguid = edition.editionguid;
				parceledEdition.lastmodified = edition.lastmodified;
				parceledEdition.name = edition.name;
				parceledEdition.pages = edition.pages;
				parceledEdition.pubguid = edition.pubguid;
				parceledEdition.pubName = edition.pubName;
				parceledEdition.url = edition.url;

				// Overwrites the PS_Edition entry that generateEditionOmniture stored under the
				// same key.
				params.put("edition", parceledEdition);

				if(mOmnitureParams != null && mOmnitureParams.size() > 0) {
					HashMap<String, Object> convertedParams = application.mOmnitureHandler.convertParams(mOmnitureParams);

					if(convertedParams != null) {
						params.putAll(convertedParams);
					}
				}

				Collection<Object> values = params.values();

				if(values != null && values.size() > 0) {
					// Any value equal to "reader" is replaced by the page name, except the
					// pageName entry itself; put on an existing key is not a structural change, so
					// it does not break the ongoing iteration.
					for(Map.Entry<String, Object> entry : params.entrySet()) {
						String key = entry.getKey();
						Object val = entry.getValue();

						if("reader".equals(val) && !key.equals("pageName")) {
							params.put(key, params.get("pageName"));
						}
					}
				}

				return params;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null unless Omniture is enabled and configured. Sets the activity's
	 * omniture_pageName from the editionPageName custom type or from appName-Digital Edition
	 * Reader-<edition>-Page<label>, resolves % placeholders, and returns edition, currentPage,
	 * pageName and, when they apply, pageContentType and beyondFirstPage.
	 */
	protected HashMap<String, Object> generateEditionOmniture(String currentPage) {
		try {
			if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				HashMap<String, Object> params = new HashMap<>();

				BasicActivity activity = (BasicActivity) getActivity();

				HashMap<String, String> types = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;

				// With no custom types the activity keeps whatever page name it already had.
				if(types != null && types.size() > 0) {
					Object pageNameValue = types.get("editionPageName");

					// A missing or non-string editionPageName falls back to the generated name.
					if(pageNameValue instanceof String) {
						activity.omniture_pageName = (String) pageNameValue;
					} else {
						String appName = application.getName();
						activity.omniture_pageName = appName+"-Digital Edition Reader-"+edition.name+"-Page"+currentPage;
					}

					// pageContentType
					Object pageContentType = types.get("editionPageType");

					if(pageContentType instanceof String) {
						params.put("pageContentType", pageContentType);
					}
				}

				params.put("edition", edition);
				// currentPage is read afresh from getPageNumber rather than taken from the
				// argument.
				params.put("currentPage", getPageNumber());

				// Quick check to see if this page is beyond the first one, if so we pass that info through to the handler so
				//  it can take appropriate action

				if(!currentPage.equals("1")) {
					params.put("beyondFirstPage", true);
				}

				// Placeholders are resolved only when the name contains a percent sign, and the
				// resolver sees the params gathered so far.
				if(!TextUtils.isEmpty(activity.omniture_pageName)) {
					if(activity.omniture_pageName.contains("%")) {
						activity.omniture_pageName = application.mOmnitureHandler.parsePlaceholders(activity.omniture_pageName, params, edition);
					}

					params.put("pageName", activity.omniture_pageName);
				}

				return params;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Fires a CoreMetrics page view on a background thread. The page id is siteId|label with
	 * %%editionName%% and %%pageNumber%% filled in, upper-cased and URI-encoded; the category
	 * depends on InfinityApplication.isGoogle.
	 */
	@Override
	protected void trackCoreMetrics() {
		try {
			new Thread() {
				
				@Override
				public void run() {
					try {
						// The thread can run after the fragment detaches, and getString needs an
						// attached fragment.
						if(ReaderFragment.this.isAdded()) {
							TaggingRequest tr = TaggingHttpClient.getInstance().createRequest(getActivity());
							
							String pageIdArg = application.coreMetrics_siteId+"|";
							
							if(isFromArchive) {
								pageIdArg += getString(R.string.cm_paperFromArchive_label);
							} else {
								pageIdArg += getString(R.string.cm_paper_label);	
							}
							
							pageIdArg = pageIdArg.replace("%%editionName%%", edition.name);
							pageIdArg = pageIdArg.replace("%%pageNumber%%", getPageNumber());
							
							pageIdArg = Uri.encode(pageIdArg.toUpperCase());
							
							String categoryArg = InfinityApplication.isGoogle == true ? getString(R.string.cm_paperCategoryGoogle) : getString(R.string.cm_paperCategoryKindle);
							categoryArg = Uri.encode(categoryArg.toUpperCase());
							
							tr.firePageview(pageIdArg, categoryArg, application.coreMetrics_userId);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Always returns null here, so updateThumbnails stops at its null check unless a subclass
	 * overrides this.
	 */
	protected View getViewForPosition(RecyclerView view, int position) {
		return null;
	}

	/**
	 * Regroups every page column for the current orientation and restores the position. Columns
	 * are flattened, then in portrait each becomes its own group; in landscape double paging the
	 * first stands alone and the rest pair up, e.g. seven columns give [0],[1,2],[3,4],[5,6]. The
	 * stored index is in single pages, so jumpToPage turns index 5 into spread 3.
	 */
	public void setDoublePaged(boolean done) {
		try {
			// Switch reader mode to double paged
			isDoublePaged = done;
			// Get all pages available
			if(pageGroups != null) {

				String key = publicationGuid + "." + editionGuid;

				// pageIndex holds the last single-page index savePageIndex stored for this
				// edition.
				if(application.pageIndex.containsKey(key)) {
					horizontalPageNumber = application.pageIndex.get(key);
				}

				int currentPage = horizontalPageNumber;

				ArrayList<ArrayList<ArrayList<ReaderPage>>> newGroups = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
				ArrayList<ArrayList<ReaderPage>> workingPageArray = new ArrayList<>();

				// Flattening first lets the same pass go from spreads to single pages and back.
				for (ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
					for (ArrayList<ReaderPage> arr : group) {
						workingPageArray.add(arr);
					}
				}

				workingPageArray.trimToSize();

				int currentItem = 0, totalItems = workingPageArray.size();

				ArrayList<ArrayList<ReaderPage>> newGroup = new ArrayList<>();

				for (ArrayList<ReaderPage> group : workingPageArray) {
					newGroup.add(group);

					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						newGroup.trimToSize();
						newGroups.add(newGroup);

						newGroup = new ArrayList<>();
					} else {
						// Closing the group after each even index leaves the cover alone and pairs
						// each odd index with the next even one; the last column always closes its
						// group.
						if (isDoublePaged && currentItem < totalItems - 1) {
							if (currentItem % 2 == 0) {
								newGroup.trimToSize();
								newGroups.add(newGroup);

								newGroup = new ArrayList<>();
							}
						} else {
							newGroup.trimToSize();
							newGroups.add(newGroup);

							newGroup = new ArrayList<>();
						}
					}

					// Reverse the page group if this is a right-to-left reading edition
					if(isRightToLeft) {
						Collections.reverse(newGroup);
					}

					currentItem++;
				}

				newGroups.trimToSize();

				pageGroups = newGroups;

				// Adapters are rebuilt before the jump so the new item count is in place.
				updateAdapter();

				jumpToPage(0, currentPage);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates both adapters, starts the feed download when an edition is set and not yet loaded,
	 * and tints the progress bars.
	 */
	protected void setupViews() {
		try {
			// Initialises the pager adapter
			pageAdapter = getPagerAdapter();
			viewPager.setAdapter(pageAdapter);

			// Initialise the thumbnail adapter
			thumbnailGroupAdapter = getThumbsAdapter();
			thumbnails.setAdapter(thumbnailGroupAdapter);
			
			// Start downloading the specified edition
			if (editionGuid != null && !editionGuid.equals("") && !isLoaded) {
				downloadEditionPages(editionGuid);
			}

			// An unparseable colour throws IllegalArgumentException, which leaves the bars
			// untinted.
			try {
				if (foregroundColour != null) {
					int color = Color.parseColor(foregroundColour);
					progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				}
			} catch (IllegalArgumentException ex) {}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Configures the thumbnail adapter with the highlight colour, click listener and reading
	 * direction; images are read from files/pdfs/<publication>/<edition>/, the folder progressive
	 * downloads write to. Returns null if setup throws.
	 */
	private ThumbnailGroupAdapter getThumbsAdapter() {
		ThumbnailGroupAdapter adapter = null;

		try {
			adapter = new ThumbnailGroupAdapter();
			adapter.highlightColour = foregroundColour;
			adapter.pageClickListener = thumbClickListener;
			adapter.rightToLeftReader = isRightToLeft;
			adapter.mLocalImageLoader = new ImageLoader(Volley.newRequestQueue(getActivity().getApplicationContext()), new LocalImageCache());
			adapter.rootDir = getActivity().getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
			adapter.usePageNumsFromPageGroups = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);
		} catch (Exception ex) {
			ex.printStackTrace();
			adapter = null;
		}

		return adapter;
	}

	/**
	 * Builds a fresh pager adapter wired to the page tap, arrow and vertical listeners;
	 * updateAdapter calls this on every rebuild. Returns null if setup throws.
	 */
	protected HorizontalAdapter getPagerAdapter() {
		HorizontalAdapter adapter = null;

		try {
			adapter = new HorizontalAdapter(getChildFragmentManager());
			adapter.pageClickListener = pageClickListener;
			adapter.goLeftListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ReaderFragment.this.moveLeft();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			adapter.goRightListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ReaderFragment.this.moveRight();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			adapter.goUpListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ReaderFragment.this.moveUp();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			adapter.goDownListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ReaderFragment.this.moveDown();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			adapter.verticalPageChangeListener = verticalPageChangeListener;
		} catch (Exception ex) {
			ex.printStackTrace();
			adapter = null;
		}

		return adapter;
	}

	/**
	 * Applies launch arguments: edition identity, start index, an optional page limit and Omniture
	 * extras, then rebuilds the edition object and, when attached, downloads its page feed.
	 */
	public void updateReader(Bundle args) {
		if (args != null) {
			try {
				editionGuid = args.getString("EDITIONGUID");
				String pageCount = args.getString("pageCount");
				publicationGuid = args.getString("PUBLICATIONGUID");
				String editionName = args.getString("EDITIONNAME");

				String publicationName = args.getString("PUBLICATIONNAME");
				String date = args.getString("editionDate");
				horizontalPageNumber = args.getInt("PAGENUMBER");
				boolean isLoggedIn  = args.getBoolean("loggedIn");

				// The limit is applied only for logged-out readers; a non-numeric value throws and
				// the rest of this method is skipped.
				if(args.containsKey("pageLimit") && !isLoggedIn){
					pageLimit = Integer.parseInt(args.getString("pageLimit"));
				}

				Serializable _params = args.getSerializable("omnitureParams");

				// Only a HashMap is accepted; any other serialized type is ignored.
				if(_params instanceof HashMap) {
					mOmnitureParams = (HashMap<String, String>) _params;
				}

				createEditionObject(editionGuid, pageLimit+"", publicationGuid, editionName, publicationName, date);

				hasTrackedEdition = false;

				if(isAdded()) {
					downloadEditionPages(editionGuid);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the edition object with a new one built from these fields; fields not set here,
	 * such as url and lastmodified, stay unset.
	 */
	protected void createEditionObject(String editionGuid, String pageCount, String pubGuid, String editionName, String publicationName, String date) {
		edition = new PS_Edition();
		edition.editionguid = editionGuid;
		edition.pages = pageCount;
		edition.pubguid = pubGuid;
		edition.name = editionName;
		edition.pubName = publicationName;
		edition.date = date;
	}

	/**
	 * Requests the page feed for an edition: the URL template's {EGUID}, {VERSIONID}, {APPID} and
	 * {PLATFORMID} are filled in, the spinner is shown and a successful result goes to
	 * parseEditionPages.
	 */
	protected void downloadEditionPages(String editionGuid) {
		try {
			downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_editionPages).replace("{EGUID}", editionGuid);
			
			downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
			downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
			downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
			
			// The spinner stays up until a parse outcome or a no-cache failure hides it.
			if(loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE) loadingSpinner.setVisibility(View.VISIBLE);

			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String returnData, boolean fromCache) {
					parseEditionPages(returnData, fromCache);
				}

				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException exception) {
					try {
						// A failed download with no cached data only hides the spinner; other
						// failures are reported to the retriever and the field is cleared.
						if(exception.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
							hideLoadingSpinner();
						} else {
							if(ReaderFragment.this.downloader != null) {
								downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", false, true, false);
								downloader = null;
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

			};

			// With the force-cache flag and a stored copy of this URL, a retriever is built
			// directly for the feeds folder; otherwise the application supplies one, and the null
			// check covers the case where it returns none.
			boolean useVolleyDownload = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);

			if(useVolleyDownload && application.fileExists(downloadUrl)) {
				downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, listener);
			} else {
				downloader = application.getHttpRetriever(getActivity(), downloadUrl, listener);
			}

			if(downloader != null) {
				downloader.execute();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the feed with EditionParser; on success its result array holds the page groups, the
	 * right-to-left flag and an optional section list. The success path rebuilds the adapters,
	 * positions the reader, sets up downloads, loads the menu and tracks the open, in that order.
	 */
	protected void parseEditionPages(String returnData, final boolean fromCache) {
		try {
			if(isAdded()) {
				EditionParser parser = new EditionParser();
				// The parser groups pages into spreads only when double paging applies in the
				// current orientation.
				parser.isDoublePaged = isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				parser.listener = new com.sollario.infinity.reader.Listeners.EditionParserListener() {

					@Override
					public void editionParsed(Object[] returnData) {
						try {
							if (returnData != null) {
								
								alreadyShownThumbnails = false;
								
								// Element 1 is the reading direction; element 2, when present, is
								// split on | into name:offset section entries.
								ReaderFragment.this.isRightToLeft = (Boolean) returnData[1];

								String _sections = null;
								
								if(returnData[2] != null) {
									_sections = (String) returnData[2];
								}

								if(_sections != null) {
									sections = _sections.split("\\|");
								}

								// Element 0 holds the groups; a null list ends handling here with
								// isLoaded still false.
								ArrayList<ArrayList<ArrayList<ReaderPage>>> pages = (ArrayList<ArrayList<ArrayList<ReaderPage>>>) returnData[0];

								if (pages != null) {
									
									// The feed result is reported before downloadReaderMenu reuses
									// the field below.
									if(downloader != null && isAdded()) {
										downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", fromCache);
										downloader = null;
									}
									
									// Update the pageGroups object with new pages
									ReaderFragment.this.pageGroups = pages;

									// Right-to-left editions are stored reversed, and the reader
									// then starts at the last index, which holds the first page.
									if (isRightToLeft) {
										Collections.reverse(pageGroups);
									}
									
									updateAdapter();

									String s = publicationGuid + "." + editionGuid;

									// For right-to-left editions this replaces any restored or
									// bookmarked index.
									if(isRightToLeft) {
										horizontalPageNumber = pageGroups.size()-1;
									}

									// isLoaded is still false here, so the pager listener does not
									// treat this positioning as a page turn; jumpToPage itself
									// saves the index and reports the page.
									jumpToPage(0, horizontalPageNumber);

									// Runs after pageGroups is set, since a progressive download
									// is started only with parsed groups.
									checkProgressiveDownload();

									isLoaded = true;
									hideLoadingSpinner();
									
									downloadReaderMenu();

									trackEditionOpen();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// Reports the bad feed and hides the spinner; the reader stays unloaded.
					@Override
					public void failed() {
						try {
							if(ReaderFragment.this.downloader != null && isAdded()) {
								downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", fromCache, true, false);
								downloader = null;
							}
							
							hideLoadingSpinner();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}

				};
				parser.execute(returnData);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			hideLoadingSpinner();
		}
	}
	
	/**
	 * Requests the custom reader menu for this edition; it fills {EDITION_GUID} and takes the
	 * platform from getTemplateApplicationPlatform instead of getApplicationPlatform. Results go
	 * to parseReaderMenu.
	 */
	protected void downloadReaderMenu() {
		try {
			if(isAdded()) {
				downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_customReaderMenu);
				
				downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
				downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
				downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());
				downloadUrl = downloadUrl.replace("{EDITION_GUID}", editionGuid);
				
				if(loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE) loadingSpinner.setVisibility(View.VISIBLE);
				
				PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
	
					@Override
					public void finished(String returnData, boolean fromCache) {
						parseReaderMenu(returnData, fromCache);
					}
	
					@Override
					public void cancelled() {
					}
	
					@Override
					public void failed(DownloaderException exception) {
						try {
							if(exception.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
								hideLoadingSpinner();
							} else {
								if(ReaderFragment.this.downloader != null && isAdded()) {
									downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", false, true, false);
									downloader = null;
								}
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
	
				};
	
				downloader = application.getHttpRetriever(getActivity(), downloadUrl, listener);
				
				if(downloader != null) {
					downloader.execute();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null parse result changes nothing and an empty list keeps any earlier menu. A non-empty
	 * list replaces customMenuItems and, with sections on, rebuilds sectionTitles. The spinner is
	 * hidden unless an exception is thrown.
	 */
	protected void parseReaderMenu(String data, boolean fromCache) {
		
		try {
			ArrayList<CustomMenuItem> menuItems = MenuParser.parseCustomMenu(data);
			
			if(menuItems != null) {
				
				if(downloader != null && isAdded()) {
					downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", fromCache);
					downloader = null;
				}
				
				if(menuItems.size() > 0) {
					customMenuItems = menuItems;
					
					if(useSections) {
						generateSectionTitles();
					}
				}
			}
			
			hideLoadingSpinner();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Views must be changed on the UI thread, so when this is called off the main looper the
	 * change is posted to the spinner instead.
	 */
	protected void hideLoadingSpinner() {
		try {
			if(isAdded() && loadingSpinner != null && loadingSpinner.getVisibility() != View.GONE) {
				if(Looper.getMainLooper().equals(Looper.myLooper())) {
					loadingSpinner.setVisibility(View.GONE);
				} else {
					loadingSpinner.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								loadingSpinner.setVisibility(View.GONE);
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
						
					});
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pushes pageGroups and the current mode into the thumbnail adapter, applies strip and menu
	 * bar visibility, builds a new pager adapter and replays onPageSelected so selection and
	 * limits match horizontalPageNumber. Does nothing while detached.
	 */
	protected void updateAdapter() {
		try {
			if(isAdded()) {
				
				thumbnailGroupAdapter.pageGroups = pageGroups;
				thumbnailGroupAdapter.isDoublePaged = (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
				thumbnailGroupAdapter.rightToLeftReader = isRightToLeft;
				thumbnailGroupAdapter.sections = sections;
				thumbnailGroupAdapter.notifyDataSetChanged();
				thumbnails.setAdapter(thumbnailGroupAdapter);
	
				boolean showThumbs = getResources().getBoolean(R.bool.buildFlag_reader_showPageThumbnailsInitially);
	
				// The strip is shown on load only when the flag asks for it, the reader has not
				// dismissed it and it is not in auto-hide mode; in every other case it is hidden.
				if (showThumbs && !alreadyShownThumbnails) {
					if (thumbnailsContainer.getVisibility() != View.VISIBLE && !getResources().getBoolean(R.bool.buildFlag_reader_hideThumbnailsAfterTimeout)) {
						thumbnailsContainer.setVisibility(View.VISIBLE);
					}
				} else {
					if (thumbnailsContainer.getVisibility() != View.INVISIBLE) {
						thumbnailsContainer.setVisibility(View.INVISIBLE);
					}
				}
	
				boolean allowHideMenu = getResources().getBoolean(R.bool.buildFlag_reader_allowHideMenu);
	
				if (allowHideMenu) {
					menuHiderCallback.callBack(isMenuBarHidden ? View.INVISIBLE : View.VISIBLE);
				}
	
				pageAdapter = getPagerAdapter();
				pageAdapter.pageGroups = pageGroups;
				pageAdapter.editionGuid = editionGuid;
				pageAdapter.publicationGuid = publicationGuid;
				pageAdapter.isDoublePaged = isDoublePaged;
				pageAdapter.orientation = getResources().getConfiguration().orientation;
	
				pageAdapter.notifyDataSetChanged();
				viewPager.setAdapter(pageAdapter);
				// Calling the listener directly syncs the thumbnail highlight and limit checks
				// with horizontalPageNumber after the adapter swap.
				horizontalPageChangeListener.onPageSelected(horizontalPageNumber);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Steps one item back, stopping at the first.
	 */
	public void moveLeft() {
		try {
			if (viewPager.getCurrentItem() > 0) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The bound lets a request go one past the last item; ViewPager clamps it to the last index.
	 */
	public void moveRight() {
		try {
			if (viewPager.getCurrentItem() < pageGroups.size()) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Delegates to the fragment registered for the current item; items of other types, or not yet
	 * created, are ignored.
	 */
	public void moveUp() {
		try {
			BasicFragment currentFragment = (BasicFragment) pageAdapter.registeredFragments.get(viewPager.getCurrentItem());

			if (currentFragment instanceof HorizontalFragment) {
				HorizontalFragment fragment = (HorizontalFragment) currentFragment;
				fragment.moveUp();
			} else if (currentFragment instanceof DPSFragment) {
				DPSFragment fragment = (DPSFragment) currentFragment;
				fragment.moveUp();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as moveUp, moving the other way.
	 */
	public void moveDown() {
		try {
			BasicFragment currentFragment = (BasicFragment) pageAdapter.registeredFragments.get(viewPager.getCurrentItem());

			if (currentFragment instanceof HorizontalFragment) {
				HorizontalFragment fragment = (HorizontalFragment) currentFragment;
				fragment.moveDown();
			} else if (currentFragment instanceof DPSFragment) {
				DPSFragment fragment = (DPSFragment) currentFragment;
				fragment.moveDown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves to column pageGroup (a single-page index) and row position within it, or opens the
	 * subscription screen for logged-out readers past pageLimit. In landscape double paging the
	 * index becomes a spread: odd values round up before halving, so 1→1, 2→1, 3→2, 4→2, matching
	 * the groups [0],[1,2],[3,4].
	 */
	public void jumpToPage(int position, int pageGroup) {
		try {
			if(pageLimit != -1 && (pageGroup >= pageLimit || position >= pageLimit) && !application.isLoggedIn()) {
				((InfinityReaderActivity) getActivity()).openSubs(editionGuid);
			} else {
				if (viewPager.getCurrentItem() != pageGroup) {
					if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if(pageGroup % 2 == 1) {
							pageGroup++;
						}
	
						pageGroup = pageGroup / 2;
					}
	
					// setCurrentItem notifies horizontalPageChangeListener, which updates
					// horizontalPageNumber once the edition is loaded.
					viewPager.setCurrentItem(pageGroup);
				}
	
				// The target fragment may not be registered yet, in which case no row move
				// happens.
				BasicFragment currentFragment = (BasicFragment) pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
	
				if (currentFragment instanceof HorizontalFragment) {
					HorizontalFragment fragment = (HorizontalFragment) currentFragment;
					fragment.moveTo(position);
				} else if (currentFragment instanceof DPSFragment) {
					DPSFragment fragment = (DPSFragment) currentFragment;
					fragment.moveTo(position);
				}
	
				// Saved and reported here as well, so direct jumps are recorded even before
				// isLoaded is set.
				savePageIndex();
	
				triggerOnValueChangedEvents();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the first ReaderPage whose pageNum label equals the argument and jumps to it; with no
	 * match the reader stays where it is.
	 */
	public void findAndJumpToPage(String pageNumber) {
		try {
			// Read through the list of pages that we have, eventually we should come across the page the user was looking for

			if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				// In spreads the group index is doubled so jumpToPage halves it back, e.g. spread
				// 2 → 4 → 2; the row position counts within the matching column.
				int sectionNumber = -1;

				for(ArrayList<ArrayList<ReaderPage>> section : pageGroups) {
					sectionNumber++;

					for(ArrayList<ReaderPage> singlePage : section) {
						int pageNum = -1;

						for(ReaderPage page : singlePage) {
							pageNum++;

							if(page.pageNum.equals(pageNumber)) {
								jumpToPage(pageNum, sectionNumber*2);

								return;
							}
						}
					}
				}
			} else {
				// Outside spreads each column is counted across all groups, giving the single-page
				// index jumpToPage expects.
				int sectionNumber = -1;

				for(ArrayList<ArrayList<ReaderPage>> section : pageGroups) {
					for(ArrayList<ReaderPage> singlePage : section) {
						sectionNumber++;

						int pageNum = -1;

						for(ReaderPage page : singlePage) {
							pageNum++;

							if(page.pageNum.equals(pageNumber)) {
								jumpToPage(pageNum, sectionNumber);

								return;
							}
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Marks the given row as selected in the thumbnail list for the current group and scrolls to
	 * it; in double paging the left and right lists both get the same row.
	 */
	protected void updateThumbnails(int position) {
		try {
			View thumbsView = getViewForPosition(thumbnails, horizontalPageNumber);

			if(thumbsView != null) {

				if (isDoublePaged) {
					View leftThumbsView = thumbsView.findViewById(R.id.thumbnails_listView_left);

					if(leftThumbsView != null) {
						ListView _listView = (ListView) leftThumbsView;

						ThumbnailAdapter adapter = (ThumbnailAdapter) _listView.getAdapter();
						adapter.selectedItem = position;
						adapter.notifyDataSetChanged();

						_listView.smoothScrollToPosition(position);
					}

					View rightThumbsView = thumbsView.findViewById(R.id.thumbnails_listView_right);

					if(rightThumbsView != null) {
						ListView _listView = (ListView) rightThumbsView;

						ThumbnailAdapter adapter = (ThumbnailAdapter) _listView.getAdapter();
						adapter.selectedItem = position;
						adapter.notifyDataSetChanged();

						_listView.smoothScrollToPosition(position);
					}
				} else {
					ListView listView = (ListView) thumbsView;

					ThumbnailAdapter adapter = (ThumbnailAdapter) listView.getAdapter();
					adapter.selectedItem = position;
					adapter.notifyDataSetChanged();

					listView.smoothScrollToPosition(position);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks the menu open, then builds a popup from either the built-in menu or the custom items,
	 * whose ids are their list indexes. Built-in ids are checked first; any other id indexes
	 * customMenuItems and is dispatched by the item's action string.
	 */
	public void openReaderMenu(View view) {
		try {
			
			if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				// track menu open
				
				String pageNumber = getPageNumber();
				
				if(!TextUtils.isEmpty(pageNumber)) {
					HashMap<String, Object> omnitureParams = generateEditionOmniture(pageNumber);
					
					if(omnitureParams != null) {
						application.mOmnitureHandler.triggerEvent(getActivity(), "openedEditionMenu", omnitureParams);
					}
				}
			}
			
			PopupMenu popup = new PopupMenu(getActivity(), view);

			if (customMenuItems == null) {
				popup.inflate(R.menu.reader_main);
			} else {
				int size = customMenuItems.size();

				for (int t = 0; t < size; t++) {
					CustomMenuItem item = customMenuItems.get(t);
					
					// Group 0, id t, order 0: the id is what the click handler uses to find the
					// item again.
					popup.getMenu().add(0, t, 0, item.title);	
				}
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						int itemId = item.getItemId();

						if(itemId == R.id.action_search) {
							ReaderFragment.this.doSearch();

							return true;
						} else if(itemId == R.id.action_dledition) {
							ReaderFragment.this.downloadEdition();

							return true;
						} else if(itemId == R.id.action_share) {
							ReaderFragment.this.doShare();

							return true;
						} else if(itemId == R.id.action_openLatestEdition) {
							ReaderFragment.this.openLatestEdition();

							return true;
						}

						// Otherwise the id is the index of a custom menu item
						if(itemId < customMenuItems.size()) {
							CustomMenuItem menuItem = customMenuItems.get(itemId);
							
							if(menuItem != null) {
								// The casts rely on the parser producing these subclasses for
								// these actions; a mismatch throws and the click returns false.
								if(menuItem.action.equalsIgnoreCase("loadView")) {
									CustomLoadViewMenuItem loadViewItem = (CustomLoadViewMenuItem) menuItem;
									
									ReaderFragment.this.loadView(loadViewItem);
									
									return true;
								} else if(menuItem.action.equalsIgnoreCase("jumpToSection")) {
									CustomSectionJumpMenuItem sectionItem = (CustomSectionJumpMenuItem) menuItem;
									
									// Section jumps use the page label stored in the menu item,
									// and the event is then tracked with the new page and the
									// section title.
									ReaderFragment.this.findAndJumpToPage(sectionItem.pageNumber);

									if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
										String pageNumber = getPageNumber();
					
										if(!TextUtils.isEmpty(pageNumber)) {
											HashMap<String, Object> omnitureParams = generateEditionOmniture(pageNumber);
					
											if(omnitureParams != null) {
												omnitureParams.put("readerMenuSection", menuItem.title);
												
												application.mOmnitureHandler.triggerEvent(getActivity(), "editionSectionJump", omnitureParams);
											}
										}
									}
								} else {
									// Remaining actions map to the same handlers as the built-in
									// menu, plus showPages; unknown actions fall through to return
									// false.
									switch(menuItem.action) {
										case "latestEdition":
											ReaderFragment.this.openLatestEdition();

											return true;
										case "downloadEdition":
											ReaderFragment.this.downloadEdition();

											return true;
										case "search":
											ReaderFragment.this.doSearch();

											return true;
										case "share":
											ReaderFragment.this.doShare();

											return true;
										case "showPages":
											ReaderFragment.this.showPages();

											return true;
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					return false;
				}

			});

			popup.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens a template view for a menu item. A lightBox presentation uses LightBoxActivity;
	 * otherwise an opacity of "0" in the cached template's default state selects the transparent
	 * activity, and any other value, including an uncached template, the normal one. Cached
	 * templates are passed as viewId, uncached ones as viewIdDownload.
	 */
	protected void loadView(CustomLoadViewMenuItem item) {
		try {
			// There are 3 possible ways of loading a view

			// 1. lightbox (an in-app modal)
			// 2. overlay (an in-app overlay (usually with background transparency)
			// 3. In-app launch in InfinityActivity


			String lightBoxBackgroundOpacity = "";
			
			// Get the template so we can get its transparency

			Template cachedTemplate = application.cachedTemplates.get(item.viewId);
			
			if(cachedTemplate != null) {
				ViewConfiguration viewConfig = cachedTemplate.viewConfigurations.get(cachedTemplate.rootIdentifier);

				if(viewConfig != null) {
					com.sollario.infinity.components.objectified.infinity.State chosenState = StateMinion.getChosenState(viewConfig, "default", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

					if(chosenState != null) {
						lightBoxBackgroundOpacity = StateMinion.getNamedBinding("opacity", chosenState);
					}
				}
			}

			Intent viewIntent = null;

			if(item.presentationStyle.equals("lightBox")) {
				viewIntent = new Intent(getActivity(), LightBoxActivity.class);

				// Group
				viewIntent.putExtra("lightBox", true);
			} else {
				if(!lightBoxBackgroundOpacity.equals("0")) {
					viewIntent = new Intent(getActivity(), InfinityActivity.class);
				} else {
					viewIntent = new Intent(getActivity(), TransparentInfinityActivity.class);
				}
			}

			// View id
			if(cachedTemplate != null) {
				viewIntent.putExtra("viewId", item.viewId);
			} else {
				viewIntent.putExtra("viewIdDownload", item.viewId);
			}

			// The opened view receives this edition's and publication's guids as its item data.
			FeedContent articleData = new FeedContent();
			articleData.strings = new HashMap<>();
			articleData.strings.put("editionguid", editionGuid);
			articleData.strings.put("publicationguid", publicationGuid);
			viewIntent.putExtra("itemDataBundle", articleData);

			startActivityForResult(viewIntent, 776);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Switches to the application's latest edition when it differs from the current one: resets
	 * isLoaded and the index, cancels any progressive download and fetches the new feed. The page
	 * limit and launch extras stay as they were.
	 */
	protected void openLatestEdition() {
		try {
			PS_Edition latest = application.getLatestEdition();

			if(latest != null && !latest.editionguid.equals(editionGuid)) {
				isLoaded = false;
				edition = latest;
				editionGuid = edition.editionguid;
				publicationGuid = edition.pubguid;

				String s = publicationGuid + "." + editionGuid;

				horizontalPageNumber = 0;

				if(progressiveDownloader != null) {
					progressiveDownloader.cancel();
				}

				downloadEditionPages(edition.editionguid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens search for this edition with an empty query and the theme colour, plus the Omniture
	 * payload with the current page; offline it only shows a toast.
	 */
	public void doSearch() {
		try {
			if(application.isNetworkAvailable()) {
				Intent searchIntent = new Intent(getActivity(), InfinityReaderSearchActivity.class);
				searchIntent.putExtra("eGuid", edition.editionguid);
				searchIntent.putExtra("query", "");
				searchIntent.putExtra("foregroundColor", foregroundColour);

				if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
					HashMap<String, Object> omnitureParams = getOmnitureParams();

					String pageNumber = getPageNumber();

					omnitureParams.put("currentPage", pageNumber);
					
					searchIntent.putExtra("omnitureParams", omnitureParams);	
				}

				startActivityForResult(searchIntent, 778);
			} else {
				Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces a progressive download with a full one through the manager, registering the
	 * listener first so progress and the finish event reach this fragment.
	 */
	protected void downloadEdition() {
		try {

			if(isProgressive) {
				progressiveDownloader.cancel();
			}

			downloadManager = (InfinityDownloadManager) application.getDownloadManager();

			if(downloadManager != null) {
				if(downloadManager.downloadChangeListeners != null) {
					if(!downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
						downloadManager.downloadChangeListeners.add(editionChangeListener);
					}
				}
				
				downloadManager.downloadEdition(edition, getActivity());	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shares the publication and edition names with the link from getShareText as plain text, then
	 * tracks a socialShare event.
	 */
	protected void doShare() {
		try {
			String text = edition.pubName + " " + edition.name + " - " + getShareText();

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);

			if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				// Track a social share event
				HashMap<String, Object> omnitureParams = getOmnitureParams();

				application.mOmnitureHandler.triggerEvent(getActivity(), "socialShare", omnitureParams);
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Link built from the edition guid; subclasses can override it.
	 */
	protected String getShareText() {
		return "http://edition.reader.example/launch.aspx?eid=" + edition.editionguid;
	}

	/**
	 * Either opens the pages screen with the edition guid and total column count, or, when the
	 * build flag replaces it with thumbnails, toggles the strip, stopping its timer in both
	 * directions.
	 */
	protected void showPages() {
		try {
			boolean showPages = getResources().getBoolean(R.bool.buildFlag_reader_replacePagesWithThumbnails);
			
			if(!showPages) {
				Bundle b = new Bundle();
				b.putString("eGuid", edition.editionguid);
				b.putString("pageCount", getSimplePageCount());
				
				Intent newIntent = new Intent(getActivity(), InfinityPagesActivity.class);
				newIntent.putExtra("pagesBundle", b);
				
				startActivityForResult(newIntent, 779);	
			} else {
				// Pages are replaced with the thumbnail strip, so toggle it instead
				if(thumbnailsContainer.getVisibility() != View.VISIBLE) {
					thumbnailsContainer.setVisibility(View.VISIBLE);
					thumbnailsContainer.stopTimer();
				} else {
					thumbnailsContainer.stopTimer();
					thumbnailsContainer.setVisibility(View.INVISIBLE);	
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	
	/**
	 * Forwards to tutorialClickListener when one is set.
	 */
	public void toggleTutorial(boolean val) {
		if(tutorialClickListener != null) {
			tutorialClickListener.toggleVisibility(val);
		}
	}

	/**
	 * Acts on resultCode, not requestCode. 780 jumps to a single-page index; 781 switches to the
	 * edition named in the result at the given index, keeping the page count and publication name
	 * and clearing the date, then downloads that feed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			if (data != null) {
				Bundle b = data.getExtras();

				if (b != null) {
					if (resultCode == 780) {
						int position = b.getInt("position", 0);

						// position is a single-page index, which jumpToPage turns into a spread in
						// landscape.
						jumpToPage(0, position);
					} else if (resultCode == 781) {
						int position = b.getInt("position", 0);
						horizontalPageNumber = position;

						String eGuid = b.getString("EDITIONGUID");
						editionGuid = eGuid;
						// The edition shown (shared, downloaded) is the one of the hit
						createEditionObject(eGuid, edition.pages, publicationGuid, b.getString("EDITIONNAME"), edition.pubName, null);

						downloadEditionPages(eGuid);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops background page downloads and unregisters from the manager so no events reach a
	 * destroyed fragment; super runs even if that fails.
	 */
	@Override
	public void onDestroy() {
		try {
			if(progressiveDownloader != null){
				progressiveDownloader.cancel();
				progressiveDownloader = null;
			}
			if(application!=null){
				final InfinityDownloadManager downloadManager = (InfinityDownloadManager) application.getDownloadManager();
				if(downloadManager != null){
					if(downloadManager.downloadChangeListeners != null){
						downloadManager.downloadChangeListeners.remove(editionChangeListener);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}

	/**
	 * Saves the index as the edition bookmark; commit writes synchronously, so it is stored before
	 * the fragment goes further.
	 */
	@Override
	public void onPause() {
		
		if(mSharedPreferences != null && getResources().getBoolean(R.bool.buildFlag_bookmarkReaderPages)){
			mSharedPreferences.edit().putInt("HorizontalPage"+editionGuid, horizontalPageNumber).commit();
		}
		
		super.onPause();
	}

	/**
	 * Returns the label of the current item, or null with no groups or an index out of range.
	 * Right-to-left mirrors the index: with 10 groups, index 9 maps to group 0. In landscape
	 * spreads the label joins two pages, e.g. spread 2 holds columns 3 and 4 and reads
	 * getMySection(4) - getMySection(5); spread 0 is the cover and uses page 1.
	 */
	public String getPageNumber() {
		try {
			if(pageGroups != null && pageGroups.size() > 0) {
				int currentPageNumber = pageGroups.size()-horizontalPageNumber-1;

				currentPageNumber = isRightToLeft ? currentPageNumber : horizontalPageNumber;

				if(currentPageNumber > -1 && currentPageNumber < pageGroups.size()) {
					ArrayList<ArrayList<ReaderPage>> group = pageGroups.get(currentPageNumber);

					if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						String mySection;
						
						if(currentPageNumber != 0) {
							mySection = getMySection(currentPageNumber*2, useSections);
						} else {
							mySection = getMySection(1, useSections);
						}

						int groupSize = group.size();

						if(groupSize > 1) {
							if(currentPageNumber != 0) {
								mySection += " - " + getMySection((currentPageNumber*2)+1, useSections);
							} else {
								mySection += " - " + getMySection(1, useSections);
							}	
						}
						
						return mySection;
					}

					return getMySection(currentPageNumber+1, useSections);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Counts page columns across all groups; returns "0" when there are no groups.
	 */
	protected String getSimplePageCount() {
		try {
			int pageCount = 0;
			
			if(pageGroups != null) {
				for(ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
					pageCount += group.size();
				}
			}
			
			return Integer.toString(pageCount);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return "0";
	}
		
	/**
	 * Without sections returns the total column count. With sections it returns the size of the
	 * section holding the current page, or null if the page falls before the first offset. With
	 * A:0, B:4, C:9 and 12 columns: page 6 is in B, giving 9-4 = 5; page 11 is in the last
	 * section, giving 12-9 = 3.
	 */
	public String getPageCount() {
		try {
			if(!useSections) {
				return getSimplePageCount();
			} else {
				if(sections != null && sections.length > 0) {
					int currentPageNumber = horizontalPageNumber;
					// In landscape spreads the index is doubled to a page index before the 1-based
					// adjustment.
					currentPageNumber = ((isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? currentPageNumber * 2 : currentPageNumber);	

					currentPageNumber = currentPageNumber+1;

					int totalFound = 0, pageFound = 0;

					String fallback = "", foundSection = "";

					int sectionNumber = 0;

					// Start counting pages						
					for(String section : sections) {
						String[] sectionSplit = section.split(":");

						String sectionName = sectionSplit[0];
						int sectionAmount = Integer.parseInt(sectionSplit[1]);

						if(currentPageNumber <= sectionAmount) {
							foundSection = fallback;

							break;
						} else {
							// Reaching the last entry without a match means the page lies in that
							// final section.
							if(section.equals(sections[sections.length-1])) {
								// END
								foundSection = sectionName;

								break;
							}
						}

						fallback = sectionName;
						pageFound = sectionAmount;

						sectionNumber++;
					}
					
					if(!foundSection.equals("")) {
						// Get the current section
						String currentSection = sections[sectionNumber];
						
						String[] sectionSplit = currentSection.split(":");
	
						String sectionName = sectionSplit[0];
						int sectionAmount = Integer.parseInt(sectionSplit[1]);
	
						// The last section runs to the end of the edition, so its size is the
						// total minus its offset.
						if(foundSection.equals(sectionName)) {
							// Last section: it runs to the end of the edition
							for(ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
								totalFound += group.size();
							}

							totalFound -= sectionAmount;
						} else {
							totalFound = sectionAmount-pageFound;
						}
						
						return Integer.toString(totalFound);
					} else {
						return null;
					}
				} else {
					int pageCount = 0;
					
					if(pageGroups != null && pageGroups.size() > 0) {
						for(ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
							pageCount += group.size();
						}
					}
					
					return Integer.toString(pageCount);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Each configuration change flips isDoublePaged and regroups for the new orientation; in
	 * portrait the flag does not change the grouping. alreadyNotified is set first so the jump at
	 * the end of the regroup does not fire page analytics by itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);

			alreadyNotified = true;

			setDoublePaged(!isDoublePaged);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Turns a 1-based page number into a section label, or the plain number without sections.
	 * Offsets are pages before each section: with A:0|B:4|C:9, page 3 → A3, page 6 → B2, page 11 →
	 * C2. A malformed entry throws and yields an empty string.
	 */
	protected String getMySection(int pageNumber, boolean useSections) {
		try {
			if(useSections && sections != null && sections.length > 0) {
				int sectionAmount = 0;

				String foundSection = "";
				int pageFound = 0;

				for(String section : sections) {
					String[] sectionSplit = section.split(":");

					String sectionId = sectionSplit[0];
					sectionAmount = Integer.parseInt(sectionSplit[1]);					

					if(pageNumber <= sectionAmount) {
						return foundSection + (pageNumber-pageFound);
					} 

					if(section.equals(sections[sections.length-1])) {
						// END
						return sectionId + (pageNumber-sectionAmount);
					}

					// If we haven't found the section then don't set fallback to section, we need to catch the pageFound and do some maths

					foundSection = sectionId;
					pageFound = sectionAmount;
				}
			}

			return Integer.toString(pageNumber);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Sends an editionOpen event carrying the edition, converted launch extras, the current page
	 * label and the resolved page name, only when Omniture is enabled and configured.
	 * omniture_pageName is recomputed every time, whether or not custom types exist.
	 */
	protected void trackEditionOpen() {
		try {
			if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
				
				HashMap<String, Object> omnitureParams = new HashMap<>();
				omnitureParams.put("edition", edition);
				
				if(mOmnitureParams != null && mOmnitureParams.size() > 0) {
					HashMap<String, Object> convertedParams = application.mOmnitureHandler.convertParams(mOmnitureParams);
					
					if(convertedParams != null) {
						omnitureParams.putAll(convertedParams);
					}

					Collection<Object> values = omnitureParams.values();

					if(values != null && values.size() > 0) {
						for(Map.Entry<String, Object> entry : omnitureParams.entrySet()) {

							Object val = entry.getValue();

							if("reader".equals(val)) {
								omnitureParams.put(entry.getKey(), "pageName");
							}

						}
					}
				}
				
				String pageNumber = getPageNumber();
				omnitureParams.put("currentPage", pageNumber);
				
				Object pageNameValue = null;
				
				HashMap<String, String> types = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
				
				if(types != null && types.size() > 0) {
					pageNameValue = types.get("editionPageName");
				}
				BasicActivity activity = (BasicActivity) getActivity();
				
				if(pageNameValue instanceof String) {
					activity.omniture_pageName = (String) pageNameValue;
				} else {
					String appName = application.getName();
					activity.omniture_pageName = appName+"-Digital Edition Reader-"+edition.name+"-Page"+pageNumber;
				}

				if(activity.omniture_pageName.contains("%")) {
					activity.omniture_pageName = application.mOmnitureHandler.parsePlaceholders(activity.omniture_pageName, omnitureParams, edition);
				}

				omnitureParams.put("pageName", activity.omniture_pageName);

				application.mOmnitureHandler.triggerEvent(getActivity(), "editionOpen", omnitureParams);	
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the position as a single-page index under publication.edition. A landscape spread is
	 * stored as its first column: spread 3 → 6 → 5, spread 2 → 4 → 3, and spread 0 → 0 → -1,
	 * clamped to 0. setDoublePaged and jumpToPage convert it back.
	 */
	protected void savePageIndex() {
		try {
			int pageNumber = horizontalPageNumber;

			if(isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				pageNumber = horizontalPageNumber * 2;

				// Store the first page of the spread (the cover is shown on its own)

				if (pageNumber % 2 == 0) {
					pageNumber--;
				}
			}

			if (pageNumber < 0) {
				pageNumber = 0;
			}

			String key = publicationGuid + "." + editionGuid;
			application.pageIndex.put(key, pageNumber);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds sectionTitles from jumpToSection menu items as title:pageNumber; with no menu items
	 * the previous list is kept.
	 */
	protected void generateSectionTitles() {
		try {
			if(customMenuItems != null && customMenuItems.size() > 0) {
				sectionTitles = new ArrayList<>();

				for (CustomMenuItem item : customMenuItems) {
					if(item.action.equalsIgnoreCase("jumpToSection")) {
						CustomSectionJumpMenuItem jumpItem = (CustomSectionJumpMenuItem) item;

						if(jumpItem != null) {
							sectionTitles.add(jumpItem.title + ":" + jumpItem.pageNumber);
						}
					}
				}

				sectionTitles.trimToSize();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
