/*
 * Shows the ways a printer can be added: over the network, over Wi-Fi Direct or by NFC. The Wi-Fi
 * Direct row appears only when the device reports the Wi-Fi Direct feature and the app's resource
 * flag enables it, and the NFC row only when NFCUtils reports NFC as enabled. A tap does not
 * navigate here; it reports RESULT_OK to the target fragment with EXTRA_INTENT holding the id of
 * the next step, a dialog id for the network option and fragment ids for the other two.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.printservice.nfc.FragmentAddNFCPrinter;
import com.hp.android.printservice.nfc.NFCUtils;
import com.hp.sdd.common.library.FnFragmentIDNamePair;

public class FragmentSelectConnectionMode extends Fragment implements FnFragmentIDNamePair.FragmentIDNameProvider {
    public final static FnFragmentIDNamePair mIDNamePair = new FnFragmentIDNamePair(
            R.id.fragment_id__select_connection_mode, FragmentSelectConnectionMode.class.getSimpleName());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.select_connection_mode, container, false);
        
        PackageManager packageManager = getActivity().getPackageManager();
        // A null package manager counts as no Wi-Fi Direct support, so the row stays hidden.
        boolean hasWifiDirectFeature = packageManager != null &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) &&
                getResources().getBoolean(R.bool.wifi_direct_support_enabled);

        rootView.findViewById(R.id.layout_direct_connection)
                .setVisibility(hasWifiDirectFeature ? View.VISIBLE : View.GONE);

        boolean shouldDisplayNFC = NFCUtils.isNFCEnabled(getActivity());

        rootView.findViewById(R.id.layout_nfc_connection).setVisibility(
                shouldDisplayNFC ? View.VISIBLE : View.GONE);

        // Listeners are set on all three rows even when one is hidden; a hidden row gets no taps.
        rootView.findViewById(R.id.layout_network_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network option passes a dialog id, while the other two pass fragment ids, so
                // the receiver must tell the two kinds apart.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra(Intent.EXTRA_INTENT, DialogAndroidPrint.DialogID.ADD_PRINTER.getDialogID()));
            }
        });

        rootView.findViewById(R.id.layout_direct_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                        new Intent().putExtra(Intent.EXTRA_INTENT, FragmentWDPrintersList.mIDNamePair.getID()));
            }
        });

        rootView.findViewById(R.id.layout_nfc_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                        new Intent().putExtra(Intent.EXTRA_INTENT, FragmentAddNFCPrinter.mIDNamePair.getID()));
            }
        });

        return rootView;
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
