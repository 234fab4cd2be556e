/*
 * Shows article search results in a RecyclerView, one card per Article in mArticles. Each row is
 * inflated from one layout, gets mArticleClickListener and is tagged with its Article, so the
 * listener can tell which result was clicked. Binding fills headline, section name and colour and
 * the paid-content marker, and hands the image path to the inherited loadImage. onViewRecycled
 * clears the image and its tag.
 */
package com.sollario.mustachetest.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;

import java.util.ArrayList;

public class Adapter_SearchResults extends Adapter_Basic
{
	/**
	 * Read in onCreateViewHolder, so it must be set before rows are created.
	 */
	public View.OnClickListener mArticleClickListener;
	/**
	 * Indexed by position. A null list gives a count of 0.
	 */
	public ArrayList<Article> mArticles;
	protected Drawable mPlaceHolder;
	
	public Adapter_SearchResults(MustacheApplication _application)
	{
		super(_application);
		
		try
		{
			mPlaceHolder = InfinityProApplication.mImageHandler.getPlaceHolder();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onViewRecycled( RecyclerView.ViewHolder holder )
	{
		super.onViewRecycled( holder );
		try
		{
			if (holder instanceof SearchResultHolder)
			{
				SearchResultHolder bindViewHolder = (SearchResultHolder) holder;
				bindViewHolder.mImage.setTag( null );
				bindViewHolder.mImage.setImageDrawable( null );
				bindViewHolder.mImage.setImageBitmap( null );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Every row uses the same layout whatever the view type. On any exception this returns null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		SearchResultHolder searchResultHolder = null;
		try
		{
			View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.card_search, parent, false );
			view.setOnClickListener( mArticleClickListener );
			
			searchResultHolder = new SearchResultHolder( view );
			
			searchResultHolder.mHeadline.setTextColor( Color.BLACK );
			application.mStyleHandler.applyBackground( searchResultHolder.container, false, false );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			searchResultHolder = null;
		}
		
		return searchResultHolder;
	}
	
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		try
		{
			Article article = mArticles.get( position );
			
			if( holder instanceof SearchResultHolder )
			{
				SearchResultHolder searchHolder = (SearchResultHolder) holder;
				searchHolder.mHeadline.setText( article.Headline );
				
				searchHolder.mSection.setText( article.Section );
				// The section name is coloured from the article's SectionColor, which
				// convertRgbToColour turns into a colour int.
				searchHolder.mSection.setTextColor( UpdatedStaticUtils.convertRgbToColour( article.SectionColor ) );
				
				// The click listener gets the Article back from this tag.
				searchHolder.itemView.setTag( article );
				
				if (TextUtils.isEmpty( article.Image ) == false)
				{
					if(article.Image.startsWith( "file://" ))
					{
						searchHolder.mImage.setTag( article.Image.replace( "file://", "" ) );
					}
					else
					{
						searchHolder.mImage.setTag( article.Image );
					}
					loadImage( searchHolder.mImage, article.Image );
				}
				
				if (article.Protected)
				{
					searchHolder.mPaidContentTag.setVisibility( View.VISIBLE );
				}
				else
				{
					// INVISIBLE rather than GONE keeps the marker's space, so the row layout does
					// not shift between paid and free results.
					searchHolder.mPaidContentTag.setVisibility( View.INVISIBLE );
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public int getItemCount()
	{
		int count = 0;
		try
		{
			if (mArticles != null)
			{
				count = mArticles.size();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return count;
	}
	
	protected static class SearchResultHolder extends RecyclerView.ViewHolder
	{
		public View container;
		public TextView mHeadline;
		public TextView mSection;
		public ImageView mImage;
		public TextView mPaidContentTag;
		
		public SearchResultHolder( View itemView )
		{
			super( itemView );
			
			try
			{
				container = itemView.findViewById( R.id.container );
				mHeadline = (TextView) itemView.findViewById( R.id.article_headline );
				mSection = (TextView) itemView.findViewById( R.id.article_section );
				mImage = (ImageView) itemView.findViewById( R.id.article_image );
				mPaidContentTag = (TextView) itemView.findViewById( R.id.article_paidContentTag );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}
}
