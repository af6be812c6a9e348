/*
 * Shows a scrollable grid of emoticons fetched from the server in pages, optionally filtered by
 * search text, and hands the tapped emoticon's code, image URL and description to the host
 * EmoticonFragmentActivity. onCreateView builds the grid and asks for the first page. Scrolling to
 * the end asks for the next page, using the last received item as the cursor. search() empties the
 * grid and starts again from the first page. Each page goes through an HTTP GET and then
 * EmoticonJSONTask parsing, and the parsed batch is appended to the adapter's list;
 * mStartConnection allows one GET at a time, and the text captured with each request lets replies
 * for an older search be discarded.
 */
package com.torrotix.emoticon;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.curation.CurationCommon;
import com.torrotix.network.CommonHttpConnection;
import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmoticonBodyFragment extends Fragment implements WeakRefHandler.IOnHandlerMessage, SearchFragment {
	private Context mContext;
	public static final String TAG = "EmoticonBodyFragment";
	
	public static final String ARG_MENU = "menu";
	public static final String ARG_POSITION = "position";

	/**
	 * Read from the ARG_MENU argument, and 0 when the fragment has no arguments. It is passed to
	 * the adapter, and only the value 2 turns on the progress dialog.
	 */
	private int menu_position = 0;

	/**
	 * Starts as the list given to the adapter, but each used parsed page replaces it. After that
	 * it holds only the latest batch, whose last item is the paging cursor read by the scroll
	 * listener.
	 */
	private List<EmoticonData> emoticonlist = null;
	private EmoticonAdapter listadaptor = null;

	GridView gridview;

	CustomToast toast;
	ProgressDialog mProgressDialog;
	String searchText;

	/**
	 * Set in onCreateView from the "u" cookie, falling back to the account email when that is
	 * empty; being static, every instance shares the latest value.
	 */
	static String username; 
	static CurationCommon.updateViewCountCurationTask uvcc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		
		Bundle bundle = this.getArguments();
		menu_position = bundle != null ? bundle.getInt(ARG_MENU) : 0;
		emoticonlist = new ArrayList<EmoticonData>();
		toast = new CustomToast(mContext);
		myLog.d(TAG, "--- onCreate!");
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each instance has its own searchText. Resetting it here makes a newly created view load
		// the unfiltered list.
		searchText = "";
		
		FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(  
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);  

		FrameLayout emomain = new FrameLayout(getActivity());  
		emomain.setLayoutParams(flparams); 
		
		// Converts dp sizes to pixels for the current density: a 10dp margin, 5dp spacing and a
		// 50dp column width. At density 2.0 these become 20, 10 and 100 px, and the int cast
		// truncates any fraction.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		final int spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		int itemwidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		flparams.setMargins(margin, margin, margin, margin);   

		GridView gv;  
		gv = new GridView(getActivity());  
		gridview = gv;
		LinearLayout.LayoutParams vlparams = new LinearLayout.LayoutParams(  
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);  
		gv.setLayoutParams(vlparams);  
		gv.setId(android.R.id.list);   

		// AUTO_FIT fits as many 50dp columns as the width allows, and STRETCH_SPACING_UNIFORM
		// spreads the leftover width into the gaps instead of widening the cells.
		gv.setNumColumns(GridView.AUTO_FIT);  
		gv.setColumnWidth(itemwidth);  
		gv.setHorizontalSpacing(spacing);  
		gv.setVerticalSpacing(spacing);  
		gv.setGravity(Gravity.CENTER);  
		gv.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);  

		listadaptor = new EmoticonAdapter(getActivity(), R.layout.emoticon_cell, emoticonlist, menu_position);
		gv.setAdapter(listadaptor);  
		gv.setChoiceMode(GridView.CHOICE_MODE_SINGLE);  
		gv.setPadding(margin, margin, margin, margin);
		
		// Because of the cast, the fragment must be hosted by EmoticonFragmentActivity, or a tap
		// throws ClassCastException.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long arg3) {
				EmoticonData item = listadaptor.getItem(position);
				
				((EmoticonFragmentActivity)getActivity()).applyEmoticon(item.getCode(), item.getEmoimageurl(),item.getDescript());
				
			}
			
		});
		
		username = Common.getCookieData(getActivity(), "u");
		if(TextUtils.isEmpty(username))
			username = Common.getAccountEmailAddress(getActivity());

		gv.setOnScrollListener(myScrollListener);
		emomain.addView(gv); 
		// Cursor values 0 and 0 ask for the first page.
		sendRequest(0, 0);
		
		return emomain;
	}

	/**
	 * The grid is emptied before the first page is requested with the new text. A request still in
	 * flight does not hold it back; its page is dropped when it arrives.
	 */
	@Override
	public void search(String text) {
		searchText = text;
		mStartConnection = false;
		
		try {
			// Both lists are cleared because, after the first page, emoticonlist points at the
			// latest batch and no longer at the list given to the adapter.
			this.emoticonlist.clear();
			this.listadaptor.clear();
			this.listadaptor.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendRequest(0, 0);
		this.listadaptor.notifyDataSetChanged();	
		
		myLog.d(TAG, "---- searchText:"+searchText);
		return;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		myLog.d(TAG, "---- onResume");

		// emoticonlist keeps the last batch, the paging cursor of the next one.
		if(this.emoticonlist != null) {
			if(this.listadaptor != null)
				this.listadaptor.notifyDataSetChanged();
		}
		
		gridview.invalidateViews();
	}
	
	private void sendRequest(int no, long adts) { 
		// Column names passed to the URL builder along with the cursor number.
		String []dbcolname = {"num","cat","catname","code","file","descript","rdate","ts"}; 

		String searchStr = "";
		
		if(!TextUtils.isEmpty(searchText)) {
			try {
				// With the text "a b" this gives "search=a+b", since URLEncoder turns spaces into
				// '+'. An empty search text leaves searchStr empty.
				searchStr = "search="+URLEncoder.encode(searchText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				searchStr = "";
			}
		}

		// adts is the cursor timestamp from the last item, or 0 for the first page.
		HashMap<String, String> accinfo = Common.getAddrParams(getActivity(), adts);

		// Only one request runs at a time. The flag is cleared as soon as the HTTP reply arrives,
		// before JSON parsing ends, so the next page can be requested while the previous batch is
		// still being parsed. search() clears it first, so a search is always sent.
		if(mStartConnection) {
			toast.showToast("Waiting for load...");
			return;
		}

		startCircleProgress();
		try {
			// The full URL is the url_domain string followed by the get_emoticon_url path;
			// exceptions here are only printed.
			String url = mContext.getResources().getString(R.string.url_domain);
			url += this.getResources().getString(R.string.get_emoticon_url);
			downloadJSONData(SecureNetworkUtil.getURLwithParams(this.getActivity(), url, no, accinfo, dbcolname, searchStr));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	String mResponse=null;
	boolean mStartConnection=false;
	// Requests the emoticon list and appends the parsed items to the adapter
	private void downloadJSONData(String url) {

		// Set before the GET starts, so a scroll that reaches the end during the request is turned
		// away by sendRequest.
		mStartConnection = true;
		// The search text at request time, compared with the current searchText when the parsed
		// batch arrives.
		final String query = searchText;
		myLog.d(TAG, "url="+url);
		WeakRefHandler handler = new WeakRefHandler(this) {
			public void handleMessage(Message msg) {
				// Cleared on any reply, success or failure, which lets the next page be requested.
				mStartConnection = false;
				switch(msg.what) {
				// msg.obj carries the exception; the dialog is closed and an error toast is shown.
				case CommonHttpConnection.FAILED: // error occurred
					((Exception)msg.obj).printStackTrace();
					stopCircleProgress();
					toast.showToast("Communication error!");
					break;
				case CommonHttpConnection.SUCCEEDED: // success occurred
				{
					// The previous reply is dropped and the new body is kept, to be passed to
					// EmoticonJSONTask as its only input.
					if(mResponse != null)
						mResponse = null;
					mResponse = (String)msg.obj;

					// 서버에서 클라이언트에게 전달된 정보가 JSON array 형태의 객체이므로 따로 이를 분류하는 작업을 함.
					EmoticonJSONTask jsonTask = new EmoticonJSONTask(mContext, new WeakRefHandler(EmoticonBodyFragment.this) {
						public void handleMessage(Message msg) {
							switch(msg.what) {
							case EmoticonJSONTask.PARSING_ERROR: // error occurred
								((Exception)msg.obj).printStackTrace();
								stopCircleProgress();
								toast.showToast("JSON parsing error!");
								break;
							case EmoticonJSONTask.PARSING_SUCCEED: // success occurred
								// After onDestroy the adapter is gone and the batch is dropped, as is
								// a batch asked for under an earlier search.
								if(msg.obj != null && listadaptor != null && query.equals(searchText)) {
									// The field points at this batch even if the batch is skipped
									// below, so the scroll listener reads its cursor from the
									// newest page.
									emoticonlist = (ArrayList<EmoticonData>)msg.obj;

									// An empty batch leaves the adapter untouched. Because
									// emoticonlist is now empty, the next scroll to the end shows
									// the last-data message instead of sending another request.
									if(emoticonlist.isEmpty()) {
										stopCircleProgress();
										return;
									}

									EmoticonData newdata = emoticonlist.get(0);

									// skip the batch if its first item is already in the adapter
									boolean flag= false;
									int len = listadaptor != null ? listadaptor.getList().size() : 0;

									// Example: if the adapter holds items with URLs A, B and C and
									// the batch starts with C, the whole batch is skipped even
									// when its later items are new. Items with an empty URL never
									// match.
									for(int ii=0; ii < len; ii++) {
										EmoticonData data = listadaptor.getList().get(ii);
										if(!TextUtils.isEmpty(data.getEmoimageurl()) && data.getEmoimageurl().equals(newdata.getEmoimageurl())) {
											flag = true;
											break;
										}
									}

									if(!flag)
										listadaptor.getList().addAll(emoticonlist);

									// The notify is posted to the UI thread so the grid redraws
									// with the appended items.
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											// UI code goes here
											listadaptor.notifyDataSetChanged();	
										}
									});
								}

								// Reached both when the batch was used and when it was dropped, so
								// the dialog closes in either case.
								stopCircleProgress();
								break;
							case EmoticonJSONTask.PARSING_MESSAGE:
								// A text from the parser is shown as a toast, and the progress
								// dialog stays open.
								if(msg.obj != null) {
									String text = (String)msg.obj;
									toast.showToast(text);
								}
								break;
							}
						}
					});

					jsonTask.execute(new String[] {mResponse});

				}
				break;
				}
			}
		};

		// The GET result comes back to handler as either SUCCEEDED or FAILED.
		CommonHttpConnection mHttpConn = new CommonHttpConnection(mContext, handler, false);
		mHttpConn.get(url);
	}

	AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {
		private boolean lastitemVisibleFlag = false;
		@Override
		public void onScroll(AbsListView view, int firstVisibileItem, int visibleItemCount, int totalItemCount) {
			// 현재 보이는 화면에서 마지막 Item의 index를 알아냄

			lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibileItem + visibleItemCount >= totalItemCount);
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 스크롤이 멈춘경우 해당 이벤트 발생함.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastitemVisibleFlag) {
				if(emoticonlist != null) {
					if(emoticonlist.size() > 0) {
						// A positive moredata means more pages exist, and this item's no and adts
						// become the cursor. sendRequest may still refuse the call while a GET is
						// running.
						EmoticonData lastdata = emoticonlist.get(emoticonlist.size()-1);
						if(lastdata.getMoredata() > 0) 
							sendRequest (lastdata.getNo(), lastdata.getAdts());
						else {
							toast.showToast("No more!");
						}
					} else 
						toast.showToast(mContext.getResources().getString(R.string.curation_lastdata_message));
				}
			}
		}
	};

	/**
	 * Required by IOnHandlerMessage and left empty; request replies are handled by the anonymous
	 * handlers in downloadJSONData.
	 */
	@Override
	public void handleMessage(Message msg) {
	}


	Dialog mDialog;
	/**
	 * Shows a spinner dialog only for menu_position 2. Each call builds a new Dialog on the UI
	 * thread and stores it in mDialog, and stopCircleProgress dismisses whichever dialog mDialog
	 * holds at that moment.
	 */
	public void startCircleProgress() {
		if(menu_position != 2)
			return;

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mDialog = new Dialog(getActivity(), R.style.MyDialog);
				ProgressBar circlebar = new ProgressBar(getActivity());
				mDialog.addContentView(circlebar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				mDialog.show();
			}
		});

	}

	/**
	 * Does nothing for other menus or when no dialog has been made; exceptions from dismiss are
	 * printed and ignored.
	 */
	public void stopCircleProgress() {
		if(menu_position != 2)
			return;

		try {
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * With listadaptor set to null, parse results that arrive later fail the listadaptor != null
	 * check and are dropped.
	 */
	@Override 
	public void onDestroy() {
		super.onDestroy();
		stopCircleProgress();
		
		if(emoticonlist != null) {
			emoticonlist = null;
		}
		
		listadaptor = null;
		gridview= null;
	}
			
}
