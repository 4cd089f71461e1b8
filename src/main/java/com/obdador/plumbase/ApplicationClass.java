/*
 * Sets up OneSignal push notifications, turns an opened notification's "url_value" into a pending
 * page address, and hands that address to MainActivity the next time an activity resumes.
 * Lifecycle callbacks keep the static mActivity pointing at the activity most recently started or
 * resumed, and set it to null on pause. notificationOpened only records the address in
 * goToUrlString. onActivityResumed consumes it, so delivery waits for a resume. isStoreUrl is also
 * used by MainActivity to decide which origins may ask for geolocation.
 */
package com.obdador.plumbase;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import java.util.Locale;

public class ApplicationClass extends Application implements OneSignal.NotificationOpenedHandler {

    /**
     * Address waiting to be loaded. It is written by notificationOpened and read and cleared by
     * onActivityResumed; null means nothing is pending.
     */
    private String goToUrlString;
    /**
     * Static so that MainActivity can set it in its own onCreate as well as through the lifecycle
     * callbacks here.
     */
    static Activity mActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // Shows notifications even while the app is in the foreground, and routes every opened
        // notification to notificationOpened in this class.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(this)
                .init();


        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                ApplicationClass.mActivity = null;
            }

            @Override
            public void onActivityResumed(Activity activity) {

                ApplicationClass.mActivity = activity;
                Log.d("ACTIVITY", "onActivityResumed: " + activity.getLocalClassName());

                // The pending address is cleared after the first resume whether or not the resumed
                // activity was MainActivity, so it is offered only once.
                if(goToUrlString != null){

                    if(null != mActivity &&  mActivity instanceof  MainActivity){
                        ((MainActivity) mActivity).goToURL(goToUrlString);
                    }

                    goToUrlString = null;

                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                ApplicationClass.mActivity = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }
        });
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

            Log.d("ACTIVITY", "Notification opened");

            OSNotificationPayload payload = result.notification.payload;
            JSONObject payloadAdditionalData = payload.additionalData;

            if(payloadAdditionalData != null) {

                // With a null fallback, optString returns null when the key is absent, so
                // notifications without "url_value" leave any pending address unchanged.
                String urlValue = payloadAdditionalData.optString("url_value", null);

                if(urlValue != null) {
                    // "home_page" maps to the fixed home address. Any other value is kept only if
                    // isStoreUrl accepts it; otherwise it is ignored.
                    if ("home_page".equals(urlValue)) {
                        Log.i("REDIRECT", "To the homepage");
                        goToUrlString = "https://www.store.example";
                    } else if (isStoreUrl(urlValue)) {
                        Log.i("REDIRECT", "To the URL " + urlValue);
                        goToUrlString = urlValue;
                    }
                }
            }

    }

    static boolean isStoreUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Relative or opaque strings such as "home_page" parse without a scheme or host, so they
        // are rejected here.
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return "store.example".equals(host) || host.endsWith(".store.example");
    }
}
