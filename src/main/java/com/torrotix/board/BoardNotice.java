/*
 * Shows one board's posts as an expandable list that loads page by page from JSON on the server.
 * onResume clears the list and calls loadFromBoard, which sets up the list view and asks for the
 * first page. sendRequest builds the URL, and downloadJSONBoard fetches it through
 * CommonHttpConnection; that handler passes the body to BoardJSONTask, whose own handler appends
 * the parsed page to the adapter. mStartConnection lets only one fetch run at a time, and stopping
 * a scroll at the list's end asks for the page after the last loaded post. Tapping a row slides
 * its content open, marks the post read and sends a view-count update.
 */
package com.torrotix.board;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.network.CommonHttpConnection;
import com.torrotix.network.SecureNetworkUtil;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.util.ArrayList;

public class BoardNotice extends Activity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage
{
	private static final String TAG = "BoardNotice";

	Context mContext;

	ProgressDialog mProgressDialog;

	Dialog mDialog;

	WeakRefHandler m_cHandler;

	/**
	 * Static, so every instance of this activity shares it; onCreate sets it true only when
	 * Common.getIMEI returns a non-empty value.
	 */
	static boolean LoginFlag;

	String g_username;

	final String filename = "/boardJSON.php";
	/**
	 * The board id sent as the idx parameter, handed to BoardJSONTask, and used to key read posts
	 * and view counts; it defaults to "notice".
	 */
	String boardIndex = "notice";

	/**
	 * Cleared by m_cHandler when a message with what 0 arrives.
	 */
	boolean m_bFlag = false;		

	String mResponse = null;

	/**
	 * True from the start of downloadJSONBoard until its handler gets FAILED or SUCCEEDED; while
	 * it is set, sendRequest returns at once.
	 */
	boolean	mStartConnection = false;

	/**
	 * Holds the latest view-count task so that a new row tap can cancel it if it is still pending
	 * or running.
	 */
	BoardCommon.updateViewCountBoardTask uvcb;

	LinearLayout progressView;
	ListView boardlistview;

	/**
	 * The list given to the adapter at first, but it is rebound to each parsed page, so after a
	 * load it holds only the newest page, whose last item drives paging.
	 */
	ArrayList<BoardData> BoardArrayList = null;
	BoardAdapter boardAdapter = null;

	CustomToast toast;

