/*
 * Writes pairs of printer records to the added-printers database on a background task, using a
 * network or Wi-Fi Direct update method chosen by a type fixed through the static factories. For
 * each pair, its first and second values go to the matching update method, and the shared database
 * instance is released at the end of every run.
 */
package com.hp.android.printservice;

import android.content.Context;
import android.util.Pair;

import com.hp.sdd.common.library.AbstractAsyncTask;

public class TaskDBAddedPrinters extends AbstractAsyncTask<Pair<FuncManualPrinter, FuncManualPrinter>, Void, Void> {

    /**
     * Reference to the database instance to run this task operation against.
     */
    public final DBAddedPrinters mDBInstance;

    /**
     * Set only by the factory used; it picks the branch taken in doInBackground.
     */
    private final Type mTaskType;

    private TaskDBAddedPrinters(Context context, Type taskType) {
        super(context);
        mTaskType = taskType;
        mDBInstance = DBAddedPrinters.getInstance(mContext);
    }

    public static TaskDBAddedPrinters addNetworkPrinter(Context context) {
        return new TaskDBAddedPrinters(context, Type.NETWORK);
    }

    public static TaskDBAddedPrinters addWDPrinter(Context context) {
        return new TaskDBAddedPrinters(context, Type.WIFI_DIRECT);
    }

    public static TaskDBAddedPrinters cleanup(Context context) {
        return new TaskDBAddedPrinters(context, Type.CLEANUP);
    }

    @Override
    protected Void doInBackground(Pair<FuncManualPrinter, FuncManualPrinter>... params) {
        switch (mTaskType) {
            case NETWORK:
            case WIFI_DIRECT:
                // With null params nothing is written, but the instance is still released below.
                if (params != null) {
                    for (Pair<FuncManualPrinter, FuncManualPrinter> dataPair : params) {
                        if (mTaskType == Type.NETWORK) {
                            mDBInstance.updateAddedPrinters(dataPair.first, dataPair.second);
                        } else {
                            mDBInstance.updateAddedWDPrinters(dataPair.first, dataPair.second);
                        }
                    }
                }
                break;
            // CLEANUP lands here and writes nothing.
            default:
                break;
        }
        // Reached for every type, so each run ends by releasing the shared database instance.
        DBAddedPrinters.deleteInstance();

        return null;
    }

    private enum Type {
        NETWORK,
        WIFI_DIRECT,
        CLEANUP
    }
}
