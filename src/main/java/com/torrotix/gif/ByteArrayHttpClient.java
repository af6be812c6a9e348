/*
 * Downloads a URL with a plain HTTP GET and returns the whole response body as a byte array. It
 * returns null when the status is not 200 or when any exception occurs.
 */
package com.torrotix.gif;

import com.torrotix.widget.myLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ByteArrayHttpClient {
    private static final String TAG = "ByteArrayHttpClient";

    public static byte[] get(String url) {
        myLog.d(TAG,"** get url("+url+")");
        HttpURLConnection conn = null;
        InputStream is = null;
        byte[] ret = null;
        try {
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Only status 200 reads a body. Any other code returns null, and the finally block
            // below still runs before the method exits.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                ret = IOUtils.toByteArray(is);
            } else {
                return null; // failure
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each cleanup call has its own catch, so a failure closing the stream, such as a null
            // stream when no body was read, still lets disconnect run.
            try { is.close(); }
            catch (Throwable t) {}
            try { conn.disconnect(); }
            catch (Throwable t) {}
        }
        return ret;
    }

}
