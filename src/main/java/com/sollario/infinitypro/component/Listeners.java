/*
 * Groups the callback interfaces as nested types so a class implements only the ones it needs;
 * nothing here holds state. Downloader_Feed reports every failure through Listener_FeedDownloads,
 * and a subclass casts its listener to the matching sub-interface to hand over a typed result.
 */
package com.sollario.infinitypro.component;

import android.support.v7.widget.RecyclerView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinitypro.object.EditionSection;
import com.sollario.infinitypro.object.Section;
import com.sollario.infinitypro.object.googleanalytics.GAnalyticsProConfig;

import java.util.ArrayList;

/**
 * Callback interfaces of the pro app. The feed listeners extend Listener_FeedDownloads, so every
 * downloader can report a failure the same way whatever its result type.
 */
public class Listeners
{
	/**
	 * Base of every feed download listener; each sub-interface adds its own downloadComplete.
	 */
	public interface Listener_FeedDownloads
	{
		/**
		 * Called by Downloader_Feed when mFeedUrl is empty, when the retriever fails or is
		 * cancelled, and when parseResult throws.
		 */
		public void downloadFailed();
	}

	/**
	 * Downloader_GoogleAnalytics gives its result only to a listener of this type:
	 * downloadComplete with a config that has a tracking id, otherwise downloadFailed.
	 */
	public interface Listener_GoogleAnalytics extends Listener_FeedDownloads
	{
		public void downloadComplete(GAnalyticsProConfig analyticsProConfig);
	}

	/**
	 * Told by a tracking system once its config has been loaded (or could not be).
	 */
	public interface Listener_TrackingSystem
	{
		public void ready();
	}

	/**
	 * Told when the app config has been (re)loaded.
	 */
	public interface Listener_ConfigChanges
	{
		public void configChanged();
	}

	/**
	 * Told when the first content fragment is ready to be shown.
	 */
	public interface Listener_ContentFragmentReady
	{
		public void ready();
	}

	/**
	 * Section feed callbacks. fromCache is true when the sections came from the stored copy of the
	 * feed rather than a fresh download.
	 */
	public interface Listener_Sections
	{
		public void downloadComplete(ArrayList<Section> sections, boolean fromCache);

		public void noUpdate();

		public void updateAvailable();

		/**
		 * Declared here on its own because this interface does not extend Listener_FeedDownloads,
		 * so an implementation cannot be given to Downloader_Feed.download as it is.
		 */
		public void downloadFailed();
	}

	/**
	 * Result of parsing one section of the feed.
	 */
	public interface Listener_SectionParser
	{
		public void sectionParsed(Section section);

		public void failed();
	}

	public interface Listener_SectionsChanged
	{
		/**
		 * The order or visibility of the sections changed.
		 */
		public void sectionsChanged();

		/**
		 * One section was switched on or off.
		 */
		public void sectionChanged(Section section);
	}

	public interface Listener_CloseSectionActivity
	{
		public void killSectionActivity();
	}

	/**
	 * Sections (table of contents) of one edition.
	 */
	public interface Listener_EditionSections
	{
		public void downloadComplete(ArrayList<EditionSection> sections, boolean fromCache);

		public void downloadFailed();
	}

	public interface Listener_EditionDownloadPrompt
	{
		public void downloadEditionPrompt();
	}

	public interface Listener_DisplayProgress
	{
		public void onVisiblityChanged(boolean isVisible);
	}

	public interface Listener_FragmentDestroyed
	{
		public void fragmentDestroyed(int position);
	}

	public interface Listener_Login
	{
		public void loginSuccess(String token);

		public void loginFailure(DownloaderException e, String token);
	}

	public interface Listener_SavedClickListener
	{
		public void clicked(int position);
	}

	public interface Listener_SelectPublication
	{
		public void openPublicationSelector();
	}

	public interface Listener_ToolBarInterface
	{
		public void updateTitle(String title);
	}

	/**
	 * Drag and swipe callbacks given by SimpleItemTouchHelperCallback to its adapter.
	 */
	public interface ItemTouchHelperAdapter
	{
		/**
		 * Returns true when the item was moved.
		 */
		public boolean onItemMove(int fromPosition, int toPosition);

		/**
		 * Called by SimpleItemTouchHelperCallback with the adapter position of a row swiped to
		 * either side; the direction is not passed on.
		 */
		public void onItemDismiss(int position);
	}

	/**
	 * Lets a view holder show that it is being dragged.
	 */
	public interface ItemTouchHelperViewHolder
	{
		/**
		 * Called when a drag or swipe of this holder starts; onItemClear follows once the row has
		 * been let go and ItemTouchHelper has finished with it.
		 */
		public void onItemSelected();

		public void onItemClear();
	}

	public interface OnStartDragListener
	{
		public void onStartDrag(RecyclerView.ViewHolder viewHolder);
	}
}
