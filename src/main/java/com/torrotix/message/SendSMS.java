/*
 * Sends one text SMS, reports its sent and delivered results to a Handler, and then waits for a
 * reply through SMSBroadCast. sendSMS registers two one-shot receivers for the custom
 * "SMS_SENT_ACTION" and "SMS_DELIVERED_ACTION" broadcasts that its PendingIntents fire. Each of
 * these receivers unregisters itself and posts a Message with what 0 or 1 and a Bundle holding
 * resultcode and message. Only a successful sent result starts the SMSBroadCast listener, which
 * later posts what 2. cancelReceiveBroadcastSMS unregisters whichever receivers are still held.
 */
package com.torrotix.message;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;

import com.torrotix.R;
import com.torrotix.widget.myLog;

public class SendSMS {

    final String TAG = "SendSMS";

    Context mContext = null;

    Handler msgHandler = null;

    SMSBroadCast smsReceiver = null;

    public SendSMS(Context context, Handler handler){
        mContext = context;
        msgHandler = handler;
    }

    /**
     * These are the Handler what codes, shared with SMSBroadCast; being package-private, they are
     * visible only to classes in this package.
     */
    static final int SMS_SENT_ACTION = 0;
    static final int SMS_DELIVERED_ACTION = 1;
    static final int SMS_RECEIVED_ACTION = 2;

    /**
     * smsNumber is the destination, while senderNumber is the address whose incoming reply
     * SMSBroadCast will accept.
     */
    public void sendSMS(String smsNumber, final String senderNumber, String smsText) {
        // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so a later send reuses
        // the same pending broadcasts instead of creating new ones.
        PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("SMS_DELIVERED_ACTION"),PendingIntent.FLAG_UPDATE_CURRENT);

        srReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = new Bundle();
                String message = "";

                // Result codes not listed here leave message empty, but the result is still
                // posted.
                switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Dropping the previous SMSBroadCast keeps a single incoming-SMS listener, so
                    // a second send does not produce duplicate SMS_RECEIVED_ACTION messages.
                    if (smsReceiver != null) mContext.unregisterReceiver(smsReceiver);
                    smsReceiver = new SMSBroadCast(mContext, senderNumber, msgHandler);
                    mContext.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                    myLog.d(TAG, "registerReceiver: SMS Getter");
                    message = mContext.getResources().getString(R.string.send_sms_success_message);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    message = mContext.getResources().getString( R.string.send_sms_fail_message);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    message = mContext.getResources().getString( R.string.send_sms_off_radio_message);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    message = mContext.getResources().getString(R.string.send_sms_null_pdu_message);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    message = mContext.getResources().getString( R.string.send_sms_no_service_message);
                    break;
                }

                // Unregistering here makes the receiver one-shot. The field is cleared so that
                // cancelReceiveBroadcastSMS does not unregister it again, which would throw
                // IllegalArgumentException.
                mContext.unregisterReceiver(srReceiver);
                srReceiver = null;

                bundle.putInt("resultcode", getResultCode());
                bundle.putString("message", message);

                Message smsGetterMsg = new Message();
                smsGetterMsg.what = SMS_SENT_ACTION;
                smsGetterMsg.setData(bundle);
                msgHandler.sendMessage(smsGetterMsg);
            }
        };

        reReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = new Bundle();

                myLog.d(TAG, "SMS Delivery: "+getResultCode());
                // The delivery callback only logs success; unlike the sent callback, it registers
                // nothing.
                if (getResultCode() == Activity.RESULT_OK) {
                    myLog.d(TAG, "registerReceiver: SMS Getter2");
                }
                mContext.unregisterReceiver(reReceiver);
                reReceiver = null;

                bundle.putInt("resultcode", getResultCode());
                bundle.putString("message", "");

                Message deliveryReportMsg = new Message();
                deliveryReportMsg.what = SMS_DELIVERED_ACTION;
                deliveryReportMsg.setData(bundle);
                msgHandler.sendMessage(deliveryReportMsg);
            }
        };

        // Receivers are registered before sendTextMessage so that the sent and delivered
        // broadcasts cannot arrive with nobody listening.
        mContext.registerReceiver(srReceiver, new IntentFilter("SMS_SENT_ACTION"));
        mContext.registerReceiver(reReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

        SmsManager smsManager = SmsManager.getDefault();
        // A null service-center address makes SmsManager use the default one.
        smsManager.sendTextMessage(smsNumber, null, smsText, sentIntent, deliveredIntent);
    }

    BroadcastReceiver srReceiver = null;
    BroadcastReceiver reReceiver = null;

    public void cancelReceiveBroadcastSMS(){
        if(srReceiver != null) mContext.unregisterReceiver(srReceiver);
        if(reReceiver != null) mContext.unregisterReceiver(reReceiver);
        if(smsReceiver != null) {
            mContext.unregisterReceiver(smsReceiver);
            smsReceiver = null;
            myLog.d(TAG, "unregisterReceiver : SMS Getter");
        }

    }
}
