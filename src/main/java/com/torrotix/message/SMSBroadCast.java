/*
 * Receives incoming SMS broadcasts and forwards a message to a Handler only when it comes from one
 * expected sender number and its body passes pmatch. SendSMS creates and registers it after a send
 * succeeds, passing in the number to wait for and its own Handler. The forwarded Message has what
 * set to SendSMS.SMS_RECEIVED_ACTION and carries a Bundle with message, number and date strings.
 */
package com.torrotix.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.torrotix.R;
import com.torrotix.widget.myLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class SMSBroadCast extends BroadcastReceiver {

    final String TAG = "SMSBroadCast";

    Context mContext = null;
    String senderNumber = null;
    Handler msgHandler = null;

    public SMSBroadCast(Context context, String sendnum, Handler msghandler) {
        mContext = context;
        senderNumber = sendnum;
        msgHandler = msghandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        myLog.d(TAG, "action = " + action);
        // Other actions are logged and ignored; the filter registered by SendSMS asks only for
        // this one.
        if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            Bundle bundle = intent.getExtras();
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[pdusObj.length];
            for (int i = 0; i < pdusObj.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
            }
            // Only the first PDU is read, so the timestamp, sender and body all come from
            // messages[0]; a body split over several PDUs is reduced to its first part.
            Date curDate = new Date(messages[0].getTimestampMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
            String receiveDate = sdf.format(curDate);
            String sender = messages[0].getOriginatingAddress();
            String contents = messages[0].getMessageBody().toString();

            if(!TextUtils.isEmpty(sender) && !TextUtils.isEmpty(contents)) {
                // The originating address must equal senderNumber character for character, so the
                // same number written in another format does not match.
                if(sender.equals(senderNumber)) {
                    if(pmatch(contents)) {
                        if(msgHandler != null) {
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("message", contents);
                            bundle2.putString("number", sender);
                            bundle2.putString("date", receiveDate);

                            Message smsGetterMsg = new Message();
                            smsGetterMsg.what = SendSMS.SMS_RECEIVED_ACTION;
                            smsGetterMsg.setData(bundle2);
                            msgHandler.sendMessage(smsGetterMsg);
                        }
                    }
                }
            }
        }
    }

    // Matches messages that mention the app name followed somewhere by a 6-digit code, over lines too
    private boolean pmatch(String contents) {
        // DOTALL lets .* span line breaks, and because the surrounding .* absorb extra characters,
        // any run of six digits after the app name matches: "1234567" passes while "12345" does
        // not.
        Pattern p = Pattern.compile(".*"+mContext.getResources().getString(R.string.app_name)+".*([0-9]{6}).*", Pattern.DOTALL);
        return p.matcher(contents).matches();
    }
}
