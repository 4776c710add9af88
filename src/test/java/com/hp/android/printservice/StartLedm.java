/*
 * Starts an LedmServer and runs TaskGetLEDMInfo on a FuncManualPrinter, then prints the model and
 * bonjourDomainName it returns, or "not supported" when the result is null. It then builds a
 * Device with the default LEDM handlers aimed at the same host and sends two requests, product
 * status and then Wi-Fi networks. Both requests answer through one RequestCallback that queues
 * each Message, so each poll takes the reply to the request just made.
 */
package com.hp.android.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.hp.sdd.common.library.AbstractAsyncTask;
import com.hp.sdd.nerdcomm.devcom2.Device;
import com.hp.sdd.nerdcomm.devcom2.IoMgmt;
import com.hp.sdd.nerdcomm.devcom2.ProductStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.printer.LedmServer;

/** Start: looks up the stand-in printer over LEDM as the add-printer flow does, then asks it for its status and Wi-Fi networks. */
@RunWith(RobolectricTestRunner.class)
public class StartLedm {

    @Test
    public void run() throws Exception {
        String address = System.getProperty("standin.printer", "127.0.0.2");
        LedmServer.start(address);
        // The name is left empty; only the address matters to the lookup.
        FuncManualPrinter printer = new FuncManualPrinter("");
        printer.address = address;
        TaskGetLEDMInfo task = new TaskGetLEDMInfo(RuntimeEnvironment.getApplication());
        task.attach(new AbstractAsyncTask.AsyncTaskCompleteCallback<FuncManualPrinter>() {
            @Override
            public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> t, FuncManualPrinter found, boolean cancelled) {
                System.out.println("LEDM lookup of " + address + ": "
                        + (found == null ? "not supported" : "model " + found.model + ", Bonjour domain " + found.bonjourDomainName));
            }
        });
        // get blocks until the background work ends, or fails after 60 s; the completion callback
        // is delivered separately, when the main looper is idled on the next line.
        task.execute(printer).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // The queue hands replies from whatever thread Device answers on over to the test thread.
        final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
        Device.RequestCallback callback = new Device.RequestCallback() {
            @Override
            public void requestResult(Device device, Message msg) {
                replies.add(msg);
            }
        };
        ArrayList<Class> handlers = new ArrayList<Class>(Arrays.asList(Device.defaultEnabledLEDMHandlers));
        // The second handler list is empty, so only the default LEDM handlers are enabled.
        Device device = new Device(RuntimeEnvironment.getApplication(), handlers, new ArrayList<Class>());
        device.setHost(address);
        ProductStatus.getProductStatus(device, 1, callback);
        // The 1 passed above is the request id; if nothing arrives within 60 s, poll returns null
        // and reading .obj fails the test.
        ProductStatus.StatusInfo status = (ProductStatus.StatusInfo) replies.poll(60, TimeUnit.SECONDS).obj;
        for (Object alert : status.alertList) {
            // statusList.get(0) is read once per alert, so an empty alertList prints nothing here.
            System.out.println("status " + ProductStatus.getStatusCategory(status.statusList.get(0)) + ", alert" + ProductStatus.getAlertInfo(alert));
        }
        IoMgmt.getWifiNetworks(device, 2, callback);
        for (IoMgmt.WifiNetwork network : ((IoMgmt.WifiNetworks) replies.poll(60, TimeUnit.SECONDS).obj).mWifiNetworks) {
            System.out.println("Wi-Fi network " + network.ssidAscii + " channel " + network.channel);
        }
        // The device is closed only after both replies have been taken.
        device.closeDevice();
    }
}
