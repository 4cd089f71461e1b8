/* Stand-in for the OneSignal push SDK: see OneSignal.java. */
package com.onesignal;

public class OSSubscriptionState {
    private final boolean subscribed;

    OSSubscriptionState(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean getSubscribed() {
        return subscribed;
    }
}
