/*
 * Posts system notifications for pushed messages, optionally with a downloaded picture.
 * FunNotificationAction passes kid, title, msg, url and imgurl to sendNotificationTask. On its
 * background thread the task turns empty strings into null, downloads imgurl as a Bitmap and
 * builds either a picture notification (sendNotificationImg) or a big-text one (sendNotification).
 * Each builder picks a tap target from url, adds an open-browser action (plus a share action in
 * the big-text one) and posts under id (int)kid, so a later message with the same kid replaces the
 * earlier one. isNotification and isNotificationBoth only read a flag string.
 */
package com.torrotix.widget;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torrotix.CKMain;
import com.torrotix.R;
import com.torrotix.webview.ADView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FunNotification{	
	private static String TAG = "FunNotification";
	Context mContext;
	//震動的間隔時間
	long[] vibePattern = {0, 200, 500 , 200};
	
	public FunNotification(Context context) {
		mContext = context;
	}

	/**
	 * kid travels as a string because AsyncTask parameters share one type, and doInBackground
	 * parses it back with Long.parseLong.
	 */
	public void FunNotificationAction(long kid, String title, String msg, String url, String imgurl) {
		new sendNotificationTask(mContext).execute(String.valueOf(kid), title, msg, url, imgurl);
	}
	
	private void sendNotification(Context context,long kid, String title, String msg, String url) {        
        NotificationManager mn = (NotificationManager)                 
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        myLog.d(TAG, "=================");
        myLog.d(TAG, "title:" + title);
        myLog.d(TAG, "msg:" + msg);
        myLog.d(TAG, "url:" + url);
        myLog.d(TAG, "=================");
        Intent intent = null;
        // An empty url (null after the task's conversion) opens CKMain with the message and url as
        // the extras noti_msg and noti_url.
        if (TextUtils.isEmpty(url)) {
            intent = new Intent(context, CKMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("noti_msg", msg);
            intent.putExtra("noti_url", url);
        } else {
        	if(url.contains("tel:")){
            	Uri phoneNo = Uri.parse(url);
        		intent = new Intent(Intent.ACTION_DIAL, phoneNo);
        	}else if(url.contains("market:")){
        		Uri market = Uri.parse(url);
        		intent = new Intent(Intent.ACTION_VIEW, market);
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	}else if (url.contains("http://") || url.contains("https://")){        		
        		intent = new Intent(context, ADView.class);
        		intent.putExtra("QUERY", url);     
        		// KID here is Common.NOTIFICATION_ID plus kid. A tap on a web link uses
        		// getNotificationPendingIntent instead, which carries kid alone, so this is not
        		// the KID that ADView gets from a tap.
        		intent.putExtra("KID", com.torrotix.Common.NOTIFICATION_ID + kid);        		
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}            
        	
        }
        
        if (intent == null) {
            intent = new Intent(context, CKMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        //for share
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, (CharSequence) title);
        share.putExtra(Intent.EXTRA_TITLE, (CharSequence) title);
        share.putExtra(Intent.EXTRA_TEXT, (CharSequence) (msg + "\n" +url));
        // Request code kid gives each notification's share action its own pending intent, with its
        // own title and text.
        PendingIntent shareInten =PendingIntent.getActivity(context, (int)kid, Intent.createChooser(share, context.getResources().getString(R.string.share_name)), PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification.Builder builder = new Notification.Builder(context)              
                .setSmallIcon(R.drawable.icons_mono_72_2)
                .setTicker(title)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVibrate(vibePattern);
        // Cancelling this kid's ADView pending intent first makes the next calls create a fresh
        // one. The notification it belonged to is replaced below.
        getNotificationPendingIntent(context, url, kid).cancel();
        builder.addAction(R.drawable.icon_share, context.getResources().getString(R.string.share_name), shareInten);
        // The next call updates this same pending intent with the long kid. So both this action
        // and a tap on a web link deliver KID as a long.
        builder.addAction(R.drawable.icon_open_browser,context.getResources().getString(R.string.open_browser), 
        		getNotificationPendingIntent(context, url, (int)kid));   
        // A tap on a web link opens ADView over its parent; any other link opens the intent built
        // for it above.
        builder.setContentIntent(intent.hasExtra("QUERY") ? getNotificationPendingIntent(context, url, kid)
                : PendingIntent.getActivity(context, (int)kid, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        Notification not = builder.build();
        // The id is kid narrowed to int, so only the low 32 bits count: kid 4294967297 (2^32 + 1)
        // posts as id 1 and replaces the notification of kid 1. The request codes use the same
        // cast.
        mn.notify((int)kid, not);
    }
	
	@SuppressLint("InlinedApi")
	private void sendNotification(Context context,long kid, String title, String msg, String url, String imgurl, Bitmap bitmapImage) {
		NotificationManager mn = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		myLog.d(TAG, "=================");
		myLog.d(TAG, "title:" + title);
		myLog.d(TAG, "msg:" + msg);
		myLog.d(TAG, "url:" + url);
		myLog.d(TAG, "imgurl:" + imgurl);
		myLog.d(TAG, "=================");
		Intent intent = null;
		// In both picture builders an empty url opens CKMain without REORDER_TO_FRONT, unlike the
		// big-text builder.
		if (TextUtils.isEmpty(url)) {
			intent = new Intent(context, CKMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			intent.putExtra("noti_msg", msg);
			intent.putExtra("noti_url", url);	
			intent.putExtra("noti_imgurl", imgurl);				
		} else {
			if(url.contains("tel:")){
	        	Uri phoneNo = Uri.parse(url);
	    		intent = new Intent(Intent.ACTION_DIAL, phoneNo);
	    	}else if(url.contains("market:")){
	    		Uri market = Uri.parse(url);
	    		intent = new Intent(Intent.ACTION_VIEW, market);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	}else if (url.contains("http://") || url.contains("https://")){        		
	        		intent = new Intent(context, ADView.class);
	        		intent.putExtra("QUERY", url);     
	        		intent.putExtra("KID", com.torrotix.Common.NOTIFICATION_ID + kid);        		
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
	                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	}      			
		}

		if (intent == null) {
			intent = new Intent(context, CKMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
		}
		//for share
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, (CharSequence) title);
		share.putExtra(Intent.EXTRA_TITLE, (CharSequence) title);
		share.putExtra(Intent.EXTRA_TEXT, (CharSequence) (msg + "\n" + url));
		// The chooser uses the same request code kid as the content intent but is a different
		// intent, so neither pending intent replaces the other.
		PendingIntent shareInten =PendingIntent.getActivity(context, (int)kid, Intent.createChooser(share, context.getResources().getString(R.string.share_name)), PendingIntent.FLAG_UPDATE_CURRENT);

		// The expanded picture view repeats the title and shows the message as summary text.
		Notification.BigPictureStyle notiStyle = new Notification.BigPictureStyle();
		notiStyle.bigPicture(bitmapImage)
			 .setBigContentTitle(title)
		     .setSummaryText(msg);
		Notification.Builder builder = new Notification.Builder(context)              
				.setSmallIcon(R.drawable.icons_mono_72_2)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(msg)
				.setPriority(Notification.PRIORITY_MAX)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setVibrate(vibePattern);
        getNotificationPendingIntent(context, url, kid).cancel();
		builder.addAction(R.drawable.icon_open_browser,
				context.getResources().getString(R.string.open_browser),
				getNotificationPendingIntent(context, url, kid));
        builder.setContentIntent(intent.hasExtra("QUERY") ? getNotificationPendingIntent(context, url, kid)
                : PendingIntent.getActivity(context, (int)kid, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setStyle(notiStyle);        
        
		Notification not = builder.build();
		mn.notify((int)kid, not);
	}

	@SuppressLint("InlinedApi")
	private void sendNotificationImg(Context context,long kid, String title, String msg, String url, String imgurl, Bitmap bitmapImage) {
		NotificationManager mn = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		myLog.d(TAG, "=================");
		myLog.d(TAG, "title:" + title);
		myLog.d(TAG, "msg:" + msg);
		myLog.d(TAG, "url:" + url);
		myLog.d(TAG, "imgurl:" + imgurl);
		myLog.d(TAG, "=================");
		Intent intent = null;
		if (TextUtils.isEmpty(url)) {
			intent = new Intent(context, CKMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			intent.putExtra("noti_msg", msg);
			intent.putExtra("noti_url", url);	
			intent.putExtra("noti_imgurl", imgurl);				
		} else {
			if(url.contains("tel:")){
	        	Uri phoneNo = Uri.parse(url);
	    		intent = new Intent(Intent.ACTION_DIAL, phoneNo);
	    	}else if(url.contains("market:")){
	    		Uri market = Uri.parse(url);
	    		intent = new Intent(Intent.ACTION_VIEW, market);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	}else if (url.contains("http://") || url.contains("https://")){        		
	    		intent = new Intent(context, ADView.class);
	    		intent.putExtra("QUERY", url);     
	    		intent.putExtra("KID", kid);      
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    				Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
	    				Intent.FLAG_ACTIVITY_CLEAR_TOP |
	    				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	}      			
		}

		if (intent == null) {
			intent = new Intent(context, CKMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
		}
		//for share
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, (CharSequence) title);
		share.putExtra(Intent.EXTRA_TITLE, (CharSequence) title);
		share.putExtra(Intent.EXTRA_TEXT, (CharSequence) (msg + "\n" + url));
		PendingIntent shareInten =PendingIntent.getActivity(context, (int)kid, Intent.createChooser(share, context.getResources().getString(R.string.share_name)), PendingIntent.FLAG_UPDATE_CURRENT);

		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification.BigPictureStyle notiStyle = new Notification.BigPictureStyle();
		notiStyle.bigPicture(bitmapImage)
			 .setBigContentTitle(title)
		     .setSummaryText(msg);
		Notification.Builder builder = new Notification.Builder(context)              
				.setSmallIcon(R.drawable.icons_mono_72_2)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(msg)
				.setStyle(notiStyle)
				.setPriority(Notification.PRIORITY_LOW)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setSound(sound)
				.setLights(0xff0000ff, 500, 500)
				.setVibrate(vibePattern);
        // Same pending intent of this kid as above: cancelled first, then recreated with this url
        // and kid.
        getNotificationPendingIntent(context, url, kid).cancel();
		builder.addAction(R.drawable.icon_open_browser,
				context.getResources().getString(R.string.open_browser),
				getNotificationPendingIntent(context, url, kid));
        builder.setContentIntent(intent.hasExtra("QUERY") ? getNotificationPendingIntent(context, url, kid)
                : PendingIntent.getActivity(context, (int)kid, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        
		Notification not = builder.build();
		mn.notify((int)kid, not);
	}

	/**
	 * Holds the parsed arguments in fields so that doInBackground can pass them to the builders.
	 * They keep their defaults when fewer than five parameters arrive.
	 */
	private class sendNotificationTask extends AsyncTask<String, Void, Bitmap> {
		Context ctx;
		long kid = 0;
		String title = null;
		String msg = null;
		String url = null;
		String imgurl = null;

		public sendNotificationTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap mIcon_val = null;
			if (params.length >= 5) {
				// An empty kid falls back to System.currentTimeMillis(), which the later (int)
				// casts narrow to its low 32 bits.
				kid = TextUtils.isEmpty(params[0]) ? System.currentTimeMillis() : Long.parseLong(params[0]);
				title = TextUtils.isEmpty(params[1]) ? null : params[1];
				msg = TextUtils.isEmpty(params[2]) ? null : params[2];
				// Empty strings become null, so later tests such as TextUtils.isEmpty(url) treat
				// both cases the same.
				url = TextUtils.isEmpty(params[3]) ? null : params[3];
				imgurl = TextUtils.isEmpty(params[4]) ? null : params[4];
				myLog.d(TAG, "imgurl=" + imgurl);
			}
			
			if (!TextUtils.isEmpty(imgurl)) {
				try {
					// This local url shadows the field url only inside this try; the builders
					// below get the field.
					URL url = new URL(imgurl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();

					InputStream input = connection.getInputStream();
					// decodeStream returns null when the data is not an image, and download errors
					// are only printed. In either case mIcon_val stays null and the big-text
					// notification is sent.
					mIcon_val = BitmapFactory.decodeStream(input);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Notifications are posted here on the worker thread, not in onPostExecute, which does
			// nothing beyond the superclass.
			if (mIcon_val != null)
				sendNotificationImg(ctx,kid,title,msg,url,imgurl,mIcon_val);
			else
				sendNotification(ctx,kid,title,msg,url);

			return mIcon_val;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		
		}
	}	

	/**
	 * Builds the pending intent that opens ADView with QUERY and KID. Extras do not make pending
	 * intents distinct, so the request code kid keeps one for each notification.
	 * FLAG_UPDATE_CURRENT gives it the newest url of that kid.
	 */
	private PendingIntent getNotificationPendingIntent(Context ctx, String url, long kid) {
		// Unlike the tap intents built in the builders, this one uses SINGLE_TOP instead of
		// MULTIPLE_TASK.
		Intent intent = new Intent(ctx, ADView.class);
		intent.putExtra("QUERY", url);     
		intent.putExtra("KID", kid);                        
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
		// addParentStack puts ADView's declared parent activities beneath it, so backing out of
		// ADView returns to them instead of closing the task.
		stackBuilder.addParentStack(ADView.class);
		stackBuilder.addNextIntent(intent);
		return stackBuilder.getPendingIntent((int)kid,PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@SuppressLint("DefaultLocale")
	public static boolean isNotification(String gcm_noti){
		if (!TextUtils.isEmpty(gcm_noti)) {
			if (gcm_noti.toLowerCase().equals("true")
					|| gcm_noti.toLowerCase().equals("both"))
				return true;
			else
				return false;
		} else
			return false;
	}

	@SuppressLint("DefaultLocale")
	public static boolean isNotificationBoth(String gcm_noti){
		if (!TextUtils.isEmpty(gcm_noti))
			return (gcm_noti.toLowerCase().equals("both")) ? true : false;
		else
			return false;
	}

}
