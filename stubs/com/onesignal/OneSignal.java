/*
 * Stand-in for the OneSignal push SDK (com.onesignal), which cannot be had here: only the members
 * that the app calls. It keeps the device's subscription and tells the observers of each change;
 * the push service's events are played by whoever runs the app (setSubscription(true) for a
 * device becoming subscribed, ApplicationClass.notificationOpened for a tapped notification).
 */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OneSignal {

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        /** Starts the SDK for this process: not subscribed, with no observers. */
        public void init() {
            subscribed = false;
            subscriptionObservers.clear();
        }
    }

    private static boolean subscribed;
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.remove(observer);
    }

    /** Observers hear of each change in order, on the main thread, after the caller returns. */
    public static void setSubscription(boolean enable) {
        if (enable == subscribed) {
            return;
        }
        final OSSubscriptionStateChanges stateChanges = new OSSubscriptionStateChanges(
                new OSSubscriptionState(subscribed), new OSSubscriptionState(enable));
        subscribed = enable;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers)) {
                    observer.onOSSubscriptionChanged(stateChanges);
                }
            }
        });
    }
}
