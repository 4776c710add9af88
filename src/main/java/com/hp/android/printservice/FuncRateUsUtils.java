package com.hp.android.printservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Rate-prompt state lives in the default SharedPreferences. It holds the rated version code, the
 * last prompt timestamp, the successful job count and the job watermark. The public methods that
 * touch it are static synchronized, so they run one at a time.
 */
public class FuncRateUsUtils {
    private static final String PLAYSTORE_DOWNLOAD_URL = "market://details?id=%s";
    private static final String AMAZON_DOWNLOAD_URL = "amzn://apps/android?p=%s";

    /** Check to see if we should display the user dialog.
     *
     * @param context the context used to read preferences and package info
     * @param shouldCheckWatermark whether the job count must reach the stored watermark
     * @return true if we should select it, false otherwise
     */
    public static synchronized boolean shouldDisplayDialog(Context context,
                                                           boolean shouldCheckWatermark) {
        // The dialog is allowed only when all of these hold: a store activity resolves, this
        // version is not yet rated, the current day is after the last timestamp's day, and the job
        // count is above zero and at least the threshold.
        boolean canDisplay = false;

        if (context != null)
        {
            PackageManager pkgMgr = context.getPackageManager();
            if((pkgMgr != null) &&
                    (getRateIntent(context) != null))
            {
                // If the package lookup fails, this stays 0. That equals the "never rated" default
                // below, so a failed lookup with no stored rating suppresses the dialog.
                int currentVersionCode = 0;
                try {
                    final PackageInfo pkgInfo = pkgMgr.getPackageInfo(context.getPackageName(), 0);
                    currentVersionCode = pkgInfo.versionCode;
                } catch (PackageManager.NameNotFoundException nameNotFoundEx) {
                    // NA
                }

                final Resources resources = context.getResources();
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                final int ratedVersionCode = prefs.getInt(resources
                        .getString(R.string.preference_key__rated_version_code),

                        0);
                // make sure we haven't already rated this version
                if (ratedVersionCode != currentVersionCode) {

                    Calendar cal = getCalendar(System.currentTimeMillis());

                    // A missing timestamp defaults to 0, the epoch, so the date check passes until
                    // updateRateTimestamp has run.
                    final Calendar lastTimestamp = getCalendar(prefs.getLong(resources
                            .getString(R.string.preference_key__last_rate_timestamp),

                            0));
                    // both calendars have their time of day cleared, so this
                    // only passes once the date is later than the last timestamp
                    if (cal.after(lastTimestamp)) {

                        final int numberOfSuccessfulJobs = prefs.getInt(resources
                                        .getString(R.string.preference_key__successful_job_count),

                                0);
                        // Without the watermark check the threshold is 0, so any count above zero
                        // is enough.
                        int jobThreshold = shouldCheckWatermark ?
                                prefs.getInt(resources
                                .getString(R.string.preference_key__successful_job_watermark),

                        resources.getInteger(R.integer.default__successful_job_watermark))
						:
						0;

						// require at least one successful job and
						// that the job threshold has been reached
                        if ((numberOfSuccessfulJobs > 0) &&
                             (numberOfSuccessfulJobs >= jobThreshold)) {
                            canDisplay = true;
                        }
                    }
                }
            }

        }

        return canDisplay;
    }

