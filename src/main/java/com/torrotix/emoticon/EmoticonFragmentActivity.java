/*
 * Shows a dimmed, title-less emoticon picker that holds one EmoticonBodyFragment in a ViewPager,
 * then returns the chosen emoticon to the caller or shares it. onCreate reads the caller's
 * Messenger, encryption flag and package name from the launching Intent, then init wires up the
 * pager, search box and buttons. A search stores the keyword in the pager adapter, and its
 * getItemPosition pushes the keyword into any page that implements SearchFragment. applyEmoticon
 * does nothing unless a Messenger was supplied; otherwise it sends the emoticon over the Messenger
 * or shares it through ShareMedia, and then closes the activity.
 */
package com.torrotix.emoticon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.webview.KakaoStoryLink;
import com.torrotix.webview.ShareMedia;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.FileDownloadSave;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.List;

public class EmoticonFragmentActivity extends FragmentActivity implements View.OnClickListener{
	private static String TAG = EmoticonFragmentActivity.class.getSimpleName();
	public static final int FRAGMENT_PAGE1 = 0;
	public static final String EMOTICON_CODE_DATA = "emoticon_code";
	public static final String EMOTICON_URL_DATA = "emoticon_url";
	public static final String PICK_EMOTICON_DATA = "emoticon_result";
	public static long DataExpire;
	
	int menu_position;
	CustomToast toast;
	FragmentActivity activity;
	private Context mContext;
	private myPagerAdapter adapter;
	private ViewPager pager;
	ViewPager mViewPager;
	ViewGroup vg;
	Messenger messenger;
	/**
	 * When true, applyEmoticon sends the emoticon's code, url and description back over the
	 * messenger instead of sharing it.
	 */
	boolean isEncrypt = false;
	/**
	 * Passed to ShareMedia.isShareCheck to pick a share target; it becomes null when the launching
	 * Intent lacks the extra, because getStringExtra returns null for absent keys.
	 */
	String CurrentPkgName = "";
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Darkens whatever lies behind this window to 70 percent, so the picker appears as an
        // overlay on the calling screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(); 
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.70f;
        getWindow().setAttributes(layoutParams);
			
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		setContentView(R.layout.emoticon);	
		
