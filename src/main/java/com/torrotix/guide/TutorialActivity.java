/*
 * Shows the downloaded tutorial images in a ViewPager with page dots and left and right arrows.
 * onCreate builds CustomPagerAdapter, which starts the downloads. Its reply handler calls init on
 * what 0, once all images are in, or shows a server-error toast and finishes on any other code.
 * init hides the progress bar, attaches the adapter, keeps the dots, arrows, mPosition and isLast
 * in step with the selected page, and can open on the page given by the step extra. The arrows in
 * onClick move the pager by one page, and the right arrow finishes on the last page.
 */
package com.torrotix.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

public class TutorialActivity extends Activity implements OnClickListener{
	private String TAG = "TutorialActivity";
	Context mContext;

	CustomToast toast;
	
	ViewPager mViewPager;
	CustomPagerAdapter mCustomPagerAdapter;
	
	ImageView NavDots, NavLeft,NavRight;
	/**
	 * Fourteen dot images, one per tutorial page; the page listener ignores positions outside this
	 * range.
	 */
	int NavDotsRes[] = {
			R.drawable.tutorial_dot1,R.drawable.tutorial_dot2,R.drawable.tutorial_dot3,R.drawable.tutorial_dot4,
			R.drawable.tutorial_dot5,R.drawable.tutorial_dot6,R.drawable.tutorial_dot7,R.drawable.tutorial_dot8,
			R.drawable.tutorial_dot9,R.drawable.tutorial_dot10,R.drawable.tutorial_dot11,R.drawable.tutorial_dot12,
			R.drawable.tutorial_dot13,R.drawable.tutorial_dot14
	};
	
	boolean isLast = false;

	int mPosition = 0;
	/**
	 * The start page comes from the intent extra "step"; 0, or a value past the last page, leaves
	 * the pager on the first page.
	 */
	int step = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tutorial);
		
		mContext = this.getBaseContext();
		
		toast = new CustomToast( this );
		
		if( getIntent() != null && getIntent().getExtras() != null ) {
			step = getIntent().getExtras().getInt("step",0);
		}

		NavDots = (ImageView)this.findViewById(R.id.tutorial_page_dot);
		

		NavLeft = (ImageView)this.findViewById(R.id.tutorial_left);
		NavRight = (ImageView)this.findViewById(R.id.tutorial_right);
		
		NavLeft.setOnClickListener(this);
		NavRight.setOnClickListener(this);

		// Both arrows stay hidden, and so cannot be clicked, until init runs, so onClick never
		// sees a null mViewPager.
		NavLeft.setVisibility(View.GONE);
		NavRight.setVisibility(View.GONE);
		
		
		mCustomPagerAdapter = new CustomPagerAdapter(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if( msg.what == 0) {
					init();
				} else {
					// Runs for each non-zero reply, so more than one failed download can show more
					// than one toast.
					toast.showToast(mContext.getResources().getString(R.string.tutorial_server_error));
					finish();
				}
			}
		});
		
	}
	
	private void init () {
		ProgressBar progress = (ProgressBar)findViewById(R.id.tutorial_progressBar1);
		progress.setVisibility(View.GONE);

		NavRight.setVisibility(View.VISIBLE);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mCustomPagerAdapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	myLog.d(TAG, "page: "+position);
            	
            	isLast = false;
            	
            	if( position >= 0 && position < NavDotsRes.length )
            		NavDots.setImageResource(NavDotsRes[position] );
            	
            	if( position == 0 ) {
            		NavLeft.setVisibility(View.GONE);
            	} else {
            		// On the last page, the right arrow takes the finish image and isLast makes
            		// its click end the activity; the left arrow keeps its earlier visibility.
            		if( position == mViewPager.getAdapter().getCount() -1 ) {
            			isLast = true;
            			
            			NavRight.setImageResource(R.drawable.tutorial_finish_selector);

            		} else {
                		NavLeft.setVisibility(View.VISIBLE);
                		NavRight.setImageResource(R.drawable.tutorial_left_selector);

                		NavRight.setImageResource(R.drawable.tutorial_right_selector);

            		}
            	}
            	mPosition = position;
            }
        });
		
		// For example, step 3 with 14 pages jumps to page 3 and shows the left arrow; a step of 14
		// or more is ignored.
		if( step > 0 && mViewPager.getAdapter().getCount() > step ) {

			mPosition = step;

			mViewPager.setCurrentItem(mPosition, true);
			NavLeft.setVisibility(View.VISIBLE);
			
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch( id ) {
		case R.id.tutorial_left :
			mPosition --;
            // Clamped at 0; at the first page the click leaves the pager where it is.
            if( mPosition < 0 ) {
            	mPosition = 0;
            } else {
            	mViewPager.setCurrentItem(mPosition, true);
            }
			break;
			
		case R.id.tutorial_right :
			
        	if( isLast) {
        		finish();
        	} else {
        		mPosition++;
        		// Bounded by the dot count, giving a last index of 13, rather than by the adapter
        		// count.
        		if( mPosition > NavDotsRes.length -1 ) {
        			mPosition = NavDotsRes.length -1;
        		} else {
        			mViewPager.setCurrentItem(mPosition, true);
        		}
        	}
			break;
		}
	}
}
