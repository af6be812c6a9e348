/*
 * Shows curation items in a list, reusing row views through a ViewHolder kept in each row's tag.
 * getView fills a row from the CurationData at its position. A row whose image URL names a picture
 * file gets that image through the shared Universal ImageLoader; any other row gets a local icon
 * chosen by getMediaIcon from the item's link. loadImage ties each image request to the row's
 * progress bar, which is shown while loading and hidden on success or failure, with a toast on
 * failure. The list handed to the constructor is the one read by getCount, getItem and getView
 * until setList replaces it.
 */
package com.torrotix.curation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CurationAdapter extends ArrayAdapter<CurationData> {
	/**
	 * Log tag used by loadImage.
	 */
	private final String TAG = "CurationAdapter";	

	/**
	 * Stored from the constructor; nothing in this class reads it.
	 */
	private int menu_position;
	private Context context = null;
	private List<CurationData> curationList = null;
	private CustomToast toast;
	
	/* Universal ImageLoader */
	public ImageLoader imageLoader;
    DisplayImageOptions options;

	/**
	 * The same list object goes to both ArrayAdapter and curationList, so the fragment's clear()
	 * on the adapter also empties curationList.
	 */
	public CurationAdapter(Context context, int resource, List<CurationData> curationList, int menu_position) {
		super(context, resource, curationList);
		this.context = context;
		this.curationList = curationList;
		this.menu_position = menu_position;
		toast = new CustomToast(context);

		// Create global configuration and initialize ImageLoader with this configuration
		this.imageLoader = ImageLoader.getInstance();
	    this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	    // The options hold for every row: the noimage drawable for an empty or failed URI, a reset
	    // before loading so a recycled row never shows its old bitmap, disc caching, power-of-two
	    // sampling, RGB_565 to halve memory per pixel, and a 300 ms fade-in.
	    this.options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.noimage)	// Resource or drawable for empty URI
			.showImageOnFail(R.drawable.noimage)		// Resource or drawable for fail
			.resetViewBeforeLoading()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
	}

	/**
	 * A null list counts as empty, so the ListView draws no rows rather than failing.
	 */
	@Override
	public int getCount() {	
		return (curationList != null)? curationList.size() : 0;
	}
	
	@Override
	public CurationData getItem(int position) {
		// Returns null when the list has been cleared by free(); a position out of range throws
		// from List.get.
		return (curationList != null)? curationList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row's position is its id, so ids are not stable across changes to the list.
		return position;
	}

	@SuppressLint({ "InflateParams", "NewApi", "DefaultLocale" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Row views are inflated only when the ListView has none to recycle; a recycled view
		// brings its ViewHolder in its tag, which skips the findViewById lookups.
		ViewHolder holder = null;
        DecimalFormat form = new DecimalFormat("#,###,###,###");

        if (convertView == null) {
        	LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.curation_listrow, null);
			holder.curation_image = (ImageView) convertView.findViewById(R.id.curation_image);
			holder.curation_image_progress = (ProgressBar)convertView.findViewById(R.id.imageProgressBar);
			holder.curation_name = (TextView) convertView.findViewById(R.id.curation_name);
			holder.curation_text = (TextView) convertView.findViewById(R.id.curation_text);
			holder.curation_rdate = (TextView) convertView.findViewById(R.id.curation_rdate);
			holder.curation_link = (TextView) convertView.findViewById(R.id.curation_link);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
		// Reads curationList directly, which is the same list that getItem returns from.
		final CurationData m = curationList.get(position);
		if (m != null) {
			String adimageurl = m.getAdimageurl();
			
			try {
				if (!TextUtils.isEmpty(adimageurl) &&
						(adimageurl.toLowerCase().contains(".png") || 
				  		 adimageurl.toLowerCase().contains(".jpg") || 
				  		 adimageurl.toLowerCase().contains(".bmp") || 
				  		 adimageurl.toLowerCase().contains("jpeg") || 
				  		 adimageurl.toLowerCase().contains(".gif") 
				  		 ))
				{	
					holder.curation_image.setVisibility(View.VISIBLE);
					loadImage(holder.curation_image, adimageurl, holder.curation_image_progress);
				} else {
					// A load and spinner left over from a recycled row are cancelled and hidden,
					// so the old image cannot replace the media icon.
					imageLoader.cancelDisplayTask(holder.curation_image);
					holder.curation_image_progress.setVisibility(View.GONE);
					Drawable mediaIcon = getMediaIcon(m.getAdlink());
					holder.curation_image.setImageDrawable(mediaIcon);
				}

			} catch (Exception e) {
				// A failure while choosing or loading the image is printed, and the row's text
				// fields below are still filled.
				e.printStackTrace();
			}

			holder.curation_name.setText(m.getAdname());
			
			holder.curation_text.setText(m.getAdcontent());
			
			holder.curation_rdate.setText(m.getAdrdate());
			
			holder.curation_link.setText(m.getAdlink());
		}
		
		return convertView;
	}

	/**
	 * Starts from the noimage drawable and, if the link contains one of the
	 * CurationCommon.MediaDomain entries, swaps in the MediaIcons drawable at the same index. The
	 * first matching domain wins. A null or empty link keeps noimage.
	 */
	@SuppressLint("NewApi")
	public Drawable getMediaIcon(String adlink) {
		// The two-argument getDrawable with a theme exists from Lollipop on; older devices use the
		// one-argument form.
		Drawable draw = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?
					context.getResources().getDrawable(R.drawable.noimage, null) :
					context.getResources().getDrawable(R.drawable.noimage);
					
		if (!TextUtils.isEmpty(adlink)) {
			for(int i=0; i<CurationCommon.MediaDomain.length; i++) {
				if (adlink.contains(CurationCommon.MediaDomain[i])) {
					draw = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?
								context.getResources().getDrawable(CurationCommon.MediaIcons[i], null) :
								context.getResources().getDrawable(CurationCommon.MediaIcons[i]);
					break;
				}
			}
		}
		
		return draw;
	}
	
	/**
	 * Caches one row's child views so getView can refill a recycled row without searching its
	 * layout again.
	 */
	class ViewHolder {
		private ImageView curation_image = null;
		private ProgressBar curation_image_progress = null;
		private TextView curation_name = null;
		private TextView curation_text = null;
		private TextView curation_rdate = null;
		private TextView curation_link= null;
	}
	
	/**
	 * Starts an asynchronous load of url into imageView using the shared options; the listener
	 * runs on the loader's callbacks and only toggles the given progress bar and shows a toast.
	 */
	public void loadImage(ImageView imageView, String url, final ProgressBar progress) {
		myLog.d(TAG, "------ loadImage URL:" + url);

		// this is the only code which show your image
		imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
		    @Override
			public void onLoadingStarted(String imageUri, View view) {
				progress.setVisibility(View.VISIBLE);
			}
		    
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				// Maps the loader's failure type to a toast message; a type not listed here leaves
				// message null.
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "Input/Output error";
					break;
				case DECODING_ERROR:
					message = "Unsupported URI scheme";
					break;
				case NETWORK_DENIED:
					message = "Downloads are denied";
					break;
				case OUT_OF_MEMORY:
					message = "Out Of Memory error";
					break;
				case UNKNOWN:
					message = "Unknown error";
					break;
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
	
	/**
	 * Returns the live list, not a copy; the fragment appends new pages to it through this
	 * reference.
	 */
	public List<CurationData> getList() {
		return curationList;
	}
	
	/**
	 * Replaces only this class's reference; ArrayAdapter keeps the list passed to the constructor.
	 */
	public void setList(ArrayList<CurationData> curationList) {
		this.curationList = curationList;
	}

	/**
	 * When the adapter is garbage-collected, free() drops its references before the superclass
	 * finalizer runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}
	
	private void free()
	{
		context = null;
		curationList = null;
		imageLoader = null;
		options = null;
	}
}
