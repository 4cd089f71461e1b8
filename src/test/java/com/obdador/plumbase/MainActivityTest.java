/*
 * Drives MainActivity through Robolectric. Each test gets a freshly launched app from start(),
 * takes the WebView and its WebViewClient from Robolectric's shadow, and calls client callbacks,
 * views and lifecycle methods directly. It then reads back the last loaded URL, the last evaluated
 * JavaScript or the latest dialog. Work that the app or the OneSignal stub posts to the main
 * looper runs only after idle(), so checks on subscriptions, broadcasts and dialogs come after it.
 * Push events are played by calling OneSignal.setSubscription and
 * ApplicationClass.notificationOpened by hand.
 */
package com.obdador.plumbase;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's jobs, with the app started from its manifest and launcher intent as Android does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base of every expected URL; the home page is expected as this exact string, with no trailing
     * slash, while history entries below use STORE + "/".
     */
    private static final String STORE = "https://www.store.example";
    /**
     * Served by rewrittenCss, and the two expected results show which rules depend on the
     * configuration. By default display:block becomes none and height 90px becomes 60px; in the
     * wide landscape test left:unset becomes left:0px and the height stays 90px.
     */
    private static final String CSS = "a{left:unset}.logo-mobile{display:block}header div.plumbaseHeaderWrapper{height:90px}\n";
    /**
     * Expected to be appended unchanged after the fetched stylesheet, in both configurations.
     */
    private static final String SIGN_IN_RULES = "header div.signInBarWrapper { top: 0px !important ; } header div.signInBarWrapper span { font-size: 1.2em }";

    /**
     * Kept for lifecycle steps; after recreate() its get() returns the new activity, while the
     * activity field still holds the old one.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Runs before each test, so every test starts from a newly set-up activity; client comes from
     * the shadow, which lets tests invoke page callbacks with no rendering engine.
     */
    @Before
    public void start() throws Exception {
        controller = Start.launch();
        activity = (MainActivity) controller.get();
        webView = activity.findViewById(R.id.mainWebView);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * The shadow records the URL of the latest loadUrl call, so this shows what the app asked to
     * load, not where a page navigated.
     */
    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Runs tasks posted to the main looper, such as OneSignal observer calls and broadcast
     * delivery; checks made before it would see none of their effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up the title by id, so it fails with a null or cast error on a dialog whose layout
     * lacks a TextView with that id.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void startsOnTheStoreWithCustomActionBarAndAppUserAgent() {
        assertTrue(activity.getApplication() instanceof ApplicationClass);
        assertSame(activity, ApplicationClass.mActivity);
        View actionBar = activity.getSupportActionBar().getCustomView();
        assertEquals("Basket", actionBar.findViewById(R.id.action_bar_basket).getContentDescription());
        assertEquals(STORE, lastUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" Store Android App"));
    }

    @Test
    public void bottomNavigationOpensEachPageAndRefusesUnknownItems() {
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.navigation_offers, R.id.navigation_manuals, R.id.navigation_branches, R.id.navigation_shop};
        String[] pages = {"/all-promotions-100010978-0000", "/documents", "/storefinder", ""};
        // items[i] pairs with pages[i]; the shop item has an empty page, so it expects the home
        // URL, which is STORE itself.
        for (int i = 0; i < items.length; i++) {
            navView.setSelectedItemId(items[i]);
            assertEquals(STORE + pages[i], lastUrl());
        }
        // Id 5 matches no page, so the selection is expected to stay on the shop item chosen last
        // in the loop; BottomNavigationView keeps the old selection when its listener returns
        // false.
        navView.getMenu().add(0, 5, 0, "Other");
        navView.setSelectedItemId(5);
        assertEquals(R.id.navigation_shop, navView.getSelectedItemId());
    }

    @Test
    public void actionBarButtonsOpenMenuContactAndBasket() {
        View actionBar = activity.getSupportActionBar().getCustomView();
        actionBar.findViewById(R.id.action_bar_back).performClick();
        // The back button is expected to open the site's burger menu by JavaScript rather than go
        // back in history.
        assertEquals("$('.burgerNavTrigger').click()", shadowOf(webView).getLastEvaluatedJavascript());
        actionBar.findViewById(R.id.action_bar_forward).performClick();
        assertEquals(STORE + "/contact", lastUrl());
        actionBar.findViewById(R.id.action_bar_basket).performClick();
        assertEquals(STORE + "/checkout", lastUrl());
    }

    @Test
    public void backSkipsLibraryAndHomePagesThenCloses() {
        // History becomes [home, /a, home, library /b, /c] with /c current. The first back press
        // should skip /b on the library host and the home entry, landing on /a. The second press
        // finds only home behind /a, so the activity finishes.
        for (String url : new String[]{STORE + "/", STORE + "/a", STORE + "/", "https://library.store.example/b", STORE + "/c"}) {
            shadowOf(webView).pushEntryToHistory(url);
        }
        activity.onBackPressed();
        assertEquals(STORE + "/a", webView.copyBackForwardList().getCurrentItem().getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadsStayInAppWithWaitDialogUntilFinishOrError() {
        // Returning true means the app handles the URL itself, and it is expected to load even a
        // foreign host in this WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals("https://other.example/", lastUrl());

        client.onPageStarted(webView, STORE, null);
        // Taken once, because the second page start below must show this same instance again.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please wait...", shadowOf(progress).getMessage());
        assertTrue(progress.isShowing());
        client.onPageFinished(webView, STORE);
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("$(\".burgerNavTrigger\").hide();"));

        client.onPageStarted(webView, STORE, null);
        assertTrue(progress.isShowing());
        // An error on a subresource, not on the main frame, is still expected to dismiss the
        // dialog; the error argument is null here.
        client.onReceivedError(webView, new SubresourceRequest(), null);
        assertFalse(progress.isShowing());
    }

    private String rewrittenCss() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below, so tests never clash
        // over a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // CSS is ASCII, so its character count equals the number of bytes written next.
            exchange.sendResponseHeaders(200, CSS.length());
            exchange.getResponseBody().write(CSS.getBytes());
            exchange.close();
        });
        server.start();
        try {
            // The query string checks that a .css URL with parameters is still intercepted.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/site.css?v=1";
            // The fetch must finish inside this call, because the finally block stops the server;
            // a null response, meaning the URL was not intercepted, throws here.
            return new String(client.shouldInterceptRequest(webView, url).getData().readAllBytes());
        } finally {
            // Stops the server at once, even when the call above throws, so no server outlives the
            // test.
            server.stop(0);
        }
    }

    @Test
    public void stylesheetsAreServedRewrittenAndFallBackWhenTheFetchFails() throws IOException {
        assertEquals("a{left:unset}.logo-mobile{display:none}header div.plumbaseHeaderWrapper{height:60px}\n" + SIGN_IN_RULES, rewrittenCss());
        // Port 9 is expected to refuse the connection, and a failed fetch must give null so that
        // the WebView loads the stylesheet itself.
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1:9/closed.css"));
        // Resources that are not stylesheets are not intercepted.
        assertNull(client.shouldInterceptRequest(webView, STORE + "/logo.png"));
    }

    @Test
    @Config(qualifiers = "w1100dp-land")
    public void landscapeHidesHeaderPartsAndWideScreensKeepTheHeaderHeight() throws IOException {
        // The qualifiers give a landscape screen 1100dp wide; after a page finishes, the last
        // script run is expected to restyle the search input.
        client.onPageFinished(webView, STORE);
        assertEquals("$('header div.plumbaseSearchWrapper input').css({'width': '97%', 'padding': '3px 1%'})", shadowOf(webView).getLastEvaluatedJavascript());
        // Compared with CSS, left becomes 0px and the logo is hidden, but the 90px header height
        // is kept, unlike the 60px of the default configuration.
        assertEquals("a{left:0px}.logo-mobile{display:none}header div.plumbaseHeaderWrapper{height:90px}\n" + SIGN_IN_RULES, rewrittenCss());
    }

    @Test
    public void geolocationIsGrantedWhenHeldElseAskedForAndAnswered() {
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Records each answer as "origin allow retain" so that order and values can be compared at
        // the end.
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        chromeClient.onGeolocationPermissionsShowPrompt(STORE + "/", page);
        // Without the permission, the app is expected to request it and leave the page unanswered
        // until a result arrives.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(answers.isEmpty());
        // Both results use request code 1. The expected list shows each of them answering the
        // first origin: the denied result with false and the granted result with true.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});

        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Once the permission is held, a store subdomain is expected to be granted at once and a
        // foreign host refused; retain is false in every answer.
        chromeClient.onGeolocationPermissionsShowPrompt("https://shop.store.example/", page);
        chromeClient.onGeolocationPermissionsShowPrompt("https://other.example/", page);
        assertEquals(asList(STORE + "/ false false", STORE + "/ true false", "https://shop.store.example/ true false", "https://other.example/ false false"), answers);
    }

    @Test
    public void recreationRestoresHistoryAndPage() {
        shadowOf(webView).pushEntryToHistory(STORE + "/a");
        shadowOf(webView).pushEntryToHistory(STORE + "/b");
        // Recreation destroys this activity and builds a new one from its saved state.
        controller.recreate();
        WebBackForwardList history = ((WebView) controller.get().findViewById(R.id.mainWebView)).copyBackForwardList();
        // Both pushed entries, with /b current, are expected back in the new WebView.
        assertEquals(2, history.getSize());
        assertEquals(STORE + "/b", history.getCurrentItem().getUrl());
        // Exactly one receiver is expected after recreation, so the old activity's registration
        // must not remain.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        // The subscription dialog must be built on the new activity; its context may be wrapped,
        // so the loop unwraps it until it reaches an Activity.
        Context asker = subscribe().getContext();
        while (!(asker instanceof Activity)) asker = ((ContextWrapper) asker).getBaseContext();
        assertSame(controller.get(), asker);
    }

    /**
     * Each observed getTo() value, in order; as an instance field it starts empty for every test.
     */
    private final List<Boolean> subscriptions = new ArrayList<>();

    private AlertDialog subscribe() {
        // Added before the change so that this observer hears it; the stub calls observers in the
        // order they were added.
        OneSignal.addSubscriptionObserver(stateChanges -> subscriptions.add(stateChanges.getTo().getSubscribed()));
        OneSignal.setSubscription(true);
        // Delivers the posted change, after which the app's dialog is expected to be the latest
        // one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstSubscriptionIsTurnedOffUntilYesAndAskedOnce() {
        AlertDialog dialog = subscribe();
        assertEquals("Notifications", title(dialog));
        // The device is expected to be switched off until the user agrees: true comes from the
        // call above, then false.
        assertEquals(asList(true, false), subscriptions);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        OneSignal.setSubscription(false);
        OneSignal.setSubscription(true);
        idle();
        // Trace: Yes gives true, then the test's own false and true follow. That second true is
        // neither turned off nor answered with a new dialog, since the latest dialog is still the
        // first one.
        assertEquals(asList(true, false, true, false, true), subscriptions);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noThanksLeavesTheSubscriptionOff() {
        subscribe().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // No Thanks adds no change after [true, false].
        assertEquals(asList(true, false), subscriptions);
    }

    @Test
    public void offlineDialogShowsOnDisconnectAndGoesOnReconnect() {
        // The shadow changes the active network's state in place before each broadcast.
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // The broadcast reaches the app's receiver only once the looper idles.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals("Connection Offline", title(offline));
        assertTrue(offline.isShowing());

        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Reconnecting is expected to hide the same dialog object.
        assertFalse(offline.isShowing());
    }

    private String urlOpenedByTap(JSONObject additionalData) {
        // Loaded first so that an ignored tap leaves about:blank as the last URL.
        webView.loadUrl("about:blank");
        // The stub's public fields let the result be built by hand, as the push service would
        // deliver it.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = additionalData;
        ((ApplicationClass) activity.getApplication()).notificationOpened(result);
        // The URL is read after a pause and resume, where the app is expected to have loaded it.
        controller.pause().resume();
        return lastUrl();
    }

    @Test
    public void notificationTapOpensStorePagesOnResumeAndIgnoresOthers() throws JSONException {
        // "home_page" stands for the store home URL, while a full URL on a store subdomain is
        // loaded as given.
        assertEquals(STORE, urlOpenedByTap(new JSONObject().put("url_value", "home_page")));
        assertEquals("https://shop.store.example/x", urlOpenedByTap(new JSONObject().put("url_value", "https://shop.store.example/x")));
        // A host that only ends in the store's name, a non-HTTPS scheme and a URL with no scheme
        // are all expected to be ignored.
        for (String url : new String[]{"https://evilstore.example/x", "ftp://www.store.example/x", "store.example/x"}) {
            assertEquals("about:blank", urlOpenedByTap(new JSONObject().put("url_value", url)));
        }
        // A missing url_value and null additionalData are ignored too.
        assertEquals("about:blank", urlOpenedByTap(new JSONObject()));
        assertEquals("about:blank", urlOpenedByTap(null));
    }

    /** A failed request for part of a page, as the WebView reports it. */
    private static class SubresourceRequest implements WebResourceRequest {
        public Uri getUrl() { return Uri.parse(STORE + "/x.js"); }
        /**
         * Not the main frame: the error case in the test is a failed subresource.
         */
        public boolean isForMainFrame() { return false; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return null; }
    }
}