	int BoardDataCount = 0;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.board);

		mContext = getBaseContext();	

		toast = new CustomToast(mContext);

		// An idx extra that is missing or empty falls back to the "notice" board.
		String idx = getIntent().getExtras().getString("idx");
		boardIndex = TextUtils.isEmpty(idx)?"notice" : idx;
		
		g_username = Common.getIMEI(mContext);

		if( TextUtils.isEmpty(g_username) || g_username == null )
		{
			LoginFlag = false;
		}
		else
		{
			LoginFlag = true;
		}

		// Message what 0 only resets m_bFlag; every other code is ignored.
		m_cHandler = new WeakRefHandler(this)
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 0:
					m_bFlag = false;
					break;
				default:
					break;
				}
			}
		};

		BoardArrayList = new ArrayList<BoardData>();
		
		ImageView backBtn = (ImageView)findViewById(R.id.board_back_icon);
		backBtn.setOnClickListener(this);
		
		progressView = (LinearLayout)findViewById(R.id.progressBarTAB);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Empties the old list and refreshes any existing adapter before loadFromBoard builds a
		// fresh adapter and asks for page 0, so returning to the screen reloads from the start.
		if (BoardArrayList != null)
		{
			BoardArrayList.clear();
			if( boardAdapter != null )
			{
				boardAdapter.notifyDataSetChanged();			
			}
			
		}

		loadFromBoard();
		boardlistview.invalidateViews();
	}

	private void loadFromBoard()
	{
		boardlistview = (ListView)findViewById(R.id.notice_listview);

		boardAdapter = new BoardAdapter(mContext, BoardArrayList);

		boardlistview.setAdapter(boardAdapter);

		boardlistview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Both fades last 500 ms to match the slides below, and each AnimationSet created on a tap
		// reuses them.
		final Animation Fade_In = new AlphaAnimation(0.0f, 1.0f);
		Fade_In.setInterpolator(new DecelerateInterpolator());
		Fade_In.setDuration(500);

		final Animation Fade_Out = new AlphaAnimation(1.0f, 0.0f);
		Fade_Out.setInterpolator(new AccelerateInterpolator());
		Fade_Out.setDuration(500);

		boardlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, final View view, int position, long itemid) {

				final TextView tv = (TextView) view.findViewById(R.id.notice_content);
				TextView tvno = (TextView) view.findViewById(R.id.notice_no);
				final ImageView newicon = (ImageView) view.findViewById(R.id.notice_subj_new_icon);
				final TextView newtext = (TextView) view.findViewById(R.id.notice_subj_new_text);
				// The post's number itself: the row shows it with thousands separators, e.g. "1,234".
				final String index = String.valueOf(((BoardData) av.getItemAtPosition(position)).getNo());

				// A hidden content view means the row is closed. It slides down from one view
				// height above (for a height of 120, from -120 to 0) while fading in, and once the
				// animation ends the "new" icon and text are hidden.
				if( !tv.isShown() )
				{
					Animation Slide_In = new TranslateAnimation(0.0f, 0.0f, 0-tv.getHeight(), 0.0f);

					Slide_In.setDuration(500);

					AnimationSet animationset = new AnimationSet(false);
					animationset.setFillEnabled(true);
					animationset.addAnimation(Slide_In);
					animationset.addAnimation(Fade_In);

					animationset.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation arg0) {
							if( newicon.isShown() )
							{
								newicon.setVisibility(View.GONE);
							}
							if( newtext.isShown() )
							{
								newtext.setVisibility(View.GONE);
							}

						}

						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationStart(Animation arg0) {}    		
					});

					tv.setVisibility(View.VISIBLE);
					tv.startAnimation(animationset);

					// Records the post as read for this board and then sends a view-count update,
					// cancelling any earlier update that is still pending or running so that only
					// the latest tap's task runs.
					BoardCommon.addReadedBoardNumber(mContext, boardIndex, index);
					
					if( uvcb != null && (uvcb.getStatus() == AsyncTask.Status.PENDING 
							|| uvcb.getStatus() == AsyncTask.Status.RUNNING) )
					{
						uvcb.cancel(true);
					}
					
					uvcb = new BoardCommon.updateViewCountBoardTask(BoardNotice.this, mContext);
					uvcb.execute(new String[]{boardIndex, index});
				}
				else
				{
					// Closing reverses the opening: the content slides up by its height and fades
					// out, and it is set to GONE only in onAnimationEnd so that the motion is
					// visible first.
					Animation Slide_Up = new TranslateAnimation( 0.0f, 0.0f, 0.0f, 0-tv.getHeight());

					Slide_Up.setDuration(500);

					AnimationSet animationset = new AnimationSet(false);
					animationset.setFillEnabled(true);
					animationset.addAnimation(Slide_Up);
					animationset.addAnimation(Fade_Out);

					animationset.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation arg0) {
							tv.setVisibility(View.GONE);

						}

						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationStart(Animation arg0) {}    		
					});

					tv.startAnimation(animationset);
				}
			}
		});

		boardlistview.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			// Set by onScroll and read when scrolling stops.
			private boolean lastitemVisibleFlag = false;	

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, 
					int totalItemCount) {

				// True when the last row is on screen, e.g. first 15 + visible 5 >= total 20; an
				// empty list never counts.
				lastitemVisibleFlag = 
						(totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
						&& lastitemVisibleFlag) 
				{
					if( BoardArrayList != null )
					{
						if( BoardArrayList.size() > 0 )
						{		
							// The last post of the newest page decides paging: when its moredata
							// is above 0, its number is passed to sendRequest as the pagenation
							// value. If the newest page came back empty, the list is empty here
							// and a toast is shown instead.
							BoardData boardData = BoardArrayList.get(BoardArrayList.size()-1);

							// request the next page starting after the last loaded item
							if( boardData.getMoredata() > 0 )
							{
								sendRequest(boardData.getNo());
							}						
						}
						else
						{
							toast.showToast("No more data!");
						}
					}
				}				
			}
		});

		sendRequest(0);
	}

	private void sendRequest( int pagenation )
	{
		String strParam = "idx="+boardIndex;

		// Drops the request while a fetch is still running, so repeated end-of-list scrolls cannot
		// stack requests.
		if (mStartConnection) 
		{
			return;
		}

		startCircleProgress();

		try 
		{
			String domain = mContext.getResources().getString(R.string.url_domain);
			String url_board = domain+filename;
			
			// Any exception while building the URL or starting the fetch is only printed;
			// mStartConnection is set only once downloadJSONBoard is reached.
			downloadJSONBoard(SecureNetworkUtil.getURLwithParams(this, url_board, pagenation, g_username, strParam));
		}

		catch (Exception e) 
		{	
			e.printStackTrace();
		}
	}

	private void downloadJSONBoard(String strURL)
	{
		mStartConnection = true;		

		// 수신결과를 넘겨받을 핸들러입니다.
		WeakRefHandler mHandler = new WeakRefHandler(this) 
		{		
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// Network failure: clears the busy flag, hides the spinner and shows a toast.
				case CommonHttpConnection.FAILED:

					mStartConnection = false;
					Exception e = (Exception)msg.obj;
					e.printStackTrace();
					stopCircleProgress();

					toast.showToast("Communication error!");
					break;

				case CommonHttpConnection.SUCCEEDED:

					// Cleared before parsing, so a new page can be requested while this one is
					// still being parsed.
					mStartConnection = false;

					if (mResponse != null) 
					{
						mResponse = null;
					}

					mResponse = (String)msg.obj;

					// JSON 파일 파싱을 위한 핸들러입니다.
					WeakRefHandler parse_handler = new WeakRefHandler(BoardNotice.this) {
						public void handleMessage(Message msg){
							switch (msg.what){
							case BoardJSONTask.PARSING_ERROR:

								Exception e = (Exception)msg.obj;
								e.printStackTrace();
								stopCircleProgress();
								toast.showToast("JSON parsing error!"); 
								break;

							case BoardJSONTask.PARSING_SUCCEED:

								// After onDestroy the adapter is gone and the page is dropped.
								if( msg.obj != null && boardAdapter != null )
								{
									// Guards against duplicates by comparing only the new page's
									// first post with every post already shown; if post 57 is
									// already in the adapter, the whole page is skipped, otherwise
									// all of it is appended.
									BoardArrayList = (ArrayList<BoardData>) msg.obj;

									if( BoardArrayList.isEmpty() )
										stopCircleProgress();
									else
									{
										BoardData bdata = BoardArrayList.get(0);
										boolean bcheckdata = false;

										//기등록된 게시물인지 확인한다.
										int count = boardAdapter.getBoardList().size();

										for( int i = 0; i < count; i++ )
										{
											BoardData arrayData = boardAdapter.getBoardList().get(i);

											if( arrayData.getNo() == bdata.getNo() )
											{
												bcheckdata = true;
												break;
											}
										}

										if( !bcheckdata )
											boardAdapter.getBoardList().addAll(BoardArrayList);

										// Notifies the adapter through runOnUiThread after the
										// list has been changed.
										runOnUiThread(new Runnable() {
											@Override
											public void run() 
											{
												boardAdapter.notifyDataSetChanged();
											}
										});

									}
								}

								stopCircleProgress();
								break;
							} // end switch
						}   // end handlemessage
					};

					// JSON 파일 파싱!

					BoardJSONTask jsonTask = new BoardJSONTask(mContext,boardIndex, parse_handler);
					// The raw response text goes to BoardJSONTask, which reports back through
					// parse_handler with PARSING_SUCCEED or PARSING_ERROR.
					jsonTask.execute(new String[]{mResponse});
					break;			
				}
			}		
		};

		myLog.d(TAG, "json_board_url: " + strURL);

		// 수신이 되었는지 확인하는 서브 클래스입니다.		
		CommonHttpConnection downloader = new CommonHttpConnection(mContext, mHandler, false);
		// 위에서 우리가 만든 수신 핸들러를 통해 수신 진행합니다.
		downloader.get(strURL);
	}

	public void startCircleProgress()
	{
		//generation progress dialog
		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{								
				// Each call makes a new dialog and stores it in mDialog, so stopCircleProgress
				// dismisses only the most recent one.
				mDialog = new Dialog(BoardNotice.this, R.style.MyDialog);
				mDialog.addContentView(new ProgressBar(BoardNotice.this), 
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT));
				mDialog.show();
			}
		});
	}

	public void stopCircleProgress()
	{
		try{
			// Hides the inline progress view and any showing dialogs; exceptions here are printed
			// instead of thrown.
			if( progressView.isShown() )
			{
				progressView.setVisibility(View.GONE);
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) 
			{
				mProgressDialog.dismiss();			
			}
			if (mDialog != null && mDialog.isShowing()) 
			{
				mDialog.dismiss();			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() 
	{	
		super.onPause();
		// Uses the reverse of the slide set in onCreate for leaving the screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the spinner, then nulls the list, adapter and list view; a parse result that
		// arrives later finds boardAdapter null and is dropped.
		stopCircleProgress();
		BoardArrayList = null;
		boardAdapter = null;
		boardlistview = null;
	}
	
	@Override
	public void onClick(View v)
	{		
		if( v.getId() == R.id.board_back_icon )
		{
			finish();
		}
	}

	/**
	 * Required by WeakRefHandler.IOnHandlerMessage; it does nothing, because each handler created
	 * above overrides handleMessage itself.
	 */
	@Override
	public void handleMessage(Message msg) {
	}

}