    /** Helper to get a calendar given a starting time.
     *
     * @param timeInMs
     * @return a calendar object
     */
    public static Calendar getCalendar(long timeInMs)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        return calendar;
    }

    /** Build the intent that opens this app's page in the app store.
     *
     * @param context
     * @return the intent, or null if no activity can handle it
     */
    public static Intent getRateIntent(Context context)
    {
        Intent intent = null;

        PackageManager pkgMgr = context.getPackageManager();
        if (pkgMgr != null) {

            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.US,
                            getStoreUrl(),
                            context.getPackageName())
                    )
            );

            List<ResolveInfo> marketList =
                    pkgMgr.queryIntentActivities(intent, 0);
            // Returning null when nothing can open the URI is what the other methods use to decide
            // the store is unavailable.
            if (marketList == null || marketList.isEmpty()) {
                intent = null;
            }
        }

        return intent;
    }

    private static boolean isKindleFire() {

        // Compares case-sensitively. Only the exact model "Kindle Fire" or models starting with
        // "KF" count.
        return Build.MANUFACTURER.equals("Amazon") &&
                (Build.MODEL.equals("Kindle Fire") ||
                        Build.MODEL.startsWith("KF"));
    }

    private static String getStoreUrl() {
        return isKindleFire() ?
                AMAZON_DOWNLOAD_URL :
                PLAYSTORE_DOWNLOAD_URL;
    }

    /** Update the SharePreferences so that we store the current version code as having been rated.
     *
     * @param context
     */
    public static synchronized void markAppRated(Context context) {
        if (context != null)
        {
            PackageManager pkgMgr = context.getPackageManager();
            if ((pkgMgr != null) &&
                (getRateIntent(context) != null)) {

                    try {
                        Resources resources = context.getResources();
                        // If the package lookup throws, nothing is written and the version stays
                        // unrated.
                        final PackageInfo pkgInfo = pkgMgr.getPackageInfo(
                                context.getPackageName(),
                                0);
                        PreferenceManager
                                .getDefaultSharedPreferences(context)
                                .edit()
                                .putInt(resources
                                                    .getString(R.string.preference_key__rated_version_code),
                                        pkgInfo.versionCode)
                                .commit();
                    }
                    catch (PackageManager.NameNotFoundException ex) {
                        // NA
                    }
                }
            }

    }

    /** Set the successful job watermark from the Fibonacci sequence stepped
     * past the current watermark.
     *
     * @param context
     */
    public static synchronized void delayAppRating(Context context) {
        if (context != null) {
            final Resources resources = context.getResources();

            final String prefKey = resources.getString(R.string.preference_key__successful_job_watermark);

            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Falls back to the resource default when no watermark has been stored yet.
            int currentWatermark =
                    prefs.getInt(resources.getString(R.string.preference_key__successful_job_watermark),
                            resources.getInteger(R.integer.default__successful_job_watermark));


            // The loop walks current through 1, 1, 2, 3, 5, 8..., with next always one term ahead.
            // It stops at the first current term that is at least the watermark. A watermark of 1
            // or less skips the loop.
            int nextJobThreshold = 1;
            int currentJobThreshold;
            int previousNextJobThreshold;

            // walk the Fibonacci sequence until the current term reaches the watermark
            for (currentJobThreshold = nextJobThreshold; currentJobThreshold < currentWatermark;
                    currentJobThreshold = previousNextJobThreshold) {
                previousNextJobThreshold = nextJobThreshold;
                nextJobThreshold += currentJobThreshold;
            }

            // Stores the term two places past the stop point. For watermark 4, current stops at 5
            // with next 8, so 13 is stored. A watermark of 1 or less stores 2.
            prefs.edit()
                    .putInt(prefKey, currentJobThreshold + nextJobThreshold)
                    .commit();
        }
    }

    /** Update the SharedPreference with the current timestamp
     *
     * @param context
     */
    public static synchronized void updateRateTimestamp(Context context) {
        if (context != null)
        {
            Resources resources = context.getResources();
            // Stored in milliseconds. shouldDisplayDialog compares it by calendar day, so the
            // dialog cannot show again until a later day.
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(resources
                            .getString(R.string.preference_key__last_rate_timestamp),
                            System.currentTimeMillis())
                    .commit();
        }
    }

    /** Update the SharedPreference with the successful job count. Also reset the watermark
     * to the default.
     *
     *
     * @param context
     * @param jobSuccessful true for a successful job, false for failed job
     */
    public static synchronized void updateJobCount(Context context, boolean jobSuccessful) {
        if (context != null)
        {
            Resources resources = context.getResources();
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            final String prefKey =
                    resources.getString(R.string.preference_key__successful_job_count);

            int successfulJobCount = prefs.getInt(prefKey, 0);

            // A failed job resets the count to 0, and every job resets the watermark to the
            // default. Both writes go in one synchronous commit.
            prefs.edit()
                    .putInt(prefKey, jobSuccessful ? successfulJobCount + 1 : 0)
                    .putInt(resources.getString(R.string.preference_key__successful_job_watermark),
                            resources.getInteger(R.integer.default__successful_job_watermark))
                    .commit();
        }
    }
}
