/*
 * Binds a list of EmoticonData to list cells, using a GIF layout when the image URL contains
 * ".gif" and a plain layout otherwise. URLs with .png/.jpg/.bmp/jpeg load through the Universal
 * Image Loader singleton, with a progress bar and a toast on failure. GIF URLs are fetched by
 * GifDataDownloader and shown in a new GifImageView added to the cell's frame. Any other URL gets
 * an icon from EmoticonCommon by matching the domain. Each cell keeps a ViewHolder in its tag, and
 * the GIF frame's tag records the URL it currently expects. setList swaps the list that getCount,
 * getItem and getView read without calling notifyDataSetChanged.
 */
package com.torrotix.emoticon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.torrotix.R;
import com.torrotix.gif.GifDataDownloader;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class EmoticonAdapter extends ArrayAdapter<EmoticonData> {

	private final String TAG = "EmoticonAdapter";

	// declaring our ArrayList of items
	private List<EmoticonData> emoticonList = null;

	private Context context;
	
	public ImageLoader imageLoader;
	DisplayImageOptions options;
	private int menu_position;
	private CustomToast toast;
	/**
	 * One instance is shared by every GifImageView this adapter creates: wrap content, centered in
	 * the frame.
	 */
	final FrameLayout.LayoutParams layoutParams ;
	
	// constructor
	public EmoticonAdapter(Context context, int textViewResourceId, List<EmoticonData> list, int menu) {
		super(context, textViewResourceId, list);
		this.context = context;
		emoticonList = list;
		menu_position = menu;
		toast = new CustomToast(context);

		// ImageLoader is a process-wide singleton, initialised here with the library's default
		// configuration.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		// Empty URIs and failures both show noimage. resetViewBeforeLoading clears a recycled view
		// before loading, and IN_SAMPLE_INT downsamples by powers of two. RGB_565 uses 2 bytes per
		// pixel instead of 4, and images fade in over 300 ms.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.noimage)
		.showImageOnFail(R.drawable.noimage)
		.resetViewBeforeLoading() 
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300)) 
		.build(); 
		
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
	}
	
	@Override
	public int getCount() {
		return ((emoticonList != null) ?emoticonList.size():0);
	}

	@Override
	public EmoticonData getItem(int position) {
		return ((emoticonList != null) ? emoticonList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match getItemViewType, which returns only 0 (plain) or 1 (GIF).
		return 2;
	}

	/** GIF cells (emoticon_cell_gif) and the others (emoticon_cell) are recycled apart. */
	@Override
	public int getItemViewType(int position) {
		// The match ignores case: a URL ending in "A.GIF" gives type 1, and a null or empty URL
		// gives 0.
		String url = getItem(position) != null ? getItem(position).getEmoimageurl() : null;
		return (!TextUtils.isEmpty(url) && url.toLowerCase().contains(".gif")) ? 1 : 0;
	}

	@SuppressLint({ "InflateParams", "NewApi", "DefaultLocale" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null; // view lookup cache stored in tag;
		
		EmoticonData row = emoticonList.get(position);
		String imageURL="";
		if (row != null) 
			imageURL = row.getEmoimageurl();

		// A recycled convertView is of the item's own type (getItemViewType) and is bound again.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Same test as getItemViewType, so a freshly inflated cell always has the layout its
			// view type promises.
			if(!TextUtils.isEmpty(imageURL) && imageURL.toLowerCase().contains(".gif")) {
				convertView = inflater.inflate(R.layout.emoticon_cell_gif, null);
				holder.emoticon_image = (ImageView) convertView.findViewById(R.id.emoticon_image_gif);
				holder.image_progress = (ProgressBar) convertView.findViewById(R.id.imageProgressBar_gif);
				holder.emoticon_code = (TextView) convertView.findViewById(R.id.emoticon_code_gif);
				holder.emoticon_catname = (TextView) convertView.findViewById(R.id.emoticon_catname_gif);
				holder.emoticon_descript = (TextView) convertView.findViewById(R.id.emoticon_descript_gif);
			} else {
				convertView = inflater.inflate(R.layout.emoticon_cell, null);
				holder.emoticon_image = (ImageView) convertView.findViewById(R.id.emoticon_image);
				holder.image_progress = (ProgressBar) convertView.findViewById(R.id.imageProgressBar);
				holder.emoticon_code = (TextView) convertView.findViewById(R.id.emoticon_code);
				holder.emoticon_catname = (TextView) convertView.findViewById(R.id.emoticon_catname);
				holder.emoticon_descript = (TextView) convertView.findViewById(R.id.emoticon_descript);
			}
			
			convertView.setTag(holder);
		} else 
			holder = (ViewHolder) convertView.getTag();

		// A null row or empty URL skips all binding, including the three text fields.
		if(!TextUtils.isEmpty(imageURL) && row != null) {
			String url = imageURL;
			try {
				// This test comes first, so a URL containing both ".jpg" and ".gif" loads through
				// the image loader even though its cell uses the GIF layout.
				if(!TextUtils.isEmpty(url) && ( url.toLowerCase().contains(".png") || url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".bmp") || url.toLowerCase().contains("jpeg"))) {
					holder.emoticon_image.setVisibility(View.VISIBLE);
					loadImage(holder.emoticon_image, url,  holder.image_progress);
 
				} else if(!TextUtils.isEmpty(imageURL) && url.toLowerCase().contains(".gif")) {
					
					// Children at index 0 and 1 of this frame are kept, and anything from index 2
					// on is a GifImageView added by an earlier bind.
					final FrameLayout fl = (FrameLayout)convertView.findViewById(R.id.emoticon_image_layout);
					// A recycled cell drops the GIF it showed; a download that ends after the cell
					// has moved on to another item is not shown.
					fl.removeViews(2, fl.getChildCount() - 2);
					// onPostExecute compares its own URL with this tag to tell whether the cell
					// still shows the same item.
					fl.setTag(url);
					final GifImageView imageview = new GifImageView(context);
					imageview.setScaleType(ImageView.ScaleType.FIT_CENTER );
					imageview.setAdjustViewBounds(true);
					imageview.setPadding(10, 10, 10, 10); // left, top, right, bottom
					imageview.setLayoutParams(layoutParams);
					
					// The download runs as a task. onPostExecute runs on the main thread, so it
					// can touch the frame directly.
					new GifDataDownloader(holder.image_progress) {
						
						@Override
						protected void onPostExecute(byte[] bytes) {
							myLog.d(TAG, "--- GifDataDownloader: bytes("+bytes.length+")");
							setProgressBar(false);
							imageview.setBytes(bytes);
							imageview.startAnimation();
							// Removing first leaves at most one GifImageView after the two fixed
							// children, even if several downloads finish for the same URL.
							if (url.equals(fl.getTag())) {
								fl.removeViews(2, fl.getChildCount() - 2);
								fl.addView(imageview);
							}
						}
						
					}.execute(imageURL);
					
				} else {
					// For any other URL nothing is downloaded; an icon is chosen by domain
					// instead, and a load left over from a recycled cell is cancelled.
					imageLoader.cancelDisplayTask(holder.emoticon_image);
					holder.image_progress.setVisibility(View.GONE);
					Drawable mDraw = getMediaIcon(row.getEmoimageurl());
					holder.emoticon_image.setImageDrawable(mDraw);
				}
			} catch (Exception e) {
				// A failure here is only printed, and the text fields below are still set.
				e.printStackTrace();
			}
			
			// Text is set on every bind with a non-empty URL, overwriting whatever a recycled cell
			// showed.
			holder.emoticon_code.setText(row.getCode());	
			holder.emoticon_catname.setText(row.getCatname());
			holder.emoticon_descript.setText(row.getDescript());
		}
		
		return convertView;
	}
	
	@SuppressLint("NewApi")
	public Drawable getMediaIcon(String link){
			// noimage is the fallback. API 21 and later use the theme-aware overload with a null
			// theme.
			Drawable icon = null;
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				icon =  context.getResources().getDrawable(R.drawable.noimage, null);
			} else {
				icon =  context.getResources().getDrawable(R.drawable.noimage);
			}
			
			if(!TextUtils.isEmpty(link)) {
				// The first domain found anywhere in the link wins, and its icon is taken at the
				// same index of MediaIcons. For example, a match at MediaDomain[2] returns
				// MediaIcons[2], so the two arrays must stay aligned.
				for (int i = 0; i < EmoticonCommon.MediaDomain.length; i++) {
					if (link.contains(EmoticonCommon.MediaDomain[i])) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							icon =context.getResources().getDrawable(EmoticonCommon.MediaIcons[i], null);
						else
							icon = context.getResources().getDrawable(EmoticonCommon.MediaIcons[i]) ;
						
						break;
					}
				}
			} 
			return icon;
	}
	
	
	public void loadImage(ImageView view, String link, final ProgressBar progress) {
		myLog.d(TAG, "------ loadImage URL:" + link);
		// The progress bar is shown when loading starts and set INVISIBLE on completion or
		// failure. Each failure also shows a toast.
		imageLoader.displayImage(link, view, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				// A failure type without a case leaves message null, which is passed to the toast
				// unchanged.
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "Input/Output error";
					break;
				case OUT_OF_MEMORY:
					message = "Out Of Memory error";
					break;
				case NETWORK_DENIED:
					message = "Downloads are denied";
					break;
				case DECODING_ERROR:
					message = "Unsupported URI scheme";
					break;
				case UNKNOWN:
					message = "Unknown error";
				}
				
				progress.setVisibility(View.INVISIBLE);
				toast.showToast(context, message, Toast.LENGTH_SHORT);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progress.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	public List<EmoticonData> getList() {
		return emoticonList;
	}
	
	public void setList(ArrayList<EmoticonData> list) {
		emoticonList = list;
	}
	
	/**
	 * Looked up once per inflated cell and kept in the cell's tag, so rebinding skips
	 * findViewById.
	 */
	class ViewHolder {
		private ImageView emoticon_image 	= null; 
		private ProgressBar image_progress 	= null; 
		private TextView emoticon_code 		= null;
		private TextView emoticon_catname 	= null;
		private TextView emoticon_descript 	= null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// free runs only when the adapter is finalized and clears its references.
		free();
		super.finalize();
	}
	
	private void free() {
		context 	= null;
		emoticonList = null;
		imageLoader = null;
		options 	= null;
	}
}
