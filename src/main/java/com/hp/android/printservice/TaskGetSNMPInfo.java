package com.hp.android.printservice;

import android.content.Context;
import android.text.TextUtils;

import com.hp.mobileprint.discoveryservice.parsers.DeviceIdParser;
import com.hp.mobileprint.discoveryservice.parsers.DeviceStatus;
import com.hp.sdd.common.library.AbstractAsyncTask;

import java.net.InetAddress;

/**
 * CLASS:
 *  Discover one device using SNMP logic.
 *
 * RESPONSIBILITIES:
 *  Uses DeviceStatus to pull in some snmp based info about a device.
 *
 *  MUST be run with an AsyncTask declaration something like this
 *  <AsyncTaskParams1, AsyncTaskParams2, AsyncTaskResult>
 *  new TaskGetSNMPInfo(context).execute(printer);
 *
 * COLABORATORS:
 *  DeviceStatus
 *  DeviceIdParser
 *  AbstractAsyncTask
 *
 * USAGE:
 *  See the "How to Execute" above.
 *
 */
public class TaskGetSNMPInfo extends AbstractAsyncTask<FuncManualPrinter, Void, FuncManualPrinter> {
    public TaskGetSNMPInfo(Context context) {
        super(context);
    }

    @Override
    protected FuncManualPrinter doInBackground(FuncManualPrinter... hostnameAddressArray) {
        FuncManualPrinter returnPrinter = null;
        FuncManualPrinter requestPrinter = null;

        if (hostnameAddressArray != null && hostnameAddressArray.length > 0) {
            requestPrinter = hostnameAddressArray[0];
        }
        if(requestPrinter != null) {
            // get the device using snmp, if possible.
            InetAddress addr = null;

            try {
                // A failed lookup leaves addr null. Exceptions here and from the status query
                // below are swallowed, and the task then returns null.
                addr = InetAddress.getByName(requestPrinter.address);
            }
            catch (Exception ignored) {
            }

            // hold the returned values if it was found.
            DeviceStatus deviceStatus = null;

            try {
                deviceStatus = DeviceStatus.get(addr, 5000);
            }
            catch (Exception ignored) {
            }

            if (deviceStatus != null) {
                DeviceIdParser dip = new DeviceIdParser();
                String model = dip.parseModel(deviceStatus.deviceId);

                // Both the parsed model and sysName must be non-empty. Otherwise the task returns
                // null.
                if(!TextUtils.isEmpty(model) && !TextUtils.isEmpty(deviceStatus.sysName)) {
                    // copy the request printer and fill in the discovered fields
                    returnPrinter = new FuncManualPrinter(requestPrinter);
                    returnPrinter.hostname = deviceStatus.sysName;
                    returnPrinter.model = model;
                }
            }
        }
        return returnPrinter;
    }
}
