/*
 * Holds shared curation constants and two background tasks that report a share or a view of a
 * curation item to the server. Each task joins its two string arguments with "#", Base64-encodes
 * them as the post body and calls JSONParser.getJSONData with its endpoint. On the UI thread, it
 * then shows any message the server returned as a toast. MediaDomain and MediaIcons are read by
 * CurationAdapter.getMediaIcon to choose a row icon from a link.
 */
package com.torrotix.curation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.JSONParser;

public class CurationCommon {
	final static String TAG = "CurationCommon";
	
	/**
	 * Parallel to MediaIcons: the domain at index i selects the icon at index i, so both arrays
	 * must keep the same length and order.
	 */
	public static final String[] MediaDomain = {"nocutnews.co.kr", "etnews.com"};
	public static final int[] MediaIcons = {R.drawable.curation_nocut_icon, R.drawable.curation_etn_icon};
	
	/**
	 * Keys read from the "Result" reply; the message returned by each task sits in the position of
	 * "mesg".
	 */
	static final String[] resultItems = {"ret", "mesg"};
	
	public static class updateShaerCountCurationTask extends AsyncTask<String, String, String> { 
		Context mContext; 
		Activity mActivity; 
		CustomToast toast;
	
		public updateShaerCountCurationTask(Activity activity) { 
			mActivity = activity; 
			mContext = activity; 
			toast = new CustomToast(mContext);
		} 
	
		protected void onPreExecute() { 
			super.onPreExecute(); 
		} 
	
		@Override 
		protected String doInBackground(String... params) {
			boolean duplicate = false;
			String message = null;
			
			String postParam = Common.getBase64encode(params[0] + "#" + params[1]);
			String data[][] = JSONParser.getJSONData(mContext, "/updateCurationShare.php", "Result", resultItems, postParam, "", duplicate);
			
			// Takes the entry at row 0, column 1, in the position of "mesg" in resultItems.
			message = (data != null)? data[0][1] : null;
			return message;
		} 

		@Override 
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			if (!TextUtils.isEmpty(result))
				toast.showToast(result, Toast.LENGTH_SHORT);
		} 
	} 
	
	/**
	 * To count post viewing.
	 */
	public static class updateViewCountCurationTask extends AsyncTask<String, String, String> { 
		Context mContext; 
		Activity mActivity; 
		CustomToast toast;
		
		public updateViewCountCurationTask(Activity activity) { 
			mActivity = activity; 
			mContext = activity; 
			toast = new CustomToast(mContext);
		} 
	
		protected void onPreExecute() { 
			super.onPreExecute(); 
		} 
	
		@Override 
		protected String doInBackground(String... params) {
			boolean duplicate = false;
			String message = null;
			
			String postParam = Common.getBase64encode(params[0] + "#" + params[1]);
			String data[][] = JSONParser.getJSONData(mContext, "/updateViewCountCuration.php", "Result", resultItems, postParam, "", duplicate);

			message = (data != null)? data[0][1] : null;
			return message;
		} 

		@Override 
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			if (!TextUtils.isEmpty(result))
				toast.showToast(result, Toast.LENGTH_SHORT);
		} 
	}
}
