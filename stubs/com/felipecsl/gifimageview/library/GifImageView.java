/*
 * Stand-in for com.felipecsl.gifimageview.library.GifImageView, the GIF view library that no
 * registry serves here. It has only the members the app calls: it decodes the GIF bytes with the
 * framework's decoder (android.graphics.ImageDecoder) and shows them; while animating, the
 * decoded drawable advances its frames.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}

	/** Decodes the GIF and shows its first frame; bytes that don't decode show nothing. */
	public void setBytes(byte[] bytes) {
		Drawable gif = null;
		try {
			gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		setImageDrawable(gif);
	}

	public void startAnimation() {
		if (getDrawable() instanceof Animatable) {
			((Animatable) getDrawable()).start();
		}
	}

	public void stopAnimation() {
		if (getDrawable() instanceof Animatable) {
			((Animatable) getDrawable()).stop();
		}
	}

	public boolean isAnimating() {
		return getDrawable() instanceof Animatable && ((Animatable) getDrawable()).isRunning();
	}
}
