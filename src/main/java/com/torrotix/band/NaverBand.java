/*
 * Shows a dimmed share screen that posts content to a band the user picks through the band SDK,
 * then reports the outcome to the caller. onCreate reads the post fields and an optional Messenger
 * from the launching intent, builds the screen in initUI and starts a profile request in
 * initBandManager, which either fills the band grid or redirects to login. The grid's handler
 * stores the chosen band in selectedBand, and writePost needs it before it sends the map's fields.
 * Success and fatal errors both end in myFinish, which sends one result string back through the
 * Messenger and closes the activity.
 */
package com.torrotix.band;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.campmobile.android.bandsdk.BandManager;
import com.campmobile.android.bandsdk.BandManagerFactory;
import com.campmobile.android.bandsdk.api.ApiCallbacks;
import com.campmobile.android.bandsdk.constant.ApiSpecificError;
import com.campmobile.android.bandsdk.entity.Band;
import com.campmobile.android.bandsdk.entity.Profile;
import com.torrotix.R;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.util.HashMap;

public class NaverBand extends Activity implements WeakRefHandler.IOnHandlerMessage{
	
	private String TAG = "NaverBand";

	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	
	
	private BandManager bandManager;
	private Band selectedBand;
	WeakRefHandler mHandler;
	Messenger messenger;

	/**
	 * Post fields keyed by the names in items; only extras that are non-empty strings are stored,
	 * so an absent key reads as null later.
	 */
	private HashMap<String, Object> map;
	/**
	 * Intent extra keys, the same seven fields writePost passes to BandManager.writePost.
	 */
	private String[] items = {"body", "imageUrl", "subTitle", "subText", "linkButtonText",
			"androidCustomUrl", "iosCustomUrl"};
@Override
protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	final WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
	// Dims the caller's window behind this one to 70 percent so the screen looks like a dialog
	// over it.
	lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	lpWindow.dimAmount = 0.7f;
	getWindow().setAttributes(lpWindow);
    setContentView(R.layout.share_band);

    bandManager = BandManagerFactory.getSingleton();
    // The manager is a process-wide singleton, so this init must run before initBandManager
    // fetches it again and calls getProfile.
    bandManager.init(this, CLIENT_ID, CLIENT_SECRET , true);

    // Message 0 closes the screen without sending a result; the close button sends it.
    mHandler = new WeakRefHandler(this) {
		@Override
		public void handleMessage(Message msg) {
	        switch(msg.what)
	        {
	        	case 0:
	        	{
	        		finish();
	        		break;
	        	}
	        	default:
	        		break;
	        }
		}	    
    };
    
    map = new HashMap<String, Object>();
    if(getIntent()!=null)
    {
	    for(String key: items)
	    {
	        String value = getIntent().getStringExtra(key);
	        // Empty or missing extras are skipped, e.g. an intent with body set and imageUrl
	        // absent yields a map holding only body.
	        if(!TextUtils.isEmpty(value)) {
	        	map.put(key, value);
	        }
	    }
    
        // extra values
        try
        {
			// The caller may pass a Messenger under the key handler; with no extras the exception
			// is caught, and either way messenger stays null, so no result is sent back.
			Bundle bundle = getIntent().getExtras();
			messenger = (Messenger) bundle.getParcelable("handler");
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        // initUI wires the buttons and preview, then initBandManager loads the band list
        // asynchronously.
        initUI();
        initBandManager();
        
    }
    else
    {
		// Shows the error and, once it is acknowledged, reports it back and finishes.
		showMessage("Require parameters!", true);
    }
    

}

@Override
public void onResume() { 
    super.onResume();
}

private void initUI() {

    ImageButton myImgBtn=(ImageButton)findViewById(R.id.band_closebtn);
    myImgBtn.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	// Goes through message 0 on the handler, so the screen closes without a result being
        	// sent.
        	mHandler.sendEmptyMessage(0);
        }
    });
    
    Button btn = (Button)findViewById(R.id.band_bt);
    btn.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            writePost();
        }
    });

    if(map==null)
    {
    	return;
    }
    
    
	TextView myTempText=(TextView) findViewById(R.id.band_desc_tv);
	// The description label shows linkButtonText and band_text shows the body; keys absent from
	// the map give null text.
	myTempText.setText((String)map.get("linkButtonText"));
    myTempText=(TextView) findViewById(R.id.band_text);
    myTempText.setText((String)map.get("body"));

    NetworkImageView image=(NetworkImageView) findViewById(R.id.band_source_iv);
    RequestQueue queue = Volley.newRequestQueue(this);
    ImageLoader imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
    	// LruCache without a sizeOf override counts entries, so this keeps up to 100 bitmaps keyed
    	// by URL.
    	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(100);
    	public void putBitmap(String url, Bitmap bitmap) {
    		mCache.put(url, bitmap);
    	}
    	public Bitmap getBitmap(String url) {
    		return mCache.get(url);
    	}
    });
    
    myLog.d(TAG, "--- imageUrl:" + (String)map.get("imageUrl"));
    // NetworkImageView fetches the URL through this loader, which checks the in-memory cache
    // first.
    image.setImageUrl((String)map.get("imageUrl"), imageLoader);

}

