/*
 * Extends the reader container with tablet navigation labels, download progress display, extra
 * screens and page bookmarks. onCreateView finds the download bar views, and onActivityCreated
 * tints them and builds the navigation bar. getReaderFragment creates the reader fragment and
 * wires listeners into it, so page changes refresh the bookmark title and download prompts reach
 * downloadEdition. Bookmarks are read through SavedContentIO, edited by bookmarkPage, saveBookmark
 * and deleteBookmark, and written back by commitBookmarkChange, while mBookmarkPageItem's title
 * shows whether the current page is bookmarked. Most methods catch every exception and only print
 * it, so a failed step leaves the screen unchanged.
 */
package com.sollario.infinitypro.fragment.reader;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.infinitypro.activity.Activity_HelpScreen_Reader;
import com.sollario.infinitypro.activity.Activity_ReaderBookmarked;
import com.sollario.infinitypro.activity.Activity_ReaderSavedEditionsPro;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_EditionArchivePro;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_ReaderSections;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_SearchContainerPro;
import com.sollario.infinitypro.object.EditionSection;
import com.sollario.infinitypro.object.config.AppConfig_Readeritems;
import com.sollario.infinitypro.widget.CustomTypefaceSpan;
import com.sollario.infinitypro.widget.ProPageNavigation;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.io.SavedReaderContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.FauxMenuItem;
import com.sollario.readersdk.components.objects.ReaderAdvert;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.Fragment_ReaderContainer;
import com.sollario.readersdk.fragments.infinity.Fragment_Infinity_Reader;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.PageNavigation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Fragment_ReaderProContainer extends Fragment_ReaderContainer {

	protected static final String OPEN_SECTION = "openSection"; 
	
	/**
	 * Application singleton that supplies styles, configuration flags, translated strings and
	 * downloads. In this class it is assigned in onActivityCreated, only when mProgressBar exists,
	 * and in loadExtraContent. Methods that dereference it run inside try blocks, so a null value
	 * only prints a stack trace.
	 */
	protected InfinityProApplication mApplication;
	
	/**
	 * Download bar and its container, looked up in onCreateView. Either one stays null if the
	 * layout lacks it, so every use checks both before touching them.
	 */
	protected ProgressBar mDownloadProgressBar;
	protected FrameLayout mDownloadProgressBarContainer;
		
	/**
	 * Captured by id in onCreateOptionsMenu. Its title switches between the add and remove
	 * bookmark strings to show the state of the visible page.
	 */
	protected MenuItem mBookmarkPageItem;
	/**
	 * Pages entry of the content-edition menu. modifyOptionsMenu shows or hides it by device size
	 * and orientation.
	 */
	protected MenuItem mPageBrowserItem;
	
	/**
	 * Handed to the reader fragment in getReaderFragment. setupAlteredPageNavigationBar casts it
	 * to ProPageNavigation so it can fill the left and right containers.
	 */
	public PageNavigation mPageNavigation;
	
	/**
	 * bookmarkPage sets these to true when the left or right page of a spread already has a
	 * bookmark.
	 */
	private boolean leftSelected = false;
	private boolean rightSelected = false;
	
	/* - GRAPHICS - */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass inflates the layout first. If the layout lacks these views, findViewById
		// leaves the fields null and later code skips the download bar.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		try {
			mDownloadProgressBar = (ProgressBar) rootView.findViewById(R.id.view_readerView_progressBar);
			mDownloadProgressBarContainer = (FrameLayout) rootView.findViewById(R.id.readerView_readerView_progressBarContainer);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    try {
		    if(mProgressBar != null) {
		    	// The application is fetched only inside this check, yet the download bar styling
		    	// below uses it as well.
		    	mApplication = InfinityProApplication.getInstance();
				mApplication.mStyleHandler.applyTint(mProgressBar.getIndeterminateDrawable());
				mApplication.mStyleHandler.applyTint(mProgressBar.getProgressDrawable());
		    }
		    if(mDownloadProgressBar != null) {
		    	// The progress drawable is replaced before tinting, so the tint lands on the style
		    	// handler's drawable rather than the default one.
		    	mDownloadProgressBar.setProgressDrawable(mApplication.mStyleHandler.createDrawable(getActivity()));
		    	mApplication.mStyleHandler.applyTint(mDownloadProgressBar.getIndeterminateDrawable());
				mApplication.mStyleHandler.applyTint(mDownloadProgressBar.getProgressDrawable());
		    }
		    if(mDownloadProgressBarContainer != null) {
		    	// The inverted tint colour gives the container a background that contrasts with
		    	// the tinted bar.
		    	mDownloadProgressBarContainer.setBackgroundColor(mApplication.mStyleHandler.getInvertedTintColour());
		    }
		    
		    // Uses the current configuration so the navigation bar matches the orientation at
		    // start. onConfigurationChanged repeats this on every rotation.
		    setupAlteredPageNavigationBar(getActivity().getResources().getConfiguration());
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	}
			
	/**
	 * Rebuilds the text items in the top navigation bar, but only on tablets showing a content
	 * edition whose configuration has topNavLeftItems. On mid-size tablets the first item goes
	 * left and the second goes right. The third goes left only in landscape, and items after the
	 * third are dropped. Example: three items in portrait give left [0] and right [1], and in
	 * landscape give left [0, 2] and right [1]. Other tablets put every item on the left.
	 */
	protected void setupAlteredPageNavigationBar(Configuration newConfig) {
		try {
			if(!mApplication.isPhone) {
				if(mApplication.mIsContentEdition && mApplication.mAppConfig != null && mApplication.mAppConfig.mReaderConfigs != null && mApplication.mAppConfig.mReaderConfigs.topNavLeftItems != null) {
					
					//make the navigation font a bit bigger
					((ProPageNavigation)mPageNavigation).pageNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
					((ProPageNavigation)mPageNavigation).leftContainer.removeAllViews();
					((ProPageNavigation)mPageNavigation).rightContainer.removeAllViews();
					
					ArrayList<AppConfig_Readeritems> leftMenuItems = mApplication.mAppConfig.mReaderConfigs.topNavLeftItems;
					ArrayList<AppConfig_Readeritems> rightMenuItems = null;
					int itemCount = mApplication.mAppConfig.mReaderConfigs.topNavLeftItems.size();
					if(itemCount > 0) {
						if(mApplication.isMidTab) {
							leftMenuItems = new ArrayList<AppConfig_Readeritems>();
							rightMenuItems = new ArrayList<AppConfig_Readeritems>();
							
							for(int i = 0; i < itemCount; i++) {
								switch(i) {
									case 0:
										leftMenuItems.add(mApplication.mAppConfig.mReaderConfigs.topNavLeftItems.get(0));
										break;
									case 1:
										rightMenuItems.add(mApplication.mAppConfig.mReaderConfigs.topNavLeftItems.get(1));
										break;
									case 2:
										if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
											leftMenuItems.add(mApplication.mAppConfig.mReaderConfigs.topNavLeftItems.get(2));
										}
										break;
								}
							}
							// itemCount is reset to the size of the split left list so the loop
							// below walks that list, not the full configured list.
							itemCount = leftMenuItems.size();
						}
						
						for(int i = 0; i < itemCount; i++) {
							AppConfig_Readeritems readerItem = leftMenuItems.get(i);
							TextView textView = createMenuTextView(readerItem);
							((ProPageNavigation)mPageNavigation).leftContainer.addView(textView);
						}
						// rightMenuItems is only built on the mid-tablet path, so other tablets
						// skip this block.
						if(rightMenuItems != null && rightMenuItems.size() > 0) {
							itemCount = rightMenuItems.size();
							for(int i = 0; i < itemCount; i++) {
								AppConfig_Readeritems readerItem = rightMenuItems.get(i);
								TextView textView = createMenuTextView(readerItem);
								((ProPageNavigation)mPageNavigation).rightContainer.addView(textView);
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
	 * Builds one clickable navigation label. It has 20dip text and 4dp padding (8 px at density
	 * 2.0), uses the header foreground colour and applies the app typeface when one exists. The
	 * configuration item is stored as the view's tag for the click handler. Returns null if any
	 * step throws.
	 */
	protected TextView createMenuTextView(AppConfig_Readeritems readerItem) {
		try {
			TextView textView = new TextView(getActivity());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			int padding = (int) (4 * getResources().getDisplayMetrics().density);
			textView.setPadding(padding, padding, padding, padding);
			
			String text = null;
			// When the item has no display text, its action string is shown instead.
			if(!TextUtils.isEmpty(readerItem.text)) {
				text = readerItem.text;
			} else {
				text = readerItem.action;
			}
			textView.setText(text);
			textView.setTextColor(mApplication.mStyleHandler.mStyles.mHeaderFore);
			
			Typeface appFontTypeface = mApplication.mStyleHandler.mAppTypeface;
        	if (appFontTypeface != null){
        		textView.setTypeface(appFontTypeface);
        	}
        	
        	LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParam.gravity = Gravity.CENTER_VERTICAL;
			layoutParam.rightMargin = padding;
			
			// The tag carries the configuration item to onReaderItemClicked, which reads its type.
			textView.setTag(readerItem);
			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Clicks that arrive after the fragment is detached are ignored, because
						// the handlers need the activity.
						if(isAdded() && getActivity() != null) {
							if(v.getTag() != null) {
								onReaderItemClicked(v);
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			textView.setLayoutParams(layoutParam);
			return textView;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Dispatches on the item's type, ignoring case. EDITIONS finishes the hosting activity,
	 * SECTIONS opens the sections screen and STORIES shows the page thumbnails. Any other type
	 * does nothing.
	 */
	protected void onReaderItemClicked(View v) {
		try {
			AppConfig_Readeritems readerItem = (AppConfig_Readeritems) v.getTag();
			if(readerItem != null) {
				if(readerItem.type.equalsIgnoreCase("EDITIONS")) {
					getActivity().finish();
				} else if(readerItem.type.equalsIgnoreCase("SECTIONS")) {
					openSections();
				} else if(readerItem.type.equalsIgnoreCase("STORIES")) {
					openPagesBrowser();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void loadExtraContent() {
		try {
			// This may run before onActivityCreated has set the application, so it is fetched here
			// when missing.
			if(mApplication == null) {
				mApplication = InfinityProApplication.getInstance();
			}
			if(mSelectedEdition != null) {
				// Requests the selected edition's sections. Both callbacks are empty, so this
				// container does nothing with the result or a failure.
				mApplication.downloadEditionSections(new Listeners.Listener_EditionSections() {
					@Override
					public void downloadComplete(ArrayList<EditionSection> sections, boolean wasCached) {
					}
					
					@Override
					public void downloadFailed() {
					}
				}, mSelectedEdition.mEditionGuid, mSelectedEdition.mPubGuid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Override to return Infinity or custom reader implementation
	 * @return Fragment_Infinity_Reader or subclass
	 */
	protected Fragment_Infinity_Reader getReaderFragment() {
		// getReaderFragmentType creates the fragment so subclasses can swap its type. The
		// navigation bar is then shared and three listeners are attached. If any step throws, a
		// null or partly wired fragment is returned.
		Fragment_Pro_Reader fragment = null;
		try {
			fragment = getReaderFragmentType();
			fragment.mPageNavigation = mPageNavigation;
			
			fragment.mEditionDownloadPromptListener = new Listeners.Listener_EditionDownloadPrompt() {
				@Override
				public void downloadEditionPrompt() {
					try {
						if(isAdded() && getActivity() != null) {
							downloadEdition();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// This listener is stored on the container, not the fragment. Each page change
			// refreshes the bookmark title through pageChanged.
			mPageChangeListener = new com.sollario.readersdk.components.Listeners.PageChangeListener() {
				@Override
				public void pageChangedTo(int pageNumber, final ReaderAdvert advert) {
					try {
						if(isAdded() && getActivity()!= null) {
							pageChanged(pageNumber, advert);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};		
			// The container's visibility is changed only when it differs from the requested state.
			// INVISIBLE counts as hidden and is turned visible as well.
			fragment.mDisplayProgressListener = new Listeners.Listener_DisplayProgress() {
				public void onVisiblityChanged(boolean visible) {
					try {
						if(isAdded() && getActivity() != null && mDownloadProgressBar != null && mDownloadProgressBarContainer != null) {
							if(visible) {
								if(mDownloadProgressBarContainer.getVisibility() == View.GONE || mDownloadProgressBarContainer.getVisibility() == View.INVISIBLE){
									mDownloadProgressBarContainer.setVisibility(View.VISIBLE);
								}
							} else {
								if(mDownloadProgressBarContainer.getVisibility() == View.VISIBLE) {
									mDownloadProgressBarContainer.setVisibility(View.GONE);
								}
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return fragment;
	}
	
	/**
	 * Overridable hook. Here it only refreshes the bookmark state, ignoring the position and the
	 * advert.
	 */
	protected void pageChanged(int postiion, final ReaderAdvert advert) {
		updateBookmarked();
	}
	
	/**
	 * Factory hook that subclasses override to return their own reader fragment type.
	 */
	protected Fragment_Pro_Reader getReaderFragmentType() {
		return new Fragment_Pro_Reader();
	}
	
	/**
	 * Override to use custom EditionDownloadListener
	 * @return EditionDownloadListener
	 */
	@Override
	protected com.sollario.readersdk.components.Listeners.EditionDownloadListener getEditionDownloadListener() {
		// The returned listener drives the download bar. Each update is posted to the fragment
		// view's queue so it runs on the UI thread. The attached check is repeated when the posted
		// code runs, because the fragment may have detached in between.
		return new com.sollario.readersdk.components.Listeners.EditionDownloadListener() {
			@Override
			public void editionInQueue() {
				Log.w("Alden", "ReaderProContainer: edition queued");
			}

			@Override
			public void updateEditionProgress(final Integer progress) {
				try {
					if(isAdded() && getActivity() != null && mDownloadProgressBar != null && mDownloadProgressBarContainer != null) {
						getView().post(new Runnable() {
							public void run() {
								try {
									if(isAdded() && getActivity() != null && mDownloadProgressBar != null && mDownloadProgressBarContainer != null) {
										// Progress is applied only while the container is visible,
										// so a hidden bar is left as it is.
										if(mDownloadProgressBarContainer.getVisibility() == View.VISIBLE) {
											// A negative value switches the bar to indeterminate.
											// Any other value is passed straight through; for
											// example, 42 becomes the bar's progress.
											if(progress < 0) {
												mDownloadProgressBar.setIndeterminate(true);
											} else {
												mDownloadProgressBar.setIndeterminate(false);
												mDownloadProgressBar.setProgress(progress);
											}										
										}
									}
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void editionDownloadFinished() {
				try {
					if(isAdded() && getActivity() != null && getView() != null) {
						getView().post(new Runnable() {
							public void run() {
								try {
									if(isAdded() && getActivity() != null && getView() != null) {
										// On completion a toast is shown and the bar is hidden.
										displayToast(mApplication.getTranslatedString(R.string.reader_complete), false);
										if(mDownloadProgressBar != null && mDownloadProgressBarContainer != null) {
											mDownloadProgressBarContainer.setVisibility(View.GONE);
										}
										
										getResources().getBoolean(com.sollario.readersdk.R.bool.enableInfinityReader);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void editionDownloadFailed(final DownloaderException exception) {
				try {
					if(isAdded() && getActivity() != null && getView() != null) {
						// The failure is logged only in debug builds.
						if(Consts.isDebug) {
							Log.e("Alden", "Had failure notification from downloader: " + exception);
						}
						
						getView().post(new Runnable() {
							public void run() {
								try {
									if(isAdded() && getActivity() != null && getView() != null) {
										displayToast(mApplication.getTranslatedString(R.string.error_downloadFailed), false);
										if(mDownloadProgressBar != null && mDownloadProgressBarContainer != null) {
											// For content editions the bar stays on screen after a
											// failure, while other editions hide it.
											if(!mApplication.mIsContentEdition) {
												mDownloadProgressBarContainer.setVisibility(View.GONE);
											}
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Override to hook in custom prompt
	 */
	@Override
	public void downloadEdition() {
		// Requires a network connection. The edition is the reader fragment's loaded one if set,
		// otherwise mSelectedEdition. A download starts only when the edition is neither
		// downloaded nor already downloading, and each refusal shows its own toast. The bar is
		// shown at 0 before the reader fragment takes over the download.
		try {
			if(StaticUtils.isConnected(getActivity())) {
				EditionStub stubber = mSelectedEdition;
				if(readerFragment != null) {
					if(readerFragment.mEdition != null) {
						stubber = readerFragment.mEdition;
					}
				}
				if(ReaderManager.isDownloadedEdition(stubber.mEditionGuid) == false) {
					if(ReaderManager.isDownloadingEdition(stubber.mEditionGuid, stubber.mPubGuid) == false) {
						
						if(mDownloadProgressBar != null && mDownloadProgressBarContainer != null) {
							if(ReaderManager.isDownloadingEdition(stubber.mEditionGuid, stubber.mPubGuid) == false) {
								mDownloadProgressBarContainer.setVisibility(View.VISIBLE);
								mDownloadProgressBar.setProgress(0);
							}
						}
						readerFragment.downloadEdition();
					} else {
						displayToast(mApplication.getTranslatedString(R.string.error_alreadyDownloadingEdition), false);
					}
				} else {
					displayToast(mApplication.getTranslatedString(R.string.error_alreadyDownloadedEdition), false);
				}
			} else {
				displayToast(mApplication.getTranslatedString(R.string.No_Internet_Connection), false);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			// Content editions replace the whole menu with the archive template, while other
			// editions keep the superclass menu.
			if(mApplication.mIsContentEdition) {
				menu.clear();
				inflater.inflate(R.menu.reader_main_archivetemplate, menu);
				
				mPageBrowserItem = menu.findItem(R.id.action_pages);
				if(mPageBrowserItem != null && mApplication.mAppConfig != null && mApplication.mAppConfig.mReaderConfigs != null && mApplication.mAppConfig.mReaderConfigs.topNavLeftItems != null) {
					// The pages entry is retitled Stories whenever the top navigation
					// configuration exists.
					mPageBrowserItem.setTitle("Stories");
				}
				MenuItem sectionsItem = menu.findItem(R.id.action_readersections);
				
				// This must come after the mPageBrowserItem lookup, because modifyOptionsMenu
				// shows or hides that item.
				modifyOptionsMenu(getActivity().getResources().getConfiguration());
				
				// On tablets the sections entry is both disabled and hidden.
				if(mApplication.isPhone == false && sectionsItem != null) {
					sectionsItem.setEnabled(false);
					sectionsItem.setVisible(false);
				}
			} else {
				super.onCreateOptionsMenu(menu, inflater);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// This step is in a separate try so that titles are still styled and the bookmark item
		// still captured if building the menu failed part way.
		try {
			int menuItemCount = menu.size();
			if(menuItemCount > 0) {
				// One span covers each item's whole title. SPAN_INCLUSIVE_INCLUSIVE makes it also
				// cover text inserted at either end.
				CustomTypefaceSpan typeFaceCustom = new CustomTypefaceSpan("", mApplication.mStyleHandler.mAppTypeface);
        		MenuItem aMenuItem;
        		for(int i = 0; i < menuItemCount; i++) {
        			aMenuItem = menu.getItem(i);
        			if(aMenuItem != null) {
        				if(aMenuItem.getItemId() == R.id.action_bookmark) {
        					mBookmarkPageItem = aMenuItem;
        				}
        				SpannableString s = new SpannableString(aMenuItem.getTitle());
        				s.setSpan(typeFaceCustom, 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        				aMenuItem.setTitle(s);
        				
        				View actionView = aMenuItem.getActionView();
        				if(actionView != null) {
        					actionView.setBackgroundColor(mApplication.mStyleHandler.mStyles.mScrollerBgColor);
        				}
        			}
        		}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * On tablets, hides the pages item on extra-large tablets and in landscape, and shows it in
	 * portrait on other tablets. For example, a mid-size tablet rotated to portrait shows it
	 * again. Phones are left unchanged.
	 */
	protected void modifyOptionsMenu(Configuration newConfig) {
		try {
			if(mApplication.isPhone == false) {
				//Remove browse pages
				boolean showPages = true;
				if(mApplication.isXLargeTab) {
					showPages = false;
				} else {
					//hide page browser in landscape
					if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						showPages = false;
					} else {
						showPages = true;
					}
				}
				if(mPageBrowserItem != null) {
					mPageBrowserItem.setEnabled(showPages);
					mPageBrowserItem.setVisible(showPages);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	@Override
	public void loadTodaysPaper() {
		try {
			String publicationGuid = mApplication.getPublicationGuid();
			EditionStub edition = ReaderManager.getDefaultEdition(publicationGuid);
			
			EditionStub stubber = mSelectedEdition;
			if(readerFragment != null) {
				if(readerFragment.mEdition != null) {
					stubber = readerFragment.mEdition;
				}
				if(edition != null) {
					// if the default edition guid is different to the current edition guid
					if(stubber == null || (stubber != null && edition.mEditionGuid.equals(stubber.mEditionGuid) == false)) {
						// Both the fragment and this container are pointed at the new edition so
						// that later lookups agree on it.
						readerFragment.mEdition = edition;
						mSelectedEdition = edition;
						readerFragment.setHorizontalPage(false);
						readerFragment.loadContent();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void openEditionArchive() {
		try {
			EditionStub stubber = mSelectedEdition;
			if(readerFragment != null) {
				if(readerFragment.mEdition != null) {
					stubber = readerFragment.mEdition;
				}
			}
			Intent i = getArchiveIntent();
			i.putExtra("loadThisFragment", getArchiveClass());
	        i.putExtra("fragmentTitle", mApplication.getTranslatedString(R.string.reader_archive));
	        i.putExtra("allowRotation", true);
	        if(mApplication.mIsContentEdition) {
	        	i.putExtra("allowCustomBackground", true);
	        }
	        i.putExtra("PUBLICATIONGUID",stubber.mPubGuid);
	        getActivity().startActivityForResult(i, 1987);
	        trackOpening("openArchive");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hook for subclasses to supply a different archive intent.
	 */
	protected Intent getArchiveIntent() {
		return new Intent(getActivity(), getFragmentHolderClass());
	}	
	
	@Override
	public void openPagesBrowser() {
		// Relies on readerFragment being a Fragment_Pro_Reader, as getReaderFragmentType builds
		// it. Any other type throws here, and the exception is only printed.
		try {
			((Fragment_Pro_Reader)readerFragment).toggleThumbnails(true);
			trackOpening("openPagesBrowser");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void openEditionSearch() {
		try {
			EditionStub stubber = mSelectedEdition;
			if(readerFragment != null) {
				if(readerFragment.mEdition != null) {
					stubber = readerFragment.mEdition;
				}
			}
			
			Intent i = new Intent(getActivity(), getFragmentHolderClass());
			i.putExtra("loadThisFragment", getSearchClass());
			i.putExtra("fragmentTitle", getSearchTitle());
	        i.putExtra("allowRotation", true);
	        if(mApplication.mIsContentEdition) {
	        	i.putExtra("allowCustomBackground", true);
	        }
	        i.putExtra("edition", (Serializable) stubber);
	        i.putExtra("eGuid", stubber.mEditionGuid);
			i.putExtra("query", "");			
			startActivityForResult(i, 1988);
			trackOpening("openSearch");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void openSavedContent() {
		try {
			Intent i = new Intent(getActivity(), Activity_ReaderSavedEditionsPro.class);
	        // Saved editions open in their own activity with request code 1985.
	        getActivity().startActivityForResult(i, 1985);
	        trackOpening("openSavedContent");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Opens the sections fragment in the holder activity for the current edition, with request
	 * code 2000. Tablets ask for a dialog that is 550 wide on extra-large tablets and 450 by 450
	 * on others. Phones get a full screen.
	 */
	public void openSections() {
		try {
			EditionStub stubber = mSelectedEdition;
			if(readerFragment != null) {
				if(readerFragment.mEdition != null) {
					stubber = readerFragment.mEdition;
				}
			}
			
			Intent i = new Intent(getActivity(), getFragmentHolderClass());
	        i.putExtra("loadThisFragment", getSectionsClass());
	        i.putExtra("fragmentTitle", "Sections");
	        i.putExtra("allowRotation", true);
	        i.putExtra("eGuid", stubber.mEditionGuid);
	        i.putExtra("PUBLICATIONGUID",stubber.mPubGuid);
	              
	        //If this is a tab show this in a dialog fragment
	        if(!mApplication.isPhone){
	        	i.putExtra("isDialog", true);
	        	
	        	if(mApplication.isXLargeTab) {
	        		i.putExtra("dialogWidth", 550);
	        	} else {
	        		i.putExtra("dialogWidth", 450);
	        		i.putExtra("dialogHeight", 450);
	        	}
	        }
	        if(mApplication.mIsContentEdition) {
	        	i.putExtra("allowCustomBackground", true);
	        }
	              
	        getActivity().startActivityForResult(i, 2000);
	        trackOpening("openSection");
	    } 
		catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	}
	
	protected String getSectionsClass() {
		return Fragment_ReaderSections.class.getName();
	}

	protected String getSearchClass() {
		return Fragment_SearchContainerPro.class.getName();
	}
	
	/**
	 * Uses the translated string when the application is known, otherwise the plain resource
	 * string.
	 */
	protected String getSearchTitle() {
		return mApplication != null ? mApplication.getTranslatedString(R.string.str_search) : getActivity().getResources().getString(R.string.str_search);
	}
	
	protected String getArchiveClass() {
		return Fragment_EditionArchivePro.class.getName();
	}
	
	@Override
	public boolean processMenuClick(FauxMenuItem item) {
		try {
			if (item.getItemId() == R.id.action_readersections) {
				openSections();
				return true;
			}
			if (item.getItemId() == R.id.action_print) {
				((Fragment_Pro_Reader)readerFragment).printPage();
				return true;
			}
			if (item.getItemId() == R.id.action_bookmark) {
				bookmarkPage();
				return true;
			}
			if (item.getItemId() == R.id.action_viewBookmarks) {
				openBookmarks();
				return true;
			}
			if(item.getItemId() == R.id.action_showHelp){
				openHelp();
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.processMenuClick(item);
	}
	
	/* - READER PAGE BOOKMARKING - */

	protected void deleteBookmark(ArrayList<SavedReaderPage> savedReaderPages, ArrayList<SavedReaderPage> savedBookies) {
		try {
			String confirmationText = "";
			ArrayList<Integer> ghosts = new ArrayList<Integer>();
			int bookmarkCount = savedBookies.size();
			
			//get a list of pages that we want to delete
			for(SavedReaderPage current : savedReaderPages) {
				for(int i = 0; i < bookmarkCount; i++) {
					SavedReaderPage bookie = savedBookies.get(i);
					if(bookie.name.equals(current.name)) {
						// One index can match more than once when several pages share a name, so
						// each index is recorded only once.
						if(!ghosts.contains(i)) {
							ghosts.add(i);
						}
					}
				}
			}
			
			if(ghosts.size() > 0) {
				if(mBookmarkPageItem != null) {
					mBookmarkPageItem.setTitle(mApplication.getTranslatedString(R.string.reader_bookmark_add));
				}
				
				//loop backwards so that we don't affect existing array indexes
				Collections.sort(ghosts);
				int ghostCount = ghosts.size();
				for(int i = ghostCount -1; i >= 0; i--) {
					// The cast to int selects remove(index) rather than remove(Object), which
					// would search the list for an Integer element.
					savedBookies.remove((int)ghosts.get(i));
				}
				confirmationText = mApplication.getTranslatedString(R.string.reader_bookmark_removed);
			}
			
			commitBookmarkChange(confirmationText, savedBookies);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds each page not already saved, where a match means the same edition guid (ignoring case)
	 * and the same page number, and requests a thumbnail for each added page. It then stores the
	 * selected edition under its guid, logs tracking and commits with the saved toast. The menu
	 * title switches to remove first, even if nothing was added.
	 */
	protected void saveBookmark(ArrayList<SavedReaderPage> savedReaderPages, ArrayList<SavedReaderPage> savedBookies) {
		try {
			if(mBookmarkPageItem != null) {
				mBookmarkPageItem.setTitle(mApplication.getTranslatedString(R.string.reader_bookmark_remove));
			}
			//add the new bookies
			for(SavedReaderPage thisPage : savedReaderPages) {
				boolean needsAdding = true;
				for(SavedReaderPage savedP : savedBookies) {
					if(savedP.editionGuid.equalsIgnoreCase(thisPage.editionGuid) && savedP.pageNumber == thisPage.pageNumber) {
						needsAdding = false;					
					}
				}
				if(needsAdding) {
					savedBookies.add(thisPage);
					
	                  ReaderManager.downloadPageThumbnail(thisPage.pageNumber, thisPage.publicationGuid, thisPage.editionGuid);
				}
			}
			SavedReaderContentIO.saveToFile(getActivity(), mSelectedEdition, mSelectedEdition.mEditionGuid);
			trackBookmarks();
			String confirmationText = mApplication.getTranslatedString(R.string.reader_bookmark_saved);
			commitBookmarkChange(confirmationText, savedBookies);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shared final step for both bookmark changes. It shows a toast only when the text is
	 * non-empty, then writes the whole list to the bookmarks file.
	 */
	protected void commitBookmarkChange(String confirmationText, ArrayList<SavedReaderPage> savedBookies) {
		try {
			if(!TextUtils.isEmpty(confirmationText)) {
				displayToast(confirmationText, false);
			}
			// The typeface is reapplied because setTitle with a plain string drops the styled
			// span.
			setBookmarkedTypeface();
			savedBookies.trimToSize();
			SavedContentIO.saveToFile(getActivity(), savedBookies, "savedBookmarks.bodge");
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Toggles bookmarks for what is on screen. In a landscape double-page spread with more than
	 * one page it asks which page to use, then deletes that page's bookmark if it has one or adds
	 * it otherwise. Elsewhere all visible pages are handled together. If every one is bookmarked
	 * they are all removed, otherwise the missing ones are added. Nothing happens if the bookmark
	 * file can't be loaded or no reader fragment exists.
	 */
	protected void bookmarkPage() {
		try{
			final ArrayList<SavedReaderPage> savedBookies = SavedContentIO.loadReaderBookmarks(getActivity());
			if(savedBookies != null && readerFragment != null) {
				final ArrayList<SavedReaderPage> savedReaderPages = readerFragment.getSavedReaderPages();
				if(readerFragment.isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && savedReaderPages.size() > 1) {
					// The list is emptied so that it ends up holding only the page chosen in the
					// dialog, which the callbacks append.
					savedReaderPages.clear();
					String leftButtonText = "";
					String rightButtonText = "";
					ArrayList<SavedReaderPage> bookmarks = isBookmarked(false);
					if(bookmarks != null && bookmarks.size() > 0) {
						// Sides that already have a bookmark get delete labels on their dialog
						// buttons.
						leftButtonText = getString(R.string.delete_Left);
						leftSelected = true;
					}
					bookmarks = isBookmarked(true);
					if(bookmarks != null && bookmarks.size() > 0) {
						rightButtonText = getString(R.string.delete_Right);
						rightSelected = true;
					}
					readerFragment.showSelectPageDialog(R.string.reader_dialog_selectPageBookmark_Message, new com.sollario.readersdk.components.Listeners.PageSelectedListener() {
						@Override
						public void leftPageSelected() {
							try {
								ArrayList<SavedReaderPage> bookmarks = isBookmarked(false);
								if(bookmarks != null) {
									deleteBookmark(bookmarks, savedBookies);
								} else {
									savedReaderPages.add(readerFragment.getSavedReaderPage(false));
									saveBookmark(savedReaderPages, savedBookies);
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void rightPageSelected() {
							try {
								ArrayList<SavedReaderPage> bookmarks = isBookmarked(true);
								if(bookmarks != null) {
									deleteBookmark(bookmarks, savedBookies);
								} else {
									savedReaderPages.add(readerFragment.getSavedReaderPage(true));
									saveBookmark(savedReaderPages, savedBookies);
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					}, leftButtonText, rightButtonText);
				} else {
					ArrayList<SavedReaderPage> bookmarks = isBookmarked();
					if(bookmarks != null) {
						deleteBookmark(bookmarks, savedBookies);
					} else {
						saveBookmark(savedReaderPages, savedBookies);
					}
				}
			}		
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Log Bookmark creation event
	 */
	protected void trackBookmarks() {
		try {
			if(mApplication.mTrackingHandler != null && readerFragment != null) {
				mApplication.mTrackingHandler.trackReaderBookmark(mSelectedEdition, readerFragment.getPageNumber(readerFragment.mHorizontalPageNumber), readerFragment.mHorizontalPageNumber, readerFragment.mPageSections);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns whether the current page is bookmarked
	 * @return ArrayList<SavedReaderPage> Bookmarks found on current page or null if not Bookmarked
	 */
	public ArrayList<SavedReaderPage> isBookmarked(boolean isSecondPage) {
		// Matches saved bookmarks on edition guid (ignoring case) and page number. An empty result
		// becomes null, so callers read null as not bookmarked. It also returns null when the
		// fragment is detached, there is no reader, no bookmarks are saved or the page can't be
		// found.
		try {
			if(isAdded() && readerFragment != null) {
				ArrayList<SavedReaderPage> savedBookies = SavedContentIO.loadReaderBookmarks(getActivity());
				if(savedBookies != null) {
					if(savedBookies != null && savedBookies.size() > 0) {
						SavedReaderPage currentPage = readerFragment.getSavedReaderPage(isSecondPage);
						if(currentPage != null) {
							ArrayList<SavedReaderPage> foundBookie = new ArrayList<SavedReaderPage>();
							for(SavedReaderPage bookmark : savedBookies) {
								if(bookmark.editionGuid.equalsIgnoreCase(currentPage.editionGuid) && bookmark.pageNumber == currentPage.pageNumber) {
									foundBookie.add(bookmark);
								}
							}
							if(foundBookie.size() <= 0) {
								foundBookie = null;
							}
							return foundBookie;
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
	 * Returns whether the current page is bookmarked
	 * @return ArrayList<SavedReaderPage> Bookmarks found on current page or null if not Bookmarked
	 */
	public ArrayList<SavedReaderPage> isBookmarked() {
		// Collects the matches for all visible pages. If the count differs from the page count,
		// null is returned. For example, a spread of pages 4 and 5 with only 4 bookmarked gives 1
		// match for 2 pages, so null.
		try {
			if(isAdded() && readerFragment != null) {
				ArrayList<SavedReaderPage> savedBookies = SavedContentIO.loadReaderBookmarks(getActivity());
				if(savedBookies != null) {
					if(savedBookies != null && savedBookies.size() > 0) {
						ArrayList<SavedReaderPage> currentPages = readerFragment.getSavedReaderPages();
						if(currentPages != null && currentPages.size() > 0) {
							ArrayList<SavedReaderPage> foundBookie = new ArrayList<SavedReaderPage>();
							for(SavedReaderPage currentPage : currentPages) {
								for(SavedReaderPage bookmark : savedBookies) {
									if(bookmark.editionGuid.equalsIgnoreCase(currentPage.editionGuid) && bookmark.pageNumber == currentPage.pageNumber) {
										foundBookie.add(bookmark);
									}
								}
							}
							
							//if the number of matches differs from the number of pages then nullify, as only a subset of pages are bookmarked
							if(foundBookie.size() != currentPages.size()) {
								foundBookie = null;
							}
							return foundBookie;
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
	 * Updates the user interface whether this page is bookmarked or not
	 */
	protected void updateBookmarked() {
		try {
			// Does nothing until onCreateOptionsMenu has captured the bookmark item.
			if (mBookmarkPageItem != null) {
				ArrayList<SavedReaderPage> bookmarks = isBookmarked();
				if (bookmarks == null) {
					mBookmarkPageItem.setTitle(mApplication.getTranslatedString(R.string.reader_bookmark_add));
				}else {
					mBookmarkPageItem.setTitle(mApplication.getTranslatedString(R.string.reader_bookmark_remove));
				}
				setBookmarkedTypeface();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void setBookmarkedTypeface() {
		try {
			if(mBookmarkPageItem != null) {
				// Same full-title span as the one applied when the menu is built.
				CustomTypefaceSpan typeFaceCustom = new CustomTypefaceSpan("", mApplication.mStyleHandler.mAppTypeface);
				SpannableString s = new SpannableString(mBookmarkPageItem.getTitle());
				s.setSpan(typeFaceCustom, 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				mBookmarkPageItem.setTitle(s);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/* - FRAGMENT LIFECYCLE - */
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Rebuilds the navigation bar and the pages item for the new orientation.
		super.onConfigurationChanged(newConfig);
		try {
			setupAlteredPageNavigationBar(newConfig);
			modifyOptionsMenu(newConfig);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	};
	
	public void onResume(){
		super.onResume();
		
		try{		
			// Reads the bookmarks file again on every resume so the title matches what is stored.
			updateBookmarked();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Holder activity used by the archive, search and sections screens.
	 */
	@Override
	protected Class getFragmentHolderClass() {
		return Activity_FragmentHolderPro.class;
	}
	
	/**Opens the help activity
	 * 
	 */
	public void openHelp(){
		try{
			Intent i = new Intent(getActivity(), Activity_HelpScreen_Reader.class);
			startActivity(i);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

	}
	
	/**
	 * Opens the bookmark list for the current edition, passing the edition itself plus its guids.
	 * It uses request code 1987, the same code as the archive.
	 */
	protected void openBookmarks() {
		try {
			EditionStub stubber = mSelectedEdition;
			if(readerFragment != null) {
				if(readerFragment.mEdition != null) {
					stubber = readerFragment.mEdition;
				}
			}
			
			Intent i = new Intent(getActivity(), Activity_ReaderBookmarked.class);
			i.putExtra("PUBLICATIONGUID",stubber.mPubGuid);
	        i.putExtra("eGuid", stubber.mEditionGuid);
	        i.putExtra("edition", (Parcelable) stubber);
	        getActivity().startActivityForResult(i, 1987);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
