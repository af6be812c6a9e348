/*
 * Shows a dimmed, untitled screen that previews an image and text passed in the launching Intent's
 * extras and starts a Pinterest pin right away through PinItButton. onCreate reads the title,
 * body, link and image URL, loads the image with PinterestHelper.RemoteImageTask and configures
 * the button before clicking it in code. Completion of the pin flow or a tap on the close button
 * both post message 0 to the WeakRefHandler, which finishes the activity.
 */
package com.torrotix.pinterest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotix.R;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;
import com.pinterest.pinit.PinItButton;
import com.pinterest.pinit.PinItListener;

public class SendPinterest extends Activity implements WeakRefHandler.IOnHandlerMessage {

    /**
     * Static, and reassigned to the base context on every onCreate.
     */
    static Context mContext;
    private ImageView mImage;
    String urlText = null;
    String title = null;
    String bodyText = null;
    String imgUrl = null;
    static final String TAG = "SendPinterest";

    public static final String CLIENT_ID = "YOUR_PINTEREST_PARTNER_ID";

    /**
     * Assigned in onCreate; the listener and the close button both post through it, so they rely
     * on that assignment having happened.
     */
    WeakRefHandler mHandler;


    /**
     * Only onComplete closes the screen; onStart and onException just log, so after an exception
     * the screen stays open until the close button is used.
     */
    PinItListener _listener = new PinItListener() {

        @Override
        public void onStart() {
            super.onStart();
            myLog.i(TAG, "PinItListener.onStart");
        }

        @Override
        public void onComplete(boolean completed) {
            super.onComplete(completed);
            myLog.i(TAG, "PinItListener.onComplete");
            // Finishes whether or not the pin completed, since the flag is not checked.
            mHandler.sendEmptyMessage(0);
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            myLog.e(TAG, "PinItListener.onException");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fresh LayoutParams replaces the window's attributes with defaults plus the dim flag;
        // 0.7 darkens the content behind the window by 70 percent.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);
        setContentView(R.layout.share_pinterest);

        mContext = this.getBaseContext();

        // Assumes the Intent carries extras; a missing key just yields a null string.
        urlText = getIntent().getExtras().getString("urltext");
        title = getIntent().getExtras().getString("title");
        bodyText = getIntent().getExtras().getString("bodytext");
        imgUrl = getIntent().getExtras().getString("imgurl");

        // Message 0 finishes the activity, and every other what value is ignored.
        mHandler = new WeakRefHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        finish();
                        break;
                }
            }
        };

        PinItButton.setDebugMode(true);
        PinItButton.setPartnerId(CLIENT_ID);

        ((TextView) findViewById(R.id.desc_tv)).setText(title);
        ((TextView) findViewById(R.id.pin_text)).setText(bodyText);

        mImage = (ImageView) findViewById(R.id.source_iv);
        ImageButton mBtnClose = (ImageButton) findViewById(R.id.pin_closebtn);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.sendEmptyMessage(0);
            }
        });

        // Loads the preview asynchronously into mImage while onCreate continues.
        new PinterestHelper.RemoteImageTask(mImage, imgUrl).execute();

        PinItButton button = (PinItButton) findViewById(R.id.pin_bt);
        button.setImageUrl(imgUrl);
        button.setUrl(urlText);
        button.setDescription(bodyText);
        button.setListener(_listener);
        // Clicks in code, so the pin flow starts as soon as the screen is created; the setters
        // above have to come first so the pin carries the image URL, link and description.
        button.performClick();

    }

    /**
     * Left empty; messages for this screen are handled by the anonymous handler created in
     * onCreate.
     */
    @Override
    public void handleMessage(Message msg) {

    }
}
