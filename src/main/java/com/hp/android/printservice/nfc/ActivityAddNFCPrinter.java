/*
 * Lets the user add a printer by tapping an NFC tag, returning what the tag describes to the
 * caller as FuncManualPrinter extras. onResume and onPause turn NFC foreground dispatch on and off
 * through NFCUtils, so tags arrive in onNewIntent. A usable tag finishes with RESULT_OK; any other
 * shows a printer-not-supported dialog and stays open.
 */
package com.hp.android.printservice.nfc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.hp.android.printservice.DialogAndroidPrint;
import com.hp.android.printservice.FuncManualPrinter;
import com.hp.android.printservice.R;
import com.hp.android.printservice.nfc.parser.NFCParser;

public class ActivityAddNFCPrinter extends Activity {
	public static final String EXTRA_NETWORK_INFO = "EXTRA_NETWORK_INFO";
    public static final String EXTRA_WIFI_DIRECT_INFO = "EXTRA_WIFI_DIRECT_INFO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that any finish without a usable tag, including the NFC-off path below,
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		
		if (!NFCUtils.isNFCEnabled(this)) {
			finish();
		} else if (savedInstanceState == null) {
			final FragmentAddNFCPrinter fragment = new FragmentAddNFCPrinter();
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment, fragment.getFragmentName()).commit();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the disable in onPause, so tags reach this activity only while it is
		// resumed.
		NFCUtils.enableForegroundDispatch(this);
	}
	@Override
	protected void onNewIntent(Intent intent) {	
		if (intent != null && TextUtils.equals(intent.getAction(), NfcAdapter.ACTION_TECH_DISCOVERED)) {
			Intent resultIntent = null;
			
			NFCParser nfcParser = new NFCParser(intent.getExtras());
			if (nfcParser.isValid()) {
				Pair<String, String> deviceInfo = nfcParser.getDeviceInfo();
				String[] supportNFCNames = getResources().getStringArray(R.array.supported_nfc_vendor_names);
				
				boolean isDeviceSupported = false;
				
				if (deviceInfo != null) {
					for (String name : supportNFCNames) {
						// The vendor match ignores case, so a name differing only in letter case
						// still counts.
						if (!TextUtils.isEmpty(deviceInfo.first) && name.equalsIgnoreCase(deviceInfo.first)) {
							isDeviceSupported = true;
							break;
						}
					}
				} else if (nfcParser.isOlderHPNFCTag()) {
					// Older tags carry no device info, so they are taken as the first listed
					// vendor with a fallback display name.
					deviceInfo = Pair.create(supportNFCNames[0], getString(R.string.fallback__nfc_printer_name)); 
					isDeviceSupported = true;
				}
				
				String hostname = nfcParser.getHostname();
				String ipAddress = nfcParser.getDeviceIPAddress();
				
				Pair<String, String> wiFiDirectResults = nfcParser.getWiFiDirectInfo();
				
				// Hostname and address count only together; either one alone, with no Wi-Fi Direct
				// info, gives no result.
				if (isDeviceSupported && ((!TextUtils.isEmpty(hostname) && !TextUtils.isEmpty(ipAddress)) || wiFiDirectResults != null)) {
					resultIntent = new Intent();
					
					if (!TextUtils.isEmpty(hostname) && !TextUtils.isEmpty(ipAddress)) {
						final FuncManualPrinter info = new FuncManualPrinter("");
						info.hostname = hostname;
						info.address = ipAddress;
						// deviceInfo is non-null here, because isDeviceSupported only becomes true
						// once it has a value.
						info.model = deviceInfo.second;
						info.userName = deviceInfo.second;
						info.isSupported = true;
						resultIntent.putExtra(EXTRA_NETWORK_INFO, info);
					}
					
					if (wiFiDirectResults != null) {
						// The pair's first value goes to the constructor and its second becomes
						// the address.
						final FuncManualPrinter info = new FuncManualPrinter(wiFiDirectResults.first);
						info.address = wiFiDirectResults.second;
						resultIntent.putExtra(EXTRA_WIFI_DIRECT_INFO, info);
					}
					
				}
			}
			
			if (resultIntent != null) {
				setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				// Reached for invalid, unsupported or incomplete tags; the activity stays open for
				// another tap.
				final Fragment f = getFragmentManager().findFragmentByTag(FragmentAddNFCPrinter.mIDNamePair.getName());
				
				// Add the DeviceNotSupportedDialog
				final DialogAndroidPrint dialog = DialogAndroidPrint.newInstance(DialogAndroidPrint.DialogID.PRINTER_NOT_SUPPORTED.getDialogID(), null);
				dialog.setTargetFragment(f, dialog.getDialogID());
				getFragmentManager().beginTransaction().add(dialog, dialog.getDialogName()).commit();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		NFCUtils.disableForegroundDispatch(this);
	}
}
