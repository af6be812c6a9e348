/*
 * Shared constants: integer codes for kinds of notification, and a string key for stopping
 * notifications.
 */
package com.torrotix;

public class Constant {

	// 알림 형식
	public static final int NOTIFICATION_MESSAGE = 1;
	public static final int NOTIFICATION_COMMENT = 2;
	public static final int NOTIFICATION_NOTICE = 3;
	public static final int NOTIFICATION_SERVICE = 4;

	// 알림 종료
	public static final String SETUP_STOP_NOTIFICATION = "stop_notification";

}
