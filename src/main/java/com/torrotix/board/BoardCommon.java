/*
 * Groups board helpers that share one preference entry per board, keyed Board_ plus the board
 * index. addReadedBoardNumber appends a read item number to a semicolon-separated list there, and
 * checkNewBoardItem treats an item as new when it is under 90 days old and missing from that list.
 * Two AsyncTasks call the server: one posts a board and item number to the view-count endpoint and
 * toasts the reply, the other sends the stored list, saves the reply back under the same key and
 * shows the returned count in a TextView.
 */
package com.torrotix.board;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotix.Common;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.JSONParser;
import com.torrotix.widget.myLog;

public class BoardCommon {
	/**
	 * Executed with the board index and item number; the reply text is shown as a toast once the
	 * request finishes.
	 */
	public static class updateViewCountBoardTask extends AsyncTask<String, String, String> {
		Activity mActivity = null;
		Context mContext = null;
		CustomToast toast = null;

		public updateViewCountBoardTask(Activity activity, Context context) {
			mActivity = activity;
			mContext = context;
			toast = new CustomToast(mContext);
		}

		@Override
		protected void onPreExecute() {
			// Pre Code
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... data) {
			/*
			 * data[0] : BoardIndex data[1] : BoardNo
			 */

			String postParam = data[0] + "#" + data[1];
			// The two parameters are joined with # before Base64 encoding, e.g. index 3 and number
			// 17 encode the text 3#17.
			postParam = Common.getBase64encode(postParam);

			String[][] json = null;

			String result = null;
			String POST_URL = "/updateViewCountBoard.php";
			String Tagname = "Result";

			json = JSONParser.getJSONData(mContext, POST_URL, Tagname,
					resultItems, postParam, "", false);

			if (json != null) {
				// Takes the second column of the first result row; a null result leaves the return
				// null, so no toast is shown.
				result = json[0][1];
			}

			return result;
		}

		@Override
		protected void onPostExecute(String retValue) {
			super.onPostExecute(retValue);

			if (TextUtils.isEmpty(retValue))
				return;

			toast.showToast(retValue, Toast.LENGTH_SHORT);
		}
	}

	public static class getNewBoardCountTask extends AsyncTask<String, String, String> {
		Activity mActivity = null;
		Context mContext = null;
		TextView tv = null;

		public getNewBoardCountTask(Activity activity, Context context,
				View view) {
			mActivity = activity;
			mContext = context;
			tv = (TextView) view;
		}

		@Override
		protected void onPreExecute() {
			// Pre Code
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... data) {
			/*
			 * data[0] : BoardIndex
			 */
			String idx = data[0];

			// Sends the board index together with the stored read list, e.g. 3#12;15;20 before
			// encoding.
			String postParam = idx
					+ "#"
					+ Common.getSharedPreferencesString(
							BoardCommon.prefixIdx + idx, mContext);
			postParam = Common.getBase64encode(postParam);

			String[][] json = null;

			String result = null;
			String POST_URL = "/getNewBoardCount.php";
			String Tagname = "Result";
			String retValue = "";

			json = JSONParser.getJSONData(mContext, POST_URL, Tagname,
					resultItems, postParam, "", true);

			if (json != null) {
				// Column 0 is returned as the count for the badge and column 1 is saved; an empty
				// array leaves the count null and saves an empty string.
				if (json.length > 0) {
					try {
						result = json[0][0];
						retValue = json[0][1];
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (retValue != null) {
					// This writes to the same key addReadedBoardNumber appends to, so the reply
					// replaces the local list.
					Common.saveSharedPreferences(BoardCommon.prefixIdx + idx, false,
							retValue, mContext);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String retValue) {
			super.onPostExecute(retValue);

			// A null or empty count leaves the view as it is.
			if (TextUtils.isEmpty(retValue))
				return;

			if (tv != null) {
				// Counts above zero show the number; zero or less hides the view.
				if (Integer.parseInt(retValue) > 0) {
					tv.setText(retValue);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			}
			return;
		}
	}
	
    final static String prefixIdx = "Board_";
    static final String TAG = "BoardCommon";
    
    static void addReadedBoardNumber(Context context, String idx, String no) {
    	String arrPostItems = Common.getSharedPreferencesString(prefixIdx+idx, context);
    	myLog.d(TAG, "addReadedBoardNumber...read[" + arrPostItems + "], no=" + no);
    	boolean found = false;
    	String items[] = null;
    	// With no stored list the scan is skipped and the number is added; empty entries and an
    	// empty no are passed over during the scan.
    	if (!TextUtils.isEmpty(arrPostItems)) items = arrPostItems.split(";");
    	if (items != null) {
    		for (int i=0 ; i<items.length ; i++) {
    			if (TextUtils.isEmpty(items[i]) || TextUtils.isEmpty(no))
    				continue;
    			if (items[i].equals(no)) {
    				found = true;
    				break;
    			}
    		}
    	}
    	// Appends only numbers not yet listed, e.g. list 12;15 with no 20 saves 12;15;20, while no
    	// 15 saves nothing.
    	if (!found) {   	
    		String arrReadedItems;
    		if (TextUtils.isEmpty(arrPostItems)) 
    			arrReadedItems = no;
    		else
    			arrReadedItems = arrPostItems + ";" + no;
    		
        	myLog.d(TAG, "addReadedBoardNumber...save[" + arrReadedItems + "], no=" + no);
   			Common.saveSharedPreferences(prefixIdx + idx, false, arrReadedItems, context);
    	}
    }
    

	/*
	 * new board check function
	 * 
	 * param:1. board index. used for unique saving setting number
	 * 		 2. index number of board item 
	 *		 3. rdate used for newicon timeout check 
	 * 
	 * return: Boolean 
	 */
    public static boolean checkNewBoardItem(Context context, String idx, int no, String rdate) {
		String arrPostItems = Common.getSharedPreferencesString(prefixIdx + idx, context);
    	// rdate is read as epoch milliseconds; anything older than 7776000000 ms, which is 90
    	// days, is never new whatever the list says, and an empty rdate skips the age check.
    	String checkItem = String.valueOf(no);
    	
    	// rdate, timestamp expire ?
    	//1000 * 60 * 60 * 24 * 30 * 3 = 7776000000 ==> 3months 
    	if (!TextUtils.isEmpty(rdate) 
    			&& Long.parseLong(rdate) < (System.currentTimeMillis() - 7776000000L) )
    		return false;

    	String items[] = null;
    	if (!TextUtils.isEmpty(arrPostItems)) 
    		items = arrPostItems.split(";");
    	// An item is new unless its number is in the list, e.g. no 15 against 12;15 returns false
    	// and no 20 returns true.
    	if (items != null) {
    		for (int i=0 ; i<items.length ; i++) {
    			if (TextUtils.isEmpty(items[i]) || TextUtils.isEmpty(checkItem))
    				continue;
    			if (items[i].equals(checkItem)) {
    				return false;
    			}
    		}
    	}
    	return true;
    }

	/**
	 * Field names passed to JSONParser for the server's result rows.
	 */
	final static String resultItems[] = {"ret","mesg"};

}
