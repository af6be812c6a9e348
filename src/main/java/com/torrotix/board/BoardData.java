/*
 * Holds one board entry; its setters take the server's strings and parse the numeric fields, with
 * a fallback value when parsing fails.
 */
package com.torrotix.board;

public class BoardData {
	private int no = 0;
	private String subj = null;
	private String rdate = null;
	private int view = 0;
	private String content = null;
	private int html = 0;
	private int moredata = 0;
	private String boardIndex = null; //used for newicon display 
	
	public int getNo() {
		return no;
	}
	/**
	 * A number that fails to parse is stored as -1, and setView does the same for the view count.
	 */
	public void setNo(String no) {
		try {
			this.no = Integer.parseInt(no);
		} catch (Exception e) {
			e.printStackTrace();
			this.no = -1;
		}
		return;
	}
	
	public String getSubj() {
		return subj;
	}
	public void setSubj(String subj) {
		this.subj = subj;
	}
	public String getRdate() {
		return rdate;
	}
	public void setRdate(String rdate) {
		this.rdate = rdate;
	}
	public String getBoardIndex() {
		return boardIndex;
	}
	public void setBoardIndex(String boardIndex) {
		this.boardIndex = boardIndex;
	}
	
	public int getView() {
		return view;
	}
	public void setView(String view) {
		try {
			this.view = Integer.parseInt(view);
		} catch (Exception e) {
			e.printStackTrace();
			this.view = -1;
		}
	}
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getHtml() {
		return html;
	}
	/**
	 * The html flag and moredata fall back to 0 instead, so an unreadable flag makes BoardAdapter
	 * show the content as plain text.
	 */
	public void setHtml(String html) {
		try {
			this.html = Integer.parseInt(html);
		} catch (Exception e) {
			e.printStackTrace();
			this.html = 0;
		}
	}
	
	public int getMoredata() {
		return moredata;
	}
	public void setMoredata(String moredata) {
		try {
			this.moredata = Integer.parseInt(moredata);
		} catch (Exception e) {
			e.printStackTrace();
			this.moredata = 0;
		}
	}
	
	/**
	 * Leaves out html, moredata and boardIndex.
	 */
	@Override
	public String toString() {
		return "BoardData [no=" + no + ", subj=" + subj + ", rdate=" + rdate
				+ ", view=" + view + ", content=" + content + "]";
	}

	
	
	
}
