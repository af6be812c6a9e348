/*
 * Downloads a fixed set of tutorial images and serves them as ViewPager pages. The constructor
 * picks the Korean or English path list from the device language, starts one GetImageFromServer
 * request per path, and collects each decoded bitmap in tutorialBitmap as replies reach an
 * internal handler. When the list holds as many bitmaps as there are paths, it sends what 0 to the
 * caller's handler; a failed reply is forwarded with its own what code instead. The page methods
 * read straight from the bitmap list, so the page count grows as downloads land.
 */
package com.torrotix.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.GetImageFromServer;

import java.util.ArrayList;

class CustomPagerAdapter extends PagerAdapter {
	Context mContext;
	LayoutInflater mLayoutInflater;
	/**
	 * Fourteen relative paths, the same count as the English list; each one is appended to the
	 * url_domain string with a slash between.
	 */
	String tutorialUrls_ko[] = {
			"tutorial/tutorial1.jpg", "tutorial/tutorial2.jpg" , "tutorial/tutorial3.jpg" , 
			"tutorial/tutorial4.jpg" , "tutorial/tutorial5.jpg" , "tutorial/tutorial6.jpg" , 
			"tutorial/tutorial7.jpg" , "tutorial/tutorial8.jpg" , "tutorial/tutorial9.jpg" , 
			"tutorial/tutorial10.jpg" , "tutorial/tutorial11.jpg" , "tutorial/tutorial12.jpg" , 
			"tutorial/tutorial13.jpg" , "tutorial/tutorial14.jpg"
	};
	
	String tutorialUrls_en[] = {
			"tutorial/tutorial1_en.jpg", "tutorial/tutorial2_en.jpg" , "tutorial/tutorial3_en.jpg" , 
			"tutorial/tutorial4_en.jpg" , "tutorial/tutorial5_en.jpg" , "tutorial/tutorial6_en.jpg" , 
			"tutorial/tutorial7_en.jpg" , "tutorial/tutorial8_en.jpg" , "tutorial/tutorial9_en.jpg" , 
			"tutorial/tutorial10_en.jpg" , "tutorial/tutorial11_en.jpg" , "tutorial/tutorial12_en.jpg" , 
			"tutorial/tutorial13_en.jpg" , "tutorial/tutorial14_en.jpg"
	};
	
	/**
	 * Holds bitmaps in the order replies arrive, not in array order; a page position indexes
	 * straight into this list.
	 */
	ArrayList<Bitmap> tutorialBitmap = new ArrayList<Bitmap>();
	
	private String tutorialUrls[] ;
	
    public CustomPagerAdapter(Context context ,final Handler replyHandler) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Korean stays the default when the language code is null or empty.
		tutorialUrls = tutorialUrls_ko;
		
		String cur_lang = Common.getLanguageCode(mContext);
		
		if( TextUtils.isEmpty(cur_lang)== false ) {
			// contains tests the code as a substring of "ko", so "ko", "k" or "o" all pick Korean,
			// and every other non-empty code picks English.
			if( "ko".contains(cur_lang)) {
				tutorialUrls = tutorialUrls_ko;
			} else {
				tutorialUrls = tutorialUrls_en;
			}
		}
		
		// Created inside the constructor, so it binds to the calling thread's Looper; the adapter
		// must be built on a thread that has one, such as the main thread.
		Handler replyHandlerGetImage = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle bData = msg.getData();
				if( msg.what == 0) {
					byte[] bResult = bData.getByteArray("result");
					Bitmap bTmp = Common.byteArrayToBitmap(bResult);
					
					tutorialBitmap.add(bTmp);
				}
				
				// With 14 paths, the success message goes out once the fourteenth bitmap is added.
				// Each failed reply is forwarded separately, so the caller may get more than one
				// error message.
				if( tutorialBitmap.size() >= tutorialUrls.length ) {
					
					if( replyHandler != null ) replyHandler.sendEmptyMessage(0);
				} else if( msg.what != 0 ) {
					if( replyHandler != null ) replyHandler.sendEmptyMessage(msg.what);
				}
			}
		};
		
		for( String url : tutorialUrls ) {
			new GetImageFromServer(mContext, mContext.getResources().getString(R.string.url_domain) + "/"+ url, null, replyHandlerGetImage).execute();
		}
	}
	
	@Override
	public int getCount() {
		// Counts only bitmaps already downloaded, so attaching the adapter before the success
		// message would show fewer pages.
		return tutorialBitmap.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Casts to LinearLayout, so the root of tutorial_row must be a LinearLayout, or both this
		// method and destroyItem throw ClassCastException.
		return view == ((LinearLayout) object);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		// Inflated without attaching, so that addView below attaches the page exactly once;
		// PagerAdapter leaves adding the page to the adapter.
		View itemView = mLayoutInflater.inflate(R.layout.tutorial_row, container, false);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		
		ImageView tutorialImage = (ImageView)itemView.findViewById(R.id.tutorial_image);
		tutorialImage.setImageBitmap(tutorialBitmap.get(position));
		
		
		tutorialImage.setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
		// FIT_XY stretches the bitmap to the view on both axes, ignoring its aspect ratio.
		tutorialImage.setScaleType(ImageView.ScaleType.FIT_XY);
		tutorialImage.setLayoutParams(param);
		tutorialImage.invalidate();

		container.addView(itemView);
		return itemView;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((LinearLayout) object);
	}

}
