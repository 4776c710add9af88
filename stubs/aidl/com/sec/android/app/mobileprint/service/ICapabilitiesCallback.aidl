// Host print app interface (outside code): only what ServiceSecPrint uses.
package com.sec.android.app.mobileprint.service;

import com.sec.android.app.mobileprint.service.Capabilities;

interface ICapabilitiesCallback {
    void responseCapabilities(int handle, in Capabilities caps);
}