private void initBandManager() {
	
	bandManager = BandManagerFactory.getSingleton();
    if (bandManager != null) {
        // getProfile doubles as a session check: a response means the user is signed in, so the
        // band grid is loaded.
        bandManager.getProfile(new ApiCallbacks<Profile>() {
            @Override
            public void onResponse(Profile response) {
                // 유저 밴드목록 불러옴
                GridView listView = (GridView) findViewById(R.id.band_listView);
                // BandList fills the grid and reports a tap as message 0 carrying the chosen Band
                // under key band; writePost relies on selectedBand being set here.
                new BandList(NaverBand.this, listView, bandManager, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                Bundle b = msg.getData();
                                selectedBand = b.getParcelable("band");
                                break;
                        }
                    }
                });
            }

            // Runs after the request completes; a failed request sends the user to the login
            // screen instead of showing the grid.
            @Override
            public void onPostExecute(boolean isSuccess) {
                super.onPostExecute(isSuccess);
                // 밴드매니저 초기화 여부
                if (!isSuccess) {
                    // 로그인 페이지 이동
                	startLoginActivityWithDelay();
                }
            }
        });
     } else {
    	 // Without a manager no post can be made, so acknowledging this message also ends the
    	 // activity.
    	 showMessage("Lost session please restart..", true);
     }
}

private void startLoginActivityWithDelay() {
	 // Posting to a new Handler queues the switch on the current thread's looper, so it runs after
	 // this callback returns.
	 new Handler().post(new Runnable() {
         @Override
         public void run() {
        	 Intent intent = new Intent(NaverBand.this, BandLoginActivity.class);
        	 // All original extras, including the post fields and the Messenger, are copied so the
        	 // login screen receives the same input.
        	 intent.putExtras(getIntent());
             startActivity(intent);
        	 finish();
         }
	 	});
 }
 
/**
 * Sends result to the caller as message what 0 with the string under key result, then always
 * finishes; clearing messenger in finally stops a second call from sending again, even if send
 * fails.
 */
private void myFinish(String result)
{
	if(messenger!=null)
	{
		try 
		{
			// We define our message
			Message message = new Message();
		    Bundle bundle = new Bundle();
		    // We need a key as descriptor for our bundle
		    bundle.putString("result", result);

		    // We set our bundle into our message
		    message.what = 0; 
		    message.setData(bundle);
		    
			// Finally we send our message
			messenger.send(message);
        	
		}
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			messenger = null;
		}
	}
	finish();
}

private void writePost() {
    // A band must be picked from the grid first; this prompt keeps the screen open.
    if (selectedBand == null) {
		showMessage(getResources().getString(R.string.write_post_select_band), false);
        return;
    }

    if(map==null)
    {
		showMessage("Require parameter map!", true);
        return;
    }

    String bandKey = selectedBand.getBandKey();
    String body = (String)map.get("body");
    String imageUrl = (String)map.get("imageUrl");
    String subTitle = (String)map.get("subTitle");
    String subText = (String)map.get("subText");
    String linkButtonText = (String)map.get("linkButtonText");
    String androidCustomUrl = (String)map.get("androidCustomUrl");
    String iosCustomUrl = (String)map.get("iosCustomUrl");
    
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.show();
    // setContentView comes after show because ProgressDialog builds its own layout when first
    // shown, which would replace one set earlier; the message view can only be found once this
    // layout is in place.
    progressDialog.setContentView(R.layout.custom_progressdialog_process);
    TextView tv = (TextView)progressDialog.findViewById(R.id.cpp_progress_message);
    tv.setText(getResources().getString(R.string.posting));
    progressDialog.setCancelable(true);


    // Fields absent from the map are passed as null.
    bandManager.writePost(bandKey, body, imageUrl, 
               subTitle, subText, linkButtonText, androidCustomUrl, iosCustomUrl, new ApiCallbacks<Void>() {
               @Override
               public void onResponse(Void response) {
                   if (progressDialog != null) progressDialog.dismiss();
		        	  // The localized success text becomes the result sent to the caller.
		        	  myFinish(getResources().getString(R.string.band_success));
               }

               @Override
               public void onError(VolleyError error) {
				super.onError(error);
                   if (progressDialog != null) progressDialog.dismiss();
		            // The Volley error message is shown, then sent back as the result when the
		            // user taps OK.
		            showMessage(error.getMessage(), true);
               }

               @Override
               public void onApiSpecificResponse(ApiSpecificError error, String message) {
                   // API-specific errors only raise a toast with the code and message; the screen
                   // stays open.
                   Toast.makeText(NaverBand.this, "api specific error occurred. errorCode : " + error.getErrorCode() + ", errorMessage : " +message, Toast.LENGTH_SHORT).show();
               }
           }
    );
}

/**
 * Shows msg in a one-button alert; when isFinish is true, tapping OK passes msg as the result
 * through myFinish, so error text reaches the caller the same way a success string does.
 */
private void showMessage(final String msg, final boolean isFinish) 
{
	final CustomAlertDialog myDialog = new CustomAlertDialog(this);
	myDialog.setCustomAlertDialog(msg, 
			new String[] { getResources().getString(R.string.btn_ok) },
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					if(isFinish)
					{
						myFinish(msg);
					}
				}
			});
	myDialog.show();
}

/**
 * Required by IOnHandlerMessage and does nothing here; the handler built in onCreate handles
 * message 0 in its own override.
 */
@Override
public void handleMessage(Message msg) {
	
}


}
