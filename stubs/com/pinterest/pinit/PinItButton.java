// Stand-in for Pinterest's PinItButton (pinit SDK): a button that, when clicked, hands the image, link and
// description to the Pinterest app by an ACTION_SEND intent, or reports an exception when the app is not
// installed.
package com.pinterest.pinit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PinItButton extends Button implements View.OnClickListener {
	public static final String PINTEREST_PACKAGE = "com.pinterest";
	private String imageUrl;
	private String url;
	private String description;
	private PinItListener listener = new PinItListener() {
	};

	public PinItButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setPartnerId(String id) {
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setListener(PinItListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		listener.onStart();
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PINTEREST_PACKAGE).setType("image/*")
				.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(description) ? url : description + "\n" + url);
		if (!TextUtils.isEmpty(imageUrl)) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
		}
		if (intent.resolveActivity(getContext().getPackageManager()) == null) {
			listener.onException(new ActivityNotFoundException("Pinterest is not installed."));
			return;
		}
		getContext().startActivity(intent);
		listener.onComplete(true);
	}
}
