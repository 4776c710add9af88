/*
 * Retained fragment that creates the added-printers database cleanup task in onCreate and runs it
 * in onDestroy. Because the instance is retained, onCreate and onDestroy do not run on
 * configuration changes, so the cleanup runs only when the fragment is finally removed.
 */
package com.hp.android.printservice;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.hp.sdd.common.library.FnFragmentIDNamePair;

/**
 * Retained fragment that runs the added printers database cleanup when it is destroyed.
 */
public class FragmentAddedPrintersDBManager extends Fragment implements FnFragmentIDNamePair.FragmentIDNameProvider
{
    /**
     * Shared ID and name pair returned by the FragmentIDNameProvider methods below.
     */
    public static final FnFragmentIDNamePair mIDNamePair
            = new FnFragmentIDNamePair(R.id.fragment_id__added_printers_db_manager, FragmentAddedPrintersDBManager.class.getSimpleName());
    private TaskDBAddedPrinters mTaskDBCleanup;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mTaskDBCleanup = TaskDBAddedPrinters.cleanup(getActivity());
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // SERIAL_EXECUTOR queues the cleanup behind other serial AsyncTasks; the empty Pair array
        // passes no parameters.
        mTaskDBCleanup.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Pair[0]);
    }


    @Override
    public FnFragmentIDNamePair getFragmentIDNamePair() {return mIDNamePair;}
    @Override
    public int getFragmentID() {return mIDNamePair.getID();}
    @Override
    public String getFragmentName() {return mIDNamePair.getName();}
}
