package com.sollario.infinitypro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.reader.Adapter_SavedContentPro;
import com.sollario.readersdk.components.io.SavedReaderContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The reader's saved content: the downloaded (and downloading) editions on the first tab, the
 * pages saved from the reader on the second. Choosing one opens it in the reader when the screen
 * was opened from the menu ("fromMenu"), otherwise returns it to the reader ("edition" or
 * "editionPage"). Deleting removes the downloaded edition or the saved page.
 */
public class Activity_ReaderSavedEditionsPro extends Activity_Bookmarked {

    protected boolean isFromMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                isFromMain = extras.getBoolean("fromMenu", false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        try {
            radioButton.setText(proApplication.getTranslatedString(R.string.reader_savedEditions));
            radioButton2.setText(proApplication.getTranslatedString(R.string.reader_savedPages));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        try {
            if (mTitle != null) {
                mTitle.setText(proApplication.getTranslatedString(R.string.reader_downloads));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setRadioGroupVisibility() {
        try {
            mRadioGroup.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected Adapter_SavedContentPro getAdapter() {
        return new Adapter_SavedContentPro(proApplication);
    }

    /**
     * The reader the saved content opens in.
     */
    protected Class getReaderClass() {
        return Activity_Reader.class;
    }

    @Override
    protected void setupAdapter() {
        try {
            mBookmarkedAdapter = getAdapter();
            mBookmarkedAdapter.mTypeface = proApplication.mStyleHandler.mAppTypeface;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void sortAdapterContents() {
        try {
            if (mBookmarkedAdapter.mSelected != null) {
                mBookmarkedAdapter.mSelected.clear();
            }
            if (mCurrentMode != null) {
                mCurrentMode.finish();
            }

            if (mCurrentTab == -1 || mCurrentTab == R.id.selectbookmarks_rb) {
                mBookmarkedAdapter.mSavedContent = getSavedEditions();
            } else {
                mBookmarkedAdapter.mSavedContent = new ArrayList<SavedReaderPage>(SavedReaderContentIO.loadSavedPages(this).values());
            }
            mBookmarkedRecycler.setAdapter(mBookmarkedAdapter);
            checkBookmarkNumbers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The downloaded editions, then those still downloading, each once.
     */
    protected ArrayList<EditionStub> getSavedEditions() {
        ArrayList<EditionStub> editions = new ArrayList<EditionStub>();
        HashSet<String> listed = new HashSet<String>();
        try {
            ArrayList<EditionStub> downloaded = ReaderManager.getDownloadedEditions();
            if (downloaded != null) {
                for (EditionStub edition : downloaded) {
                    if (edition != null && listed.add(edition.mEditionGuid)) {
                        editions.add(edition);
                    }
                }
            }
            if (ReaderManager.mEditionStubs != null) {
                for (ArrayList<EditionStub> publicationEditions : ReaderManager.mEditionStubs.values()) {
                    for (EditionStub edition : publicationEditions) {
                        if (edition != null && !listed.contains(edition.mEditionGuid) && ReaderManager.isDownloadingEdition(edition.mEditionGuid, edition.mPubGuid)) {
                            listed.add(edition.mEditionGuid);
                            editions.add(edition);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return editions;
    }

    @Override
    protected void checkBookmarkNumbers() {
        try {
            if (mBookmarkedAdapter.mSavedContent != null && mBookmarkedAdapter.mSavedContent.size() > 0) {
                mBookmarkNoneAvailable.setVisibility(View.GONE);
                mBookmarkedRecycler.setVisibility(View.VISIBLE);
            } else {
                mBookmarkNoneAvailable.setVisibility(View.VISIBLE);
                mBookmarkedRecycler.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void clickedItem(int position) {
        try {
            if (!isEditing) {
                Object savedContent = mBookmarkedAdapter.mSavedContent.get(position);
                Intent intent = isFromMain ? new Intent(this, getReaderClass()) : new Intent();
                if (savedContent instanceof SavedReaderPage) {
                    intent.putExtra("editionPage", (SavedReaderPage) savedContent);
                } else if (savedContent instanceof EditionStub) {
                    intent.putExtra("edition", (Parcelable) savedContent);
                } else {
                    return;
                }

                if (isFromMain) {
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A deleted edition is removed from the device (its download stopped first); a deleted page
     * is dropped from the saved pages.
     */
    @Override
    protected void extraDeletion(Object savedContent) {
        try {
            if (savedContent instanceof EditionStub) {
                EditionStub edition = (EditionStub) savedContent;
                if (ReaderManager.isDownloadingEdition(edition.mEditionGuid, edition.mPubGuid)) {
                    ReaderManager.cancelEditionDownload(edition.mEditionGuid, edition.mPubGuid);
                }
                ReaderManager.deleteEdition(edition);
                proApplication.mDownloadedEditionsModified = true;
            } else if (savedContent instanceof SavedReaderPage) {
                SavedReaderPage page = (SavedReaderPage) savedContent;
                HashMap<String, SavedReaderPage> savedPages = SavedReaderContentIO.loadSavedPages(this);
                for (String key : new ArrayList<String>(savedPages.keySet())) {
                    SavedReaderPage saved = savedPages.get(key);
                    if (saved != null && saved.pageIdentifier != null && saved.pageIdentifier.equals(page.pageIdentifier)
                            && saved.editionGuid != null && saved.editionGuid.equals(page.editionGuid)) {
                        savedPages.remove(key);
                    }
                }
                SavedReaderContentIO.saveToFile(this, savedPages, SavedReaderContentIO.FILE_SAVED_PAGES);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletions are applied one by one in extraDeletion, so there is no list to write.
     */
    @Override
    protected void saveChanges() {
    }

    @Override
    protected void trackDeletion(Object savedContent) {
    }

    @Override
    protected String getNoneAvailableText() {
        return proApplication.getTranslatedString(R.string.reader_downloads_noneavailable);
    }

    @Override
    protected String getActionTitle() {
        return proApplication.getTranslatedString(R.string.reader_editSavedContent);
    }

    @Override
    protected String getDeleteAllResource() {
        return proApplication.getTranslatedString(R.string.reader_confirmDeleteAll_body_readerContent);
    }

    @Override
    protected void trackPage() {
    }
}
