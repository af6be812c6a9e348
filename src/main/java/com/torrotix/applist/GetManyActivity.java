/*
 * Dimmed popup for choosing several running launcher apps at once. onCreate reads the selection
 * cap from GuideCommon.getEmtpyFunction and starts GetTopApplications, which collects apps through
 * GetManyRunningApps, sorts them and pre-checks the first ones up to the cap. Only then does it
 * build GetManyAdapter, whose check array is seeded from those flags. Row taps toggle checks
 * through the adapter, which enforces the cap. The button relabelled as save copies the adapter's
 * checks back into each AppData, hands the list to GuideCommon.saveFunction and closes one second
 * later; close and the button relabelled as cancel just finish.
 */
package com.torrotix.applist;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.guide.GuideCommon;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;

import java.util.Collections;
import java.util.List;

public class GetManyActivity extends ListActivity implements WeakRefHandler.IOnHandlerMessage {

	public final String TAG= "GetManyActivity";
	private List<AppData> applist = null;
	private GetManyAdapter listadaptor = null;
	private Context mContext;
	private WeakRefHandler mHandler;
	private Runnable mRunnable;
	private CustomToast toast;
	
	/**
	 * Upper bound on checked apps, read once in onCreate and used both for the pre-check and for
	 * every toggle.
	 */
	private int maxFunctionCount = 0;

	private GetTopApplications loader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutParams layoutParams = new LayoutParams();
		layoutParams.flags = LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount=0.7f;
		getWindow().setAttributes(layoutParams);
		
		setContentView(R.layout.applist_main);
		
		mContext = getApplicationContext();
		
		toast = new CustomToast(mContext);
		
		maxFunctionCount = GuideCommon.getEmtpyFunction(mContext);

		loader = new GetTopApplications();
		loader.execute();
		
		TextView t = (TextView) findViewById(R.id.applist_title);
		t.setText(getResources().getString(R.string.getmany_title));
		
		ImageButton closebtn = (ImageButton) findViewById(R.id.applist_close_btn);
		Button delete_btn = (Button) findViewById(R.id.applist_deletebtn);
		Button cancel_btn = (Button) findViewById(R.id.applist_cancelbtn);
		
		// The layout's buttons are reused with swapped roles: delete_btn becomes cancel and
		// cancel_btn becomes save.
		delete_btn.setText(getResources().getString(R.string.getmany_cancel_btn));
		cancel_btn.setText(getResources().getString(R.string.getmany_save_btn));
		
		
		cancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(listadaptor != null){
					
					// The adapter keeps checks in a separate array indexed like applist, so they
					// are copied back into each AppData before saving.
					for(int i=0; i < applist.size(); i++){
						
						if(listadaptor.getItem(i) != null){
							
							boolean chked = listadaptor.getCheckedConfrim(i);
							applist.get(i).setAppChoice(chked);
						}
					}
				}
				
				// The toast and update flag happen only when the returned count is positive.
				int cnt = GuideCommon.saveFunction(mContext,applist);
				
				if(cnt > 0 )
				{
					toast.showToast(getResources().getString(R.string.getmany_regist_message,cnt), Toast.LENGTH_LONG);
					
					//환경설정 로딩->펑션에 적용
					Common.setUpdateFunction(true);
				}
				
				mRunnable = new Runnable() {
					public void run() {
						finish();
					}
				};
				mHandler = new WeakRefHandler(GetManyActivity.this);
				// Finishing is posted 1000 ms after the click through the handler instead of being
				// called at once.
				mHandler.postDelayed(mRunnable, 1000);
				
			}
		});
		
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(View v) {
				// 팝업창 종료
				finish();
			}
		};

		closebtn.setOnClickListener(onClickListener);
		delete_btn.setOnClickListener(onClickListener);
		
		
	}
	
	@Override
	protected void onDestroy() {
		// The loading dialog goes with this screen; the load's later dismiss then does nothing.
		loader.progress.dismiss();
		super.onDestroy();
	}

	public void doSort() {
		Collections.sort(applist, GuideCommon.mComparator);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The adapter may undo the toggle when it would exceed the cap; the refresh redraws the
		// checkbox from its array either way.
		listadaptor.toggleCheckedItem(position,maxFunctionCount);
		listadaptor.notifyDataSetChanged();
	}
	
	private class GetTopApplications extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = null;

		@Override
		protected Void doInBackground(Void... params) {
			GetManyRunningApps getmany = new GetManyRunningApps(mContext);
			
			applist = getmany.getAllApps();

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			
			Collections.sort(applist, GuideCommon.mComparator);
			
			// pre-check the first maxFunctionCount apps
			int totalCount = 0;
			// Example: with maxFunctionCount 3 and five apps after sorting, the first three are
			// checked and the last two stay unchecked; with a cap of 0, none are checked.
			for(int i=0; i < applist.size(); i++){
				
				if(totalCount < maxFunctionCount){
					applist.get(i).setAppChoice(true);
					totalCount++;
				}
			}
			
			// The adapter is built after the pre-check because it copies each AppData choice into
			// its own array only at construction.
			listadaptor = new GetManyAdapter(GetManyActivity.this,
					R.layout.getmanylist_row, applist);
			setListAdapter(listadaptor);

			progress.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(GetManyActivity.this, null,
					"Loading installed apps..");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Messages are ignored; the handler only runs the delayed finish posted by the save button.
	 */
	@Override
	public void handleMessage(Message msg) {
		
	}
	
	
}
