/*
 * Adds a FragmentDataPoster, tagged with the name from its mIDNamePair, on first creation only, so
 * a recreated activity does not add a second one.
 */
package com.hp.sure.supply.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the low-supplies notification: hosts {@link FragmentDataPoster}, which posts the
 * supplies data of this activity's intent and opens the page that the server returns.
 */
public class ActivitySureSupplyRedirect extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the poster is retained, so the fragment manager brings it back after recreation
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(new FragmentDataPoster(), FragmentDataPoster.mIDNamePair.getName())
                    .commit();
        }
    }
}
