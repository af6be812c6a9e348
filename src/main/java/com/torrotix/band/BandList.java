/*
 * Fills a GridView with the user's bands fetched through the Band SDK, one cell per band showing
 * its cover image, key, name and guild flag. The constructor runs initParam, initUI and listBands
 * in that order. This order is needed because the image loader and the adapter must exist before
 * the asynchronous band response arrives and the grid redraws. Tapping a cell sends the cell's
 * Band to the caller's Handler inside a Message. The grid's item-click listener moves a highlight
 * from the last clicked cell to the new one, using previousSelectedPosition as the only state
 * between clicks.
 */
package com.torrotix.band;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.campmobile.android.bandsdk.BandManager;
import com.campmobile.android.bandsdk.BandManagerFactory;
import com.campmobile.android.bandsdk.api.ApiCallbacks;
import com.campmobile.android.bandsdk.entity.Band;
import com.campmobile.android.bandsdk.entity.Bands;
import com.torrotix.R;

import java.util.ArrayList;
import java.util.List;

public class BandList {
	private Context mContext;
	private Handler mHandler;
	private BandManager bandManager;
	private GridView bandListView;
	private BandListAdapter adapter;
	private ImageLoader mImageLoader;
	private RequestQueue mRequestQueue;

	/**
	 * Data behind the adapter. It is filled only by listBands, which appends and never clears.
	 */
	private List<Band> bandList = new ArrayList<Band>();

	/**
	 * -1 means no cell has been clicked yet. Otherwise it holds the last clicked position, so that
	 * the next click can reset that cell's look.
	 */
	private int previousSelectedPosition = -1;

	public BandList(Context context, GridView listView, BandManager bandManager, Handler handler) {
		this.mContext = context;
		this.bandListView = listView;
		this.bandManager = bandManager;
		this.mHandler = handler;
		// initParam builds mImageLoader, which getView needs, and initUI creates the adapter that
		// the listBands callback notifies.
		initParam();
		initUI();
		listBands();
	}

	private void listBands() {
		// This call is asynchronous, so the grid starts empty and redraws once onResponse appends
		// the bands.
		bandManager.getBands(new ApiCallbacks<Bands>() {
			@Override
			public void onResponse(Bands response) {
				bandList.addAll(response.getBandList());
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void initParam() {
		// Replaces the manager passed to the constructor with the SDK singleton, so listBands
		// always uses the singleton.
		bandManager = BandManagerFactory.getSingleton();
		mRequestQueue = Volley.newRequestQueue(mContext);
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// LruCache counts entries by default, so at most 100 bitmaps stay cached, keyed by
			// image URL, whatever their size.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(100);

			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}

			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}
		});
	}

	@SuppressLint("NewApi")
	private void initUI() {
		adapter = new BandListAdapter();
		bandListView.setAdapter(adapter);

		bandListView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set the text color of the third child to white
				if(parent.getChildCount() > 2) {
					View innerView = parent.getChildAt(2);
					if(innerView instanceof TextView) {
						TextView tv = (TextView) innerView;
						if(tv != null){
							tv.setTextColor(Color.WHITE);
						}
					}
				}

				// Highlight current selection
				if(Build.VERSION.SDK_INT >= 21) {
					// Resources.getDrawable(int, Theme) exists from API 21 on; older versions use
					// the one-argument form.
					view.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_item_bg_ov  , null));
				}else{
					view.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_item_bg_ov));
				}

				// Reset highlight from previous selection
				View previouslySelectedView = parent.getChildAt(previousSelectedPosition);
				// Example: the first click at position 3 skips this block because the stored value
				// is -1, and then stores 3. A later click at position 5 clears the background of
				// child 3 and greys its second child's text.
				if(previousSelectedPosition != -1 && previouslySelectedView != null) {
					ViewGroup vg = (ViewGroup)previouslySelectedView;

					if(vg.getChildCount() > 1) {
						View childView = vg.getChildAt(1);

						if(childView instanceof TextView) {
							TextView tv1 = (TextView) childView;
							tv1.setTextColor(Color.DKGRAY);
						}
					}
					previouslySelectedView.setSelected(false);
					previouslySelectedView.setBackground(null);
				}

				// Stored only after the reset. If the same cell is clicked twice in a row without
				// scrolling, getChildAt returns the view just highlighted, so the second click
				// removes its highlight again.
				previousSelectedPosition = position;
			}
		});
	}

	/**
	 * Reads bandList directly, so getCount and getItem reflect appends once notifyDataSetChanged
	 * is called.
	 */
	class BandListAdapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater)mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public BandListAdapter() {
		}

		@Override
		public int getCount() {
			return bandList.size();
		}

		@Override
		public Band getItem(int position) {
			return bandList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell bands apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as is. This is fine because every text, the image URL and
			// the click listener are set again below, so no data from the earlier band remains.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.share_band_band_item, parent, false);
			}

			final Band band = getItem(position);
			
			NetworkImageView iv = (NetworkImageView) convertView.findViewById(R.id.band_band_icon);
	        iv.setImageUrl(band.getCoverImageUrl(), mImageLoader);
			
			TextView tv = (TextView)convertView.findViewById(R.id.band_band_key);
			tv.setText("band_key : " + band.getBandKey());
			
			tv = (TextView)convertView.findViewById(R.id.band_band_icon_name);
			tv.setText("band_name : " + band.getName());

			tv = (TextView)convertView.findViewById(R.id.band_band_guild_name);
			tv.setText("is_guild_band : " + band.isGuildBand());
			
			// A new listener is attached on each bind and captures this position's band. It sends
			// what = 0 with the Band stored under the key "band".
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no Handler supplied, tapping a cell sends nothing.
					if(mHandler != null) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putParcelable("band", band);
						msg.what = 0;
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
				}
			});
			
			return convertView;
		}
	}
}
