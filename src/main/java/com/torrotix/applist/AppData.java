/*
 * Plain holder for one row of the multi-select list: whether it is chosen, its label, package
 * name, icon and running-since value. The constructor sets the same defaults as the field
 * initializers.
 */
package com.torrotix.applist;

import android.graphics.drawable.Drawable;

public class AppData {

	public boolean choice = false;
	public String appName =  null;
	public String appPackageName = null;
	public Drawable appIcon = null;
	/**
	 * Set from the matching running service's activeSince; 0 until set.
	 */
	public long running = 0;
	
	
	public AppData() {
		super();
		choice = false;
		appName =  null;
		appPackageName =  null;
		appIcon  = null;
		running = 0;
		
	}

	public void setAppChoice(boolean data){
		choice = data;
	}
	public boolean getAppChoice(){
		return choice;
	}
	public void setAppName(String data){
		appName = data;
	}
	public String getAppName(){
		return appName;
	}
	public void setAppPackageName(String data){
		appPackageName = data;
	}
	
	public String getAppPackageName(){
		return appPackageName;
	}
	
	public void setAppIcon(Drawable d){
		appIcon = d;
	}
	public Drawable getAppIcon(){
		return appIcon;
	}
	public void setRunning(long d){
		running = d;
	}
	public long getRunning(){
		return running;
	}
}
