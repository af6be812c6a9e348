/*
 * Parses a board list JSON string on a background thread into BoardData objects and reports
 * progress through a WeakRefHandler. The caller passes the JSON text as the first execute
 * argument; doInBackground posts PARSING_START, fills mData from the List array, then posts
 * PARSING_SUCCEED with mData, and sends PARSING_ERROR carrying the exception first if parsing
 * throws. The board index tagged onto each row is a static field, so every instance uses the same
 * value.
 */
package com.torrotix.board;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.torrotix.widget.WeakRefHandler;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardJSONTask extends AsyncTask<String, Void, String> implements WeakRefHandler.IOnHandlerMessage {

	 public static final int PARSING_START = 0;
	 public static final int PARSING_ERROR = 1;
	 public static final int PARSING_SUCCEED = 2;
	 
	 private String TAG = "BoardJSONTask";
	 WeakRefHandler mHandler = null; // 파싱 시작/에러/완료 통보용
	 ArrayList<BoardData> mData = null; // 완료시 전달
	 Context mContext = null;
	 /**
	  * Static: set by the three-argument constructor and read by every instance, so the most
	  * recent index applies to all of them.
	  */
	 static String BoardIndex = null;
	
	 public BoardJSONTask(Context context) {
		 mContext = context;
		 // With this constructor the messages go back to this task, whose handleMessage does
		 // nothing.
		 mHandler = new WeakRefHandler(this);
	 }
	 
	 /*
	  * Constructor
	  * 
	  * param is caller's wRef handler
	  * 	   - doInBackground;   send message to caller
	  * 
	  */
	 public BoardJSONTask(Context context, String idx, WeakRefHandler wRef) {
		 mContext = context;
		 // The caller's handler receives the start, error and success messages.
		 if (wRef!=null) {
			 mHandler = wRef;
		 }
		 BoardIndex = idx;
	 }

	 @Override
	 protected String doInBackground(String... strings) {

		// send message to caller thread to use it for loading icon 
        mHandler.sendMessage(Message.obtain(mHandler, PARSING_START));
		
		String TAG_DATA_ROOT = "List";

		// Every object must carry all nine keys, since getString throws on a missing one;
		// agent_uid and agent_ip are read into the table but not copied into BoardData.
		String[] TAG_DATA_ITEMS = {
				"no","subj","content","rdate",
				"view","html","agent_uid", "agent_ip","moredata"
		};

		String[][] arrData = null;
		int[] cdim = new int[2];
		String json_response = strings[0];
		
		mData = new ArrayList<BoardData>();
		mData.clear();
		
		try {
	
			JSONObject jObj = new JSONObject(json_response);
			JSONArray dataArr = jObj.getJSONArray(TAG_DATA_ROOT);
			cdim[0] = dataArr.length();
			cdim[1] = TAG_DATA_ITEMS.length ;
			// Creates a String[rows][9] table, one row per JSON object and one column per key
			// above.
			arrData = (String[][]) Array.newInstance(String.class,cdim);
			
            for (int i=0; i<dataArr.length(); i++) {
                JSONObject jObject = dataArr.getJSONObject(i);
                
        		for (int j=0 ; j<TAG_DATA_ITEMS.length ; j++)
        			arrData[i][j] = jObject.getString(TAG_DATA_ITEMS[j]);
        		
        		BoardData brd = new BoardData();
        		brd.setNo(arrData[i][0]);
        		brd.setSubj(arrData[i][1]);
        		brd.setContent(arrData[i][2]);
        		brd.setRdate(arrData[i][3]);
        		brd.setView(arrData[i][4]);
        		brd.setHtml(arrData[i][5]);
        		// Column 8 is moredata; columns 6 and 7 are skipped.
        		brd.setMoredata(arrData[i][8]);
        		brd.setBoardIndex(BoardIndex);
        		
            	mData.add(brd);
            }

		} catch (JSONException e) {
			e.printStackTrace();
			// The exception travels as the message object so the caller can inspect it.
			mHandler.sendMessage(Message.obtain(mHandler, PARSING_ERROR, e));
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendMessage(Message.obtain(mHandler, PARSING_ERROR, e));
		}

		// mData holds every row parsed before any failure, or all rows when parsing succeeds.
		mHandler.sendMessage(Message.obtain(mHandler, PARSING_SUCCEED, mData));
        
		return "";

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);	
	}

	@Override
	public void handleMessage(Message msg) {
		
	}

}
