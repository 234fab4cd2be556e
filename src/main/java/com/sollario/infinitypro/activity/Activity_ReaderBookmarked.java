/*
 * Lists reader bookmarks on top of Activity_Bookmarked's list and edit mode, with one tab for the
 * current edition and one for all bookmarks. setupToolbar reads the publication and edition guids
 * from the intent, and sortAdapterContents filters by that edition guid, so the toolbar setup has
 * to come first. Tapping a bookmark outside edit mode returns it as the "editionPage" result extra
 * with RESULT_OK. saveChanges writes the edited list back, merging it with bookmarks from other
 * editions when only one edition was shown.
 */
package com.sollario.infinitypro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.reader.Adapter_ReaderBookmarks;
import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;

import java.util.ArrayList;

public class Activity_ReaderBookmarked extends Activity_Bookmarked {
	
	protected String mPublicationGuid, mEditionGuid;
	
	@Override
	protected void trackPage(){
		// stub stays null without an "edition" extra, and tracking is still called with null.
		EditionStub stub = null;
		try{
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				stub = extras.getParcelable("edition");
			}
			if(proApplication.mTrackingHandler != null){
				proApplication.mTrackingHandler.trackViewReaderBookmarks(stub);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void setupViews(){
		super.setupViews();
		try{
			radioButton.setText(proApplication.getTranslatedString(R.string.reader_editionbookmarks));
			radioButton2.setText(proApplication.getTranslatedString(R.string.reader_allbookmarks));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected String getNoneAvailableText(){
		return proApplication.getTranslatedString(R.string.reader_bookmark_noneavailable);
	}
	
	@Override
	protected void setRotationLock(){
		//Do nothing!
	}
	
	@Override
	protected void setRadioGroupVisibility(){
		try{
			// Archive editions hide the tab group.
			if(proApplication.mIsArchiveEdition){
				mRadioGroup.setVisibility(View.GONE);
			}else{
				mRadioGroup.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected String getActionTitle(){
		return proApplication.getTranslatedString(R.string.savedContent_delete_readerBookmarks);
	}
	
	/**
	 * Deletions here are not tracked.
	 */
	@Override
	protected void trackDeletion(Object savedContent){
		//Do nothing!
	}
	
	@Override
	protected String getDeleteAllResource() {
		return proApplication.getTranslatedString(R.string.savedContent_confirmDeleteAll_body_readerBookmarks);
	}
	
	@Override
	protected void clickedItem(int position){
		try{
			// Taps do nothing while editing.
			if(!isEditing){
				Object savedContent = mBookmarkedAdapter.mSavedContent.get(position);
				if(savedContent instanceof SavedReaderPage){
					SavedReaderPage readerPage = (SavedReaderPage)savedContent;
					Intent intent = new Intent();
					intent.putExtra("editionPage", readerPage);
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void setupAdapter(){
		try{
			mBookmarkedAdapter = getAdapter();
			mBookmarkedAdapter.mTypeface = proApplication.mStyleHandler.mAppTypeface;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected Adapter_ReaderBookmarks getAdapter(){
		return new Adapter_ReaderBookmarks(proApplication);
	}

	@Override
	protected void sortAdapterContents(){	
		try{
			if(mBookmarkedAdapter.mSavedContent != null){
				// Both lists are cleared before reloading, so the selection subtitle shows 0 just
				// before edit mode ends.
				mBookmarkedAdapter.mSavedContent.clear();
			}
			if(mBookmarkedAdapter.mSelected != null){
				mBookmarkedAdapter.mSelected.clear();
				if(mCurrentMode != null){
					mCurrentMode.setSubtitle(Integer.toString(mBookmarkedAdapter.mSelected.size()) + " " + proApplication.getTranslatedString(R.string.savedContent_toDelete));
				}
			}
			if(mCurrentMode != null){
				mCurrentMode.finish();
			}

			// -1 means no tab has been picked yet and is treated as the edition tab. If
			// mEditionGuid is null, no page matches and the list is empty.
			if(mCurrentTab == -1 || mCurrentTab == R.id.selectbookmarks_rb){
				//return only this edition's bookmarks
				ArrayList<SavedReaderPage> bookmarked = SavedContentIO.loadReaderBookmarks(this);
				ArrayList<SavedReaderPage> tempBooks = new ArrayList<SavedReaderPage>();
				if(bookmarked != null && bookmarked.size() > 0){
					for(SavedReaderPage page : bookmarked){
						if(page.editionGuid.equals(mEditionGuid)){
							tempBooks.add(page);
						}
					}
				}
				mBookmarkedAdapter.mSavedContent = tempBooks;
				mBookmarkedAdapter.notifyDataSetChanged();

				checkBookmarkNumbers();
			}else{
				mBookmarkedAdapter.mSavedContent = SavedContentIO.loadReaderBookmarks(this);
				mBookmarkedAdapter.notifyDataSetChanged();

				checkBookmarkNumbers();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void checkBookmarkNumbers(){
		try{
			// Only non-phone devices switch between the empty text and the list here; on phones
			// visibilities are left as they are.
			if(!proApplication.isPhone){
				if(mBookmarkedAdapter.mSavedContent != null && mBookmarkedAdapter.mSavedContent.size() > 0){
					mBookmarkNoneAvailable.setVisibility(View.GONE);
					mBookmarkedRecycler.setVisibility(View.VISIBLE);
				}else{
					mBookmarkNoneAvailable.setVisibility(View.VISIBLE);
					mBookmarkedRecycler.setVisibility(View.GONE);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void saveChanges() {
		try{
			ArrayList<SavedReaderPage> newList;

			// Bookmarks of other editions are always kept, while this edition's are kept only if
			// their pageIdentifier is still in the adapter list. For example, with A1, A2 and B1
			// stored and A1 deleted from edition A's view, A2 and B1 are written, in stored order.
			if(mCurrentTab == -1 || mCurrentTab == R.id.selectbookmarks_rb){
				//Need to merge all modified bookmarks
				newList = new ArrayList<SavedReaderPage>();

				ArrayList<SavedReaderPage> currentBookmarks = SavedContentIO.loadReaderBookmarks(this);
				ArrayList<SavedReaderPage> modifiedBookmarks = (ArrayList<SavedReaderPage>) mBookmarkedAdapter.mSavedContent;

				for(SavedReaderPage page : currentBookmarks){
					boolean shouldAdd = false;
					if(page.editionGuid.equals(mEditionGuid)){
						if(modifiedBookmarks.size() > 0){
							for(SavedReaderPage modPage : modifiedBookmarks){
								if(page.pageIdentifier.equals(modPage.pageIdentifier)){
									shouldAdd = true;
								}
							}
						}
					}else{
						shouldAdd = true;
					}
					if(shouldAdd){
						newList.add(page);
					}
				}
			}else{
				// On the all-bookmarks tab the adapter list is written as it stands.
				newList = (ArrayList<SavedReaderPage>) mBookmarkedAdapter.mSavedContent;
			}

			SavedContentIO.saveToFile(this, newList, "savedBookmarks.bodge");

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void setupToolbar(){
		super.setupToolbar();
		try{
			if(mTitle != null){
				mTitle.setText(proApplication.getTranslatedString(R.string.reader_bookmarks));
			}

			// Without extras, both guids stay null.
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if(extras.containsKey("PUBLICATIONGUID")) {
					mPublicationGuid = extras.getString("PUBLICATIONGUID");
				}
				if(extras.containsKey("eGuid")){
					mEditionGuid = extras.getString("eGuid");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
