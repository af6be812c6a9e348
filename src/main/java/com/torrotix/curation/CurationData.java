/*
 * Holds one curation item as parsed from the server, plus its paging state. The numeric setters
 * take strings and fall back to a default when parsing fails: -1 for no and 0 for the rest. The
 * fragment uses no and adts as the cursor for the next page, and moredata above 0 as the sign that
 * another page exists. setAll fills the display fields but leaves no and moredata at their current
 * values.
 */
package com.torrotix.curation;

import android.graphics.drawable.Drawable;

public class CurationData {
	/**
	 * Page cursor read by the fragment; -1 marks a value that failed to parse.
	 */
	private int no = 0;
	public int adno = 0;
	public int adcat = 0;
	public Drawable adimage = null;
	public String adimageurl = null;
	public String adname = null;
	public String adcontent = null;
	public String adlink = null;
	public String adrdate = null;
	/**
	 * A long, so timestamps above the int range, such as 1234567890123, parse without overflow.
	 */
	public long adts = 0;
	/**
	 * Greater than 0 when the server reports more pages after this item.
	 */
	private int moredata = 0;
	
	public void setAll(int adno, int adcat, Drawable adimage, String adimageurl, String adname, String adcontent, String adlink, String adrdate, long adts)
	{
		this.adno = adno;
		this.adcat = adcat;
		this.adimage = adimage;
		this.adimageurl = adimageurl;
		this.adname = adname;
		this.adcontent = adcontent;
		this.adlink = adlink;
		this.adrdate = adrdate;
		this.adts = adts;
	}
	
	public int getNo() {
		return this.no;
	}
	
	/**
	 * Integer.parseInt throws on null, on "" and on text such as "12a", so each of these stores
	 * -1.
	 */
	public void setNo(String no) {
		try {
			this.no = Integer.parseInt(no);
		} catch (Exception e) {
			e.printStackTrace();
			this.no = -1;
		}
	}
	
	/**
	 * Unparsable input stores 0.
	 */
	public void setAdno(String no) {
		try {
			this.adno = Integer.parseInt(no);
		} catch (Exception e) {
			e.printStackTrace();
			this.adno = 0;
		}
	}
	
	public int getAdno() {
		return this.adno;
	}
	
	public void setAdcat(String cat) {
		try {
			this.adcat = Integer.parseInt(cat);
		} catch (Exception e) {
			e.printStackTrace();
			this.adcat = 0;
		}
	}

	public int getAdcat() {
		return this.adcat;
	}
	
	public void setAdimage(Drawable image) {
		this.adimage = image;
	}
	
	public Drawable getAdimage() {
		return this.adimage;
	}

	public void setAdimageurl(String url) {
		this.adimageurl = url;
	}
	
	public String getAdimageurl() {
		return this.adimageurl;
	}
	
	public void setAdname(String name) {
		this.adname = name;
	}
	
	public String getAdname() {
		return this.adname;
	}
	
	public void setAdcontent(String content) {
		this.adcontent = content;
	}
	
	public String getAdcontent() {
		return this.adcontent;
	}
	
	public void setAdlink(String link) {
		this.adlink = link;
	}
	
	public String getAdlink() {
		return this.adlink;
	}
	
	public void setAdrdate(String rdate) {
		this.adrdate = rdate;
	}
	
	public String getAdrdate() {
		return this.adrdate;
	}
	
	/**
	 * Parses as long; a null or non-numeric string stores 0.
	 */
	public void setAdts(String ts) {
		try {
			this.adts = Long.parseLong(ts);
		} catch (Exception e) {
			e.printStackTrace();
			this.adts = 0;
		}
	}
	
	public long getAdts() {
		return this.adts;
	}

	public int getMoredata() {
		return moredata;
	}

	/**
	 * A bad value stores 0, which the scroll listener treats as no more pages.
	 */
	public void setMoredata(String moredata) {
		try {
			this.moredata = Integer.parseInt(moredata);
		} catch (Exception e) {
			e.printStackTrace();
			this.moredata = 0;
		}
	}
}
