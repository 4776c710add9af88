package com.hp.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class WDPrinterPickerTest {

    static WifiP2pDevice peer(String name, String mac, String type) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = mac;
        d.primaryDeviceType = type;
        return d;
    }

    @Test
    public void peersBroadcastListsPrintersOnlyAndPickReturnsIt() {
        Activity picker = Robolectric.buildActivity(ActivityPickWDPrinterPicker.class).setup().get();
        ListFragment fragment = (ListFragment) picker.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getListView();
        assertEquals(picker.getString(R.string.text__no_wifi_direct_printers_in_range),
                ((TextView) list.getEmptyView()).getText().toString());

        picker.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                        peer("Phone", "02:00:00:00:00:01", "10-0050F204-5"),
                        peer("Office printer", "02:00:00:00:00:02", "3-0050F204-1"))))));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        FuncManualPrinter picked = shadowOf(picker).getResultIntent()
                .getParcelableExtra("KEY__CURRENT_ADDED_PRINTER");
        assertEquals("Office printer", picked.currentNetwork);
        assertEquals("02:00:00:00:00:02", picked.address);
    }
}
