/*
 * Shows one curation category as a paged, searchable list and opens an item's link through the
 * host activity. onCreateView builds the ListView, binds a CurationAdapter and requests the first
 * page. sendRequest builds the query URL and downloadJSONData fetches it, parses it with
 * CurationJSONTask and appends the parsed page to the adapter's list. The scroll listener asks for
 * the next page, using the last parsed item as its cursor, once the list is idle at its end. The
 * mStartConnection flag allows one request at a time, and the search text captured with each
 * request drops pages that belong to an older query.
 */
package com.torrotix.curation;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.network.CommonHttpConnection;
import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.webview.ADView;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CurationBodyFragment extends Fragment 
		implements WeakRefHandler.IOnHandlerMessage, UpdateableFragment {
	public static final String TAG = "CurationBodyFragment";

	public static final String ARG_MENU = "menu";
	public static final String ARG_POSITION = "position";

	/**
	 * Static, so at most one view-count task is tracked across all instances; openSearchView
	 * cancels it before starting another.
	 */
	static CurationCommon.updateViewCountCurationTask uvcc = null;
	/**
	 * Static and shared by all instances; it is set in each onCreateView and sent with view
	 * counts.
	 */
	static String username = null;
	String searchText;

	private Context mContext;
	/**
	 * Taken from ARG_MENU; startCircleProgress and stopCircleProgress act only when it is 2.
	 */
	private int menu_position = 0;
	/**
	 * Holds the most recently parsed page, not the full list shown; the adapter owns the
	 * accumulated list.
	 */
	private List<CurationData> curationlist = null;
	private CurationAdapter listadaptor = null;
	ProgressDialog mProgressDialog;
	Dialog mDialog;
	CustomToast toast;

	ListView listview;
	String mResponse = null;
	/**
	 * True from downloadJSONData until the HTTP response arrives; while true, sendRequest refuses
	 * new requests.
	 */
	boolean mStartConnection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The context is held for the fragment's life and used to build toasts, HTTP connections
		// and parse tasks.
		mContext = getActivity();
		Bundle bundle = getArguments();
		menu_position = (bundle != null) ? bundle.getInt(ARG_MENU) : 0;
		curationlist = new ArrayList<CurationData>();
		toast = new CustomToast(mContext);
		myLog.d(TAG, "--- onCreate!");
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets this fragment's query whenever its view is recreated, so the first load is unfiltered.
		searchText = "";
		
		FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout frm = new FrameLayout(getActivity());
		frm.setLayoutParams(mainLayoutParams);
		
        // Converts 5 dp and 15 dp to pixels for this screen; at density 2.0 they become 10 px and
        // 30 px.
        final int margin_5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		final int margin_15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		mainLayoutParams.setMargins(margin_5, margin_5, margin_5, margin_5);
		
		listview = new ListView(getActivity());
		listview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listview.setId(android.R.id.list);
		// Replaces the LinearLayout params set just above, so the ListView gets the 5 dp margins
		// inside the FrameLayout.
		listview.setLayoutParams(mainLayoutParams);
		listadaptor = new CurationAdapter(getActivity(), R.layout.curation_listrow, curationlist, menu_position);
		listview.setAdapter(listadaptor);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			listview.setDivider(this.getResources().getDrawable(R.drawable.trans_space, null));
		} else {
			listview.setDivider(this.getResources().getDrawable(R.drawable.trans_space));
		}
		listview.setDividerHeight(margin_15);
		
		// Hands the tapped item's link to the host activity, which must be a
		// CurationFragmentActivity for the cast to succeed.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CurationData m = listadaptor.getItem(position);
				String msgurl = m.getAdlink();
				
				((CurationFragmentActivity)getActivity()).applyLink(msgurl);
			}
		});
		
		// Uses the value stored under "u" if present, otherwise the device account's email
		// address.
		username = Common.getCookieData(getActivity(), "u");
		if (TextUtils.isEmpty(username))
		    username = Common.getAccountEmailAddress(getActivity());

		listview.setOnScrollListener(myScrollListener);
		frm.addView(listview);
		// Requests the first page: number 0 and timestamp 0 mean no cursor.
		sendRequest(0, 0);

		return frm;
	}

	@Override
	public void search(String query) {
		searchText = query;
		// A page still loading is dropped when it arrives, so the search is sent at once.
		mStartConnection = false;
		try {
			curationlist.clear();
			listadaptor.clear();
			listadaptor.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sendRequest(0, 0);
		listadaptor.notifyDataSetChanged();
		myLog.d(TAG, "---- searchText:" + searchText);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		myLog.d(TAG, "---- onResume");
		// curationlist keeps the last page, the cursor of the next one.
	    if(curationlist != null) {
            if(listadaptor != null)
            	listadaptor.notifyDataSetChanged();
        }

		// Forces every visible row to be rebound, even when the adapter has no changes to report.
		listview.invalidateViews();		
	}

	/**
	 * Builds and sends one page request. no and ts are the cursor: 0 and 0 for the first page, or
	 * the last item's number and timestamp for the next. A non-empty searchText is URL-encoded as
	 * UTF-8, so "a b" is sent as "search=a+b".
	 */
	private void sendRequest(int no, long ts) {
		// Field names passed to SecureNetworkUtil along with the page cursor.
		String[] params = { "num", "cat", "rdate", "title", "link", "bimg", "ts" };
		String postParams = "";
		
		if (!TextUtils.isEmpty(searchText)) {
			try {
				postParams = "search=" + URLEncoder.encode(searchText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				postParams = "";
			}
		}
		
		// The address parameters are built from ts as well, so they change with each page.
		HashMap addrParams = Common.getAddrParams(getActivity(), ts);
		// A request made while another is in flight is dropped, not queued; search() clears the
		// flag first, so a search is always sent.
		if(mStartConnection) {
			toast.showToast("Waiting for load...");	
			return;
		}	
		// Shows the progress dialog (only for menu position 2) before the URL is built and the
		// request is sent.
		startCircleProgress();
		
		try {
			String URL = SecureNetworkUtil.getURLwithParams(
					getActivity(), 
					mContext.getResources().getString(R.string.url_domain) 
					+ getResources().getString(R.string.get_curation_url), 
					no, 
					addrParams, 
					params, 
					postParams);
			// Any error building the URL is printed and no request is sent.
			downloadJSONData(URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadJSONData(final String url) {
		// Set before the connection starts so that scroll events arriving during the download
		// cannot send a second request.
		mStartConnection = true;
		// The query in force when this request was sent; the parse result is compared with it to
		// see whether a newer search has replaced it.
		final String query = searchText;
		myLog.d(TAG, "url=" + url);

		WeakRefHandler handler = new WeakRefHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				// The flag is cleared on any response, success or failure, so the next scroll or
				// search can send again.
				mStartConnection = false;
				switch(msg.what) {
					case CommonHttpConnection.FAILED: // connection failed
						((Exception)msg.obj).printStackTrace();
						stopCircleProgress();
						toast.showToast("Communication error!");	
						break;
					case CommonHttpConnection.SUCCEEDED: // response received
						if (mResponse != null)
							mResponse = null;
						// The raw body is kept in a field and passed to CurationJSONTask, which
						// parses it off the UI thread and reports back through the second handler.
						mResponse = (String)msg.obj;
	
						new CurationJSONTask(mContext, new WeakRefHandler(CurationBodyFragment.this) {
							@Override
							public void handleMessage(Message msg) {
								switch(msg.what) {
									case CurationJSONTask.PARSING_ERROR: // parsing failed
										((Exception)msg.obj).printStackTrace();
										stopCircleProgress();
										toast.showToast("JSON parsing error!");
										break;
									case CurationJSONTask.PARSING_SUCCEED: // parsed list
										// After onDestroy the adapter is gone and the page is dropped,
										// as is a page asked for under an earlier search.
										if (msg.obj != null && listadaptor != null && query.equals(searchText)) {
											// The parsed page replaces curationlist, so the scroll
											// listener reads its cursor from this page's last
											// item.
											curationlist = (ArrayList<CurationData>)msg.obj;
											if (curationlist.isEmpty()) {
												stopCircleProgress();
												break;
											}
											// Only the first item of the new page is checked: if
											// its link already appears in the list shown, the
											// whole page is treated as a repeat. If the same page
											// is returned twice, its first link matches, so
											// nothing is added.
											CurationData newdata = curationlist.get(0);
											int items = (listadaptor.getList() != null) ? listadaptor.getList().size() : 0;
											boolean itemFind = false;
											for(int i=0; i<items; i++) {
												CurationData data = listadaptor.getList().get(i);
												String adlink = data.getAdlink();
												if (!TextUtils.isEmpty(adlink) && adlink.equals(newdata.getAdlink())) {
													itemFind = true;
													break;
												} 
											}
											
											// skip a page whose first item is already listed
											if (!itemFind) 
						                        listadaptor.getList().addAll(curationlist);
					                        // The adapter is told to redraw on the UI thread after
					                        // the page is merged.
					                        getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													listadaptor.notifyDataSetChanged();
												}
											});
										}

										// Hides the dialog once a page has been handled or
										// dropped.
										stopCircleProgress();
										break;
		                            case CurationJSONTask.PARSING_MESSAGE: // server message
		                                if (msg.obj != null) {
		                                	String mesg = (String)msg.obj;
		                                	// A message from the server is shown as a toast; this
		                                	// case leaves the progress dialog as it is.
		                                	toast.showToast(mesg);
		                                }
		                                break;
		                            default:
		                            	break;
								}
							}
						}).execute(mResponse);
						break;
					default:
						break;
				}
			}
		};

		// The connection reports FAILED or SUCCEEDED to the handler above.
		CommonHttpConnection http = new CommonHttpConnection(mContext, handler, false);
		http.get(url);
	}
	
	AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {
        // Updated on every scroll callback and read when scrolling stops.
        private boolean lastitemVisibleFlag = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Check if last item is visible or not
			lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem +visibleItemCount >= totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			// Check if the last view is visible and scrolling is stopped.
			if(state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastitemVisibleFlag){
	            // The next page is asked for only when the list is idle at its end, using the
	            // cursor from the last item of the most recent page. A moredata of 0 or less means
	            // the server has no more pages.
	            if (curationlist != null) {
	                // load to server
	                int size = curationlist.size();
	                if (size > 0) {
	                	CurationData d = curationlist.get(size-1);
	                	if (d.getMoredata() > 0)
	                		sendRequest(d.getNo(), d.getAdts());
	                	else
	                		toast.showToast("No more!");
	                } else {
	                	toast.showToast(mContext.getResources().getString(R.string.curation_lastdata_message));
	                }
	            }
			}
		}
	};

	/**
	 * Only menu position 2 gets a modal spinner. A new Dialog is built on the UI thread for each
	 * call and kept in mDialog for stopCircleProgress.
	 */
	public void startCircleProgress() {
		if (menu_position != 2)
			return;
		
        getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Dialog);
				ProgressBar circlebar = new ProgressBar(getActivity());
				mDialog.addContentView(circlebar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mDialog.show();
			}
        });
	}
	
	/**
	 * Dismisses only the dialog most recently stored in mDialog; errors from dismissing are
	 * printed and ignored.
	 */
	public void stopCircleProgress() {
		if (menu_position != 2)
			return;

		try {
	        if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts a view of category catid for username, first cancelling any earlier count that is
	 * still pending or running, then opens ADView with the link under "QUERY" and the category
	 * under "CID".
	 */
	public void openSearchView(String url, int catid) {
        if (uvcc != null && 
        	(uvcc.getStatus() == AsyncTask.Status.PENDING || 
        	 uvcc.getStatus() == AsyncTask.Status.RUNNING)) 
        {
        	uvcc.cancel(true);
        }

        uvcc = new CurationCommon.updateViewCountCurationTask(getActivity());
        uvcc.execute(username, String.valueOf(catid));
        
		Intent intent = new Intent(getActivity(), ADView.class);
		intent.putExtra("QUERY", url);
		intent.putExtra("CID", catid); 
		// The activity is started in a new task, with CLEAR_TOP and REORDER_TO_FRONT applied to
		// any ADView already present.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| 
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any open spinner before the references are dropped. A parse result that
		// arrives later sees a null listadaptor and is dropped.
		stopCircleProgress();
		curationlist = null;
		listadaptor = null;
		listview = null;
	}

	/**
	 * Required by IOnHandlerMessage; the handlers built in downloadJSONData override handleMessage
	 * themselves, and this one has no body.
	 */
	@Override
	public void handleMessage(Message msg) {
	}
}
