package com.sollario.mustachetest.fragment.mustache;

import android.webkit.WebView;

import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.helper.MixedSectionsHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home section: renders the mapped sections plus all articles (keyed from "1") into the template,
 * and opens articles whose links start with the article URL prefix.
 */
public class Fragment_SectionHome extends Fragment_Section 
{
	//ATTRIBUTES
	protected HashMap<String, Object> mSections;
	//ATTRIBUTES
	
	//LOAD
	public void loadContent() 
	{
		try
		{
			//Map the sections into what mustache expects
			mSections = new HashMap<String, Object>();
			mSections.putAll(((MixedSectionsHandler)mMustacheApplication.mSectionsHandler).mMappedSections);
					
			//Map the articles to what Mustache expects
			HashMap<String, Article> oneBaseArticles = new HashMap<String, Article>();
			ArrayList<Article> articles = ((MixedSectionsHandler)mMustacheApplication.mSectionsHandler).mArticles;
			// Template keys start at "1", so the first article is "1" and the tenth is "10".
			int index = 1;
			for(Article article:articles)
				oneBaseArticles.put(Integer.toString(index++), article);
			
			mSections.put("Articles", oneBaseArticles);
						
			loadTemplate(getTemplateString(), mSections);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//LOAD

	//URL
	protected boolean overrideUrl(WebView view, String url) 
	{
		try
		{
			String articlePrefix = getString(R.string.content_urlArticlePrefix);   
			
			//ARTICLE LINK INTERCEPTED -> LOAD ARTICLE
			if(url.startsWith(articlePrefix))
			{
				//Check if Article exists
				ArrayList<Section> sections = mMustacheApplication.mSectionsHandler.mAvailableSections;
				// replace removes every occurrence of the prefix, not just the leading one.
				String articleId = url.replace(articlePrefix, "");
				Article selectedArticle = null;
				
				for(Section section:sections)
				{
					if(section.Articles != null && section.Articles.size() > 0)
					{
						for(Article article:section.Articles)
						{
							// The break only leaves the inner loop, so the outer loop keeps
							// scanning and a later section with the same id replaces this match.
							if(article.MongoID.equalsIgnoreCase(articleId))
							{
								selectedArticle = article;
								break;
							}
						}						
					}
				}
				
				//Open selected article
				if(selectedArticle != null)
				{
					// Without an attached handler the application opens the article itself.
					if(mArticleHandler == null)
						mMustacheApplication.loadArticle(getActivity(), selectedArticle);
					else
						mArticleHandler.articleRequested(selectedArticle);					
				}
				
				// The URL is consumed even when no article matches, so an unknown id does nothing
				// instead of navigating.
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Reached for non-article links and when the lookup above throws.
		return super.overrideUrl(view, url);
	}
	//URL
	
	//TYPE
	protected String getContentType() { return "Home"; }
	protected String getContentName() { return "Home"; }
	//TYPE
}
