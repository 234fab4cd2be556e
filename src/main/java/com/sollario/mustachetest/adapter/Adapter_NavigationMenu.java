/*
 * Feeds a RecyclerView navigation menu from one mixed list, mItems, which can hold Section,
 * Favourite, Article, SectionHeader and AppConfig_MenuTabItem objects. getItemViewType maps each
 * item's class, and for tab items its mType string, to one of seven view types. onCreateViewHolder
 * inflates a layout per type and applies the per-type config, and onBindViewHolder fills in text,
 * fonts, colours and sizes and tags each clickable row with the object its click should act on.
 * The caller sets mItems, screenDensity, the click listener and the optional configs on the public
 * fields before rows are created, because creation reads them directly. Almost all work is wrapped
 * in try/catch blocks that print the stack trace rather than throw.
 */
package com.sollario.mustachetest.adapter;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.helper.FontsHelper;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;
import com.sollario.mustachetest.object.Favourite;
import com.sollario.mustachetest.object.SectionHeader;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuItemSetting_Border;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuItemSetting_SectionHeader;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabItem;
import com.sollario.mustachetest.widget.TranslatedTextView;
import com.sollario.readersdk.widgets.FontCache;

import java.util.ArrayList;
import java.util.Calendar;

public class Adapter_NavigationMenu extends Adapter_Basic
{
	/**
	 * View type ids. getItemViewType returns them and onCreateViewHolder matches on them, so the
	 * two methods must agree on every value.
	 */
	protected static final int TYPE_SEARCH = 1;
	protected static final int TYPE_SECTION = 2;
	protected static final int TYPE_NORMAL = 3;
	protected static final int TYPE_FAVOURITES = 4;
	protected static final int TYPE_HEADLINES = 5;
	protected static final int TYPE_SECTION_HEADER = 6;
	protected static final int TYPE_IMAGE = 7;
	
	/**
	 * Attached to every created row except favourites rows and the empty placeholder. It is read
	 * in onCreateViewHolder, so it must be set before the first rows are created.
	 */
	public View.OnClickListener mNormalClickListener;
	/**
	 * Multiplies every dp size from config into pixels. A float field defaults to 0, so if this is
	 * never set, every configured size rounds to 0 px.
	 */
	public float screenDensity;
	
	/**
	 * Indexed by adapter position. A null list gives a count of 0, and an element of an unhandled
	 * class gets the base view type and an empty placeholder row.
	 */
	public ArrayList<Object> mItems;
	
	/**
	 * Optional styling for section rows. When it is null, rows keep their layout defaults.
	 * mHeadlinesConfig also sets the height of section header rows, and mSectionHeaderConfig
	 * supplies only their colours and font.
	 */
	public AppConfig_MenuTabItem mSectionsConfig;
	public AppConfig_MenuTabItem mFavouritesConfig;
	public AppConfig_MenuTabItem mHeadlinesConfig;
	public AppConfig_MenuTabItem mSectionHeaderConfig;
	
	protected FontsHelper mFontsHelper;
	protected String mToday;
	
