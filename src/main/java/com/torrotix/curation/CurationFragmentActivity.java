/*
 * Shows curation content in a one-page ViewPager with a search box and a close button, and hands a
 * chosen link back to the activity that started it. onCreate checks the connection first. When
 * offline, it shows a confirm dialog whose Handler either relaunches the activity with its own
 * intent or finishes it, and init builds the pager either way. A search, from the button or from
 * Enter in the box, stores the keyword in the adapter. The adapter's notifyDataSetChanged then
 * makes getItemPosition pass the keyword to each page that implements UpdateableFragment.
 * applyLink ends the activity with RESULT_OK and the link under the "link" extra.
 */
package com.torrotix.curation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

import java.util.ArrayList;

public class CurationFragmentActivity extends FragmentActivity implements View.OnClickListener {
	
	private final static String TAG = CurationFragmentActivity.class.getSimpleName();
	
	private myPagerAdapter adapter;
	public final static int FRAGMENT_PAGE1 = 0;
	ViewPager mViewPager;
	FragmentActivity activity;
	ViewGroup vg;
	private ViewPager pager;
	
	int menu_position ;
	public static long DataExpire = 0;
	
	CustomToast toast;
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.curation_body);
		
		mContext = this;
		toast = new CustomToast(mContext);
		
		// The dialog does not block: init still runs below, so the pager is built while the dialog
		// is showing.
		if(!Common.checkInternet(mContext)) {
			myLog.d(TAG, "=== not connected internet!");
			Common.DialogConfirm(mContext, getResources().getString(R.string.retry_connect_message),
					new Handler() {
						public void handleMessage(Message msg) {
							switch (msg.what) {
							// Confirm finishes this instance and starts a new one from the same
							// intent, so the connection check runs again with the same extras.
							case 0: // confirm
								Intent intent = getIntent();
								CurationFragmentActivity.this.finish();
								startActivity(intent);
								break;
							case 1: // Cancel
								CurationFragmentActivity.this.finish();
								break;
							default:
								break;
							}
						}
					});
		}
		
		// Every page receives this value as its "menu" argument; here it is 0.
		menu_position = 0;
		init();
	}
	
	public void init() {
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new myPagerAdapter(getSupportFragmentManager() , menu_position);
        pager.setAdapter(adapter);
        
        ImageButton curation_search_btn = (ImageButton) findViewById(R.id.curation_search_btn);
		curation_search_btn.setOnClickListener(this);
		
		ImageButton curation_close_btn = (ImageButton) findViewById(R.id.curation_close_btn);
		curation_close_btn.setOnClickListener(this);
		
        final EditText curation_search_box = (EditText) findViewById(R.id.curation_search_box);
        // The key action is not checked, so every ENTER event (down or up) clicks the search
        // button and is consumed. Other keys return false, and the EditText handles them as usual.
        curation_search_box.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					curation_search_btn.performClick();
					ret = true;
				}
				return ret;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		myLog.d(TAG, "---onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		myLog.d(TAG, "---onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onClick checks adapter for null before updating, so a click after this point does
		// nothing.
		pager = null;
		adapter = null;
	}
	
	/**
	 * One CurationBodyFragment is created per entry of TITLES when the adapter is built, so the
	 * page count is TITLES.length (here 1). The same instances are handed out by getItem.
	 */
	public class myPagerAdapter extends FragmentPagerAdapter {
		String[] TITLES;
		ArrayList<Fragment> list;
		
		int MENU_POSITION;
		public myPagerAdapter(FragmentManager fm, int position) {
			super(fm);
			MENU_POSITION = position;
			
			TITLES = new String[] { "Curation"};
			searchString = "";
			
			list = new ArrayList<Fragment>();
			for (int i = 0; i < TITLES.length; i++) {
				CurationBodyFragment fg = new CurationBodyFragment();
				list.add(fg);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public Fragment getItem(int position) {
			// The stored instance is returned rather than a new one, and it gets fresh "menu" and
			// "position" arguments each time getItem is called.
			Fragment f = list.get(position);
			Bundle args = new Bundle();
			args.putInt("menu", MENU_POSITION); // menu Position
			args.putInt("position", position); // pager position
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		String searchString = "";

		/**
		 * notifyDataSetChanged makes the ViewPager call getItemPosition for each page it holds,
		 * which is where the new keyword is delivered.
		 */
		public void update(String search) {
			searchString = search;
			
			myLog.d(TAG, "---01 update keyword: " + search);
			notifyDataSetChanged();
		}
		
		/**
		 * Used as a hook: each page that implements UpdateableFragment gets search(searchString).
		 * Returning the superclass result keeps the existing page instead of recreating it.
		 */
		@Override
        public int getItemPosition(Object object)
        {
			myLog.d(TAG, "---11 getItemPosition keyword: " + searchString);
            if (object instanceof UpdateableFragment ) {
            	myLog.d(TAG, "---12 getItemPosition keyword: " + searchString);
            	UpdateableFragment f = (UpdateableFragment) object;
                f.search(searchString);
            }
            
            return super.getItemPosition(object);
        }
	}
	
	/**
	 * The caller reads the link from the result intent's extras under "link".
	 */
	public void applyLink(String link) {
		Intent result = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("link", link);
		result.putExtras(bundle);
		setResult(Activity.RESULT_OK, result);
		CurationFragmentActivity.this.myFinish();
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		EditText curation_search_box;
		
		switch (id) {
		case R.id.curation_search_btn:
			curation_search_box = (EditText)findViewById(R.id.curation_search_box);
			// An empty box still goes through, so the adapter passes an empty keyword to the
			// pages.
			String keyword = curation_search_box.getText().toString();
			myLog.d(TAG, "---00 keyword: " + keyword);
			
			if(adapter != null) {
				adapter.update(keyword);
			}
			break;
		case R.id.curation_close_btn:
			myFinish();
			break;
		default:
			break;
		}
	}
	
	public void myFinish() {
		super.finish();
	}
	
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int i) {
			
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int position) {
			
		}
   };
}
