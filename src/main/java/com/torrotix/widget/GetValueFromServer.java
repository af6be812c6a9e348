/*
 * Fetches a text response from a path on the configured server domain off the UI thread and passes
 * it back through a Handler. onPreExecute may show a blocking progress dialog. doInBackground
 * builds the URL, opens an HTTP or HTTPS connection with 3-second timeouts and reads the whole
 * body. onPostExecute dismisses the dialog and posts the body in a Message. The dialog appears
 * only when the task was built from an Activity, and any failure reaches the handler as an empty
 * string rather than as an exception.
 */
package com.torrotix.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrotix.R;
import com.torrotix.network.SecureNetworkUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class GetValueFromServer  extends AsyncTask<String, String, String> {
    final String TAG = "GetValueFromServer";
    private ProgressDialog mProgressDialog;
    double newVersion = 0;
    boolean bUpdateState = false;
    Context mContext;
    Activity act;
    /**
     * When true, args[0] is appended to the domain as it is; when false, SecureNetworkUtil builds
     * the URL from args[0] and args[1].
     */
    boolean isNormalUrl = false;
    Handler mHandler;

    /**
     * Keeps the Activity so onPreExecute can show the dialog on its UI thread; isNormalUrl stays
     * false here, so execute needs two arguments.
     */
    public GetValueFromServer(Activity act, Handler h) {
        this.act = act;
        this.mContext = act;
        this.mHandler = h;
    }

    /**
     * Leaves act null, so no progress dialog is shown for this task.
     */
    public GetValueFromServer(Context c, boolean bNormal, Handler h) {
        this.act = null;
        this.mContext = c;
        this.mHandler = h;
        this.isNormalUrl = bNormal;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        if (act == null) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setMessage(mContext.getResources().getString(R.string.server_loading_message));
                    // The dialog is not cancelable, so the user cannot close it before
                    // onPostExecute dismisses it.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected String doInBackground(String... args) {
        String uri = "";
        // Stays empty unless the whole body is read, so every failure path returns an empty
        // string.
        String sReturn = "";
        HttpsURLConnection conn = null;
        HttpURLConnection httpURLConnection = null;
        BufferedInputStream in = null;
        InputStream is = null;

        try {
            if (isNormalUrl) {
                uri = mContext.getResources().getString(R.string.url_domain) + args[0];
            } else {
                // Reads args[1], so this branch needs at least two arguments passed to execute.
                uri = SecureNetworkUtil.getURLwithParams(mContext, mContext.getResources().getString(R.string.url_domain) + args[0], 0, args[1], "");
            }

            myLog.d(TAG, "-- GetValueFromServer - url : " + uri);

            URL url;
            url = new URL(uri);

            if (uri.startsWith("https://")) {
                SSLContext sc = null;
                sc = SSLContext.getInstance("TLS");
                // default trust managers: certificates are validated against the system CAs
                sc.init(null, null, null);
                SSLSocketFactory ssf = sc.getSocketFactory();
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // the certificate must match the configured site, whatever host was dialled
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(mContext.getResources().getString(R.string.url_site), session);
                    }
                };
                //--- Http Connection
                conn = (HttpsURLConnection) url.openConnection();
                conn.setHostnameVerifier(hv);
                conn.setSSLSocketFactory(ssf);
                // Connect and read are each limited to 3000 ms; a slow server ends in
                // SocketTimeoutException and an empty result.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.connect();

                is = conn.getInputStream();
                //--- end
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                //--- Http Connection
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setReadTimeout(3000);
                httpURLConnection.connect();
                //--- end

                is = httpURLConnection.getInputStream();
            }

            in = new BufferedInputStream(is);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer jsonString = new StringBuffer("");
            int i = 0;
            // The body is read as UTF-8, one char at a time.
            while ((i = reader.read()) != -1) {
                // reader.read returns one UTF-16 code unit, so a character outside the BMP arrives
                // as two surrogates that are appended in turn and rejoin in the buffer.
                jsonString.append(String.valueOf(Character.toChars(i)));
            }

            sReturn = new String(jsonString);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both connections are released whether the read succeeded or threw, and errors while
            // closing are ignored.
            if (conn != null)
                try {
                    conn.disconnect();
                } catch (Throwable e) {
                }

            if (httpURLConnection != null)
                try {
                    httpURLConnection.disconnect();
                } catch (Throwable e) {
                }

            try {
                in.close();
            } catch (Throwable t2) {
            }
        }
        return sReturn;
    }

    protected void onPostExecute(String jsonString) {
        super.onPostExecute(jsonString);

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        Bundle b = new Bundle();
        b.putString("value", jsonString);

        Message m = new Message();
        // The handler receives what 0 for success and failure alike; callers tell them apart by an
        // empty value.
        m.what = 0;
        m.setData(b);

        mHandler.sendMessage(m);
    }

    /**
     * Returns 0.0 for text that is not a decimal number. A null argument throws
     * NullPointerException, which the second catch also turns into 0.0.
     */
    private Double paerseVersion(String verStr) {
        Double d = 0.0d;
        try {
            d = Double.parseDouble(verStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return d;
    }
}
