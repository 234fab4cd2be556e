package com.sollario.mustachetest.component.download.feed;

import com.sollario.infinitypro.component.feed.Downloader_Feed;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.download.feed.parser.Parser_DeepLinkArticle;

import java.util.HashMap;

/**
 * The caller supplies the full deep link URL, so no feed URL is built here.
 */
public class Downloader_DeepLinkArticle extends Downloader_Feed
{
	//no implementation required
	@Override
	protected void setFeedUrl() {}
	
	/**
	 * Converts string results into required object and passes back or not.
	 */
	@Override
	protected void parseResult(String result)
	{
		try
		{
			//original object  
			HashMap<String, String> content = Parser_DeepLinkArticle.parseDeepLinkArticle(result);
			
			//only handled when a deep link listener is attached
			if (downloadListener instanceof Listeners.Listener_DeepLink)
			{
				Listeners.Listener_DeepLink listener = (Listeners.Listener_DeepLink) downloadListener;
				
				if (content != null)
				{
					// Marked ok before notifying, so the listener sees the download already
					// recorded as successful.
					downloadWasOk();
					listener.downloadComplete(content);
				}
				else
				{
					listener.downloadFailed();
				}
			}
		}
		catch (Exception affe) {affe.printStackTrace();}
	}	
}
