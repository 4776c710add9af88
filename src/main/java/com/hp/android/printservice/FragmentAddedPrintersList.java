/*
 * Shows the user's added printers, network and Wi-Fi Direct, as one list, and runs the flows that
 * add, edit and delete them. Two cursor loaders read the two kinds of printers from the database,
 * and mAddPrintersRunnable merges both cursors into the combined adapter after each load. Add and
 * edit screens report back through onActivityResult, keyed by request code, and their database
 * writes go through TaskDBAddedPrinters on the serial executor. Database observers, registered in
 * onResume and removed in onPause, restart the matching loader after each change. Wi-Fi Direct and
 * NFC results need the loaded list to find existing printers, so they wait in a queue until both
 * cursors are present.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.printservice.nfc.ActivityAddNFCPrinter;
import com.hp.android.printservice.nfc.FragmentAddNFCPrinter;
import com.hp.android.printservice.nfc.NFCUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Fragment that shows a list of added printers, both network printers and Wi-Fi Direct printers.
 * {@link android.content.Loader} - Loads the added printers from the database without blocking the
 * main UI thread.
 * {@link android.app.LoaderManager.LoaderCallbacks} - Feeds the loaded Cursors into CursorAdapters.
 * {@link android.widget.CursorAdapter} - Holds the Cursor with the rows of the added printers.
 * {@link TaskDBAddedPrinters} - An AsyncTask to add, update and delete printers in the database
 * in a thread separate from the main Android UI thread.
 * DialogAndroidPrint - Dialog used to add or edit a printer.
 * FragmentGatherPrinterInfo - Fragment gathering the information of a newly added printer.
 */
public class FragmentAddedPrintersList extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                   com.hp.sdd.common.library.FnFragmentIDNamePair.FragmentIDNameProvider
{

    // Unique id of this Fragment, and its name (the class name).
    public static final com.hp.sdd.common.library.FnFragmentIDNamePair mIDNamePair = new com.hp
            .sdd.common.library.FnFragmentIDNamePair(
            R.id.fragment_id__added_printers_list,
            FragmentAddedPrintersList.class.getSimpleName());

    // Keys of the Parcelable printer information passed in Bundles and Intents to and from
    // the dialogs and fragments started here.
    public static final String BUNDLE_KEY__ADDED_PRINTER = "KEY__CURRENT_ADDED_PRINTER";
    /**
     * When a result's extras contain this key, the result is an edit: BUNDLE_KEY__ADDED_PRINTER
     * then holds the old printer and this key holds the new one.
     */
    public static final String BUNDLE_KEY__EDITED_PRINTER = "KEY__EDITED_PRINTER";

    // Names of the back stack entries, used to pop the back stack back to the
    // matching place when a result comes back.
    private static final String
            BACKSTACK_ID__ADD_PRINTER =
            FragmentAddedPrintersList.class.getSimpleName() + "__BACKSTACK_ID__ADD_PRINTER";

    /**
     * Pushed when the connection mode screen replaces the content. Popping it inclusively also
     * removes every entry added after it, such as an add printer dialog opened from that screen.
     */
    private static final String BACKSTACK_ID__SELECT_CONNECTION_MODE =
            FragmentAddedPrintersList.class.getSimpleName()
                    + "__BACKSTACK_ID__SELECT_CONNECTION_MODE";
    /**
     * Back stack entry of the headless FragmentGatherPrinterInfo, popped as soon as that fragment
     * returns its result.
     */
    private static final String BACKSTACK_ID__GET_PRINTER_INFO =
            FragmentAddedPrintersList.class.getSimpleName() + "__BACKSTACK_ID__GET_PRINTER_INFO";
    /**
     * Back stack entry of the edit dialog opened from an item's context menu.
     */
    private static final String BACKSTACK_ID__ITEM_CONTEXT_MENU =
            FragmentAddedPrintersList.class.getSimpleName() + "__BACKSTACK_ID__ITEM_CONTEXT_MENU";

