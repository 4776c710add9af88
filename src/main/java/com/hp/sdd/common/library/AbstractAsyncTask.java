/*
 * Keeps the outcome of a finished task until a callback can take it. A caller can detach, a later
 * one can attach, and the result is still handed over exactly once. Normal completion and
 * cancellation both go through finish and deliver, told apart only by the isCancelled flag.
 */
package com.hp.sdd.common.library;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask whose result goes to an attached callback on the main thread. A result that arrives
 * while no callback is attached is kept and handed to the next one attached.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface AsyncTaskCompleteCallback<Result> {
        void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task, Result result, boolean isCancelled);
    }

    protected Context mContext;

    private AsyncTaskCompleteCallback<Result> mCallback;

    /**
     * True from finishing until the result has been handed over; it lets attach deliver at once.
     */
    private boolean mDone;

    private boolean mCancelled;

    private Result mResult;

    public AbstractAsyncTask(Context context) {
        mContext = context;
    }

    public AbstractAsyncTask<Params, Progress, Result> attach(AsyncTaskCompleteCallback<Result> callback) {
        mCallback = callback;
        if (mDone) {
            deliver();
        }
        return this;
    }

    /**
     * Detaching does not cancel the task; a result that arrives afterwards waits for the next
     * attach.
     */
    public AbstractAsyncTask<Params, Progress, Result> detach() {
        mCallback = null;
        return this;
    }

    @Override
    protected void onPostExecute(Result result) {
        finish(result, false);
    }

    @Override
    protected void onCancelled(Result result) {
        finish(result, true);
    }

    private void finish(Result result, boolean cancelled) {
        mResult = result;
        mCancelled = cancelled;
        mDone = true;
        deliver();
    }

    private void deliver() {
        AsyncTaskCompleteCallback<Result> callback = mCallback;
        if (callback != null) {
            // The callback and the flag are cleared before calling out, so each result reaches one
            // callback once, even if that callback attaches again from inside onReceiveTaskResult.
            mCallback = null;
            mDone = false;
            callback.onReceiveTaskResult(this, mResult, mCancelled);
        }
    }
}
