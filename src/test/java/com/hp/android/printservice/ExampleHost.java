/*
 * Lets a test act as the app that binds ServiceSecPrint. bind returns a host around the service's
 * IPrintService proxy, and call runs one service call off the main thread while the main looper
 * keeps running. callback records each responsePrint in responses, which finished polls. Every
 * wait goes through waitFor.
 */
package com.hp.android.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.hp.mobileprint.printservice.WPrintService;
import com.sec.android.app.mobileprint.service.IPrintCallback;
import com.sec.android.app.mobileprint.service.IPrintService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The host print app's part: binds ServiceSecPrint and calls it from a binder thread while the main
 * looper runs. bindService creates the services as Android does (robolectric.bindRealServices).
 */
final class ExampleHost {
    final IPrintService service;
    /** "job,status,value" of each responsePrint, in order. */
    final List<String> responses = new ArrayList<String>();
    /**
     * Appends under the lock on responses, because it can run on another thread while finished
     * reads the list under the same lock.
     */
    final IPrintCallback callback = new IPrintCallback.Stub() {
        @Override
        public void responsePrint(int jobID, int status, int value) {
            System.out.println("responsePrint(" + jobID + ", " + status + ", " + value + ")");
            synchronized (responses) {
                responses.add(jobID + "," + status + "," + value);
            }
        }
    };
    private ServiceConnection connection;

    /** @param engine a binder to take WPrintService's place, or null for WPrintService */
    static ExampleHost bind(IBinder engine) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With an engine, a bind to WPrintService's intent gets that binder instead of a newly
        // created WPrintService.
        if (engine != null) {
            Intent engineIntent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null, app, WPrintService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(engineIntent, engineIntent.getComponent(), engine);
        }
        Intent intent = new Intent(app, ServiceSecPrint.class);

        // A one-element array, so the anonymous connection can hand the binder out.
        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The bind completes on the main looper; without this idle, bound[0] would still be null
        // when read.
        shadowOf(Looper.getMainLooper()).idle();
        ExampleHost host = new ExampleHost(IPrintService.Stub.asInterface(bound[0]));
        host.connection = connection;
        return host;
    }

    /** Unbinds ServiceSecPrint, which ends it, running the main looper. */
    void unbind() {
        RuntimeEnvironment.getApplication().unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ExampleHost(IPrintService service) {
        this.service = service;
    }

    /** Runs a call on a binder thread, running the main looper until it returns. */
    <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        // A daemon thread, so a call that never returns does not keep the JVM running after
        // waitFor gives up.
        Thread thread = new Thread(task, "binder");
        thread.setDaemon(true);
        thread.start();
        waitFor(task::isDone);
        // The task is done by now, so get does not block; an exception from the call comes out
        // wrapped in an ExecutionException.
        return task.get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeps 5 ms between passes; past the deadline the wait ends with an AssertionError.
            Thread.sleep(5);
        }
    }

    /** The responses of a job, once its last one ("done", 5, 6 or 7) has come. */
    List<String> finished(final int jobId) throws InterruptedException {
        final List<String> job = new ArrayList<String>();
        waitFor(() -> {
            job.clear();
            synchronized (responses) {
                for (String response : responses) {
                    // The comma after the id keeps job 1 from matching entries of job 12; for job
                    // 3, "3,5,0" is kept as "5,0".
                    if (response.startsWith(jobId + ",")) {
                        job.add(response.substring(response.indexOf(',') + 1));
                    }
                }
            }
            // The list is rebuilt on every poll, so the one returned comes from the poll that
            // ended the wait; "5,0" ends it, but "50,0" would not, because the digit must be
            // followed by a comma.
            return !job.isEmpty() && job.get(job.size() - 1).matches("[567],.*");
        });
        return job;
    }
}
