/* Stand-in for the OneSignal push SDK: see OneSignal.java. */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
