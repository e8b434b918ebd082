package com.beltetro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.beltetro.utils.Const;

/**
 * Hands each received SMS on to the app (OTPActivity reads the sign-up code from it) as a
 * MESSAGE_RECEIVED broadcast with its sender and text.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        for (SmsMessage message : messages) {
            if (message == null) {
                continue;
            }
            Intent i = new Intent(Const.INTENT_ACTION.MESSAGE_RECEIVED);
            i.putExtra(Const.INTENT_EXTRA.SENDER, message.getDisplayOriginatingAddress());
            i.putExtra(Const.INTENT_EXTRA.MESSAGE, message.getDisplayMessageBody());
            context.sendBroadcast(i);
        }
    }
}
