/*
 * Extends the shared pro reader container with this app's screens, translations and layout
 * handling. onActivityCreated first checks whether the reader view is laid out below the toolbar.
 * That flag decides whether the download progress container gets top padding equal to the header
 * height. The padding is set either by the header listener wired into the reader fragment in
 * getReaderFragmentType or by a delayed task after loadContent. Navigation methods build intents
 * for sections, bookmarks, saved editions and help, using the reader fragment's edition when it
 * has one and the selected edition otherwise.
 */
package com.sollario.mustachetest.fragment.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.fragment.reader.Fragment_Pro_Reader;
import com.sollario.infinitypro.fragment.reader.Fragment_ReaderProContainer;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.activity.Activity_Mixed_FragmentHolderPro;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderBookmarked;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderHelpScreen;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderSavedEditionsPro;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_EditionArchivePro;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_ReaderSections;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_SearchContainerPro;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_ReaderSectionsThumbnails;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.FauxMenuItem;
import com.sollario.readersdk.components.objects.ReaderAdvert;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

public class Fragment_Mixed_ReaderProContainer extends Fragment_ReaderProContainer {

	/**
	 * Shared application singleton used for translations, purchase checks, feedback and
	 * supplements.
	 */
	protected MustacheApplication mApplication = MustacheApplication.getInstance();

	/**
	 * Set in onActivityCreated when the reader view has a below rule; while true, neither padding
	 * path touches the download progress container.
	 */
	protected boolean mIsAnchoredToToolbar = false;
	/**
	 * Created in getReaderFragmentType and handed to the reader fragment, so header height reports
	 * reach this container.
	 */
	protected com.sollario.mustachetest.component.Listeners.Listener_HeaderChanged mUpdateUiListener;
	/**
	 * Optional; when set, it receives each page change after the superclass and the label have
	 * handled it.
	 */
	public Listeners.PageChangeListener mExternalPageChangeListener;
	/**
	 * Optional label; when assigned, pageChanged writes "current / total" into it.
	 */
	public TextView mPageNumberText;

	/**
	 * Reads the layout rules first, then delegates to the superclass.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		//Check whether the reader component is laid out below another view
		View fragmentHolder = getActivity().findViewById(R.id.reader_pdfComponent);
		if (fragmentHolder != null){
			try {
				// The cast throws ClassCastException when the holder's parent is not a
				// RelativeLayout; the exception is only logged and the flag stays false.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentHolder.getLayoutParams();
				if(params != null){
					int[] rules = params.getRules();
					if(rules.length >= 3){
						// Index 3 of the rules array is RelativeLayout.BELOW, and a non-zero entry
						// is the id of the view this one sits below.
						if(rules[3] != 0){
							//The reader UI is anchored to the toolbar, do NOT offset the toolbar with the reader download UI
							mIsAnchoredToToolbar = true;
						}
					}
				}
			} catch (ClassCastException ccEx){
				ccEx.printStackTrace();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The holder activity that openSections uses to host a fragment named in the intent.
	 */
	@Override
	protected Class getFragmentHolderClass() {
		return Activity_Mixed_FragmentHolderPro.class;
	}

