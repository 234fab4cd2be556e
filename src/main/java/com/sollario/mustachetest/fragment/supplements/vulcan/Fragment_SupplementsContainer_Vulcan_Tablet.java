/*
 * Lists every supplement in a vertical RecyclerView, where a tap can open a publication, open an
 * edition, or start or cancel an edition download. setupSupplements builds the adapter and its
 * three click listeners. It also collects the supplements whose publication GUID has no entry in
 * ReaderManager.mEditionStubs and fetches their editions one publication at a time: each download
 * callback pops and requests the next. The download listener sits in a static slot on
 * ReaderManager, and onDestroy clears that slot only if it still holds this fragment's listener.
 * applyTheme pushes the scheme colours into the adapter, so it has effect only once the adapter
 * exists.
 */
package com.sollario.mustachetest.fragment.supplements.vulcan;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.supplements.Adapter_Mixed_Supplements_Recycled_Vulcan;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;
import java.util.Stack;

public class Fragment_SupplementsContainer_Vulcan_Tablet extends Fragment_SupplementsContainer_Vulcan {
	protected RecyclerView mRecyclerView;
	protected Adapter_Mixed_Supplements_Recycled_Vulcan mAdapter;
	/**
	 * Publications still lacking edition stubs. Because this is a stack, they are requested in
	 * reverse list order: if A, B and C are all missing, C goes first.
	 */
	protected Stack<AppConfig_Publication> mMissingSupplements;
	/**
	 * Kept so onDestroy can tell whether the static slot still points at this fragment's listener.
	 */
	private Listeners.EditionsDownloadListener mEditionsDownloadListener;

