/*
 * Downloads an image over HTTP at construction and keeps it as a Bitmap for getBitmap and the
 * SaveToFile overloads. getHttpImage fits tall images to 95 percent of the size returned by
 * Common.getDisplaySize and substitutes a blank bitmap when nothing decodes, so only an exception
 * leaves the image null. The SaveToFile chain runs from a default external-storage folder, to
 * overwriting by default, to the overload that writes the JPEG.
 */
package com.torrotix.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.myLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpImageDownload {

    final String TAG = "HttpImageDownload";
    Context mContext;
    Bitmap image = null;

    /**
     * The download runs on the calling thread before the constructor returns.
     */
    public HttpImageDownload(Context context, String url) {
        mContext = context;
        image = getHttpImage(url.trim());
    }

    public Bitmap getBitmap() {
        return image;
    }

    public boolean SaveToFile(String filename) {
        String sdcard = Environment.getExternalStorageDirectory().toString();
        // The folder is the external storage root followed by the app's R.string.path and
        // "/adimage/".
        return SaveToFile(new File(sdcard + mContext.getResources().getString(R.string.path) + "/adimage/"), filename);
    }

    public boolean SaveToFile(File pathDirectory, String filename) {
        return SaveToFile(pathDirectory, filename, true);
    }

    public boolean SaveToFile(File pathDirectory, String filename, boolean isOverWrite) {
        // The result of mkdirs is not checked; the isDirectory test below catches both a failed
        // create and a path that is an existing file.
        if (!pathDirectory.exists()) {
            pathDirectory.mkdirs();
        }

        if (!pathDirectory.isDirectory()) {
            myLog.e(TAG, pathDirectory + " is not directory!");
            return false;
        }

        File file = new File(pathDirectory, filename);
        try {
            if (file.exists() && !isOverWrite) {
                myLog.e(TAG, file + " is exist!");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (image == null) {
            myLog.e(TAG, "is not set Bitmap image!..");
            return false;
        }

        boolean bRet = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The method returns what compress returns. An exception leaves the result false, and
            // close still runs when out is null because the Throwable catch swallows the error.
            bRet = image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Throwable e) {
            }
        }
        return bRet;
    }

    private Bitmap getHttpImage(String url) {
        InputStream inputStream = null;
        HttpURLConnection conn = null;

        Bitmap bm = null;

        int[] wh = Common.getDisplaySize(mContext, false);
        // The compound assignment truncates back to int, so 1080 × 0.95 = 1026.0 becomes 1026, and
        // 1920 becomes 1824.
        wh[0] *= 0.95;
        wh[1] *= 0.95;
        try {
            URL myFileUrl = new URL(url);
            myLog.d(TAG, "getHttpImage url("+url+")");
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            // For any other status, inputStream stays null, so decodeStream returns null and the
            // blank fallback is used.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
            }
            Bitmap temp = BitmapFactory.decodeStream(inputStream);
            if(temp != null) {
                // Only the height is compared, and scaling goes to exactly wh[0] by wh[1] without
                // keeping the aspect ratio: an 800×3000 image against a 1026×1824 limit becomes
                // 1026×1824.
                if(temp.getHeight() > wh[1]) {
                    bm = Bitmap.createScaledBitmap(temp, wh[0], wh[1], true);
                } else {
                    bm = temp;
                }
            } else {
                // Fall back to a blank screen-sized bitmap when nothing could be decoded
                bm = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Throwable e) {
            }
            try {
                conn.disconnect();
            } catch (Throwable e) {
            }
        }
        return bm;
    }
}