	/**
	 * Builds the reader fragment and attaches the header listener to it; if anything throws, the
	 * result is null.
	 */
	@Override
	protected Fragment_Pro_Reader getReaderFragmentType() {
		Fragment_Pro_Reader fragment = null;
		try{
			fragment = new Fragment_Mixed_Reader();
			mUpdateUiListener = new com.sollario.mustachetest.component.Listeners.Listener_HeaderChanged() {
				@Override
				public void headerLoaded(int headerHeight) {
					try{
						// When the header reports 120 px, the container gets top padding 120 and
						// zero on the other sides, which pushes the download UI below the header.
						if(mDownloadProgressBarContainer != null && !mIsAnchoredToToolbar){
							mDownloadProgressBarContainer.setPadding(0,headerHeight, 0,0);
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			};
			((Fragment_Mixed_Reader)fragment).mUpdateUiListener = mUpdateUiListener;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return fragment;
	}

	/**
	 * Copies a requested page into postLoadPageJump before loading, and onActivityResult consumes
	 * it after a reload; -1 means no page was requested.
	 */
	@Override
	protected void loadContent() {
		try{
			if(publicPageNumber != -1){
				postLoadPageJump = publicPageNumber;
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		super.loadContent();


		try{
			if(mDownloadProgressBarContainer != null && !mIsAnchoredToToolbar){
				// Waits 333 ms after the load starts, then sets the same padding as the header
				// listener, taken from the reader's action bar height.
				mDownloadProgressBarContainer.postDelayed(new Runnable() {
					@Override
					public void run() {
						try{
							// If the reader fragment is not a Fragment_Mixed_Reader, the cast
							// throws and the exception is only logged.
							int headerHeight = ((Fragment_Mixed_Reader)readerFragment).getActionBarHeight();
							mDownloadProgressBarContainer.setPadding(0,headerHeight, 0,0);
						}catch (Exception ex){
							ex.printStackTrace();
						}
					}
				},333);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected String getSectionsClass() {
		return Fragment_Mixed_ReaderSections.class.getName();
	}

	@Override
	protected String getSearchClass() {
		return Fragment_Mixed_SearchContainerPro.class.getName();
	}

	/**
	 * Prefers the application's translated title; the resource string is the fallback when the
	 * application is null or the lookup throws.
	 */
	@Override
	protected String getSearchTitle() {
		try{
			if(mApplication != null){
				return mApplication.getTranslatedString(R.string.translations_searchtitle);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return getActivity().getResources().getString(R.string.str_search);
	}

	@Override
	protected String getArchiveClass() {
		return Fragment_Mixed_EditionArchivePro.class.getName();
	}

	@Override
	protected void updateBookmarked() {
		super.updateBookmarked();
	}

	/**
	 * Superclass handling runs first. instanceof is false for null, so the label updates only once
	 * it is assigned. For example, if getPageNumber returns "3" and the total is 24, the label
	 * reads "3 / 24".
	 */
	@Override
	protected void pageChanged(int selectedPage, ReaderAdvert advert) {
		super.pageChanged(selectedPage, advert);
		try{
			if(mPageNumberText instanceof TextView){
				mPageNumberText.setText(getPageNumber(selectedPage) + " / " + readerFragment.mTotalPages);
			}
			if(mExternalPageChangeListener != null){
				mExternalPageChangeListener.pageChangedTo(selectedPage, advert);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Adds showSelector=true unless the build flag disables the archive filter; any exception
	 * makes the result null.
	 */
	@Override
	protected Intent getArchiveIntent() {
		Intent intent = null;
		try{
			intent = super.getArchiveIntent();

			if(getResources().getBoolean(R.bool.buildFlag_disableReaderArchiveFilter) == false){
				intent.putExtra("showSelector", true);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			intent = null;
		}
		return intent;
	}

	/**
	 * Starts the screen from the host activity, so the result arrives at the activity's
	 * onActivityResult under code 1985; the opening is then tracked.
	 */
	@Override
	public void openSavedContent() {
		try{
			Intent intent = new Intent(getActivity(), Activity_Mixed_ReaderSavedEditionsPro.class);
			getActivity().startActivityForResult(intent, 1985);
			trackOpening("openSavedContent");
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The reader's current edition wins over mSelectedEdition because loadTodaysPaper can move the
	 * reader to another edition. The stub goes out both as GUID extras and as a Parcelable.
	 */
	@Override
	protected void openBookmarks() {
		try{
			EditionStub stub = mSelectedEdition;
			if(readerFragment != null){
				if(readerFragment.mEdition != null){
					stub = readerFragment.mEdition;
				}
			}

			Intent intent = new Intent(getActivity(),  Activity_Mixed_ReaderBookmarked.class);
			intent.putExtra("PUBLICATIONGUID", stub.mPubGuid);
			intent.putExtra("eGuid", stub.mEditionGuid);
			intent.putExtra("edition", (Parcelable) stub);
			getActivity().startActivityForResult(intent, 1987);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void trackBookmarks() {
		super.trackBookmarks();
	}

	/**
	 * Opens the section thumbnails inside the holder activity, with rotation allowed and the
	 * result returned under code 2000.
	 */
	@Override
	public void openSections() {
		try{
			EditionStub stub = mSelectedEdition;
			if(readerFragment != null){
				if(readerFragment.mEdition != null){
					stub = readerFragment.mEdition;
				}
			}

			Intent intent = new Intent(getActivity(), getFragmentHolderClass());
			intent.putExtra("loadThisFragment", Fragment_ReaderSectionsThumbnails.class.getName());
			intent.putExtra("fragmentTitle", getString(R.string.reader_sections));
			intent.putExtra("allowRotation", true);
			intent.putExtra("eGuid", stub.mEditionGuid);
			intent.putExtra("PUBLICATIONGUID", stub.mPubGuid);
			ArrayList<ArrayList<ArrayList<ReaderPage>>>thePageGroups = ((Fragment_Mixed_Reader)readerFragment).getPageGroups();
			// Page groups and the double-page flag are added only when the list is non-empty;
			// otherwise the screen receives just the edition GUIDs.
			if(thePageGroups != null && thePageGroups.size() > 0){
				intent.putExtra("pagegroup_readerpages", thePageGroups);
				intent.putExtra("pagegroup_isdouble", readerFragment.isDoublePaged);
			}
			getActivity().startActivityForResult(intent, 2000);
			trackOpening("openSection");
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Switches to the publication's default edition unless it is already the one shown.
	 */
	@Override
	public void loadTodaysPaper() {
		try{
			EditionStub stub = ReaderManager.getDefaultEdition(mSelectedEdition.mPubGuid);

			EditionStub theCurrent = mSelectedEdition;
			if(readerFragment != null){
				if(readerFragment.mEdition != null){
					theCurrent = readerFragment.mEdition;
				}
			}
			// If the current GUID equals the default's, nothing happens. If it differs, or there
			// is no current edition, both the reader and the selection take the default before
			// loading.
			if(stub != null && (theCurrent == null || (theCurrent != null && !stub.mEditionGuid.equals(theCurrent.mEditionGuid)))){
				readerFragment.mEdition = stub;
				mSelectedEdition = stub;
				// Editions that need purchase are handed to the application's load flow; the
				// others reload in the reader with setHorizontalPage(false).
				if(mApplication.requiresPurchase(stub)){
					mApplication.loadEdition(getActivity(), stub);
				} else {
					readerFragment.setHorizontalPage(false);
					readerFragment.loadContent();
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Request code 1008 with RESULT_OK reloads the reader in place, and any other result goes to
	 * the superclass. The pending jump is reset to -1 after use, so a later reload does not jump
	 * again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			if(requestCode == 1008 && resultCode == Activity.RESULT_OK){
				//Reload the reader and apply any pending page jump
				if(readerFragment != null){
					readerFragment.setHorizontalPage(false);
					readerFragment.loadContent();
					if(postLoadPageJump != -1){
						readerFragment.jumpToPage(0,postLoadPageJump);
						postLoadPageJump = -1;
					}
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void openHelp() {
		try{
			Intent intent = new Intent(getActivity(), Activity_Mixed_ReaderHelpScreen.class);
			startActivity(intent);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Left empty, so this container applies no altered page navigation bar for a configuration.
	 */
	@Override
	protected void setupAlteredPageNavigationBar(Configuration config){

	}

	/**
	 * Uses the application's translations helper; if that throws, for example because the helper
	 * is null, the superclass lookup is used.
	 */
	@Override
	protected String getTranslatedString(int stringResId){
		String translatedString;
		try{
			translatedString = mApplication.mTranslationsHelper.getTranslation(stringResId);
		}catch (Exception ex){
			ex.printStackTrace();
			translatedString = super.getTranslatedString(stringResId);
		}
		return  translatedString;
	}

	/**
	 * Toggle and supplements clicks are consumed and return true. Contact-us and all other items
	 * reach the superclass handler, contact-us only after its feedback is sent.
	 */
	@Override
	public boolean processMenuClick(FauxMenuItem menuItem) {
		try{
			if(menuItem.getItemId() == R.id.action_togglePageMode){
				readerFragment.setDoublePaged(!readerFragment.isDoublePaged, getResources().getConfiguration().orientation);
				return true;

			} else if(menuItem.getItemId() == R.id.action_openSupplementsView || menuItem.getItemId() == R.id.action_openSupplements){
				mApplication.showSupplements(getActivity());
				return true;

			} else if(menuItem.getItemId() == R.id.action_contactUs){
				// Defaults come from resources and translations. A non-empty url on the menu item
				// replaces the address, and a non-empty meta2 is translated into the subject.
				String feedback_destination = getString(R.string.settings_feedback_emailAddress);
				String feedback_subject = mApplication.mTranslationsHelper.getTranslation(R.string.feedback_title_reader);
				if(!TextUtils.isEmpty(menuItem.url)){
					feedback_destination = menuItem.url;
				}
				if(!TextUtils.isEmpty(menuItem.meta2)){
					feedback_subject = mApplication.mTranslationsHelper.getTranslation(menuItem.meta2);
				}

				mApplication.sendFeedback(getActivity(), feedback_destination, feedback_subject, "");
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return super.processMenuClick(menuItem);
	}
}
