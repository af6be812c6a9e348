/*
 * Parses an emoticon JSON response on a background thread and reports each stage as a message to a
 * WeakRefHandler. doInBackground sends PARSING_START, then reads either the "List" array into
 * EmoticonData objects or the "Result" object's message, sending PARSING_MESSAGE for the latter
 * and PARSING_ERROR when an exception is caught. PARSING_SUCCEED carrying the collected list is
 * sent after the try block, so it also follows a caught error. The task's own handleMessage is
 * empty, so with the one-argument constructor the messages have no effect.
 */
package com.torrotix.emoticon;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.torrotix.widget.WeakRefHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonJSONTask extends AsyncTask<String, Void, String> implements WeakRefHandler.IOnHandlerMessage{
	
private String TAG = EmoticonJSONTask.class.getSimpleName();
	
	public static final int PARSING_START = 0;
	public static final int PARSING_ERROR = 1;
	public static final int PARSING_SUCCEED = 2;
	public static final int PARSING_MESSAGE = 3;

	Context mContext;
	WeakRefHandler mHandler = null;
	ArrayList<EmoticonData> mData = null;
	
	/**
	 * Each list item must contain every one of these keys, because getString throws on a missing
	 * key and ends the whole parse. Their order matches the indexes used below; for example, index
	 * 4, "file", feeds setEmoimageurl.
	 */
	String[] jsonName = { "num", "cat", "catname", "code", "file", "descript",  "rdate", "ts", "moredata"};
	
	
	public EmoticonJSONTask(Context context) {
		this.mContext = context;
		this.mHandler = new WeakRefHandler(this);
	}
	
	public EmoticonJSONTask(Context context, WeakRefHandler handler) {
		this.mContext = context;
		if (handler != null) {
			this.mHandler = handler;	
		}
	}

	@Override
	protected String doInBackground(String... params) {
		mHandler.sendMessage(Message.obtain(mHandler, PARSING_START));
		final String json = params[0];
		mData = new ArrayList<EmoticonData>();
		mData.clear();
		JSONObject joEmoticon;
		int i;

		try {
			joEmoticon = new JSONObject(json);

			String listStr = "";
			Iterator<?> iter_key = joEmoticon.keys();

			// The loop stops at the first matching key. If no key matches, listStr holds the last
			// key read, the else branch runs, getJSONObject("Result") throws, and PARSING_ERROR is
			// sent.
			while (iter_key.hasNext()) {
				listStr = (String) iter_key.next();
				if ("List".contains(listStr) || "Result".contains(listStr)) break;
			}

			if ("List".equals(listStr)) {
				JSONArray jsonList = joEmoticon.getJSONArray("List");

				int reapeat = jsonList.length();
				String[][] listData = new String[reapeat][jsonName.length];

				JSONObject jsonDatum;
				for (i=0; i < jsonList.length(); i++) {
					jsonDatum = jsonList.getJSONObject(i);
					for(int j = 0; j < jsonName.length; j++){
						listData[i][j] = jsonDatum.getString(jsonName[j]);
					}
					EmoticonData data = new EmoticonData();
					data.setNo(listData[i][0]);
					data.setCat(listData[i][1]);
					data.setCatname(listData[i][2]);
					data.setCode(listData[i][3]);
					data.setEmoimageurl(listData[i][4]);
					data.setDescript(listData[i][5]);
					data.setRdate(listData[i][6]);
					data.setAdts(listData[i][7]);
					data.setMoredata(listData[i][8]);
					mData.add(data);
				}
			} else { 
				// For {"Result":{"ret":"r","mesg":"x"}}, both fields are read but only "x" is
				// forwarded as the PARSING_MESSAGE obj.
				String ResultData[] = {"ret", "mesg"};

				String[] resultList = {"",""};

				JSONObject jsonDatum = joEmoticon.getJSONObject("Result");	

				for (i=0; i < ResultData.length; i++) {
					resultList[i] = jsonDatum.getString(ResultData[i]);			


				}
				mHandler.sendMessage(Message.obtain(mHandler, PARSING_MESSAGE, resultList[1]));			
			}
		} catch (JSONException e1) {		
			e1.printStackTrace();
			// Both catch branches send PARSING_ERROR with the exception as obj; items added to
			// mData before a failing entry stay in the list.
			mHandler.sendMessage(Message.obtain(mHandler, PARSING_ERROR,e1));
		}catch (Exception e) {		
			e.printStackTrace();
			mHandler.sendMessage(Message.obtain(mHandler, PARSING_ERROR,e));
		}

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
