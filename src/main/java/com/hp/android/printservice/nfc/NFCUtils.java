/*
 * Static helpers that check NFC availability and turn foreground tag dispatch on or off for an
 * activity. Each returns quietly, doing nothing or reporting false, on null input, without the NFC
 * system feature, or when there is no default adapter.
 */
package com.hp.android.printservice.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;

public class NFCUtils {
	public static boolean isNFCEnabled(Context context) {
		boolean isEnabled = false;
		
		if (context != null) {
			final PackageManager pm = context.getPackageManager();

			if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
				final NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
				
				// Having the hardware is not enough; NFC switched off in settings also gives
				// false.
				if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
					isEnabled = true;
				}
			}
		}
		return isEnabled;
	}
	public static void disableForegroundDispatch(Activity a) {
		if (a != null) {
			final PackageManager pm = a.getPackageManager();
			
			if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
				final NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(a);
				
				if (mNfcAdapter != null) {
					mNfcAdapter.disableForegroundDispatch(a);
				}
			}
		}
	}
	public static void enableForegroundDispatch(Activity a) {
		if (a != null) {
			final PackageManager pm = a.getPackageManager();
			
			if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
				final NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(a);
				
				if (mNfcAdapter != null) {
					// Relaunches the same activity class with SINGLE_TOP, so a tag reaches the
					// running instance through onNewIntent instead of starting a new one.
					final PendingIntent pendingIntent = PendingIntent.getActivity(a, 0, new Intent(a, a.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
					
					// Filter for tags discovered with one of the listed technologies
					final IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

					// A tag matches when it has every technology in one inner list, so any NfcB
					// tag passes the second list, while the first needs IsoDep, NfcB and NfcF
					// together.
					final String[][] techListsArray = new String[][] { new String[] { IsoDep.class.getName(), NfcB.class.getName(), NfcF.class.getName() }, new String[] { NfcB.class.getName() } };

					mNfcAdapter.enableForegroundDispatch(a, pendingIntent, new IntentFilter[] {techFilter}, techListsArray);
				}
			}
		}
	}
}
