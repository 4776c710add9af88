/*
 * Turns a low-supplies event into a supplies notification request. The printer name and address
 * are read from the event bundle; a null bundle counts as empty. Those that are non-empty are
 * passed to GetSuppliesData as EXTRA_TITLE and EXTRA_SUBJECT, and the method returns null rather
 * than an intent.
 */
package com.hp.android.printservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.hp.mobileprint.common.LowSuppliesHandlerBase;
import com.hp.sure.supply.lib.GetSuppliesData;

public class FuncLowSuppliesHandler extends LowSuppliesHandlerBase {

    public FuncLowSuppliesHandler(Context context) {
        super(context);
    }

    @Override
    public Intent getHandlingIntent(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        GetSuppliesData getSuppliesData = new GetSuppliesData(mContext);
        Bundle params = new Bundle();

        String printerName = bundle.getString("printer-name");
        String printerAddress = bundle.getString("printer-address");

        if (!TextUtils.isEmpty(printerName)) {
            params.putString(Intent.EXTRA_TITLE, printerName);
        }
        if (!TextUtils.isEmpty(printerAddress)) {
            params.putString(Intent.EXTRA_SUBJECT, printerAddress);
        }

        // The notification is requested here and no intent is built, so callers always get null
        // back.
        getSuppliesData.getHandlingNotification(params);
        return null;
    }

}
