/*
 * Hosts a Fragment_ReaderProContainer that displays an edition, and replaces the toolbar overflow
 * with a dialog-based menu. setupToolbar finds the page navigation view. setupComponents then
 * hands that view, this activity as load listener and the launch intent's extras to the container,
 * picks an edition and adds the fragment to reader_pdfComponent. The fake menu inflates a
 * PopupMenu only to read its items and renders them as buttons in a Dialog. Clicks go to the
 * container as FauxMenuItems, and the container reports back through editionLoaded.
 */
package com.sollario.infinitypro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.fragment.reader.Fragment_ReaderProContainer;
import com.sollario.infinitypro.object.ES_FauxMenuItem;
import com.sollario.infinitypro.object.config.AppConfig_Menu;
import com.sollario.infinitypro.widget.ProPageNavigation;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.FauxMenuItem;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

public class Activity_Reader extends Activity_BasicTitleToolbar implements Listeners.EditionLoadedListener {
	
	protected EditionStub stub;
	protected SavedReaderPage mSavedReaderPage;
	protected Fragment_ReaderProContainer readerContainer;
	protected Listeners.EditionLoadedListener mEditionLoadedListener;
	protected ProPageNavigation mPageNavigation;
	protected ImageView mFakeOverflow;
	
	/**
	 * Empty override, so whatever rotation lock the base class applies is skipped for the reader.
	 */
	@Override
	protected void setRotationLock(){
		//Do nothing!
	}
	
	@Override
	protected void setupViews(){
		super.setupViews();
		try{
			mFakeOverflow = (ImageView) findViewById(R.id.fakeOverflow);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void setupComponents(){
		super.setupComponents();
		try{
			// The layout may not include the fake overflow icon, in which case no custom menu is
			// reachable from it.
			if(mFakeOverflow != null){
				mFakeOverflow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							showFakeMenu(v);						
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				});
			}
			
			readerContainer = getReaderContainer();
			// A build flag decides whether the container shows its own navigation bar.
			readerContainer.useInternalNavigationBar = getResources().getBoolean(R.bool.buildFlag_reader_useNavigationBar);
			
			mEditionLoadedListener = this;
			readerContainer.mEditionLoadedListener = mEditionLoadedListener;
			readerContainer.useInternalProgressSpinners = true;
			// This is non-null only if setupToolbar already ran, since mPageNavigation is assigned
			// there.
			readerContainer.mPageNavigation = mPageNavigation;
			
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.getExtras() != null) {
					Bundle extras = intent.getExtras();
					
					// The whole bundle becomes the fragment's arguments, so the container sees the
					// same keys as this activity.
					readerContainer.setArguments(extras);
					
					// "edition" wins, so if both keys are present the saved page is never read.
					if (extras.containsKey("edition")) {
						stub = extras.getParcelable("edition");
					}else if (extras.containsKey("editionPage")) {
						mSavedReaderPage = (SavedReaderPage) extras.getSerializable("editionPage");
					}
				}
			}
			
