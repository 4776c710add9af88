/*
 * Defines the defaults every handler inherits: no supported resources, every resource and command
 * refused with 57005, no saved state, no event notifiers, and alerts not acknowledged (1).
 * Subclasses override only the pieces they serve. The static initialRequestCheck gives each
 * subclass's static entry point one shared gate before it queues work on the device.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

/**
 * Base of every LEDM handler. Device creates the handlers, calls init, hands each the resources
 * of the printer's discovery tree through processResource and runs the queued requests through
 * processRequest on its request thread.
 */
public abstract class LEDMBase {

    Device deviceContext = null;
    boolean mIsDebuggable = false;
    static boolean mIsDebuggableS = false;

    /** @return 0 when the handler is ready for use. */
    int init(Device device) {
        deviceContext = device;
        // Each instance copies the static debug flag when init runs, so a later change to
        // mIsDebuggableS reaches only handlers initialised afterwards.
        mIsDebuggable = mIsDebuggableS;
        // A null device yields 1, and subclasses build their parsing state only when this returns
        // 0.
        return (device != null) ? 0 : 1;
    }

    /** Resource types of the discovery tree that processResource is called for. */
    String[] getSupportedResources() {
        return new String[0];
    }

    /** @return 0 when the resource is supported; the handler is then registered for the type. */
    int processResource(String resourceType, String uri, ManifestParser parser, Bundle savedState) {
        // 57005 is the refusal code this base shares with processRequest and the subclasses, which
        // return it for any resource type they do not own.
        return 57005;
    }

    /** @return the reply, or null when a long running task replies later. */
    Message processRequest(int command, Object params, int requestID) {
        // The refusal goes in arg1 and the request ID in what, the same layout every reply in
        // these handlers uses.
        return Message.obtain(null, requestID, 57005, 0, null);
    }

    Bundle saveInstanceState() {
        return null;
    }

    void debug() {
    }

    String[] getEventNotifiers() {
        return new String[0];
    }

    void notifyEvent(String event) {
    }

    int acknowledgeAlerts(ArrayList<ProductStatus.StatusAlertInfo> alerts) {
        return 1;
    }

    /**
     * Gate of every request entry. A missing or closed device is answered at once with code 3,
     * so no caller waits for a reply that never comes.
     */
    static boolean initialRequestCheck(Device device, int requestID, Device.RequestCallback callback) {
        // The null test runs before isOpen so a missing device cannot throw here; with a null
        // callback the refusal is simply not sent, and false is still returned.
        boolean ok = (device != null) && device.isOpen();
        if (!ok && callback != null) {
            callback.requestResult(device, Message.obtain(null, requestID, 3, 0, null));
        }
        return ok;
    }
}
