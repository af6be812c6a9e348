/*
 * Holds one emoticon row from the server together with its paging fields. The string setters parse
 * numbers and fall back on bad input: setNo falls back to -1, while setCat, setAdts and
 * setMoredata fall back to 0. no and adts together form the cursor for the next page, and a
 * moredata above 0 means more pages exist; setAll fills every field except moredata.
 */
package com.torrotix.emoticon;

import android.graphics.drawable.Drawable;

public class EmoticonData {
	private int no = 0;
	public int cat = 0;
	public String catname = null;
	public String code = null;
	public Drawable emoimage = null;
	public String emoimageurl = null;
	public String descript = null;
	public String rdate = null;
	public long adts = 0;
	private int moredata = 0;

	public EmoticonData(){}

	public void setAll(int n,int c,String cn, String code,Drawable emoimg, String emoimgurl,String des, String rd, long ts) {
		no = n;
		cat = c;
		catname = cn;
		this.code = code;
		emoimage = emoimg;
		emoimageurl = emoimgurl;
		descript = des;
		rdate = rd;
		adts = ts;
	}

	public int getNo() {
		return no;
	}
	
	/**
	 * Unparseable input, null included, gives -1 rather than 0, which is the cursor value of the
	 * first page.
	 */
	public void setNo(String value) {
		try {
			no = Integer.parseInt(value);
		} catch (Exception e) {e.printStackTrace();no = -1;}	
	}

	public void setCat(String ca) {
		try {
			cat = Integer.parseInt(ca);
		} catch (Exception e) {e.printStackTrace();cat = 0;}	
	}
	
	public int getCat() {
		return cat;
	}
	
	public void setCatname(String cn) {
		catname = cn;
	}
	
	public String getCatname() {
		return catname;
	}

	public void setCode(String value) {
		code = value;
	}

	public String getCode() {
		return code;
	}

	public void setEmoimage(Drawable image) {
		emoimage = image;
	}

	public Drawable getEmoimage() {
		return emoimage;
	}

	public void setEmoimageurl(String url) {
		emoimageurl = url;
	}

	public String getEmoimageurl() {
		return emoimageurl;
	}

	public void setDescript(String text) {
		descript = text;
	}

	public String getDescript() {
		return descript;
	}

	public void setRdate(String date) {
		rdate = date;
	}
	
	public String getRdate() {
		return rdate;
	}

	public void setAdts(String ts) {
		try {
			adts = Long.parseLong(ts);
		} catch (Exception e) {e.printStackTrace();adts = 0;}	
	}
	
	public long getAdts() {
		return adts;
	}
	
	public int getMoredata() {		return moredata;	}
	
	/**
	 * A missing or non-numeric value reads as 0, which the fragment treats as no more pages.
	 */
	public void setMoredata(String value) {
		try {
			moredata = Integer.parseInt(value);
		} catch(Exception e) {
			e.printStackTrace();
			moredata = 0;
		}
	}
}
