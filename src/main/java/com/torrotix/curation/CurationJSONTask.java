/*
 * Parses a JSON response string on a background thread into CurationData items and reports through
 * a WeakRefHandler using the PARSING_* codes. doInBackground sends PARSING_START and then inspects
 * the root object's keys. A "List" array gives one CurationData per row, built from the nine
 * fields named in jsonName. Otherwise the "mesg" text of the "Result" object goes out as
 * PARSING_MESSAGE. An Exception is reported as PARSING_ERROR, and PARSING_SUCCEED with the list
 * follows whether or not one was caught, so a receiver may get it after an error or a message,
 * with an empty or partial list.
 */
package com.torrotix.curation;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.torrotix.widget.WeakRefHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationJSONTask extends AsyncTask<String, Void, String> implements WeakRefHandler.IOnHandlerMessage {

	private String TAG = CurationJSONTask.class.getSimpleName();
	Context mContext;
	WeakRefHandler mHandler = null;
	ArrayList<CurationData> mData = null;

	/**
	 * Codes travel in msg.what. The obj is the mesg String for PARSING_MESSAGE, the exception for
	 * PARSING_ERROR and the ArrayList<CurationData> for PARSING_SUCCEED.
	 */
	public static final int PARSING_START 	= 0;
	public static final int PARSING_ERROR 	= 1;
	public static final int PARSING_SUCCEED = 2;
	public static final int PARSING_MESSAGE = 3;
	
	/**
	 * The order matters: the setters below read these by index 0..8. getString throws when a row
	 * lacks any one key, which ends the loop and keeps only the rows already added.
	 */
	String[] jsonName = {
			"num",
			"cat",
			"rdate",
			"title",
			"link",
			"bimg",
			"content",
			"ts",
			"moredata"
	};
	
	public CurationJSONTask(Context context) {
		mContext = context;
		mHandler = new WeakRefHandler(this);
	}
	
	/**
	 * With a null handler, mHandler stays null.
	 */
	public CurationJSONTask(Context context, WeakRefHandler handler) {
		mContext = context;
		if(handler != null)
			mHandler = handler;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	@Override
	public void handleMessage(Message msg) {
	}

	@Override
	protected String doInBackground(String... params) {
		
		// mHandler is used without a null check, so the two-argument constructor needs a non-null
		// handler; the one-argument one sends to this task, which drops the messages.
		mHandler.sendMessage(Message.obtain(mHandler, PARSING_START));
		
		String json = params[0];
		// Each run starts a new list, so a list sent by an earlier run is not changed.
		mData = new ArrayList<CurationData>();
		mData.clear();
		
		try {
			JSONObject root = new JSONObject(json);
			Iterator<String> iter = root.keys();

			String Jroot = null;
			while (iter.hasNext()) {
				String key = iter.next();

				// The test asks whether the key is contained in "List" or "Result", and the first
				// such key ends the scan. Only an exact "List" takes the array branch; any other
				// case goes to getJSONObject("Result"), which throws JSONException if that object
				// is absent.
				if ("List".contains(key) || "Result".contains(key)) {
					Jroot = key;
					break;
				}
			}

			if ("List".equals(Jroot)) {
				JSONArray list = root.getJSONArray("List");
				String[][] nameValuePairs = new String[list.length()][jsonName.length];

				for (int i = 0; i < list.length(); i++) {
					JSONObject row = list.getJSONObject(i);
					
					for (int j = 0; j < jsonName.length; j++)
						nameValuePairs[i][j] = row.getString(jsonName[j]);
					
					CurationData data = new CurationData();
					data.setNo(nameValuePairs[i][0].toString());
					data.setAdcat(nameValuePairs[i][1].toString());
					data.setAdrdate(nameValuePairs[i][2].toString());
					data.setAdname(nameValuePairs[i][3].toString());
					data.setAdlink(nameValuePairs[i][4].toString());
					data.setAdimageurl(nameValuePairs[i][5].toString());
					data.setAdcontent(nameValuePairs[i][6].toString());
					data.setAdts(nameValuePairs[i][7].toString());
					data.setMoredata(nameValuePairs[i][8].toString());
					mData.add(data);
				}
			} else {
				// "ret" is read and required, but only "mesg" (index 1) is sent.
				String[] jsonTag = { "ret", "mesg" };
				String[] jsonVal = { "", "" };

				JSONObject result = root.getJSONObject("Result");
				for (int i = 0; i < jsonTag.length; i++) {
					jsonVal[i] = result.getString(jsonTag[i]);
				}

				mHandler.sendMessage(Message.obtain(mHandler,
								PARSING_MESSAGE, jsonVal[1]));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendMessage(Message.obtain(mHandler, PARSING_ERROR, e));
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendMessage(Message.obtain(mHandler, PARSING_ERROR, e));
		}
		
		// This is reached after a PARSING_ERROR or PARSING_MESSAGE as well, carrying whatever
		// mData holds at that point.
		mHandler.sendMessage(Message.obtain(mHandler, PARSING_SUCCEED, mData));
		return "";
	}
}
