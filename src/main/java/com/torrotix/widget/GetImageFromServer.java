/*
 * Downloads one image in the background at a requested or screen width, optionally saves it to a
 * named file, and hands it either to an ImageView or to a Handler. The two constructors pick the
 * delivery target: the ImageView constructor leaves the handler null, and the Handler constructor
 * leaves the view null. onPreExecute builds the BitmapDownloadSave helper on the UI thread.
 * doInBackground fetches the image with that helper, so the helper must exist before it runs.
 * onPostExecute then saves and delivers the result.
 */
package com.torrotix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torrotix.Common;

public class GetImageFromServer extends AsyncTask<String, String, Bitmap> {
    final static String TAG = "GetImageFromServer";
    ImageView view = null;
    String url;
    String fileName;
    Context mContext;
    BitmapDownloadSave bitmapDownloadSave;
    Handler handler;

    public GetImageFromServer(Context context, String url, String fileName, Handler handler) {
        this.mContext = context;
        this.url = url;
        this.fileName = fileName;
        this.handler = handler;
    }

    public GetImageFromServer(Context context, String url, String fileName, ImageView view) {
        this.mContext = context;
        this.url = url;
        this.fileName = fileName;
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        this.bitmapDownloadSave = new BitmapDownloadSave(mContext);
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... strings) {

        // Width defaults to the first value from Common.getDisplaySize. A numeric first argument
        // such as "480" replaces it, while a missing or non-numeric one keeps the display width.
        int[] result = Common.getDisplaySize(mContext, true);
        int width = result[0];
        if (strings.length > 0) {
            if (Common.isNumeric(strings[0])) {
                width = Integer.parseInt(strings[0]);
            }
        }

        return this.bitmapDownloadSave.getHttpImage(this.url, width);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        String fullPath = "";
        // fullPath stays empty when no file name was given, so the handler then receives "" under
        // fullpath. SaveToFile is called whenever a name exists, even if result is null.
        if (!TextUtils.isEmpty(this.fileName)) {
            fullPath = this.bitmapDownloadSave.SaveToFile(result, this.fileName);
        }
        // The view takes precedence: when set, it receives the bitmap even if it is null, and no
        // message is sent. Otherwise a what 0 message carries the JPEG bytes and the saved path,
        // and what 1 reports a null download.
        if (this.view != null) {
            this.view.setImageBitmap(result);
        } else {
            if (result != null) {
                if (this.handler != null) {
                    // 建立Bundle物件
                    Bundle bunde = new Bundle();
                    bunde.putByteArray("result", Common.bitmapToByteArray(result, Bitmap.CompressFormat.JPEG));
                    bunde.putString("fullpath", fullPath);

                    Message msg = new Message();
                    msg.what = 0;
                    msg.setData(bunde);

                    // 傳送訊息到Handler
                    this.handler.sendMessage(msg);

                }
            } else {
                if (this.handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    this.handler.sendMessage(msg);
                }
            }
        }
        super.onPostExecute(result);
    }
}
