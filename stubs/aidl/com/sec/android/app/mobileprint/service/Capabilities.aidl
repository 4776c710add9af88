// Host print app interface (outside code): only what ServiceSecPrint uses.
package com.sec.android.app.mobileprint.service;

parcelable Capabilities;
