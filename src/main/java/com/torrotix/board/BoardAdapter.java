/*
 * Adapts a list of BoardData to a list view, inflating board_list_row and reusing rows through a
 * ViewHolder kept in each row's tag. Each row shows the number, subject, view count, date and
 * content, plus a new badge decided by BoardCommon.checkNewBoardItem from the locally stored read
 * list. The list can be swapped with setBoardList, and a null list gives a count of zero.
 */
package com.torrotix.board;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotix.Common;
import com.torrotix.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BoardAdapter extends BaseAdapter {
	private static String TAG = "BoardAdapter";
	private LayoutInflater inflater = null;
	private ArrayList<BoardData> boardList = null;
	private ViewHolder viewHolder = null;
	Context mContext = null;
		
	public BoardAdapter(Context context, ArrayList<BoardData> list) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		boardList = list;
	}

	/**
	 * A null list counts as empty, so the view shows no rows.
	 */
	public int getCount() {
		if (boardList != null)
			return boardList.size();
		else
			return 0;
	}

	public Object getItem(int position) {
    	if (boardList != null) {
			return boardList.get(position);
		} else
			return null;
	}

	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final BoardData brd = boardList.get(position);
    	// Groups thousands with commas, e.g. 1234567 becomes 1,234,567, and the -1 that BoardData
    	// stores on a parse failure shows as -1.
    	DecimalFormat formatter = new DecimalFormat("#,###,###");

		// New rows cache their child views in a ViewHolder stored as the tag; recycled rows read
		// it back instead of calling findViewById again.
		if (convertView == null) {	
	    	viewHolder = new ViewHolder();
	    	convertView = inflater.inflate(R.layout.board_list_row, null);
	    	viewHolder.subj = (TextView) convertView.findViewById(R.id.notice_subj);
			viewHolder.rdate = (TextView) convertView.findViewById(R.id.notice_rdate);		
			viewHolder.view = (TextView) convertView.findViewById(R.id.notice_view);
	    	viewHolder.content = (TextView) convertView.findViewById(R.id.notice_content);
	    	viewHolder.no = (TextView) convertView.findViewById(R.id.notice_no);
	    	viewHolder.new_icon = (ImageView) convertView.findViewById(R.id.notice_subj_new_icon);
	    	viewHolder.new_text = (TextView) convertView.findViewById(R.id.notice_subj_new_text);
	    	convertView.setTag(viewHolder);
	    } else {
	    	viewHolder = (ViewHolder) convertView.getTag();
	    }

		viewHolder.no.setText(formatter.format(brd.getNo()));
		// Subjects are always parsed as HTML, while content is parsed only when the row's html
		// flag is 1.
		viewHolder.subj.setText(Html.fromHtml(brd.getSubj()));
		viewHolder.view.setText(formatter.format(brd.getView()));
		String rdate = Common.getDateOfTimestamp(brd.getRdate(), false);
		viewHolder.rdate.setText(rdate);

		if (brd.getHtml() == 1)
			viewHolder.content.setText(Html.fromHtml(brd.getContent()));
		else
			viewHolder.content.setText(brd.getContent());

		// Both branches set visibility because a recycled row may still show the badge from its
		// previous item.
		if (BoardCommon.checkNewBoardItem(mContext, brd.getBoardIndex(), brd.getNo(), brd.getRdate())) {
    		viewHolder.new_icon.setVisibility(View.VISIBLE);
    		viewHolder.new_text.setVisibility(View.VISIBLE);
    	} else {
    		viewHolder.new_icon.setVisibility(View.GONE);
    		viewHolder.new_text.setVisibility(View.GONE);
    	}

		return convertView;
	}
	
	class ViewHolder {
		public TextView no = null;
		public TextView subj= null;
		public TextView rdate = null;
		public TextView view = null;
		public TextView content = null;
		public ImageView new_icon = null;
		public TextView new_text = null;
	}
	
	public ArrayList<BoardData> getBoardList() {
		return boardList;
	}

	public void setBoardList(ArrayList<BoardData> boardList) {
		this.boardList = boardList;
	}

    /**
     * Clears the held references before the adapter is collected.
     */
    @Override
	protected void finalize() throws Throwable {
	    // call free method
	    free();
	    super.finalize();
	}
    
  	private void free() {
  	    inflater = null;
  	    boardList = null;
  	    viewHolder = null;
  	    mContext = null;
  	}

};