	public Adapter_NavigationMenu( MustacheApplication _application )
	{
		super( _application );
		
		try
		{
			mFontsHelper = _application.mFontsHelper;
			
			// Hour, day, month and year at creation, appended to image URLs
			Calendar now = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the + 1. The fields are joined without
			// separators, so hour 9, day 5 and month index 2 give "953" followed by the year
			// digits. The value only changes when the adapter is rebuilt.
			mToday = Integer.toString(now.get(Calendar.HOUR_OF_DAY)) +
					 Integer.toString(now.get(Calendar.DAY_OF_MONTH)) +
					 Integer.toString(now.get(Calendar.MONTH) + 1) +
					 Integer.toString(now.get(Calendar.YEAR));
		}
		catch( Exception ex )
		{
			// If this fails, mToday stays null, and string concatenation then writes "null" into
			// image URLs.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Picks the type from the item's class, then for tab items from mType compared
	 * case-insensitively. An unknown class or mType is logged and falls through to the base class
	 * type, and onCreateViewHolder then builds only an empty placeholder holder for it. A null
	 * mType throws, is caught, and also falls through.
	 */
	@Override
	public int getItemViewType( int position )
	{
		try
		{
			Object menuItem = mItems.get( position );
			if( menuItem instanceof Section )
			{
				return TYPE_SECTION;
			}
			
			if( menuItem instanceof Favourite )
			{
				return TYPE_FAVOURITES;
			}
			
			if( menuItem instanceof Article )
			{
				return TYPE_HEADLINES;
			}
			
			if( menuItem instanceof SectionHeader )
			{
				return TYPE_SECTION_HEADER;
			}
			
			if( menuItem instanceof AppConfig_MenuTabItem )
			{
				AppConfig_MenuTabItem tabMenuItem = (AppConfig_MenuTabItem) menuItem;
				if( tabMenuItem.mType.equalsIgnoreCase( "normal" ) )
				{
					return TYPE_NORMAL;
				}
				
				if( tabMenuItem.mType.equalsIgnoreCase("search") )
				{
					return TYPE_SEARCH;
				}
				
				if( tabMenuItem.mType.equalsIgnoreCase("image") )
				{
					return TYPE_IMAGE;
				}
				
				
				
				Log.e("Alex", "Unhandled menu type: " + tabMenuItem.mType );
			}
			else
			{
				Log.e("Alex", "Unhandled type: " + menuItem.getClass().getName() );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return super.getItemViewType( position );
	}
	
	/**
	 * Inflates the layout for each view type and applies per-type config when that config is set.
	 * Heights are config dp times screenDensity, so a height of 48 at density 2.0 gives 96 px. Any
	 * exception or unknown view type results in an empty placeholder holder being returned.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		RecyclerView.ViewHolder viewHolder = null;
		try
		{
			View view;
			if( viewType == TYPE_SEARCH )
			{
				view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_menu_search, parent, false );
				viewHolder = new SearchViewHolder( view );
				view.setOnClickListener( mNormalClickListener );
			}
			else if( viewType == TYPE_SECTION )
			{
				view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_menu_section, parent, false );
				if( mSectionsConfig != null )
				{
					RecyclerView.LayoutParams params = new RecyclerView.LayoutParams( RecyclerView.LayoutParams.MATCH_PARENT, Math.round( mSectionsConfig.mHeight * screenDensity ) );
					view.setLayoutParams( params );
					
					view.setBackgroundColor( mSectionsConfig.mBackgroundColour );
					
					if( mSectionsConfig.mFill != null )
					{
						View colourOverlay = view.findViewById( R.id.card_colourBlock );
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) colourOverlay.getLayoutParams();
						layoutParams.leftMargin = Math.round( mSectionsConfig.mFill.mSectionStripPaddingLeft * screenDensity );
						layoutParams.topMargin = Math.round( mSectionsConfig.mFill.mSectionStripPaddingLeft * screenDensity );
						layoutParams.bottomMargin = Math.round( mSectionsConfig.mFill.mSectionStripPaddingLeft * screenDensity );
						
						// A width of zero or below collapses the colour strip to 0 px instead of
						// keeping the layout width.
						if( mSectionsConfig.mFill.mWidth > 0 )
						{
							layoutParams.width = Math.round( mSectionsConfig.mFill.mWidth * screenDensity );
						}
						else
						{
							layoutParams.width = 0;
						}
						
						// Shifts the title right of the strip by the configured text padding, for
						// example 8 dp at density 2.0 gives 16 px.
						LinearLayout.LayoutParams textElement = (LinearLayout.LayoutParams) view.findViewById( R.id.card_title ).getLayoutParams();
						textElement.leftMargin = Math.round( mSectionsConfig.mFill.mMenuTextPaddingLeft * screenDensity );
					}
				}
				
				view.setOnClickListener( mNormalClickListener );
				viewHolder = new SectionViewHolder( view );
			}
			else if( viewType == TYPE_NORMAL )
			{
				view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_menu_normal, parent, false );
				viewHolder = new NormalViewHolder( view );
				view.setOnClickListener( mNormalClickListener );
			}
			else if( viewType == TYPE_FAVOURITES )
			{
				view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_menu_favourite, parent, false );
				if( mFavouritesConfig != null )
				{
					RecyclerView.LayoutParams params = new RecyclerView.LayoutParams( RecyclerView.LayoutParams.MATCH_PARENT, Math.round( mFavouritesConfig.mHeight * screenDensity ) );
					view.setLayoutParams( params );
					
					view.setBackgroundColor( mFavouritesConfig.mBackgroundColour );
				}
				viewHolder = new FavouritesViewHolder( view );
			}
			else if( viewType == TYPE_HEADLINES )
			{
				view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_menu_headline, parent, false );
				if( mHeadlinesConfig != null )
				{
					RecyclerView.LayoutParams params = new RecyclerView.LayoutParams( RecyclerView.LayoutParams.MATCH_PARENT, Math.round( mHeadlinesConfig.mHeight * screenDensity ) );
					view.setLayoutParams( params );
					
					view.setBackgroundColor( mHeadlinesConfig.mBackgroundColour );
				}
				view.setOnClickListener( mNormalClickListener );
				viewHolder = new HeadlinesViewHolder( view );
			}
			else if( viewType == TYPE_SECTION_HEADER )
			{
				view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_menu_section_header, parent, false );
				viewHolder = new SectionHeaderViewHolder( view );
				
				if( mSectionHeaderConfig != null &&
					mSectionHeaderConfig.mSetting != null &&
					mSectionHeaderConfig.mSetting.mSectionHeader != null )
				{
					AppConfig_MenuItemSetting_SectionHeader sectionHeader = mSectionHeaderConfig.mSetting.mSectionHeader;
					view.setBackgroundColor( sectionHeader.mBackgroundColour );
					
					// This cast holds because the holder was created as a SectionHeaderViewHolder
					// just above.
					SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) viewHolder;
					
					if( sectionHeader.mFont != null )
					{
						sectionHeaderViewHolder.mTitle.setTextColor( sectionHeader.mFont.mColour );
						// setTextSize(float) takes sp, and the size is rounded first, so 15.6
						// becomes 16 sp.
						sectionHeaderViewHolder.mTitle.setTextSize( Math.round( sectionHeader.mFont.mSize ) );
					}
				}
				
				// Section headers take their row height from the headlines config.
				if( mHeadlinesConfig != null )
				{
					RecyclerView.LayoutParams params = new RecyclerView.LayoutParams( RecyclerView.LayoutParams.MATCH_PARENT, Math.round( mHeadlinesConfig.mHeight * screenDensity ) );
					view.setLayoutParams( params );
				}
				
				view.setOnClickListener( mNormalClickListener );
			}
			else if( viewType == TYPE_IMAGE )
			{
				view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_menu_image, parent, false );
				viewHolder = new ImageViewHolder( view );
				view.setOnClickListener( mNormalClickListener );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			viewHolder = null;
		}
		
		if( viewHolder == null )
		{
			viewHolder = new RecyclerView.ViewHolder( new View( parent.getContext() ) ) {};
		}
		
		return viewHolder;
	}
	
	/**
	 * Binds in two passes. The first pass applies row background, height, search styling and the
	 * epaper image for tab items. The second pass, for holders that extend NormalViewHolder, sets
	 * title text and font per item class. A normal tab item therefore goes through both passes.
	 * The holder type is checked at every step, because a placeholder holder can reach this
	 * method.
	 */
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		try
		{
			Object menuItem = mItems.get( position );
			if (menuItem instanceof AppConfig_MenuTabItem)
			{
				AppConfig_MenuTabItem appMenuItem = (AppConfig_MenuTabItem) menuItem;
				if (holder instanceof SectionHeaderViewHolder == false)
				{
					// Bind-time colour from the item itself overrides any background set at
					// creation.
					holder.itemView.setBackgroundColor( appMenuItem.mBackgroundColour );
					if (holder instanceof SearchViewHolder)
					{
						SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
						if (appMenuItem.mSetting != null)
						{
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchViewHolder.mIcon.getLayoutParams();
							layoutParams.width = Math.round( appMenuItem.mSetting.mIconWidth * screenDensity );
							layoutParams.height = Math.round( appMenuItem.mSetting.mIconHeight * screenDensity );
							searchViewHolder.mIcon.setLayoutParams( layoutParams );

							searchViewHolder.mSearchQuery.setHint( appMenuItem.mSetting.mPlaceholder );

							if (appMenuItem.mSetting.mBorder != null)
							{
								// The border is layered over a plain fill of the item's own
								// background colour, which replaces the background set just above.
								Drawable background = getBorder( appMenuItem.mSetting.mBorder, new ColorDrawable( appMenuItem.mBackgroundColour ) );
								if( Build.VERSION.SDK_INT >= 16 )
								{
									searchViewHolder.itemView.setBackground( background );
								}
								else
								{
									searchViewHolder.itemView.setBackgroundDrawable( background );
								}
							}
						}

						// The filter is cleared before it is reapplied, so a recycled search row
						// does not keep the previous tint. SRC_ATOP paints the colour only where
						// the icon has pixels, so the icon's shape is kept.
						searchViewHolder.mIcon.getDrawable().clearColorFilter();
						searchViewHolder.mIcon.getDrawable().setColorFilter( UpdatedStaticUtils.getInvertedColour( appMenuItem.mBackgroundColour ), PorterDuff.Mode.SRC_ATOP );

						if( appMenuItem.mFont != null )
						{
							searchViewHolder.mSearchQuery.setTextColor( appMenuItem.mFont.mColour );
							searchViewHolder.mSearchQuery.setTextSize( Math.round( appMenuItem.mFont.mSize ) );

							String fontPath = mFontsHelper.mFontsMap.get( appMenuItem.mFont.mName );
							if( !TextUtils.isEmpty( fontPath ) )
							{
								searchViewHolder.mSearchQuery.setTypeface( FontCache.get( fontPath, application, true ) );
							}
						}

						// The row is tagged with a fresh item whose action is "search" rather than
						// with the config item, so the click listener sees the search action
						// whatever the config item holds.
						AppConfig_MenuTabItem tag = new AppConfig_MenuTabItem();
						tag.mAction = "search";

						searchViewHolder.itemView.setTag( R.id.tag_navigationMenu_tab, tag );
					}
					else
					{
						RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
						// A height of zero or below keeps the height already set by inflation or
						// onCreateViewHolder.
						if( appMenuItem.mHeight > 0 )
						{
							layoutParams.height = Math.round( appMenuItem.mHeight * screenDensity );
						}
						holder.itemView.setLayoutParams( layoutParams );
						
						if (holder instanceof ImageViewHolder)
						{
							ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
							
							if (appMenuItem.mAction.equalsIgnoreCase("epaper"))
							{
								// The pixel height computed just above goes into the request, so
								// at density 2.0 a 60 dp row asks for h=120. Appending mToday
								// makes the URL change whenever a newly built adapter gets a
								// different mToday.
								String imgUrl = "http://edition.publisher.example/get_image.aspx?pbid=" + appMenuItem.mMeta + "&h=" + layoutParams.height + "&today=" + mToday;
								holder.itemView.setTag( R.id.tag_navigationMenu_tab, appMenuItem );
								// The ImageView is tagged with its URL before loadImage is called,
								// and onViewRecycled clears the tag again.
								imageViewHolder.mImageView.setTag( imgUrl );
								loadImage( imageViewHolder.mImageView, imgUrl );
							}
						}
					}
				}
			}
			
			if (holder instanceof NormalViewHolder)
			{
				NormalViewHolder normalViewHolder = (NormalViewHolder) holder;
				if( menuItem instanceof Section )
				{
					Section section = (Section) menuItem;
					normalViewHolder.mTitle.setText( section.name );
					if( mSectionsConfig != null && mSectionsConfig.mFont != null )
					{
						normalViewHolder.mTitle.setTextColor( mSectionsConfig.mFont.mColour );
						normalViewHolder.mTitle.setTextSize( mSectionsConfig.mFont.mSize );

						String fontPath = mFontsHelper.mFontsMap.get( mSectionsConfig.mFont.mName );
						if( !TextUtils.isEmpty( fontPath ) )
						{
							normalViewHolder.mTitle.setTypeface( FontCache.get( fontPath, application, true ) );
						}
					}
					
					// This cast holds because Section items get TYPE_SECTION, whose holder is a
					// SectionViewHolder.
					SectionViewHolder sectionViewHolder = (SectionViewHolder) normalViewHolder;
					sectionViewHolder.mSectionColour.setBackgroundColor( section.sectionColour );
					sectionViewHolder.itemView.setTag( R.id.tag_navigationMenu_tab, menuItem );
				}
				else if( menuItem instanceof Favourite )
				{
					Favourite favourite = (Favourite) menuItem;
				}
				else if( menuItem instanceof Article )
				{
					Article article = (Article) menuItem;
					normalViewHolder.mTitle.setText( article.Headline );
					normalViewHolder.itemView.setTag( R.id.tag_navigationMenu_tab, menuItem );
				}
				else if( menuItem instanceof SectionHeader )
				{
					SectionHeader sectionHeader = (SectionHeader) menuItem;
					normalViewHolder.mTitle.setText( sectionHeader.mTitle );
					// A header row carries its Section as the tag, so clicking a header acts like
					// clicking that section.
					normalViewHolder.itemView.setTag( R.id.tag_navigationMenu_tab, sectionHeader.mSection );
				}
				else
				{
					// Any other item under a NormalViewHolder is assumed to be a tab item. Another
					// class would throw here and be caught.
					AppConfig_MenuTabItem appMenuItem = (AppConfig_MenuTabItem) menuItem;
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) normalViewHolder.mTitle.getLayoutParams();
					// Centred, full-width text applies only when the action is exactly "epaper"
					// and mMeta3 is "center" in any case. In every other case the title is
					// left-aligned and wraps its content.
					if( appMenuItem.mAction.equals( "epaper" ) && "center".equalsIgnoreCase( appMenuItem.mMeta3 ) )
					{
						normalViewHolder.mTitle.setGravity( Gravity.CENTER );
						layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
					}
					else
					{
						normalViewHolder.mTitle.setGravity( Gravity.LEFT );
						layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					}
					normalViewHolder.mTitle.setLayoutParams( layoutParams );
					
					if( appMenuItem.mFont != null )
					{
						normalViewHolder.mTitle.setTextColor( appMenuItem.mFont.mColour );
						normalViewHolder.mTitle.setTextSize( appMenuItem.mFont.mSize );

						String fontPath = mFontsHelper.mFontsMap.get( appMenuItem.mFont.mName );
						if( !TextUtils.isEmpty( fontPath ) )
						{
							normalViewHolder.mTitle.setTypeface( FontCache.get( fontPath, application, true ) );
						}
					}
					
					holder.itemView.setTag( R.id.tag_navigationMenu_tab, menuItem );
					
					// Non-empty mText wins. Otherwise the setting's placeholder is used. If
					// neither exists, the title keeps the null text set when it was recycled.
					if (TextUtils.isEmpty( appMenuItem.mText ) == false)
					{
						normalViewHolder.mTitle.setText( appMenuItem.mText );
					}
					else if(appMenuItem.mSetting != null)
					{
						normalViewHolder.mTitle.setText( appMenuItem.mSetting.mPlaceholder );
					}
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reports 0 while mItems is null, so the list can be shown before it is filled.
	 */
	@Override
	public int getItemCount()
	{
		int count = 0;
		try
		{
			if (mItems != null)
			{
				count = mItems.size();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Holds the search row's query text and icon. Both are styled per item in onBindViewHolder.
	 */
	protected static class SearchViewHolder extends RecyclerView.ViewHolder
	{
		public TextView mSearchQuery;
		public ImageView mIcon;
		
		public SearchViewHolder( View itemView )
		{
			super( itemView );
			try
			{
				mSearchQuery = (TextView) itemView.findViewById( R.id.card_search_entry );
				mIcon = (ImageView) itemView.findViewById( R.id.card_search_icon );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Base holder for the section, headlines and section header rows. onBindViewHolder and
	 * onViewRecycled treat all three through the shared mTitle.
	 */
	protected static class NormalViewHolder extends RecyclerView.ViewHolder
	{
		public TranslatedTextView mTitle;
		
		public NormalViewHolder( View itemView )
		{
			super( itemView );
			try
			{
				mTitle = (TranslatedTextView) itemView.findViewById( R.id.card_title );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds the section colour strip and sets mDoTranslate to false on the title, so section names
	 * are set without that flag.
	 */
	protected static class SectionViewHolder extends NormalViewHolder
	{
		public View mSectionColour;
		
		public SectionViewHolder( View itemView )
		{
			super( itemView );
			try
			{
				mSectionColour = itemView.findViewById( R.id.card_colourBlock );
				mTitle.mDoTranslate = false;
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds no views. Favourite items are neither tab items nor NormalViewHolders, so binding
	 * changes nothing on these rows.
	 */
	protected static class FavouritesViewHolder extends RecyclerView.ViewHolder
	{
		public FavouritesViewHolder( View itemView )
		{
			super( itemView );
		}
	}
	
	protected static class HeadlinesViewHolder extends NormalViewHolder
	{
		public HeadlinesViewHolder( View itemView )
		{
			super( itemView );
		}
	}
	
	protected static class SectionHeaderViewHolder extends NormalViewHolder
	{
		public SectionHeaderViewHolder( View itemView )
		{
			super( itemView );
		}
	}
	
	/**
	 * Holds the single image of an image row. The image is loaded only for tab items whose action
	 * is "epaper".
	 */
	protected static class ImageViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView mImageView;
		
		public ImageViewHolder( View itemView )
		{
			super( itemView );
			
			try
			{
				mImageView = (ImageView) itemView.findViewById( R.id.imageView );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Stacks a stroked rectangle over the given background, with the stroke width in pixels as
	 * border dp times density, so 1 dp at 2.0 gives 2 px. Returns null if building the drawable
	 * throws.
	 */
	protected Drawable getBorder( AppConfig_MenuItemSetting_Border border, Drawable originalBackground )
	{
		Drawable background = null;
		
		try
		{
			ShapeDrawable shapedrawable = new ShapeDrawable();
			shapedrawable.setShape( new RectShape() );
			shapedrawable.getPaint().setColor( border.mColour );
			shapedrawable.getPaint().setStrokeWidth( Math.round( border.mSize * screenDensity ) );
			shapedrawable.getPaint().setStyle( Paint.Style.STROKE );

			Drawable[] layers = new Drawable[2];
			layers[0] = originalBackground;
			layers[1] = shapedrawable;

			background = new LayerDrawable( layers );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return background;
	}
	
	/**
	 * Clears title text, or the image and its URL tag, so a reused row does not show the previous
	 * item's content before it is bound again.
	 */
	@Override
	public void onViewRecycled( RecyclerView.ViewHolder holder )
	{
		super.onViewRecycled( holder );
		try
		{
			if( holder instanceof NormalViewHolder )
			{
				NormalViewHolder normalViewHolder = (NormalViewHolder) holder;
				normalViewHolder.mTitle.setText( null );
			}
			else if( holder instanceof ImageViewHolder )
			{
				ImageViewHolder bindViewHolder = (ImageViewHolder) holder;
				bindViewHolder.mImageView.setTag( null );
				bindViewHolder.mImageView.setImageDrawable( null );
				bindViewHolder.mImageView.setImageBitmap( null );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
}
