/*
 * Fetches a JSON document over HTTP or HTTPS in the background while a non-cancelable progress
 * dialog is shown, then flattens it into string arrays sent to a Handler. Each array holds the
 * values of the field names passed to the constructor, in that order, read from one element of the
 * "List" array. doInBackground returns the body text, or an empty string on a non-200 status or an
 * exception. onPostExecute dismisses the dialog and sends a what 0 message only when that text is
 * non-empty, so failures produce no message.
 */
package com.torrotix.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.net.Uri;
import android.text.TextUtils;

import com.torrotix.R;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJSONValueFromServer extends AsyncTask<String, String, String> {
    final String TAG = GetJSONValueFromServer.class.getSimpleName();
    double newVersion = 0;
    boolean bUpdateState = false;
    Activity act;
    CustomToast toast;
    Context mContext;
    Handler mHandler;
    private ProgressDialog mProgressDialog;
    /**
     * These are the field names read from each List element. Their order fixes the order of values
     * in every array sent to the handler.
     */
    String[] jsonName;

    public GetJSONValueFromServer(Activity act, String[] json, Handler handler) {
        this.act = act;
        this.mContext = act;
        this.jsonName = json;
        this.mHandler = handler;
        this.toast = new CustomToast(this.mContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        /* 建立Progress Dialog物件 */
        this.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setMessage(mContext.getResources().getString(R.string.server_loading_message));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        myLog.d(TAG, "GetJSONValueFromServer!");
    }

    @Override
    protected String doInBackground(String... params) {
        // fetch the JSON text from the server
        String m2mResult = "";
        HttpsURLConnection urlConnection = null;
        BufferedInputStream iStream = null;

        try {
            URL url;
            // A first parameter starting with "http" is used as a full URL, and anything else,
            // such as "api/list", is appended to the url_domain string resource. params must hold
            // at least one element.
            if (!TextUtils.isEmpty(params[0]) && params[0].startsWith("http")){
                url = new URL(params[0]);
            }else {
                url = new URL(mContext.getResources().getString(R.string.url_domain) + params[0]);
            }

            myLog.d(TAG, "-- GetJSONValueFromServer url:" + url.toString());
            // https connection
            if (url.toString().startsWith("https://")) {
                // Use the platform's default trusted certificates
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                // Passing null key managers, trust managers and random source makes the context
                // use the platform defaults.
                sslcontext.init(null, null, null);

                // Check the certificate against the requested host name; the configured
                // domain host is checked against the configured site host name
                HostnameVerifier hostnameVerifier =
                        new HostnameVerifier() {
                            public boolean verify(String s, SSLSession sslsession) {
                                // When the connection's host equals the host parsed from
                                // url_domain, the certificate is checked against the url_site
                                // string instead; any other host is checked as given. In both
                                // cases the decision comes from the default hostname verifier.
                                String domainHost = Uri.parse(mContext.getResources().getString(R.string.url_domain)).getHost();
                                String expectedHost = s;
                                if (s != null && s.equalsIgnoreCase(domainHost)) {
                                    expectedHost = mContext.getResources().getString(R.string.url_site);
                                }
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(expectedHost, sslsession);
                            }
                        };
                SSLSocketFactory sslSocketFactory = sslcontext.getSocketFactory();

                // setup url
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setHostnameVerifier(hostnameVerifier);
                urlConnection.setSSLSocketFactory(sslSocketFactory);
                // Both timeouts are 3000 ms and are set only in the HTTPS branch. A timeout
                // surfaces as SocketTimeoutException, and the method then returns the still-empty
                // m2mResult.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);

                // start connection
                urlConnection.connect();

                int status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK){
                    // Read data
                    iStream = new BufferedInputStream(urlConnection.getInputStream());
                    InputStreamReader reader = new InputStreamReader(iStream, "UTF-8");
                    StringBuffer sBuffer = new StringBuffer("");
                    int dataTmp;
                    // This reads one decoded char at a time. Character.toChars wraps each char in
                    // a one-element array, so the buffer rebuilds the UTF-8 body char by char.
                    while ((dataTmp = reader.read()) != -1) {
                        sBuffer.append(String.valueOf(Character.toChars(dataTmp)));
                    }
                    m2mResult = new String(sBuffer);
                }else {
                    String msg = urlConnection.getResponseMessage();
                    // The server's status message is shown as a toast and an empty string is
                    // returned, which onPostExecute treats as no result.
                    this.toast.showToast(msg);
                    return "";
                }
            }else {
                // http connection
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                //optional default is GET
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // server connect success
                    //incoming data
                    iStream = new BufferedInputStream(httpConnection.getInputStream());
                    //read data
                    InputStreamReader reader = new InputStreamReader(iStream, "UTF-8");
                    StringBuffer sBuffer = new StringBuffer("");
                    int dataTmp;

                    while ((dataTmp = reader.read()) != -1) {
                        sBuffer.append(String.valueOf(Character.toChars(dataTmp)));
                    }
                    m2mResult = new String(sBuffer);
                } else {
                    String msg = httpConnection.getResponseMessage();
                    this.toast.showToast(msg);
                    return "";
                }
            }
        } catch (SocketTimeoutException sTimeout) {
            // Both catch blocks only log. Since m2mResult is assigned only after the whole body
            // has been read, the caller sees the same empty result as for an error status.
            myLog.e(TAG, sTimeout.toString());
        } catch (Exception e) {
            myLog.e(TAG, e.toString());
        } finally {

            //close connection
            if (urlConnection != null) {
                // Cleanup errors are swallowed so they cannot replace the value being returned.
                try {
                    urlConnection.disconnect();
                } catch (Throwable local) {
                }
            }
            // close inputstream
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Throwable localThrowable) {
                }
            }
        }

        return m2mResult;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Close dialog
        if (this.mProgressDialog != null) {
            this.mProgressDialog.dismiss();
        }

        if (!TextUtils.isEmpty(s)) {
            // decodeJSON data
            ArrayList<String[]> jsonData = this.decodeJSONData(s);
            // 建立Bundle物件
            Bundle bunde = new Bundle();
            // The bundle holds "size" plus one string array per row, keyed by its index as text.
            // For example, two rows go under "0" and "1" with size 2. An empty decoded list still
            // sends a message, with size 0.
            bunde.putInt("size", jsonData.size());
            for (int i = 0; i < jsonData.size(); i++) {
                String[] val = jsonData.get(i);
                bunde.putStringArray(String.format("%d", i), val);
            }
            Message msg = new Message();
            msg.what = 0;
            msg.setData(bunde);

            // Send message to handler
            this.mHandler.sendMessage(msg);
        }
    }

    // Reads the "List" array; falls back to the "Result" object (ret, mesg).
    private ArrayList<String[]> decodeJSONData(String ret) {
        ArrayList<String[]> res = new ArrayList<>();
        try {
            JSONObject jsonObjective = new JSONObject(ret);
            JSONArray jsonArray = jsonObjective.getJSONArray("List");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject result = jsonArray.getJSONObject(i);
                String[] data = new String[this.jsonName.length];
                int count = 0;
                for (String name : this.jsonName) {
                    data[count] = result.getString(name);
                    count++;
                }
                res.add(data);
            }
        } catch (JSONException jsone) {
            // Rows added to res before the JSONException stay there, and this fallback then tries
            // to append one more row built from the Result object.
            myLog.d(TAG, "JSON data structure is Result!");
            try {
                JSONObject jsonObjective = new JSONObject(ret);
                JSONObject result = jsonObjective.getJSONObject("Result");

                // The array is sized to jsonName, but only its first two slots are filled, with
                // ret and mesg. Any further slots stay null.
                String[] data = new String[this.jsonName.length];
                data[0] = result.getString("ret");
                data[1] = result.getString("mesg");
                res.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // When neither structure parses, res holds only the rows completed before the failure,
        // often none.
        return res;
    }
}
