/*
 * Static logging helpers write under one fixed tag, and each prefixes the message with the file
 * and method of its caller.
 */
package com.gun0912.tedpermission.util;

import android.util.Log;

public class Dlog {

    final static String TAG = "permlog";

    public static void e(String msg) {
        Log.e(TAG, buildLogMsg(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, buildLogMsg(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, buildLogMsg(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, buildLogMsg(msg));
    }

    public static void v(String msg) {
        Log.v(TAG, buildLogMsg(msg));
    }

    // Prefixes the message with the calling file and method name.
    public static String buildLogMsg(String message) {
        // Frame 4 is taken to be the code that called e, w, i, d or v, two levels above this
        // method. For example, d("x") called from TedInstance.onPermissionResult logs
        // "[TedInstance::onPermissionResult]x".
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(ste.getFileName().replace(".java", ""));
        sb.append("::");
        sb.append(ste.getMethodName());
        sb.append("]");
        sb.append(message);
        return sb.toString();
    }
}
