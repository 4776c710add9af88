package com.hp.android.printservice;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.hp.sdd.common.library.AbstractAsyncTask;
import com.hp.sdd.nerdcomm.devcom2.Device;
import com.hp.sdd.nerdcomm.devcom2.NetApps;
import com.hp.sdd.nerdcomm.devcom2.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.Semaphore;

/**
 * <code>
 * <pre>
 * CLASS:
 *  Discover one device using ledm logic.
 *
 * RESPONSIBILITIES:
 *  Uses the NERDCommData class to pull in some ledm info about a device.
 *
 *  MUST be run with an AsyncTask declaration something like this
 *  <AsyncTaskParams1, AsyncTaskParams2, AsyncTaskResult>
 *  new TaskGetLEDMInfo(context).execute(printer);
 *
 * COLABORATORS:
 * NERDCommData
 *  AbstractAsyncTask
 *
 * USAGE:
 *  See the "How to Execute" above.
 *
 * </pre>
 * </code>
 */
public class TaskGetLEDMInfo extends AbstractAsyncTask<FuncManualPrinter, Void, FuncManualPrinter> {
    public TaskGetLEDMInfo(Context context) {
        super(context);
    }

    /**
     * The ordinals serve as both the request IDs (message.what) and the bit indices in
     * pendingCommands. NUM_COMMANDS must stay last because its ordinal is the number of requests.
     */
    private enum NERDCommRequests {
        COMMAND_IS_SUPPORTED,
        COMMAND_PRODUCT_CONFIG,
        COMMAND_NETAPPS,
        NUM_COMMANDS
    }

    // single class to hold final info after device inquiry is complete.
    private static class NERDCommData {
        public ProductConfig.ProductInfo productInfo = null;
        /**
         * Defaults to false, so a request that fails or has the wrong type counts as not
         * supported.
         */
        public Boolean isSupported = false;
        public NetApps.Info netAppsInfo = null;
    }

    @Override
    protected FuncManualPrinter doInBackground(FuncManualPrinter... hostnameAddressArray) {
        FuncManualPrinter returnPrinter = null;
        FuncManualPrinter requestPrinter = null;

        if (hostnameAddressArray != null && hostnameAddressArray.length > 0) {
            requestPrinter = hostnameAddressArray[0];
        }
        if(requestPrinter != null) {
            final BitSet pendingCommands = new BitSet();
            final NERDCommData nerdCommData = new NERDCommData();
            final Semaphore loadSem = new Semaphore(0);
            // get all possible LEDM handlers...
            ArrayList<Class> disableList = new ArrayList<Class>();
            // The list starts with every LEDM handler, enabled or disabled by default. Removing
            // the two wanted handlers below leaves all the others disabled.
            disableList.addAll(Arrays.asList(Device.defaultEnabledLEDMHandlers));
            disableList.addAll(Arrays.asList(Device.defaultDisabledLEDMHandlers));
            // create the new list of enabled handlers adding in the items we actually want to run
            ArrayList<Class> enableList = new ArrayList<Class>();
            enableList.add(ProductConfig.class);
            enableList.add(NetApps.class);
            // remove the enabled items from the complete list, what remains is the disabled list
            for (Class c : enableList) {
                disableList.remove(c);
            }

            final Device device = new Device(mContext, enableList, disableList);
            // determine the requests required
            pendingCommands.set(0, NERDCommRequests.NUM_COMMANDS.ordinal());

            //  define a request callback helper
            final Device.RequestCallback rc = new Device.RequestCallback() {
                @Override
                public void requestResult(Device device, Message message) {
                    // arg1 of 0 marks a successful answer. Any other answer leaves its field at
                    // the default but still counts as answered below.
                    if (message != null && 0 == message.arg1) {
                        try {
                            if (message.what == NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal()) {
                                nerdCommData.isSupported = (Boolean) message.obj;
                            }
                            else if (message.what == NERDCommRequests.COMMAND_PRODUCT_CONFIG.ordinal()) {
                                nerdCommData.productInfo = (ProductConfig.ProductInfo) message.obj;
                            }
                            else if (message.what == NERDCommRequests.COMMAND_NETAPPS.ordinal()) {
                                nerdCommData.netAppsInfo = (NetApps.Info) message.obj;
                            }
                        }
                        catch(ClassCastException e) {
                            // unexpected result type, leave the field unset
                        }
                    }
                    if(message != null) {
                        // Every answer clears its bit, whether it succeeded or not. The semaphore
                        // is released once, when the third of the three answers arrives, in any
                        // order.
                        pendingCommands.clear(message.what);
                        if(pendingCommands.isEmpty()) {
                            loadSem.release();
                        }
                    }
                }
            };

            // send the actual commands here
            device.setHost(requestPrinter.address);
            // All three requests are sent before the wait. Their answers arrive through rc.
            Device.isDeviceSupported(device, NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal(), rc);
            ProductConfig.getProductInfo(device, NERDCommRequests.COMMAND_PRODUCT_CONFIG.ordinal(), rc);
            NetApps.getInfo(device, NERDCommRequests.COMMAND_NETAPPS.ordinal(), rc);
            try {
                // wait until all requests have answered
                loadSem.acquire();
            }
            catch(InterruptedException e) {
                // all done no real exception to be checked. we were trying to wait for everything anyhow.
            }
            // Closed only after every answer is in or the wait was interrupted.
            device.closeDevice();
            // A printer is returned only when it is supported and has both a non-empty Bonjour
            // domain name and a non-empty make and model. Otherwise the result is null.
            if(nerdCommData.isSupported && nerdCommData.netAppsInfo != null && !TextUtils.isEmpty(nerdCommData.netAppsInfo.bonjourDomainName) && nerdCommData.productInfo != null && !TextUtils.isEmpty(nerdCommData.productInfo.makeAndModel)) {
                // copy the request printer and fill in the discovered fields
                returnPrinter = new FuncManualPrinter(requestPrinter);
                returnPrinter.bonjourDomainName = nerdCommData.netAppsInfo.bonjourDomainName;
                returnPrinter.model = nerdCommData.productInfo.makeAndModel;
            }
        }
        return returnPrinter;
    }
}
