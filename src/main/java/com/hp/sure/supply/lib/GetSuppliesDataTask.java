package com.hp.sure.supply.lib;

import android.content.Context;
import android.os.Bundle;

import com.hp.sdd.common.library.AbstractAsyncTask;

/**
 * Task that gets the supplies data and builds the handling notification.
 */
public class GetSuppliesDataTask
        extends AbstractAsyncTask<Bundle, Void, Boolean> {


    /**
     * Task to perform the actual creation of the notification that contains
     * the intent to start the next activity.
     */
    private final GetSuppliesData mSuppliesData = new GetSuppliesData(mContext);


    /**
     * Create the task with all of the required arguments.
     *
     * @param applicationContext context.
     */
    public GetSuppliesDataTask(Context applicationContext) {
        // Field initializers run after this call returns, so mSuppliesData is built with the
        // mContext set by the superclass constructor.
        super(applicationContext);
    }


    @Override
    protected Boolean doInBackground(Bundle... iArgs) {
        // Only the first argument is used, and a null bundle becomes an empty one.
        Bundle bundle = iArgs[0];

        if (bundle == null) {
            bundle = new Bundle();
        }

        return mSuppliesData.getHandlingNotification(bundle);
    }


    protected Boolean buildNotification(Bundle iBundle, String url) {
        return mSuppliesData.buildNotification(iBundle, url);
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Released after the base class handles the result.
        mSuppliesData.destroy();
    }
}
