package com.torrotix.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that takes the measured width and sets its height from the drawable's aspect ratio.
 */
public class DynamicImageView extends ImageView {

	public DynamicImageView(Context context) {
		super(context);
	}

	public DynamicImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the image that was set using android:src
		Drawable d = getDrawable();

		// If d is null, that means the android:src was not set,
		// in which case we use the default measure method.
		if (d != null) {
			// Keep the drawable's aspect ratio, rounding the height up
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Example: width 300 and a 400x250 drawable give ceil(300*250/400) = ceil(187.5) =
			// 188.
			int height = (int) Math.ceil((float) width
					* (float) d.getIntrinsicHeight()
					/ (float) d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