    // Internal Adapter to display a list of all printers (network and Wi-Fi Direct both) all in one list.
    private ArrayAdapter<FuncManualPrinter> mCombinedAddedPrintersAdapter;

    /**
     * True only when the device reports the Wi-Fi Direct feature and the resource flag enables it.
     * Together with the NFC state, it decides whether adding a printer goes through the connection
     * mode screen.
     */
    private boolean mHasWifiDirect;

    // The runnable to be executed on the main UI thread after the underlying loaders
    // return information, rebuilding the combined list
    private Runnable mAddPrintersRunnable = new Runnable() {
        @Override
        public void run() {
            // mDBInstance is null between onPause and the next onResume, so a rebuild posted in
            // that window is skipped. The loader restarts in onResume then trigger a new rebuild.
            if (mDBInstance != null) {

                // the combined list is simply cleared and reloaded from both cursors
                mCombinedAddedPrintersAdapter.setNotifyOnChange(false);
                mCombinedAddedPrintersAdapter.clear();

                // Network printers come first and Wi-Fi Direct printers after them. This runs
                // after each loader finishes, so the first pass may hold only one of the two
                // kinds.
                mCombinedAddedPrintersAdapter.addAll(
                        DBAddedPrinters.getPrinters(mCursorAddedPrintersAdapter.getCursor()));
                mCombinedAddedPrintersAdapter.addAll(DBAddedPrinters.getWDPrinters(
                        mCursorAddedWDPrintersAdapter.getCursor()));

                mCombinedAddedPrintersAdapter.notifyDataSetChanged();
                // The list appears with an animation only while the fragment is resumed. Otherwise
                // it is shown at once.
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }

                // results that arrived before both cursors were loaded are handled now
                processPendingActivityResults();
            }
        }
    };

    /*
     CursorAdapter holding the Cursor of the added network printers
    */
    private CursorAdapter mCursorAddedPrintersAdapter = null;
    /*
    The same CursorAdapter, except for Wi-Fi Direct printers
    */
    private CursorAdapter mCursorAddedWDPrintersAdapter = null;

    /**
     * Holds Wi-Fi Direct picker and NFC results in arrival order. They are handled only when both
     * cursors are non-null, because each is matched against the combined list to find an existing
     * printer.
     */
    private ArrayList<PendingActivityResult>
            mPendingActivityResult =
            new ArrayList<>();

    // Reloads the network printers when the database changes
    private DataSetObserver
            mDBPrintersDataSetObserver =
            new DataSetObserver() {
                @Override
                public void onChanged() {
                    // After the fragment is detached, getActivity returns null and the change is
                    // ignored. The restart runs on the UI thread no matter which thread sends the
                    // notification.
                    Activity activity = FragmentAddedPrintersList.this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hides the list while it reloads. mAddPrintersRunnable shows it
                                // again once the new cursor is in place.
                                setListShownNoAnimation(false);
                                getLoaderManager().restartLoader(
                                        R.id.db_loader_id__added_printers,
                                        null,
                                        FragmentAddedPrintersList.this);
                            }
                        });
                    }
                }
            };

    // Reloads the Wi-Fi Direct printers when the database changes
    private DataSetObserver
            mDBWDPrintersDataSetObserver =
            new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Same as the network observer, but restarts the Wi-Fi Direct loader.
                    Activity activity = FragmentAddedPrintersList.this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setListShownNoAnimation(false);
                                getLoaderManager().restartLoader(
                                        R.id.db_loader_id__added_wd_printers,
                                        null,
                                        FragmentAddedPrintersList.this);
                            }
                        });
                    }
                }
            };
    /**
     * Obtained in onResume and released in onPause. Its null state also gates the list rebuild.
     */
    private com.hp.android.printservice.DBAddedPrinters mDBInstance = null;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown loader id leaves this null, and null is returned.
        CursorLoader loader = null;
        // A different Loader class is returned based on the ID of the loader
        if (id == R.id.db_loader_id__added_printers) {
            loader = new
                    com.hp.android.printservice.DBAddedPrinters.AddedPrinterLoader(getActivity());
        } else if (id == R.id.db_loader_id__added_wd_printers) {
            loader = new
                    com.hp.android.printservice.DBAddedPrinters.AddedWDPrinterLoader(getActivity());
        }

        if (loader != null) {
            // The keys of the passed Bundle become the selection columns, and their values
            // the selection arguments, in the same order

            String selection = null;
            String[] selectionArgs = null;

            // Example: a Bundle {"a": "1"} gives arg_keys ["a"], selectionArgs ["1"], and a
            // selection built by DBAddedPrinters.buildArgs from ["a"]. One toArray call fixes the
            // key order, so the i-th argument belongs to the i-th column. Every restart in this
            // class passes null, so selection and arguments stay null here.
            if (args != null) {
                Set<String> keys = args.keySet();
                String[] arg_keys = null;

                // An empty Bundle leaves both selection and arguments null, just as a null Bundle
                // does.
                if (!keys.isEmpty()) {
                    arg_keys = new String[keys.size()];
                    keys.toArray(arg_keys);

                    selectionArgs = new String[keys.size()];
                    for (int i = 0; i < selectionArgs.length; i++) {
                        selectionArgs[i] = args.getString(arg_keys[i]);
                    }
                }

                if (arg_keys != null) {
                    selection = com.hp.android.printservice.DBAddedPrinters.buildArgs(arg_keys);
                }
            }

            loader.setSelection(selection);
            loader.setSelectionArgs(selectionArgs);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null loader leaves id at 0, which matches neither branch, so only the rebuild runs.
        int id = 0;
        if (loader != null) {
            id = loader.getId();
        }
        // Two locations based on the ID
        if (id == R.id.db_loader_id__added_printers) {
            // swapCursor, unlike changeCursor, does not close the previous cursor. The loader
            // keeps ownership of the cursors it delivers.
            mCursorAddedPrintersAdapter.swapCursor(data);
        } else if (id == R.id.db_loader_id__added_wd_printers) {
            mCursorAddedWDPrintersAdapter.swapCursor(data);
        }

        // and lastly, we want to combine these in a single list
        Activity activity = getActivity();
        if (activity != null) {
            // runOnUiThread runs the rebuild at once when called on the UI thread. On any other
            // thread it posts the rebuild.
            activity.runOnUiThread(mAddPrintersRunnable);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = 0;
        if (loader != null) {
            id = loader.getId();
        }
        // Two locations based on the ID
        if (id == R.id.db_loader_id__added_printers) {
            // After a reset, getCursor returns null for this kind of printer. Queued results then
            // stay pending until a new load delivers a cursor.
            mCursorAddedPrintersAdapter.swapCursor(null);
        } else if (id == R.id.db_loader_id__added_wd_printers) {
            mCursorAddedWDPrintersAdapter.swapCursor(null);
        }

        // and lastly, we want to combine these in a single list
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(mAddPrintersRunnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCode is the ID of the child dialog, fragment or activity that returns
        // the result. The back stack is popped back to the matching entry, and the result
        // is then handled.

        if (requestCode == DialogAndroidPrint.DialogID.ADD_PRINTER.getDialogID()) {

            // with Wi-Fi Direct or NFC, a successful add pops back past the "Select Connection Mode"
            // screen, otherwise just the add printer dialog is popped.
            getFragmentManager().popBackStack(
                    (mHasWifiDirect || NFCUtils.isNFCEnabled(getActivity())) && (resultCode == Activity.RESULT_OK)?
                            BACKSTACK_ID__SELECT_CONNECTION_MODE : BACKSTACK_ID__ADD_PRINTER,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            if (resultCode == Activity.RESULT_OK) {
                // The gather fragment reports back with this request code, which routes its result
                // to the next branch.
                int nextResultID = FragmentGatherPrinterInfo.mIDNamePair.getID();

                FragmentGatherPrinterInfo
                        newFragment =
                        new FragmentGatherPrinterInfo();
                // The dialog's result extras carry the new printer under
                // BUNDLE_KEY__ADDED_PRINTER, and they become the gather fragment's arguments.
                newFragment.setArguments(data.getExtras());
                newFragment.setTargetFragment(this, nextResultID);

                // Added without a container and with a null tag, so it has no view. Its own back
                // stack entry lets its result pop it.
                getFragmentManager().beginTransaction()
                        .add(newFragment, null)
                        .addToBackStack(BACKSTACK_ID__GET_PRINTER_INFO)
                        .commit();
            }
        } else if (requestCode == FragmentGatherPrinterInfo.mIDNamePair.getID()) {
            getFragmentManager().popBackStack(
                    BACKSTACK_ID__GET_PRINTER_INFO,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            if (resultCode == Activity.RESULT_OK) {
                // The list stays hidden until the database write notifies the observer and the
                // reload shows the list again.
                setListShownNoAnimation(false);

                // The returned FuncManualPrinter is stored in the database. With an old
                // printer given, TaskDBAddedPrinters updates it, otherwise it adds a new one.
                FuncManualPrinter
                        printerNetworkInformation =
                        null;
                FuncManualPrinter printerOldInformation = null;

                Bundle args = data.getExtras();

                if (args != null) {
                    // The edited key alone decides between update and add. The add key is read in
                    // both cases.
                    if (args.containsKey(BUNDLE_KEY__EDITED_PRINTER)) {
                        printerOldInformation =
                                data.getParcelableExtra(BUNDLE_KEY__ADDED_PRINTER);
                        printerNetworkInformation =
                                data.getParcelableExtra(BUNDLE_KEY__EDITED_PRINTER);
                    } else {
                        printerNetworkInformation =
                                data.getParcelableExtra(BUNDLE_KEY__ADDED_PRINTER);
                    }
                }

                if (printerNetworkInformation != null) {
                    // The serial executor runs writes one at a time in submit order. A later write
                    // therefore never overtakes an earlier one for the same printer.
                    TaskDBAddedPrinters.addNetworkPrinter(getActivity())
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                    new Pair<>(printerNetworkInformation, printerOldInformation));
                }
            }
        } else if (requestCode == DialogAndroidPrint.DialogID.EDIT_PRINTER.getDialogID()) {
            // Pops the edit dialog, which onContextItemSelected pushed under this entry.
            getFragmentManager().popBackStack(
                    BACKSTACK_ID__ITEM_CONTEXT_MENU,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (resultCode == Activity.RESULT_OK) {
                FuncManualPrinter
                        oldPrinterNetworkInformation =
                        data.getParcelableExtra(BUNDLE_KEY__ADDED_PRINTER);
                FuncManualPrinter
                        newPrinterNetworkInformation =
                        data.getParcelableExtra(BUNDLE_KEY__EDITED_PRINTER);

                // replaces the old printer information with the edited one
                TaskDBAddedPrinters.addNetworkPrinter(getActivity())
                        .executeOnExecutor(
                                AsyncTask.SERIAL_EXECUTOR,
                                new Pair<>(
                                        newPrinterNetworkInformation,
                                        oldPrinterNetworkInformation));
            }
        } else if (requestCode == FragmentWDPrintersList.mIDNamePair.getID()) {
            // Only a successful pick is handled. A cancelled picker leaves the connection mode
            // screen on the back stack.
            if (resultCode == Activity.RESULT_OK) {
                getFragmentManager().popBackStack(
                        BACKSTACK_ID__SELECT_CONNECTION_MODE,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // the result is queued and handled once both cursors are loaded,
                // in the order the results came in
                mPendingActivityResult.add(new PendingActivityResult(requestCode, data));
                // Handled right away if both cursors are loaded. Otherwise mAddPrintersRunnable
                // handles it after the next load.
                processPendingActivityResults();
            }
        } else if (requestCode == FragmentSelectConnectionMode.mIDNamePair.getID()) {
            if (resultCode == Activity.RESULT_OK) {
                int
                        whichFragment = data
                        .getIntExtra(Intent.EXTRA_INTENT, 0);
                if (whichFragment == FragmentWDPrintersList.mIDNamePair.getID()) {
                    startActivityForResult(
                            new Intent(getActivity(), ActivityPickWDPrinterPicker.class),
                            FragmentWDPrintersList.mIDNamePair.getID());
                } else if (whichFragment == FragmentAddNFCPrinter.mIDNamePair.getID()) {
                    startActivityForResult(
                            new Intent(getActivity(), ActivityAddNFCPrinter.class),
                            FragmentAddNFCPrinter.mIDNamePair.getID());
                } else if (whichFragment == DialogAndroidPrint.DialogID.ADD_PRINTER.getDialogID()) {
                    Bundle args = new Bundle();
                    FuncManualPrinter
                            fmp =
                            new FuncManualPrinter(getCurrentSSID());
                    args.putParcelable(BUNDLE_KEY__ADDED_PRINTER, fmp);

                    DialogAndroidPrint
                            addPrinterFrag = DialogAndroidPrint.newInstance(
                            DialogAndroidPrint.DialogID.ADD_PRINTER.getDialogID(), args);
                    addPrinterFrag.setTargetFragment(this, addPrinterFrag.getDialogID());
                    // The dialog is added on top of the connection mode screen. On OK, the
                    // ADD_PRINTER branch pops back past both.
                    getFragmentManager().beginTransaction()
                            .add(addPrinterFrag, addPrinterFrag.getDialogName())
                            .addToBackStack(BACKSTACK_ID__ADD_PRINTER)
                            .commit();
                } else {
                    // Any other choice simply closes the connection mode screen.
                    getFragmentManager().popBackStack(BACKSTACK_ID__SELECT_CONNECTION_MODE,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

            }
        } else if (requestCode == FragmentAddNFCPrinter.mIDNamePair.getID()) {
            if (resultCode == Activity.RESULT_OK) {
                getFragmentManager().popBackStack(BACKSTACK_ID__SELECT_CONNECTION_MODE,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // the result is queued and handled once both cursors are loaded,
                // in the order the results came in
                mPendingActivityResult.add(new PendingActivityResult(requestCode, data));
                processPendingActivityResults();
            }
        }
    }

    /**
     * Looks for an existing printer by address across the whole combined list, network printers
     * included. A pair of (picked, match) goes to the task, and the match is null when no printer
     * has that address. When the found printer equals the picked one, no write is queued.
     */
    private void addWDPrinterInfo(FuncManualPrinter wdPrinter) {
        FuncManualPrinter
                oldPrinterNetworkInformation = null;

        // look for an already added printer with the same address, which is then updated
        for (int i = 0; i < mCombinedAddedPrintersAdapter.getCount(); i++) {
            FuncManualPrinter item = mCombinedAddedPrintersAdapter.getItem(i);
            if (TextUtils.equals(wdPrinter.address, item.address)) {
                oldPrinterNetworkInformation = item;
                break;
            }
        }

        if (!wdPrinter.equals(oldPrinterNetworkInformation)) {
            TaskDBAddedPrinters.addWDPrinter(getActivity())
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                            new Pair<>(wdPrinter, oldPrinterNetworkInformation));
        }
    }

    private void processPendingActivityResults() {
        // Both cursors must be present, because the combined list is the only source used to find
        // existing printers.
        if ((mCursorAddedPrintersAdapter.getCursor() != null)
                && (mCursorAddedWDPrintersAdapter.getCursor() != null)) {
            for (PendingActivityResult p : mPendingActivityResult) {

                if (p.first == FragmentAddNFCPrinter.mIDNamePair.getID()) {
                    FuncManualPrinter
                            wdPrinter =
                            p.second.getParcelableExtra(ActivityAddNFCPrinter.EXTRA_WIFI_DIRECT_INFO);
                    if (wdPrinter != null) {
                        addWDPrinterInfo(wdPrinter);
                    }

                    FuncManualPrinter
                            networkPrinter =
                            p.second.getParcelableExtra(ActivityAddNFCPrinter.EXTRA_NETWORK_INFO);
                    if (networkPrinter != null) {
                        FuncManualPrinter
                                oldPrinter = null;
                        // the network printer is only added when no printer with the
                        // same hostname has been added yet
                        for (int i = 0; i < mCombinedAddedPrintersAdapter.getCount(); i++) {
                            FuncManualPrinter item = mCombinedAddedPrintersAdapter.getItem(i);
                            // Network printers from NFC are matched by hostname, not by address as
                            // in addWDPrinterInfo.
                            if (TextUtils.equals(networkPrinter.hostname, item.hostname)) {
                                oldPrinter = item;
                                break;
                            }
                        }

                        if (oldPrinter == null) {
                            // The stored network is the SSID the device is on now, not one read
                            // from the NFC data.
                            networkPrinter.currentNetwork = getCurrentSSID();
                            TaskDBAddedPrinters.addNetworkPrinter(getActivity())
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                            new Pair<>(networkPrinter,
                                                    null));
                        }
                    }
                } else if (p.first == FragmentWDPrintersList.mIDNamePair.getID()) {
                    FuncManualPrinter
                            wdPrinter =
                            p.second.getParcelableExtra(BUNDLE_KEY__ADDED_PRINTER);
                    if (wdPrinter != null) {
                        addWDPrinterInfo(wdPrinter);
                    }
                }
            }
            // Cleared only inside this branch, so results stay queued while either cursor is
            // missing.
            mPendingActivityResult.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which supplies the add action.
        setHasOptionsMenu(true);
        android.app.ActionBar
                actionBar =
                getActivity() != null ? getActivity().getActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(R.string.fragment_label__printer_list);
        }

        PackageManager packageManager = getActivity().getPackageManager();
        // Example: the device has the feature but the resource is false, so the result is false
        // and the add action opens the dialog directly, unless NFC is enabled.
        mHasWifiDirect = (packageManager != null
                && packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
                && getResources().getBoolean(R.bool.wifi_direct_support_enabled));

        mCursorAddedPrintersAdapter = new com.hp.android.printservice.DBCursorAdapter(getActivity());
        mCursorAddedWDPrintersAdapter = new com.hp.android.printservice.DBCursorAdapter(getActivity());

        /* Adapter showing the network printers followed by the Wi-Fi Direct printers.
          Printers with an IP address are shown with their name and address, the
          others with their network name.
        */

        mCombinedAddedPrintersAdapter = new ArrayAdapter<FuncManualPrinter>(getActivity(), 0) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View view = null;
                // A recycled row is reused as is. Only its texts, visibility and icon are reset
                // below.
                if (null == convertView) {
                    LayoutInflater
                            inflater =
                            ((Activity) getContext()).getLayoutInflater();
                    view = inflater.inflate(R.layout.added_printer_item, parent, false);
                } else {
                    view = convertView;
                }

                if (view == null) {
                    return null;
                }
                FuncManualPrinter item = getItem(pos);

                ImageView printerTypeImage = (ImageView) view.findViewById(android.R.id.icon);
                TextView printerName = (TextView) view.findViewById(android.R.id.text1);
                TextView printerIP = (TextView) view.findViewById(android.R.id.text2);

                // The address alone picks the row style. Any address that does not match the IP
                // pattern, a host name included, gets the Wi-Fi Direct style.
                if (Patterns.IP_ADDRESS.matcher(item.address).matches()) {
                    printerName.setText(item.userName);
                    printerIP.setText(item.address);
                    printerIP.setVisibility(View.VISIBLE);
                    printerTypeImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_network_printer));
                } else {
                    // For these rows the network name is the title and the address is kept but
                    // hidden.
                    printerName.setText(item.currentNetwork);
                    printerIP.setText(item.address);
                    printerIP.setVisibility(View.GONE);
                    printerTypeImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_wifi_direct_printer));
                }
                return view;
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_printer_menu, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shown when the adapter is empty once the list is made visible.
        setEmptyText(getText(R.string.text__no_printers_added));

        ListView lv = getListView();
        if (lv != null) {
            // Long-pressing a row then opens the menu built in onCreateContextMenu.
            registerForContextMenu(lv);
        }
        // The adapter is set before the list is shown, so an empty result shows the empty text
        // rather than a blank list.
        setListAdapter(mCombinedAddedPrintersAdapter);
        // the list is shown once the printers have been loaded
        setListShown(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new instance is taken on each resume, because onPause deletes the previous one.
        mDBInstance = com.hp.android.printservice.DBAddedPrinters.getInstance(null);

        // The observers are registered before the loaders restart, so a change made during the
        // load triggers another restart.
        mDBInstance.registerPrinterDataSetObserver(mDBPrintersDataSetObserver);
        mDBInstance.registerWDPrinterDataSetObserver(mDBWDPrintersDataSetObserver);

        // Start loading the network and Wi-Fi Direct printers
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            // restartLoader queries again, so writes made while paused (without observers), such
            // as a picked Wi-Fi Direct or NFC printer, are shown.
            loaderManager.restartLoader(R.id.db_loader_id__added_printers, null, this);
            loaderManager.restartLoader(R.id.db_loader_id__added_wd_printers, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Observers are removed before the instance is deleted, so changes made while paused start
        // no reloads. onResume's restarts pick those changes up.
        mDBInstance.unregisterPrinterDataSetObserver(mDBPrintersDataSetObserver);
        mDBInstance.unregisterWDPrinterDataSetObserver(mDBWDPrintersDataSetObserver);

        // release the database instance; mDBInstance being null also stops the list rebuild
        com.hp.android.printservice.DBAddedPrinters.deleteInstance();
        mDBInstance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.menu_add) {
            // With neither Wi-Fi Direct nor NFC there is nothing to choose, so the add dialog
            // opens over the list directly.
            if (!mHasWifiDirect && !NFCUtils.isNFCEnabled(getActivity())) {
                Bundle args = new Bundle();
                FuncManualPrinter fmp = new FuncManualPrinter(getCurrentSSID());
                args.putParcelable(BUNDLE_KEY__ADDED_PRINTER, fmp);
                DialogAndroidPrint
                        addPrinterFrag =
                        DialogAndroidPrint.newInstance(
                                DialogAndroidPrint.DialogID.ADD_PRINTER.getDialogID(), args);
                addPrinterFrag.setTargetFragment(this, addPrinterFrag.getDialogID());
                getFragmentManager().beginTransaction()
                        .add(addPrinterFrag, addPrinterFrag.getDialogName())
                        .addToBackStack(BACKSTACK_ID__ADD_PRINTER)
                        .commit();

            } else {
                // Replacing android.R.id.content hides this list until the connection mode entry
                // is popped.
                FragmentSelectConnectionMode selectConnectionMode = new FragmentSelectConnectionMode();
                selectConnectionMode
                        .setTargetFragment(this, FragmentSelectConnectionMode.mIDNamePair.getID());
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, selectConnectionMode)
                        .addToBackStack(BACKSTACK_ID__SELECT_CONNECTION_MODE)
                        .commit();

            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view,
            ContextMenu.ContextMenuInfo contextmenuinfo) {
        // The same address test as getView picks the menu, so the menu matches the row's style.
        Activity activity = getActivity();
        int menuID;
        if (activity != null) {
            AdapterView.AdapterContextMenuInfo
                    adapterContextMenuInfo =
                    (AdapterView.AdapterContextMenuInfo) contextmenuinfo;
            // The position indexes the combined adapter, which the list view shows directly, so it
            // needs no offset.
            FuncManualPrinter item = mCombinedAddedPrintersAdapter.getItem(adapterContextMenuInfo.position);
            if (Patterns.IP_ADDRESS.matcher(item.address).matches()) {
                menuID = R.menu.added_printer_context_menu;
            } else {
                menuID = R.menu.added_wd_printer_context_menu;
            }
            activity.getMenuInflater().inflate(menuID, contextmenu);
            TextView
                    itemtext =
                    (TextView) adapterContextMenuInfo.targetView.findViewById(android.R.id.text1);
            // The header repeats the row title: the user name for network rows, the network name
            // for Wi-Fi Direct rows.
            contextmenu.setHeaderTitle(itemtext.getText());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem selected) {
        boolean handled = false;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) selected
                .getMenuInfo();
        // Returning false lets other handlers process the selection.
        if (menuInfo == null) {
            return false;
        }

        FuncManualPrinter item = mCombinedAddedPrintersAdapter.getItem(menuInfo.position);

        Bundle args = new Bundle();
        int id = selected.getItemId();
        if (id == R.id.menu_edit_printer) {
            // The edit dialog gets the current printer under the add key. Its result, with both
            // keys, reaches the EDIT_PRINTER branch of onActivityResult.
            args.putParcelable(BUNDLE_KEY__ADDED_PRINTER, item);
            DialogAndroidPrint
                    editPrinterInfo =
                    DialogAndroidPrint.newInstance(
                            DialogAndroidPrint.DialogID.EDIT_PRINTER.getDialogID(), args);
            editPrinterInfo.setTargetFragment(this, editPrinterInfo.getDialogID());
            getFragmentManager().beginTransaction()
                    .add(editPrinterInfo, editPrinterInfo.getDialogName())
                    .addToBackStack(BACKSTACK_ID__ITEM_CONTEXT_MENU)
                    .commit();
            handled = true;
        } else if (id == R.id.menu_delete_printer) {
            // no new printer given: the old one is deleted
            TaskDBAddedPrinters.addNetworkPrinter(getActivity())
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Pair<>(
                            null, item));
            handled = true;
        } else if (id == R.id.menu_delete_wd_printer) {
            // no new printer given: the old one is deleted
            TaskDBAddedPrinters.addWDPrinter(getActivity())
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                            new Pair<>(
                                    null, item));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(selected);
        }
        return handled;
    }

    /**
     * Returns "#invalidID" when the fragment has no activity or the connection info is null.
     * Otherwise it returns the SSID as WifiInfo reports it, which is usually wrapped in double
     * quotes.
     */
    private String getCurrentSSID() {
        String ssid = "#invalidID";
        Activity activity = getActivity();
        if (activity != null) {
            WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                ssid = info.getSSID();
            }
        }
        return ssid;
    }

    /**
     * FragmentIDNameProvider methods, all answered from the static pair declared at the top of the
     * class.
     */
    @Override
    public com.hp.sdd.common.library.FnFragmentIDNamePair getFragmentIDNamePair() {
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

    /**
     * first holds the request code and second the result Intent. Comparing first with == to an int
     * unboxes it, so values are compared, not references.
     */
    private static class PendingActivityResult extends Pair<Integer, Intent> {

        public PendingActivityResult(Integer requestCode, Intent intent) {
            super(requestCode, intent);
        }
    }
}
