/*
 * Shows a dimmed popup listing installed apps that have a launch intent, so the user can bind one
 * to the preference key passed in the "key" extra. onCreate starts LoadApplications, which filters
 * the apps through checkForLaunchIntent and builds the adapter in the background, then sorts the
 * shared applist by label and attaches it on the UI thread. Tapping a row writes the package name,
 * a Base64 PNG of the icon and the label under key and its "_icon", "_pkgname" and "_name"
 * variants, sets Common.setUpdateFunction(true) and closes. The delete button removes those same
 * four entries.
 */
package com.torrotix.applist;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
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

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllAppsActivity extends ListActivity {
	private PackageManager packageManager = null;
	private List<ApplicationInfo> applist = null;
	private ApplicationAdapter listadaptor = null;
	/**
	 * Preference key from the launching intent; every entry this screen stores or removes uses it
	 * as is or with a suffix.
	 */
	private String key = null;
	private LoadApplications loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutParams layoutParams = new LayoutParams();
		layoutParams.flags = LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount=0.7f;
		getWindow().setAttributes(layoutParams);
		
		setContentView(R.layout.applist_main);
		
		Intent intent = getIntent();
		key = intent.getStringExtra("key");

		packageManager = getPackageManager();

		loader = new LoadApplications();
		loader.execute();
		
		TextView t = (TextView) findViewById(R.id.applist_title);
		
		// show the function key number from the key in the title
		if(!TextUtils.isEmpty(key)){
			
			// Only the second underscore-separated piece is used: for a key such as "fn_ky5" that
			// piece is "ky5", its first two characters are dropped and the title ends in " (F5)".
			String[] selected = key.split("_");
			
			if(selected.length > 1){
				
				String temp_key = selected[1].substring(2);
				temp_key = "F"+temp_key;
				t.setText(getResources().getString(R.string.applist_title) + " (" + temp_key +")");				
			}
		}
		
		ImageButton closebtn = (ImageButton) findViewById(R.id.applist_close_btn);
		Button delete_btn = (Button) findViewById(R.id.applist_deletebtn);
		Button cancel_btn = (Button) findViewById(R.id.applist_cancelbtn);
		
		// The delete button stays only when something is already stored under key; otherwise it is
		// removed from the layout.
		String app_name = Common.getSharedPreferencesString(key, getApplicationContext());
		
		if(!TextUtils.isEmpty(app_name)){
		
			delete_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Common.removeSharedPreferences(key, getApplicationContext());
					Common.removeSharedPreferences(key+"_icon", getApplicationContext());
					Common.removeSharedPreferences(key+"_pkgname", getApplicationContext());
					Common.removeSharedPreferences(key+"_name", getApplicationContext());
					
					// Raises the same update flag that a new choice raises, then closes the popup.
					Common.setUpdateFunction(true);
					
					finish();
				}
			});
			
		}else{
			
			delete_btn.setVisibility(View.GONE);
		}
		
		// Close and cancel share this listener and only close the popup, saving nothing.
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(View v) {
				// 팝업창 종료
				finish();
			}
		};

		closebtn.setOnClickListener(onClickListener);
		cancel_btn.setOnClickListener(onClickListener);
	}

	@Override
	protected void onDestroy() {
		// The loading dialog goes with this screen; the load's later dismiss then does nothing.
		loader.progress.dismiss();
		super.onDestroy();
	}
	
	public void doSort() {
		// Sorts in place with the same label comparator the loader uses.
		Collections.sort(applist, mComparator);
	}
	/**
	 * Compares app labels with the default-locale Collator, so order follows the device language
	 * rather than raw character codes; each comparison loads both labels again from the
	 * PackageManager.
	 */
	final Comparator<ApplicationInfo> mComparator = new Comparator<ApplicationInfo>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(ApplicationInfo object1, ApplicationInfo object2) {
			return collator.compare(object1.loadLabel(packageManager),
					object2.loadLabel(packageManager));
		}
	};

	// 아이콘을 문자열로 변경한다.
	public static String encodeIcon(Drawable icon) {
		
		// An empty string is returned when the icon is null.
		String bitmapString = new String();
		
		if (icon != null) {
			// Any drawable (adaptive icons too) is drawn at its own size, at least 1 px, into
			// the bitmap that is stored.
			Bitmap bitmap = Bitmap.createBitmap(
					Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
					Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			icon.draw(new Canvas(bitmap));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			// NO_WRAP keeps the Base64 text on one line, so it can be stored as a single
			// preference string.
			bitmapString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
		}
		
		return bitmapString;
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The position indexes applist directly; the adapter holds this same list, which was
		// sorted in place before it was attached, so rows and entries line up.
		ApplicationInfo app = applist.get(position);
		
		try {
			
			String packageName = app.packageName;

			Common.saveSharedPreferences(key, true, packageName, getApplicationContext());
			
			// getApplicationIcon throws for an unknown package; the catch below then shows its
			// message and the popup stays open.
			Drawable drawable = getPackageManager().getApplicationIcon(packageName);
			String icon_encoder = encodeIcon(drawable);
			
			//아이콘 및 패키지값도 같이 저장한다.
			Common.saveSharedPreferences(key+"_icon", true, icon_encoder, getApplicationContext());
			Common.saveSharedPreferences(key+"_pkgname", true, packageName, getApplicationContext());
			// The label shown in the list, as GuideCommon.saveFunctionKey stores it.
			Common.saveSharedPreferences(key+"_name", true, app.loadLabel(packageManager).toString(), getApplicationContext());
			
			
			Common.setUpdateFunction(true);
			
			finish();
			
		} catch (ActivityNotFoundException e) {
			Toast.makeText(AllAppsActivity.this, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(AllAppsActivity.this, e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Runs the slow package scan off the UI thread; onPreExecute shows the loading dialog, and
	 * onPostExecute, back on the UI thread, sorts and attaches the list.
	 */
	private class LoadApplications extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = null;

		@Override
		protected Void doInBackground(Void... params) {
			// Both fields are written here on the background thread and read only in
			// onPostExecute, after this work has finished.
			applist = checkForLaunchIntent(packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA));
			listadaptor = new ApplicationAdapter(AllAppsActivity.this,
					R.layout.applist_row, applist);

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			Collections.sort(applist, mComparator);
			setListAdapter(listadaptor);
			if (progress != null)
				progress.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(AllAppsActivity.this, null,
					"Loading application info...");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	
	/**
	 * Keeps only apps for which the PackageManager returns a launch intent, in their input order;
	 * an app whose lookup throws is logged and left out.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : list) {
			try {
				if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
					applist.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return applist;
	}
}
