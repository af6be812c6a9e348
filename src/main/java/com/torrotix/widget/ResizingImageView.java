/*
 * Image view that, when the parent does not fix its size, measures itself to the drawable's aspect
 * ratio. The result stays within the parent's limits and the max width and height set on the view.
 * The max setters are overridden so the limits also land in fields that onMeasure can read.
 */
package com.torrotix.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class ResizingImageView extends ImageView {

    public ResizingImageView(Context context) {
        super(context);
    }

    public ResizingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void setMaxWidth(int maxPixels) {
    	super.setMaxWidth(maxPixels);
    	mMaxWidth = maxPixels;
    }
    @Override
    public void setMaxHeight(int maxPixels) {
    	super.setMaxHeight(maxPixels);
    	mMaxHeight = maxPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	Drawable d = getDrawable();
    	
		if (d != null) {
			int w, h;
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			// An exact spec in either direction keeps the size that super.onMeasure already set.
			if (widthMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.EXACTLY) {
				return;
			}
			
			if (widthMode == MeasureSpec.AT_MOST) {
				w = Math.min(MeasureSpec.getSize(widthMeasureSpec), mMaxWidth);
			} else {
				w = mMaxWidth;
			}
			
			if (heightMode == MeasureSpec.AT_MOST) {
				h = Math.min(MeasureSpec.getSize(heightMeasureSpec), mMaxHeight);
			} else {
				h = mMaxHeight;
			}
			
			int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					d.getIntrinsicWidth(), getResources().getDisplayMetrics());
			int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					d.getIntrinsicHeight(), getResources().getDisplayMetrics());
			
			// Example: a 200 by 100 drawable with w 150 and h 400 gives a ratio of 2.0, a width of
			// min(200, 150) = 150 and a height of 150 / 2.0 = 75, so 150 by 75.
			float whRatio = (float)widthPx / heightPx;
			int wResult = Math.min(widthPx, w);
			wResult = Math.min(Math.max(wResult, getSuggestedMinimumWidth()), w);
			int hResult = (int) (wResult / whRatio);
			hResult = Math.min(Math.max(hResult, getSuggestedMinimumHeight()), h);
			
			wResult = (int) (hResult * whRatio);
			// Raising the height to the minimum can push the width past w; then the width is
			// capped and the height is derived from it again.
			if (wResult > w) {
				wResult = w;
				hResult = (int) (wResult / whRatio);
			}
			
			this.setMeasuredDimension(wResult, hResult);
    	}
    }
    
    private int mMaxWidth;
    private int mMaxHeight;
}
