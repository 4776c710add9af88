package com.hp.android.printservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver to delay the app rating for later.
 */
public class ReceiverDelayRating extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both calls run on every broadcast: the timestamp is updated first, then the delay.
        FuncRateUsUtils.updateRateTimestamp(context);
        FuncRateUsUtils.delayAppRating(context);
    }
}