			// With a saved page nothing is loaded here. Otherwise, when no stub came in, it falls
			// back to the first stub listed for this app's publication guid in
			// ReaderManager.mEditionStubs.
			if(mSavedReaderPage == null){
				if(stub == null){
					if(ReaderManager.mEditionStubs != null && ReaderManager.mEditionStubs.size() > 0){
						String publicationGuid = proApplication.getPublicationGuid();
						
						ArrayList<EditionStub> stubs = ReaderManager.mEditionStubs.get(publicationGuid);
						if(stubs != null && stubs.size() > 0){
							stub = stubs.get(0);
						}
					}
				}
				if(stub != null){
					//Now actually load the right edition
					readerContainer.loadEdition(stub);
					// The title is set now and again in editionLoaded once the container reports
					// the load.
					if(mTitle != null){
						mTitle.setText(stub.mName);
					}
				}
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// loadEdition was already called on the fragment before this transaction adds it, and
			// commit only schedules the add.
			fragmentTransaction.add(R.id.reader_pdfComponent, readerContainer);
			fragmentTransaction.commit();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * This is an overridable factory, so a subclass can return a different container.
	 */
	protected Fragment_ReaderProContainer getReaderContainer() {
		return new Fragment_ReaderProContainer();
	}
	
	@Override
	protected void setupToolbar(){
		super.setupToolbar();
		try{
			mPageNavigation = (ProPageNavigation) mToolbar.findViewById(R.id.reader_pageNavigation);
			
			if(proApplication.mAppConfig != null && proApplication.mAppConfig.mReaderConfigs != null && proApplication.mAppConfig.mReaderConfigs.topNavLeftItems != null){
				// Home and up are hidden only on non-phone devices showing a content edition, and
				// only when left top-nav items are configured.
				if(proApplication.mIsContentEdition && getSupportActionBar() != null){
					if(!proApplication.isPhone){
						getSupportActionBar().setHomeButtonEnabled(false);
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						getSupportActionBar().setDisplayShowHomeEnabled(false);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {	
			if (readerContainer != null) {
				// Every result is forwarded whatever its requestCode.
				readerContainer.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void applyTheme(){
		super.applyTheme();
		try{
			if(mToolbar != null){
				Drawable iconDrawable = mToolbar.getOverflowIcon();
				if(iconDrawable != null){
					// Wrapping and mutating gives this drawable its own state, so the tint does
					// not spread to other users of the same resource.
					iconDrawable = DrawableCompat.wrap(iconDrawable);
					DrawableCompat.setTint(iconDrawable.mutate(),proApplication.mStyleHandler.getTintColour());
					mToolbar.setOverflowIcon(iconDrawable);
				}
			}
			
			if(mFakeOverflow != null){
				Drawable iconDrawable = mFakeOverflow.getDrawable();
				if(iconDrawable != null){
					iconDrawable = DrawableCompat.wrap(iconDrawable);
					DrawableCompat.setTint(iconDrawable.mutate(),proApplication.mStyleHandler.getTintColour());
					mFakeOverflow.setImageDrawable(iconDrawable);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_pro_reader;
	}
	
	/**
	 * Builds a top-right dialog: a ScrollView holding a vertical list of buttons, one per menu
	 * item except help. A tap runs processMenuClick and then dismisses the dialog.
	 */
	protected void showFakeMenu(View anchorView){
		try{
			final ScrollView scroller = new ScrollView(this);
			LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			scroller.setLayoutParams(slp);
			scroller.setBackgroundColor(getMenuBackgroundColour());
			
			final LinearLayout listView = new LinearLayout(this);
			listView.setLayoutParams(slp);
			listView.setOrientation(LinearLayout.VERTICAL);
			
			PopupMenu popupMenu = sortFakeMenuItems(anchorView);

			final Menu menu = popupMenu.getMenu();
			
			final int menuLength = menu.size(); 
			// An empty menu, for example after a failed inflate, shows nothing at all.
			if(menuLength > 0){
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setGravity(Gravity.RIGHT | Gravity.TOP);
				
				dialog.setContentView(scroller);
				
				final View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							processMenuClick(v);
							dialog.dismiss();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				};
				
				final int textColour = getMenuTextColour();
				
				// The list is filled before it is added to the scroller that is already the
				// dialog's content.
				generateFakeMenuList(textColour,clickListener,listView,menuLength,menu);
				
				scroller.addView(listView);
				
				dialog.show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The PopupMenu is never shown; it only supplies inflated items. In archive editions on
	 * non-phone devices, the sections item is always hidden, and the pages item is hidden on
	 * extra-large tablets and in landscape. The menu is still returned if inflation throws,
	 * possibly empty.
	 */
	protected PopupMenu sortFakeMenuItems(View anchorView){
		final PopupMenu popupMenu = new PopupMenu(this, anchorView);
		try{
			if (proApplication.mIsArchiveEdition) {
				popupMenu.getMenuInflater().inflate(R.menu.reader_main_archivetemplate, popupMenu.getMenu());
				final Menu menu = popupMenu.getMenu();
				final MenuItem mPageBrowserItem = menu.findItem(R.id.action_pages);
				if (proApplication.mAppConfig != null && proApplication.mAppConfig.mReaderConfigs != null && proApplication.mAppConfig.mReaderConfigs.topNavLeftItems != null
						&& mPageBrowserItem != null) {
					// With left top-nav items configured, the pages entry is relabelled as
					// stories.
					mPageBrowserItem.setTitle(proApplication.getTranslatedString(R.string.reader_stories));
				}
				final MenuItem sectionItem = menu.findItem(R.id.action_readersections);
				if(!proApplication.isPhone){
					boolean isVisible = true;
					boolean isEnabled = true;
					if(proApplication.isXLargeTab){
						isVisible = false;
						isEnabled = false;
					}else{
						int orientation = getResources().getConfiguration().orientation;
						if(orientation == Configuration.ORIENTATION_LANDSCAPE){
							isEnabled = false;
							isVisible = false;
						}
					}
					if(mPageBrowserItem != null){
						mPageBrowserItem.setEnabled(isEnabled);
						mPageBrowserItem.setVisible(isVisible);
					}
					if(sectionItem != null){
						sectionItem.setEnabled(false);
						sectionItem.setVisible(false);
					}
				}
			} else {
				popupMenu.getMenuInflater().inflate(R.menu.reader_main, popupMenu.getMenu());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return popupMenu;
	}
	
	/**
	 * The default is black; on non-phone devices the tablet colour replaces the phone one.
	 */
	protected int getMenuTextColour(){
		int colour = Color.BLACK;
		try{
			if(proApplication.mAppConfig != null && proApplication.mAppConfig.mMenu != null){
				AppConfig_Menu amMenu = proApplication.mAppConfig.mMenu;
				colour = amMenu.mForeColor;
				if(!proApplication.isPhone){
					colour = amMenu.mForeColourTablet1;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return colour;
	}
	
	/**
	 * The default is white when no menu config exists.
	 */
	protected int getMenuBackgroundColour(){
		int colour = Color.WHITE;
		try {
			if (proApplication.mAppConfig != null) {
				AppConfig_Menu amMenu = proApplication.mAppConfig.mMenu;
				if (amMenu != null) {
					colour = amMenu.mBgColor;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return colour;
	}
	
	protected void generateFakeMenuList(final int textColour, final View.OnClickListener clickListener, final ViewGroup listView, final int menuLength, final Menu menu){
		try{
			// Sizes are given in dp and converted to pixels: with scale 2.0, rows are 100px high,
			// side padding is 16px and vertical padding is 8px.
			final float scale = StaticUtils.getScreenDensityScale(this);
			final int minHeight = Math.round(50*scale);
			final int paddingLeft = Math.round(8*scale);
			final int paddingRight = Math.round(8*scale);
			final int paddingBottom = Math.round(4*scale);
			final int paddingTop = Math.round(4*scale);
			final Typeface tf = proApplication.mStyleHandler.mAppTypeface; 

			// A non-null result means the current page is bookmarked, so the bookmark entry reads
			// as remove instead of add.
			final ArrayList<SavedReaderPage> bookmark = readerContainer.isBookmarked();
			String titleOfBookmark = proApplication.getTranslatedString(R.string.reader_bookmark_add);
			if(bookmark != null){
				titleOfBookmark = proApplication.getTranslatedString(R.string.reader_bookmark_remove);
			}
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,minHeight);
			
			for(int i=0;i<menuLength;i++){
				final MenuItem item = menu.getItem(i);
				// The help item is skipped, so fewer buttons than menuLength can appear.
				if(item.getItemId() == R.id.action_showHelp){
					continue;
				}
				
				final Button textView = new Button(this, null, android.R.attr.borderlessButtonStyle);
				// Clearing the transformation keeps the titles in their own case instead of the
				// button style's.
				textView.setTransformationMethod(null);
				textView.setLayoutParams(layoutParams);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				if(item.getItemId() == R.id.action_bookmark){
					textView.setText(titleOfBookmark);
				}else{
					textView.setText(item.getTitle().toString());
				}
				textView.setOnClickListener(clickListener);
				// The raw MenuItem is the tag; processMenuClick wraps it in ES_FauxMenuItem before
				// passing it on.
				textView.setTag(item);
				textView.setTypeface(tf);
				textView.setTextColor(textColour);

				listView.addView(textView);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void editionLoaded(EditionStub stub) {
		try{
			if(mTitle != null){
				mTitle.setText(stub.mName);
			}
			
			if(proApplication.mTrackingHandler != null){
				proApplication.mTrackingHandler.trackEditionLoaded(stub);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void processMenuClick(final View v){
		try{
			Object tag = v.getTag();
			// Tags of any other type are ignored.
			if(tag instanceof MenuItem){
				readerContainer.processMenuClick(new ES_FauxMenuItem((MenuItem)tag));
			}else if(tag instanceof FauxMenuItem){
				readerContainer.processMenuClick((FauxMenuItem)tag);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
