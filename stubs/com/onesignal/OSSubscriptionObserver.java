/* Stand-in for the OneSignal push SDK: see OneSignal.java. */
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
