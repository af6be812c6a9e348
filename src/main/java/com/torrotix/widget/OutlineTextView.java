/*
 * Text view that can draw an outline around its glyphs. When the stroke is on, each draw paints
 * the text once as a stroke in the outline color and then again as a normal fill on top. The
 * stroke flag, width and color come from the OutlineTextView styleable attributes, read by the
 * initView overload that matches each constructor. The field defaults are used where an attribute
 * is absent.
 */
package com.torrotix.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torrotix.R;

public class OutlineTextView extends TextView {
	private boolean hasStroke = true;
	/**
	 * Default stroke width in pixels, used whenever the strokeWidth attribute is not set.
	 */
	private float mStrokeWidth = 0.7f;
	private int mStrokeColor = 0xffffffff;

	public OutlineTextView(Context context) {
		super(context);
		this.initView(context);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context, attrs);
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (hasStroke) {
			// The original colors are saved because setTextColor replaces them, and they must be
			// restored before the fill pass.
			ColorStateList states = getTextColors();
			getPaint().setStyle(Paint.Style.STROKE);
			getPaint().setStrokeWidth(mStrokeWidth);
			setTextColor(mStrokeColor);
			super.onDraw(canvas);
			getPaint().setStyle(Paint.Style.FILL);
			setTextColor(states);
		}
		// Runs in both cases; after an outline pass it draws the filled text over the stroke, so
		// only the part of the stroke outside the glyphs stays visible.
		super.onDraw(canvas);
	}

	private void initView(Context context) {
		TypedArray typedArray = context.obtainStyledAttributes(null,
				R.styleable.OutlineTextView);
		hasStroke = typedArray.getBoolean(
				R.styleable.OutlineTextView_hasStroke, true);
		mStrokeWidth = typedArray.getFloat(
				R.styleable.OutlineTextView_strokeWidth, mStrokeWidth);
		mStrokeColor = typedArray.getColor(
				R.styleable.OutlineTextView_strokeColor, mStrokeColor);
	}

	private void initView(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.OutlineTextView);
		hasStroke = typedArray.getBoolean(
				R.styleable.OutlineTextView_hasStroke, true);
		mStrokeWidth = typedArray.getFloat(
				R.styleable.OutlineTextView_strokeWidth, mStrokeWidth);
		mStrokeColor = typedArray.getColor(
				R.styleable.OutlineTextView_strokeColor, mStrokeColor);
	}

	private void initView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is passed as the default style attribute, with no default style resource.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.OutlineTextView, defStyle, 0);
		hasStroke = typedArray.getBoolean(
				R.styleable.OutlineTextView_hasStroke, true);
		mStrokeWidth = typedArray.getFloat(
				R.styleable.OutlineTextView_strokeWidth, mStrokeWidth);
		mStrokeColor = typedArray.getColor(
				R.styleable.OutlineTextView_strokeColor, mStrokeColor);
	}
}
