/*
 * Asks the registration server for the device's registration state on a background thread and
 * reports the outcome to a caller's Handler. run() builds the request URL and starts getResult,
 * whose doInBackground fetches the response body and whose onPostExecute passes it as message 0 to
 * a Handler created in run(). That Handler splits the '#'-separated reply, picks one of the
 * REGISTER_STARTUP_* codes and posts it, with a "bullets/max" string, to resultHandler. The
 * constructor that takes a regkey turns on check mode, which compares the reply with that key
 * instead of storing a new one, and can show a toast when less than three days remain.
 */
package com.torrotix.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RegisterStartup extends Thread{
    private final String TAG = "RegisterStartup";
    private String username;
    private Context context;
    CustomToast toast;
    private String regkey = null;

    /**
     * Preference name under which a successful registration stores the key returned by the server.
     */
    public static final String REGISTEME = "registed_lockey";
    /**
     * Result codes posted as Message.what to resultHandler: SUCCESS and FAIL come only from
     * register mode, while LEFTDAYS, EXPIREDAY and NOTCHECKED come only from check mode.
     */
    public static final int REGISTER_STARTUP_SUCCESS = 0;
    public static final int REGISTER_STARTUP_FAIL = 1;
    public static final int REGISTER_STARTUP_LEFTDAYS = 2;
    public static final int REGISTER_STARTUP_EXPIREDAY = 3;
    public static final int REGISTER_STARTUP_NOTCHECKED = 4;
    /**
     * True only through the regkey constructor; it decides both how the reply is judged and which
     * result codes can be sent.
     */
    private boolean isCheck = false;
    private String remainDay = null;
    private String remainBullet = null;

    /**
     * Receiver of the result code; when it is null the reply is still parsed, but no code is sent,
     * no key is stored and no toast appears.
     */
    Handler resultHandler = null;

    public RegisterStartup(Context context) {
        init(context, Common.getAccountEmailAddress(context));
    }

    public RegisterStartup(Context context, Handler h) {
        init(context, Common.getAccountEmailAddress(context));

        resultHandler = h;
    }
    public RegisterStartup(Context context, String username) {
        init(context, username);
    }
    /**
     * Check mode: the second field of the server's reply must equal this regkey for the check to
     * pass, and an empty regkey never passes.
     */
    public RegisterStartup(Context context, String regkey, Handler h) {
        init(context, Common.getAccountEmailAddress(context));

        this.regkey = regkey;
        resultHandler = h;
        isCheck = true;
    }

    private void init(Context context, String username)
    {
        myLog.i(TAG, "RegisterStartup init....");
        this.context = context;
        this.username = username;

        toast = new CustomToast(this.context);
    }

    @Override
    public void run() {
        myLog.d(TAG, " #### RegisterStartup ");
        // Without a Context neither the URL resource nor the preferences can be read, so nothing
        // is sent and no result code is posted.
        if(context==null) return;

        try {
            String urlStr = context.getResources().getString(R.string.serverRequestUrl);
            urlStr = Common.addRegisterParams(context, urlStr);

            // Building the URL here makes a malformed address throw into the catch below before
            // any task is started.
            URL url = new URL(urlStr);
            myLog.d(TAG, "URL:"+url);
            
            // getResult delivers the body as message 0, with null on a network error and an empty
            // string for a non-200 status; both count as failure below.
            getResult res = new getResult(context, urlStr, new Handler(){
                @Override
                public void handleMessage(Message msg){
                    if( msg.what == 0 ){
                        String str = (String) msg.obj;
                        String key = "";
                        String leftday = "", maxbullet = "";
                        String bulletIn = "";
                        boolean isSuccess = false;
                        myLog.d(TAG, "result ===>> "+str);
                        // the response holds at least five fields separated by '#'
                        if( !TextUtils.isEmpty(str) ){
                            String[] parts = str.split("#");
                            if( parts.length >= 5 ){
                                // Check mode needs SUCCESS in the first field and the second field
                                // equal to the supplied regkey; register mode needs only SUCCESS
                                // and keeps the second field as the new key.
                                if( isCheck ){
                                    if( parts[0].contains("SUCCESS") && parts[1].equals(regkey) && !TextUtils.isEmpty(regkey) ){
                                        isSuccess = true;
                                    }
                                }else{
                                    if( parts[0].contains("SUCCESS") ){
                                        isSuccess = true;
                                        key = parts[1];
                                    }
                                }

                                // Fields 2 to 4 keep only digits and minus signs, so a field like
                                // "12 days" becomes "12"; an empty field becomes "0".
                                if (!TextUtils.isEmpty(parts[2])) {
                                    leftday = parts[2].replaceAll("[^0-9\\-]", "");
                                } else {
                                    leftday = "0";
                                }
                                if (!TextUtils.isEmpty(parts[3])) {
                                    bulletIn = parts[3].replaceAll("[^0-9\\-]", "");
                                } else {
                                    bulletIn = "0";
                                }
                                if (!TextUtils.isEmpty(parts[4])) {
                                    maxbullet = parts[4].replaceAll("[^0-9\\-]", "");
                                } else {
                                    maxbullet = "0";
                                }
                            }else{
                                isSuccess = false;
                            }

                        }else{
                            isSuccess = false;
                        }
                        if( resultHandler != null ){
                            Message msg2 = new Message();
                            // Sent with every code as "bulletIn/maxbullet", e.g. "3/10"; when the
                            // reply had fewer than five fields both parts are empty and the text
                            // is just "/".
                            msg2.obj = String.format("%s/%s",bulletIn,maxbullet);
                            if( isSuccess ){
                                if( isCheck ){
                                    // In check mode the third field is read as seconds remaining:
                                    // any positive count means time is left, and zero or less
                                    // means expired.
                                    int sec = Integer.parseInt(leftday);
                                    if( sec > 0 )
                                        msg2.what = REGISTER_STARTUP_LEFTDAYS;
                                    else
                                        msg2.what = REGISTER_STARTUP_EXPIREDAY;
                                }else{
                                    msg2.what = REGISTER_STARTUP_SUCCESS;
                                    // Only a successful registration writes the key to
                                    // preferences.
                                    Common.saveSharedPreferences(REGISTEME, true, key, context);

                                    leftday = "0";
                                }
                            }else{
                                if( !isCheck )
                                    msg2.what = REGISTER_STARTUP_FAIL;
                                else
                                    msg2.what = REGISTER_STARTUP_NOTCHECKED;

                                leftday = "0";
                            }
                            myLog.d(TAG, "result ===>> msg2.what = "+msg2.what);
                            resultHandler.sendMessage(msg2);

                            // The warning applies only when under three days (259200 seconds)
                            // remain; parseInt runs only after the code is known to be LEFTDAYS.
                            if( msg2.what == REGISTER_STARTUP_LEFTDAYS
                                    && Integer.parseInt(leftday) < 86400*3 ){
                                int sec = Integer.parseInt(leftday);
                                // Whole days and the leftover whole hours: 200000 seconds gives
                                // day 2 and hour (200000 - 172800) / 3600 = 7, and because the
                                // seconds are positive and under three days, day is 0, 1 or 2
                                // here.
                                int day = (int) Math.round(sec/86400);
                                int hour = (sec-Math.round(sec/86400)*86400)/3600;

                                // The last value shown is kept under "leftdays": with a day or
                                // more left the toast appears only when the day count differs from
                                // it, and under a day only when the hour count differs, so each
                                // value is announced once.
                                String dStr = Common.getSharedPreferencesString("leftdays", context);
                                if( (TextUtils.isEmpty(dStr) || !dStr.equals(String.valueOf(day)) || day <= 0 )
                                        && (TextUtils.isEmpty(dStr) || !dStr.equals(String.valueOf(hour)) || day != 0) ){
                                    String txt = "";
                                    if( day > 0 )
                                        txt = String.format(context.getResources().getString(R.string.use_free_message_day), day);
                                    else
                                        txt = String.format(context.getResources().getString(R.string.use_free_message_hour), hour);
                                    toast.showToast(txt);

                                    if( day > 0 )
                                        Common.saveSharedPreferences("leftdays", true
                                                ,String.valueOf(day), context);
                                    else
                                        Common.saveSharedPreferences("leftdays", true
                                                ,String.valueOf(hour), context);
                                }

                            }
                        }
                    }
                }
            });

            // The task runs asynchronously, so run() returns before the reply is handled.
            res.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the body of strURL with a plain connection and hands it, or null, back to the
     * Handler given at construction.
     */
    @SuppressWarnings("hiding")
    private class getResult extends AsyncTask<String, String, String>{

        String strURL = null;
        Context ctx = null;
        Handler handler = null;

        public getResult(Context ctx, String strURL, Handler h){
            this.ctx = ctx;
            this.strURL = strURL;
            handler = h;
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuffer result = new StringBuffer();
            HttpURLConnection conn = null;
            BufferedReader br = null;
            InputStreamReader is = null;

            try{
                URL url = new URL(strURL);
                conn = (HttpURLConnection) url.openConnection();

                if( conn != null ){
                    // Three-second connect and read limits stop a slow server from holding the
                    // task; a timeout lands in the catch and yields null.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.setUseCaches(false);

                    // Any status other than 200 leaves the buffer empty, so an empty string is
                    // returned rather than null.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = new InputStreamReader(conn.getInputStream(), Common.ENCODING);
                        br = new BufferedReader(is);
                        String line = null;
                        while( (line = br.readLine()) != null){
                            // Each line gets a trailing newline, so the final '#'-separated field
                            // carries it until the digit filter in run() strips it from fields 2
                            // to 4.
                            result.append(line+"\n");
                        }
                    }

                }else{
                    return null;
                }
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }finally{
                if (br != null) try { br.close(); } catch (Throwable ignore) {}
                if (is != null) try { is.close(); } catch (Throwable ignore) {}
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Message 0 is the only code the Handler in run() acts on; result may be null here.
            if( handler != null ){
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }
    }
}