	@Override
	public void onDestroy() {
		// Another fragment may have installed its own listener since; clearing the slot without
		// this check would cut that one off.
		if(mEditionsDownloadListener != null && ReaderManager.mEditionsDownloadlistener == mEditionsDownloadListener)
		{
			ReaderManager.mEditionsDownloadlistener = null;
		}
		mEditionsDownloadListener = null;
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		try
		{
			mRecyclerView = (RecyclerView)rootView.findViewById(R.id.supplements_recyclerView);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return rootView;
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		try
		{
			// mAdapter exists only after setupSupplements has run with a non-empty list; before
			// that, no colours reach it.
			if(mAdapter != null && mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null)
			{
				AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
				if(colourScheme != null)
				{
					mAdapter.mForegroundColour = colourScheme.mForegroundColour;
					mAdapter.mBackgroundColour = colourScheme.mBackgroundColour;
					mAdapter.mTitleColour = colourScheme.mForegroundColour;
				}

				// "Header" colours override the "App" foreground and background, but the title
				// keeps the "App" foreground. Example: App foreground white and Header foreground
				// red give red tile text and a white title.
				colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Header");
				if(colourScheme != null)
				{
					mAdapter.mForegroundColour = colourScheme.mForegroundColour;
					mAdapter.mBackgroundColour = colourScheme.mBackgroundColour;
				}

				// Rebinds the rows so the new colours show.
				mAdapter.notifyDataSetChanged();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void setupSupplements() {
		super.setupSupplements();
		try {
			if(mSupplements != null && mSupplements.size() > 0) {
				mMissingSupplements = new Stack<>();
				for(AppConfig_Publication pub:mSupplements)
				{
					// Presence is checked by publication GUID only.
					if(!ReaderManager.mEditionStubs.containsKey(pub.mPublicationGuid))
					{
						mMissingSupplements.add(pub);
					}
				}

				mAdapter = new Adapter_Mixed_Supplements_Recycled_Vulcan(mMustacheApplication);
				// Leader tiles carry an AppConfig_Publication under the edition-stub tag key; the
				// instanceof check skips any other tag.
				mAdapter.mLeaderTileClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// A click can arrive after the fragment has detached, so nothing is
							// loaded unless it is still attached to an activity.
							if(isAdded() && getActivity() != null && v != null){
								Object obj = v.getTag(R.id.tag_editionStub);
								if(obj instanceof AppConfig_Publication){
									AppConfig_Publication pub = (AppConfig_Publication)obj;
									mMustacheApplication.loadPublication(getActivity(),  pub.mPublicationGuid);
								}
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				};
				mAdapter.mTileClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if(isAdded() && getActivity() != null && v != null){
								EditionStub stub = (EditionStub)v.getTag(R.id.tag_editionStub);
								int position = (int)v.getTag(R.id.tag_recyclerPosition);
								if(stub != null) {
									mMustacheApplication.loadEdition(getActivity(), stub);
								}
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				};
				mAdapter.mButtonClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							onSavedClicked(v);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				};
				// The typeface and the list are set before the adapter is attached, so the first
				// bind already has them.
				mAdapter.mTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
				mAdapter.mSupplements = mSupplements;

				if(mRecyclerView != null){
					LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
					mRecyclerView.setLayoutManager(linearLayoutManager);
					mRecyclerView.setAdapter(mAdapter);
				}
				// The listener is registered only when something is missing. The first request is
				// made at once; each later one is chained from the callbacks.
				if(!mMissingSupplements.empty())
				{
					mEditionsDownloadListener = new Listeners.EditionsDownloadListener() {
						@Override
						public void editionsDownloaded(ArrayList<EditionStub> editions) {
							try
							{
								// Newly fetched stubs may fill rows, so the whole list is redrawn
								// before the next publication is requested.
								mAdapter.notifyDataSetChanged();
								downloadMissingSupplement();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void editionsFailed() {
							// A failed fetch does not stop the chain; the next missing publication
							// is still requested, with no redraw.
							downloadMissingSupplement();
						}
					};
					ReaderManager.mEditionsDownloadlistener = mEditionsDownloadListener;
					downloadMissingSupplement();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The button view must carry three tags: the EditionStub, the hosting RecyclerView and the row
	 * position. If this edition is downloading, it is cancelled. If another one is downloading, a
	 * warning toast is shown instead. If nothing is downloading and the edition is not yet
	 * downloaded, a download starts. An already downloaded edition gets no action.
	 */
	protected void onSavedClicked(View v)
	{
		try
		{
			if(isAdded() && getActivity() != null)
			{
				Object obj = v.getTag(R.id.tag_editionStub);
				if(obj instanceof EditionStub)
				{
					EditionStub stub = (EditionStub) obj;

					obj = v.getTag(R.id.tag_recyclerView);
					if(obj instanceof RecyclerView)
					{
						RecyclerView recyclerView = (RecyclerView)obj;
						if(ReaderManager.isDownloadingEdition())
						{
							if(ReaderManager.isDownloadingEdition(stub.mEditionGuid, stub.mPubGuid)) {
								ReaderManager.cancelEditionDownload(stub.mEditionGuid, stub.mPubGuid);
								int position = (int)v.getTag(R.id.tag_recyclerPosition);
								// Redraws only the affected row after the cancel.
								recyclerView.getAdapter().notifyItemChanged(position);
							}
							else {
								// Toasts must be shown on the main thread; off it, the toast is
								// posted with runOnUiThread.
								if (Looper.myLooper() == Looper.getMainLooper())
								{ Toast.makeText(getActivity(), mMustacheApplication.getTranslatedString(R.string.reader_downloadingwarning), Toast.LENGTH_SHORT).show(); }
								else
								{
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try
											{
												// Attachment is rechecked because the fragment may
												// detach before the posted runnable runs.
												if(isAdded() && getActivity() != null)
												{ Toast.makeText(getActivity(), mMustacheApplication.getTranslatedString(R.string.reader_downloadingwarning), Toast.LENGTH_SHORT).show(); }
											}
											catch(Exception ex)
											{
												ex.printStackTrace();
											}
										}
									});
								}
							}
						}
						else if(stub != null && !ReaderManager.isDownloadedEdition(stub.mEditionGuid))
						{
							int position = (int)v.getTag(R.id.tag_recyclerPosition);
							mMustacheApplication.downloadEdition(getActivity(), stub, null, false, false);
							// The row is rebound right after the download request is made.
							recyclerView.getAdapter().notifyItemChanged(position);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void downloadMissingSupplement()
	{
		try
		{
			// The empty check ends the chain: once every publication is popped, further callbacks
			// do nothing.
			if(!mMissingSupplements.empty()) {
				AppConfig_Publication pub = mMissingSupplements.pop();
				// The listener was placed in ReaderManager before the first call, so its callbacks
				// drive the next pop.
				ReaderManager.downloadEditions(pub.mPublicationGuid);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