		mContext = EmoticonFragmentActivity.this;
		toast = new CustomToast(mContext);
		if(getIntent() != null){
			messenger = getIntent().getParcelableExtra("messenger");
			isEncrypt = getIntent().getBooleanExtra("isEncrypt", false);
			CurrentPkgName = getIntent().getStringExtra("CurrentPkgName");
		}
		// When offline, a retry dialog is shown, but init still runs below, so the picker is built
		// either way.
		if (!Common.checkInternet(mContext)) { // 인터넷 연결이 안되었을 때
			myLog.d(TAG, "=== not connected internet!");
			
			Common.DialogConfirm(
					mContext,
					getResources().getString(R.string.retry_connect_message),
					new Handler() {
						public void handleMessage(Message handlerstatus) {
							switch (handlerstatus.what) {
							case 0:
								// The Intent is read before finish so the restarted instance
								// receives the same messenger and flags.
								Intent intent = getIntent();
								finish();
								startActivity(intent);
								break;
							case 1:
								finish();
								break;
							}
						}
					});
		}
		// Always page 0; the adapter hands it on to each fragment as the "menu" argument.
		menu_position = FRAGMENT_PAGE1;
		init();
	}

    
    public void init(){
    	pager = (ViewPager)findViewById(R.id.emoticon_pager);
    	ImageButton emoticon_search_btn = (ImageButton)findViewById(R.id.emoticon_search_btn);
    	ImageButton emoticon_close_btn = (ImageButton)findViewById(R.id.emoticon_close_btn);
    	EditText emoticon_search_box = (EditText)findViewById(R.id.emoticon_search_box);
    	adapter = new myPagerAdapter(getSupportFragmentManager(), menu_position);
    	pager.setAdapter(adapter);

		emoticon_search_btn.setOnClickListener(this);				
		emoticon_close_btn.setOnClickListener(this);
		// Enter in the search box goes through performClick, so keyboard and button searches share
		// the same onClick path. The key action is not checked, so both the down and up events of
		// one press reach this code.
		emoticon_search_box.setOnKeyListener(new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_ENTER:
	                flag = true;
	                emoticon_search_btn.performClick();
	                break;
	        }
	        return flag;
		  }
		});
		 
    }  
        
        
    @Override
    public void onResume(){
    	super.onResume();
    	myLog.d(TAG, "---onResume");
    }


    @Override
    public void onPause(){
    	super.onPause();
    	myLog.d(TAG, "---onPause");   
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// After these are cleared, onClick's null check on adapter keeps a late click from
    	// failing.
    	pager = null;
    	adapter = null;
    }
    
	/**
	 * The handler passed to ShareMedia finishes the activity on what 0; on what 1 it builds a
	 * chooser from a list of Intents. With three Intents, the first becomes the chooser's target
	 * and the other two are added as initial intents. The list must hold at least one entry,
	 * because remove(0) throws on an empty list.
	 */
	public void applyEmoticon(String code, String url, String descript){
		final ShareMedia media = new ShareMedia(EmoticonFragmentActivity.this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					finish();
					break;
				case 1:
					List<Intent> targets = (List<Intent>)msg.obj;
		            Intent chooser = Intent.createChooser(targets.remove(0), mContext.getString(R.string.shareChoice));
		            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[]{}));
		            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            // Request code 1; onActivityResult does not check the code and handles any
		            // RESULT_OK result that carries data.
		            startActivityForResult(chooser, 1);
		            finish();
					break;
				default:
					break;
				}
			}		
		});
		if(messenger != null){
			Message msg = new Message();
			try {
				
				// The encrypted path uses what 0 and is the only path that sends to the messenger.
				// Otherwise what is 1, or 2 once a share has started, and no message is delivered.
				if (isEncrypt) {
					msg.what = 0;
				}else{
					msg.what = 1;
					int shareId = media.isShareCheck(CurrentPkgName);
					if(shareId > 0){
						// Converts 100 dp to pixels through the display density; at density 2.0
						// this gives 200 px, used as both the width and the height of the shared
						// image.
						int extend = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
						media.setEmoticon(true);
						// Remote images are downloaded first and shared from a local file; any
						// other url is passed straight to shareContents with a null path.
						if(url.startsWith("http")){
							runShareEmoticon(media,shareId,url,extend);
						}else{
							media.shareContents(shareId, "", "", "", url, null, extend, extend);
						}
						msg.what = 2;
					}
				}
				if (isEncrypt) {
					Bundle data = new Bundle();
					data.putString("code", code);
					data.putString("url", url);
					data.putString("descript", descript);
					msg.setData(data);
					messenger.send(msg);		
				}
		    } catch (RemoteException e) {
		            e.printStackTrace();
		    }
			// Runs after a RemoteException as well, which is only printed, so the picker closes in
			// every case once a messenger exists.
			myFinish();
		}	
    }
	
	/**
	 * The download runs in FileDownloadSave; on what 0 its obj is the saved file's path, which is
	 * shared with width used for both dimensions. Any other result code is ignored and nothing is
	 * shared.
	 */
	private void runShareEmoticon(final ShareMedia shareMedia,final int resID,final String url,final int width){
		FileDownloadSave task = new FileDownloadSave(mContext, new Handler() {
			public void handleMessage(Message message) {
				super.handleMessage(message);
				switch (message.what) {
				case 0:
					String path = (String) message.obj;
					shareMedia.shareContents(resID, "", "", "", url, path, width, width);
					break;
				}

			}
		});
		task.execute(url);    		
	}	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.emoticon_search_btn:		
			// The keyword is read when the button is clicked, so Enter and a tap both use the
			// box's current text.
			EditText emoticon_search_box = (EditText)findViewById(R.id.emoticon_search_box);
			String keyword = emoticon_search_box.getText().toString();
			myLog.d(TAG, "---00 keyword: " + keyword);
			// 검색 시작
			if(adapter != null) {
				adapter.update(keyword);			
			}
			break;
		case R.id.emoticon_close_btn:
			myFinish();
			break;
		}
	}
	
	/**
	 * Calls FragmentActivity.finish directly; the close button and applyEmoticon both end the
	 * activity this way.
	 */
	public void myFinish(){
		super.finish();
	}
	
	/**
	 * Resolves the returned content URI to a file path via its "_data" column, then opens that
	 * file through storyLink, or shows an alert when storyLink reports its intent is unavailable.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null) myLog.d(TAG,"USER SELECTED: " + data.getPackage());
		
		if (resultCode == Activity.RESULT_OK && data != null) {
			Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
			// moveToNext on a fresh cursor moves to the first row, so the path comes from the
			// first matching row.
			cursor.moveToNext();
			String path = cursor.getString(cursor.getColumnIndex("_data"));
			cursor.close();
			
			KakaoStoryLink storyLink = KakaoStoryLink.getLink(getApplicationContext());

			// check, intent is available.
			if (!storyLink.isAvailableIntent()) {
				alert("Not installed KakaoStory.");
				return;
			}
			
			storyLink.openStoryLinkImageApp(this, path);
		}
	}
	
	/**
	 * A single-button dialog whose OK button only dismisses it.
	 */
	private void alert(String msg) {
		CustomAlertDialog myDialog = new CustomAlertDialog(EmoticonFragmentActivity.this);
		myDialog.setCustomAlertDialog(msg, new String[]{mContext.getResources().getString(R.string.btn_ok)},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				}
				);
		myDialog.show();
	}

	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

		}
	};
	
	/**
	 * Builds one EmoticonBodyFragment per entry in TITLES, here one page, and keeps the instances
	 * in list, so getItem returns the same object each time it is asked for a position.
	 */
	public class myPagerAdapter extends FragmentPagerAdapter{
		ArrayList<Fragment> list;
		String searchString = "";
		String[] TITLES;
		int MENU_POSITION;
		

		
		public myPagerAdapter(FragmentManager fm, int MENU_POSITION) {
			super(fm);
			this.MENU_POSITION = MENU_POSITION;
			TITLES = new String[]{"Emoticon"};
			this.searchString = "";
			list = new ArrayList<Fragment>();
			for(int i = 0; i < TITLES.length; i++){
				list.add(new EmoticonBodyFragment());
			}
		}
		
		@Override 
		public CharSequence getPageTitle(int position){
				return TITLES[position];
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = list.get(position);
			Bundle args = new Bundle();
			// Each page receives the menu position and its own index as arguments.
			args.putInt("menu", MENU_POSITION);
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		public void update(String keyword){   
			searchString = keyword;
			// 데이터가 변경되었다고 알림을 줍니다.
			myLog.d(TAG, "---01 update keyword: " + keyword);
			// notifyDataSetChanged makes the ViewPager call getItemPosition for each current page,
			// which is how the new keyword reaches the fragments.
			this.notifyDataSetChanged();
			
		}
		
		@Override
	    public int getItemPosition(Object object) {
			myLog.d(TAG, "---11 getItemPosition keyword: " + searchString);
										
			// Only pages that implement SearchFragment get the keyword, and search runs on every
			// such call, not only after update.
			if (object instanceof SearchFragment) {
				myLog.d(TAG, "---12 getItemPosition keyword: " + searchString);
				SearchFragment f = (SearchFragment) object;
				
				f.search(searchString);
				
			} 
				      
	      // The superclass returns POSITION_UNCHANGED, so the page is kept rather than recreated
	      // and refreshes itself through search.
	      return super.getItemPosition(object);
		}
		
	}

	        	
}
