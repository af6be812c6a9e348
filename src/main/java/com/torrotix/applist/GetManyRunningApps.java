/*
 * Builds the list of launcher apps that currently have a running service. It queries every
 * activity for the main launcher intent and all running services. For each activity it takes the
 * first service whose package name contains the app's package name and turns the app into an
 * unchecked AppData. Apps already in the result, and apps whose package name contains this
 * program's own package name, are skipped, so each package appears at most once.
 */
package com.torrotix.applist;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.torrotix.Common;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class GetManyRunningApps {

	String TAG="GetManyRunningApps";
	Context mContext;
	
	public GetManyRunningApps(Context c) {
		mContext = c;
	}

	public List<AppData> getAllApps() {// all application 불러오기
		myLog.d(TAG, "========= getAllApps! =========");
		List<AppData> allList = new ArrayList<AppData>();
		
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		final List pkgAppsList = mContext.getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningServiceInfo> procInfos = am
				.getRunningServices(Integer.MAX_VALUE);
	
		
		// 현재시간 가져오기
		long systemNow =  Calendar.getInstance().getTimeInMillis(); 
		
		Calendar calendar = Calendar.getInstance();
		String my_pkgname = Common.getPackageName(mContext);
		
	
		for (Iterator iterator = pkgAppsList.iterator(); iterator.hasNext();) {
			
			final ResolveInfo packageInfo = (ResolveInfo) iterator.next();
			final ApplicationInfo app = packageInfo.activityInfo.applicationInfo;

			for (ActivityManager.RunningServiceInfo procInfo : procInfos) {
				
				calendar.setTimeInMillis(systemNow-procInfo.activeSince);
				
				// This is a substring test, not equality: a service in "com.example.app.sync"
				// matches the app "com.example.app", and so does any other package containing that
				// text.
				if (procInfo.service.getPackageName().contains(
						app.packageName) ) {
					
					myLog.d(TAG, "pkg="+app.packageName+" pkg2="+procInfo.service.getPackageName()+", since="+procInfo.activeSince);
					
					AppData appdata = new AppData();

					final Drawable toDraw = app.loadIcon(mContext
							.getPackageManager());
					appdata.setAppChoice(false);
					appdata.setAppName((app != null) ? (String) mContext
							.getPackageManager().getApplicationLabel(app)
							: "-");
					appdata.setAppPackageName(app.packageName);
					appdata.setAppIcon(toDraw);
					appdata.setRunning(procInfo.activeSince);
					
					// Several launcher activities can belong to one package, so duplicates are
					// checked by package name before adding.
					final boolean existPkg = chkExistPackage(allList, app.packageName);

					if (existPkg == false && !app.packageName.contains(my_pkgname)) {
						allList.add(appdata);
					}
					
					// Only the first matching service is used, so the stored running time is that
					// service's activeSince.
					break;
				}
			}
		}
		
		return allList;
	}
	
	//이미 추가된 패키지가 있는지 확인
	public boolean chkExistPackage(List<AppData> applist,String p_name){
		
		// Linear scan that skips entries with an empty package name and stops at the first exact
		// match; an empty list gives false.
		boolean exist = false;
		
		 for(int i=0; i< applist.size(); i++){
		 
			 if(TextUtils.isEmpty(applist.get(i).getAppPackageName()))
				 continue;
			 
			 if(applist.get(i).getAppPackageName().equals(p_name)){
					exist = true;
					break;
			 }
		 }
		 
		 return exist;
	}
}
