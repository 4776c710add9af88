/*
 * Lists nearby Wi-Fi Direct peers that look like printers, and when one is picked, returns it as a
 * FuncManualPrinter holding its name and MAC address through the activity result, then finishes
 * the activity. The P2P manager and channel are set up in onCreate. While resumed, peer discovery
 * runs and a receiver rebuilds the list on each peers-changed broadcast. Once the channel cannot
 * be made, the manager field stays null, and both onResume and onPause then skip discovery and the
 * receiver, so registering and unregistering stay paired.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.sdd.common.library.FnFragmentIDNamePair;

import java.util.Collection;

public class FragmentWDPrintersList extends ListFragment implements FnFragmentIDNamePair.FragmentIDNameProvider {
    public final static FnFragmentIDNamePair mIDNamePair = new FnFragmentIDNamePair(
            R.id.fragment_id__select_wd_printer, FragmentWDPrintersList.class.getSimpleName());


    private ArrayAdapter<WifiP2pDevice> mWifiDirectPrintersAdapter;
    private WifiP2pManager.Channel mChannel;
    private WifiP2pManager mWifiP2pManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity context = getActivity();
        if (context != null) {
            mWifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            // initialize is given the main looper, so channel callbacks run on the UI thread.
            mChannel = mWifiP2pManager != null ? mWifiP2pManager.initialize(context, context.getMainLooper(), null) : null;
            if (mChannel == null) {
                // Nulling the manager is what onResume and onPause test, so a manager without a
                // channel is never used.
                mWifiP2pManager = null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Activity context = getActivity();
        if (context != null) {
            // Resource id 0 is never inflated by the adapter itself, because getView is overridden
            // to inflate simple_list_item_1 and reuse convertView.
            mWifiDirectPrintersAdapter = new ArrayAdapter<WifiP2pDevice>(context, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    WifiP2pDevice device = getItem(position);
                    if (view == null) {
                        LayoutInflater inflater =
                                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    }
                    if (view != null) {
                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        textView.setText(device.deviceName);
                    }
                    return view;
                }
            };

            setEmptyText(getString(R.string.text__no_wifi_direct_printers_in_range));
            setListAdapter(mWifiDirectPrintersAdapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Activity context = getActivity();
        if (context != null) {
            final WifiP2pDevice device = mWifiDirectPrintersAdapter.getItem(position);
            FuncManualPrinter printerToAdd = new FuncManualPrinter(device.deviceName);
            // The name is passed to the constructor and deviceAddress is the peer's P2P MAC
            // address; the activity then finishes with this printer as its result.
            printerToAdd.address = device.deviceAddress;
            context.setResult(Activity.RESULT_OK,
                    new Intent().putExtra(FragmentAddedPrintersList.BUNDLE_KEY__ADDED_PRINTER, printerToAdd));
            context.finish();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // ArrayAdapter turns notify-on-change back on inside notifyDataSetChanged, so it
                // is switched off again on every broadcast; this keeps clear and each add from
                // redrawing the list, leaving one refresh at the end.
                mWifiDirectPrintersAdapter.setNotifyOnChange(false);
                mWifiDirectPrintersAdapter.clear();

                final WifiP2pDeviceList wifiP2pDeviceList =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                if (wifiP2pDeviceList != null) {
                    final Collection<WifiP2pDevice> devicesList = wifiP2pDeviceList.getDeviceList();
                    for (WifiP2pDevice device : devicesList) {
                        // add the named device
                        if (device.primaryDeviceType != null && ServiceAndroidPrint.WIFI_DIRECT_TYPE_PATTERN_FILTER
                                .matcher(device.primaryDeviceType).find() &&
                                    !TextUtils.isEmpty(device.deviceName)) {
                            mWifiDirectPrintersAdapter.add(device);
                        }
                    }
                }

                mWifiDirectPrintersAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        Activity context = getActivity();
        if (context != null && mWifiP2pManager != null) {
            // let's initiate a Peers Discovery
            mWifiP2pManager.discoverPeers(mChannel, null);
            context.registerReceiver(mReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity context = getActivity();
        if (context != null && mWifiP2pManager != null) {
            // Runs under the same condition as the registration in onResume, so the receiver is
            // unregistered only if it was registered.
            context.unregisterReceiver(mReceiver);
            mWifiP2pManager.stopPeerDiscovery(mChannel, null);
        }
    }

    @Override
    public FnFragmentIDNamePair getFragmentIDNamePair() {
        return mIDNamePair;
    }

    @Override
    public int getFragmentID() {
        return mIDNamePair.getID();
    }

    @Override
    public String getFragmentName() {
        return mIDNamePair.getName();
    }

}
