package com.torrotix;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * A keyboard layout at one key size: the rows of the size's mode (R.integer.keyboard_*), with the
 * letter rows at that size's key height. With a height given, it reports that height, so that
 * rows pushed down by an inserted row still take touches.
 */
public class LatinKeyboard extends Keyboard {
	private int mHeight = 0;

	public LatinKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	public LatinKeyboard(Context context, int xmlLayoutResId, int mode) {
		super(context, xmlLayoutResId, mode);
		int size = mode == R.integer.keyboard_middle ? R.dimen.key_height_middle : mode == R.integer.keyboard_small
				? R.dimen.key_height_small : mode == R.integer.keyboard_wide ? R.dimen.key_height_wide : 0;
		if (size != 0) {
			// the layouts give the big size; the letter rows take this size's height
			int from = (int) context.getResources().getDimension(R.dimen.key_height);
			int to = (int) context.getResources().getDimension(size);
			int shift = 0, rowY = -1;
			for (Key key : getKeys()) {
				if (key.y != rowY) {
					rowY = key.y;
					if (key.height == from) {
						shift += to - from;
					}
				}
				key.y += key.height == from ? shift - (to - from) : shift;
				if (key.height == from) {
					key.height = to;
				}
			}
			mHeight = super.getHeight() + shift;
		}
	}

	public LatinKeyboard(Context context, int xmlLayoutResId, int mode, int height) {
		this(context, xmlLayoutResId, mode);
		mHeight = height;
	}

	@Override
	public int getHeight() {
		return mHeight > 0 ? mHeight : super.getHeight();
	}
}
