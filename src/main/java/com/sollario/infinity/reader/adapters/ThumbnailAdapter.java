/*
 * Fills a list of thumbnail cells for one page list, each showing a preview image and a page
 * label. getView shows a preview from a local file under rootDir, named by StaticUtils.makeMd5 of
 * its URL, when that file exists. Otherwise it loads the preview over the network through the
 * shared image loader. The label is either a section name from getMySection or displayNumber with
 * a letter suffix per position. Clicks report the cell's position and pageGroup to
 * pageClickListener through the holder stored in the view tag.
 */
package com.sollario.infinity.reader.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {
	protected static final String TAG="ThumbnailAdapter";
	public ArrayList<ReaderPage> thumbnails; 
	public String[] sections;
	public ImageLoader mLocalImageLoader;
	public String rootDir;
	/**
	 * Label number for the whole list; getView appends a letter per position.
	 */
	public int displayNumber;
	public int pageGroup;
	public Listeners.ThumbClickListener pageClickListener;
	public String highlightColour;
	/**
	 * Position drawn with the highlight background; -1 highlights none.
	 */
	public int selectedItem=-1;
	public boolean usePageNumsFromPageGroups = false;
	public static final String[] letters = new String[] {"a","b","c", "d","e","f", "g","h","i","j","k", "l","m", "n","o","p","q","r","s","t","u","v","w","x","y","z"};


	public ThumbnailAdapter()
	{

	}
	
	@Override
	public int getCount() {
		int result=0;
		
		if(thumbnails!=null)
		{
			result=thumbnails.size();
		}
		
		return result;
	}

	@Override
	public ReaderPage getItem(int position) {
		return thumbnails.get(position); 
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			View cell = (View)convertView;
			if(cell==null)
			{
				cell=convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail, parent, false);
			}

			
			// The holder cached in the view tag lets a recycled cell skip findViewById. page is
			// reset on each bind because the click listener reads it.
			ThumbnailHolder tag = (ThumbnailHolder) cell.getTag();

			NetworkImageView networkImage;
			TextView pagination;
			if(tag!=null)
			{
				networkImage=tag.imageView;
				pagination=tag.pagination;
			}
			else
			{
				networkImage=(NetworkImageView)cell.findViewById(R.id.thumbnail_imageView);
				pagination=(TextView)cell.findViewById(R.id.pagination);
				tag=new ThumbnailHolder();
				tag.imageView=networkImage;
				tag.pagination=pagination;
				cell.setTag(tag);
			}

			tag.page = position;

			ReaderPage item=getItem(position);
			
			ImageLoader imageLoader=RequestQueueSingleton.getInstance().getImageLoader();

			networkImage.setDefaultImageResId(R.drawable.thumb);
			networkImage.setErrorImageResId(R.drawable.thumb);
			
			if(URLUtil.isValidUrl(item.preview))
			{
				// rootDir is joined to the hash with no separator, so any separator must already
				// end rootDir for the lookup to match.
				String fileName=rootDir+StaticUtils.makeMd5(item.preview);			
				if(thumbnailExists(fileName))
				{
					networkImage.setImageUrl(Uri.fromFile(new File(fileName)).toString(), mLocalImageLoader);
				}
				else
				{
					networkImage.setImageUrl(item.preview, imageLoader);
				}
			}
			else
			{
				networkImage.setImageResource(R.drawable.invalid_url_preview);
			}

			cell.setOnClickListener(clickListener);

            if(position == selectedItem){

                cell.setBackgroundResource(R.drawable.thumb_highlight);
                if(highlightColour !=null) {
                    cell.getBackground().setColorFilter(Color.parseColor(highlightColour), PorterDuff.Mode.SRC_ATOP);
                }

            } else {
                cell.setBackgroundResource(0);
            }
			
			String mySection = getMySection();
            // Section labels are used only when the flag is on and getMySection gives a non-empty
            // string; otherwise the number-plus-letter label is built.
            if (usePageNumsFromPageGroups && !TextUtils.isEmpty(mySection)) {
                if (item != null)
                    tag.pagination.setText(mySection);
            }else {
                tag.pagination.setText(String.valueOf(displayNumber));
                    // Suffix the page number with a letter per page in the group
                    if (thumbnails.size() > 1) {
                        String s = tag.pagination.getText().toString();
                            // Positions 0 to 25 get one letter, so displayNumber 4 at position 2
                            // shows 4c. From 26 on two letters are used: position 27 gives 27/26-1
                            // = 0 and 27%26 = 1, so 4ab.
                            if (tag.page > 25) {
                                int rep = tag.page % 26;
                                int pageSplit = tag.page;
                                int pageSplitResult = (pageSplit / 26)-1;
                                tag.pagination.setText(s+letters[pageSplitResult] + letters[rep]);
                            } else {
                                tag.pagination.setText(s+letters[tag.page]);
                            }
                    }
            }
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return convertView;
	}
	
	
	protected boolean thumbnailExists(String path)
	{
		boolean result=false;
		try
		{
			File file = new File(path);
			result=file.exists();
		}
		catch(Exception ex)
		{
		
		}
		
		return result;
	}


	/**
	 * Walks sections, each read as "name:lastPage", and returns the previous entry's name plus the
	 * offset past its last page. With {"A:3","B:7"}, displayNumber 2 gives "2" because there is no
	 * previous name, and 5 gives "A" + (5-3) = "A2". A number past every bound reaches the last
	 * entry, so 9 gives "B" + (9-7) = "B2". A parse error or missing ':' is logged and yields "".
	 */
	protected String getMySection(){
		try{
			String section = "";
			int page=0;
			
			 if (sections!=null&&sections.length>0){
                 for (String s : sections) {
                     String[] split = s.split(":");

                     String section_ = split[0];
                     int pageInSection = Integer.parseInt(split[1]);

                     if (displayNumber <= pageInSection) {
                         int page_ = displayNumber - page;
                         return section + page_;
                     }else {
                         if(s.equals(sections[sections.length-1])){
                             int page_ = displayNumber - pageInSection;
                             return section_ + page_;
                         }
                     }
                     page = pageInSection;
                     section = section_;
                 }
             }
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return "";
	}

	static class ThumbnailHolder {
		public int page;
		public NetworkImageView imageView;
		public TextView pagination;
	}

	/**
	 * Reads the page from the clicked cell's holder, so it relies on getView having set the tag; a
	 * null listener or tag is caught and logged.
	 */
	protected View.OnClickListener clickListener = new View.OnClickListener() { 
		public void onClick(View v) {
			try
			{
				ThumbnailHolder tag=(ThumbnailHolder)v.getTag();
				pageClickListener.pageClicked(tag.page,pageGroup);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		} 
	};
}
