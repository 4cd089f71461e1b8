/*
 * Wraps the store website in a single WebView that the custom action bar buttons, the bottom
 * navigation and the back key all steer. A WebViewClient shows a progress dialog from page start
 * until finish or error, injects jQuery after each finished page, and fetches stylesheets itself
 * so it can patch them before the page uses them. Geolocation prompts from store pages are bridged
 * to the runtime permission flow through two fields that are filled on request and read in
 * onRequestPermissionsResult. onCreate registers a connectivity receiver and a OneSignal
 * subscription observer, and onDestroy removes both.
 */
package com.obdador.plumbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends AppCompatActivity implements NetworkChangeReceiver.ConnectionChangeCallback, OSSubscriptionObserver {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_FINE_LOCATION = 1;

    private WebView mWebView;
    /**
     * Origin and callback of a geolocation prompt kept while the permission dialog is open; set
     * only when a request is actually made, and a later request overwrites them.
     */
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;
    /**
     * Kept so that reconnecting can dismiss the offline dialog and repeated disconnects do not
     * stack new dialogs.
     */
    private AlertDialog alertDialog;
    private NetworkChangeReceiver receiver;

    /**
     * Default WebView user agent, read before the app marker is appended.
     */
    private String userAgentString;

    /**
     * Runs after every finished page and needs jQuery on the page. The burger trigger is hidden
     * rather than removed because the action bar menu button clicks it.
     */
    private String jsOnLoad = "\n" +
            "$(\".cookiePopup\").hide(); // Cookie prompt\n" +
            "$(\"div.iconHeader:not(div.burgerNavTrigger)\").remove(); // Remove original menu\n" +
            "$(\".burgerNavTrigger\").hide(); // Keep the main menu burger so we can fake click it\n" +
            "";

    /**
     * evaluateJavascript exists from KitKat on; older versions run the code as a javascript: URL
     * wrapped in a function, so the text must be valid statements inside a function body. The
     * result is discarded either way.
     */
    private void invokeJs(String javascript) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(javascript, null);
        } else {

            // Prefix with "javascript:" for older Android versions
            mWebView.loadUrl("javascript:(function(){" + javascript + "})()");
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            // Walks back from the current entry and jumps by the count of steps taken. Example:
            // history [home, /documents, library page, current] with index 3 steps to index 2
            // (library, skipped), then to index 1 (/documents), and calls goBackOrForward(-2). The
            // home check is an exact match on the URL with its trailing slash.
            WebBackForwardList history = mWebView.copyBackForwardList();
            int currentIndex = history.getCurrentIndex();
            int backStep = 0;
            // Skip library pages and the bare home page when going back
            while (currentIndex > 0) {
                currentIndex -= 1;
                backStep -= 1;
                WebHistoryItem backFrame = history.getItemAtIndex(currentIndex);
                if (!backFrame.getUrl().contains("library.store.example") && !backFrame.getUrl().equals("https://www.store.example/")) {
                    mWebView.goBackOrForward(backStep);
                    return;
                }
            }
        }
        // No history, or every earlier page is skipped: leave.
        super.onBackPressed();
    }

    /**
     * Each tab stops the current load and then opens a fixed page; returning true marks the item
     * as selected, while an unknown id returns false and leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_manuals:
                    mWebView.stopLoading();
                    mWebView.loadUrl("https://www.store.example/documents");
                    return true;
                case R.id.navigation_offers:
                    mWebView.stopLoading();
                    mWebView.loadUrl("https://www.store.example/all-promotions-100010978-0000");
                    return true;
                case R.id.navigation_branches:
                    mWebView.stopLoading();
                    mWebView.loadUrl("https://www.store.example/storefinder");
                    return true;
                case R.id.navigation_shop:
                    mWebView.stopLoading();
                    mWebView.loadUrl("https://www.store.example");
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        OneSignal.addSubscriptionObserver(this);

        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions replaces every display option with the custom view alone, so the title
        // and home button are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_action_bar);

        View customView = actionBar.getCustomView();
        // Clicks the burger trigger that jsOnLoad hides but keeps in the page.
        ImageButton menuButton = customView.findViewById(R.id.action_bar_back);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeJs("$('.burgerNavTrigger').click()");
            }
        });

        ImageButton contactButton = customView.findViewById(R.id.action_bar_forward);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("https://www.store.example/contact");
            }
        });

        ImageButton basketButton = customView.findViewById(R.id.action_bar_basket);
        basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("https://www.store.example/checkout");
            }
        });


        // Shared by onPageStarted, onPageFinished and onReceivedError of the client below; final
        // so the anonymous class can capture it.
        final ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.setMessage("Please wait...");
        mWebView = findViewById(R.id.mainWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            // Loads every link in this same WebView and reports it handled, so no link is passed
            // to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // onPageFinished can arrive when the dialog is already gone, for example after
                // onReceivedError dismissed it.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                invokeJs(jsOnLoad);
                // In landscape the logo and the row below it are hidden and the search input is
                // widened to save vertical space.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    invokeJs("$(\".logo.animated.fadeIn\").hide();");
                    invokeJs("$(\".row.row-plumbase\").hide()");
                    invokeJs("$('header div.plumbaseSearchWrapper input').css({'width': '97%', 'padding': '3px 1%'})");
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Matches ".css" anywhere in the URL. The stylesheet is downloaded here, rewritten
                // and returned as the response, so the WebView never loads the original for a
                // successful fetch.
                if(url.contains(".css")) {

                    try {

                        // Patch the stylesheet, partly depending on screen width and orientation

                        URL urlObj = new URL(url);

                        BufferedReader br = new BufferedReader(new InputStreamReader(urlObj.openStream()));
                        String line;
                        StringBuffer buffer = new StringBuffer();
                        try {
                            while ((line = br.readLine()) != null) {
                                buffer.append(line + "\n");
                            }
                        } finally {
                            br.close();
                        }

                        // The sign-in bar overrides are appended only when ".logo-mobile" occurs
                        // past the first character, and they sit after the original rules so they
                        // take effect in the cascade.
                        if(buffer.indexOf(".logo-mobile") > 0){
                            buffer.append("header div.signInBarWrapper { top: 0px !important ; } header div.signInBarWrapper span { font-size: 1.2em }");
                        }

                        String source = buffer.toString();

                        // The pattern has no spaces, so only the compact form
                        // ".logo-mobile{display:block" is changed.
                        source = source.replaceAll("\\.logo-mobile\\{display:block", ".logo-mobile{display:none");

                        boolean shrinkHeader = true;

                        try {
                            // Work out if the device is a tablet or not
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            float density  = displayMetrics.density;
                            // Width in density-independent pixels: 1600 px at density 2.0 gives
                            // 800 dp, so the header shrinks; 2560 px at 2.0 gives 1280 dp, above
                            // 1024, so it keeps its height. Any exception is swallowed, leaving
                            // shrinkHeader true.
                            int dpWidth = (int)(displayMetrics.widthPixels / density);
                            if(dpWidth > 1024) shrinkHeader = false;
                        }catch (Exception ex){}

                        Log.i("SHRINKHEADER", "shrinkHeader " + shrinkHeader);

                        if(shrinkHeader) {
                            // Any pixel height on the header wrapper becomes 60 px, for example
                            // height:120px turns into height:60px.
                            source = source.replaceAll("header div.plumbaseHeaderWrapper\\{height:(\\d+)px", "header div.plumbaseHeaderWrapper{height:60px");
                        }

                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            // Landscape only; every "left:unset" in the sheet becomes "left:0px".
                            source = source.replaceAll("left:unset","left:0px");
                        }

                        ByteArrayInputStream data = new ByteArrayInputStream(source.getBytes());
                        // When either exception is caught, control falls through to super, and the
                        // WebView then loads the stylesheet itself without the patches.
                        return new WebResourceResponse("text/css", "UTF-8", data);

                    } catch (MalformedURLException ex) {
                        Log.i("EXC", ex.getMessage());
                    } catch (IOException ex) {
                        Log.i("EXC", ex.getMessage());
                    }

                }

                return super.shouldInterceptRequest(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Any exception from show is ignored, so the page still loads without the dialog.
                try{
                    if (!progressBar.isShowing()) {
                        progressBar.show();
                    }
                }catch (Exception ex){}

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This callback fires for failed sub-resources as well as the main page, and each
                // one dismisses the dialog.
                progressBar.dismiss();
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // Append an app marker to the default user agent
        if (userAgentString == null) {
            userAgentString = webSettings.getUserAgentString();
        }

        // The marker is appended to the stored default, e.g. "<default agent> Store Android App".
        webSettings.setUserAgentString(userAgentString + " Store Android App");

        mWebView.setWebChromeClient(new GeoWebChromeClient());

        // A recreated activity restores the WebView history instead of loading the home page;
        // onRestoreInstanceState restores it again afterwards.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);

        } else {
            mWebView.loadUrl("https://www.store.example");
        }

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        // Connectivity changes reach onConnectionChange through this callback until onDestroy
        // unregisters the receiver.
        this.registerReceiver(receiver, intentFilter);
        receiver.setConnectionChangeCallback(this);

        BottomNavigationView navView = findViewById(R.id.nav_view);

        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Static reference to this activity through ApplicationClass; it is not cleared in
        // onDestroy.
        ApplicationClass.mActivity = this;
    }

    /**
     * Grants geolocation only to the store's own pages, and only when the app holds
     * ACCESS_FINE_LOCATION. Before M the install-time grant is enough. When a rationale should be
     * shown, no request is made and the page is refused.
     */
    public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!ApplicationClass.isStoreUrl(origin)) {
                callback.invoke(origin, false, false);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
                        // Stored only after the request is sent; onRequestPermissionsResult
                        // answers the page with these values.
                        geolocationOrigin = origin;
                        geolocationCallback = callback;
                    } else {
                        callback.invoke(origin, false, false);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, true, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the two registrations made in onCreate, in the same order.
        unregisterReceiver(receiver);
        OneSignal.removeSubscriptionObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back/forward list goes into the same bundle that onCreate and
        // onRestoreInstanceState read.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_FINE_LOCATION) {
            // An empty grantResults array, as after a cancelled dialog, counts as denied. The
            // stored callback is not cleared, so a later result with this code answers it again.
            boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, allow, false);
            }
        }
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {

        // Preferences private to this activity, used only for the one flag below.
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);

        // Acts only on a change from unsubscribed to subscribed; other changes are just logged.
        if (!stateChanges.getFrom().getSubscribed() && stateChanges.getTo().getSubscribed()) {

            // 0 means the question was never asked; the flag is set to 1 after any such change, so
            // the dialog appears at most once while the stored preferences last.
            int has_asked_permission = settings.getInt("have_notified_pn", 0);

            if(has_asked_permission == 0) {

                // First subscription: unsubscribe again until the user confirms

                OneSignal.setSubscription(false);

                // "No thanks" has no listener, so the subscription stays off as set just above;
                // only "Yes please" turns it on again.
                new AlertDialog.Builder(this)
                        .setTitle("Notifications")
                        .setMessage("Would you like to receive notifications as soon as new offers become available?")
                        .setPositiveButton("Yes please", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                OneSignal.setSubscription(true);
                            }
                        })
                        .setNegativeButton("No thanks", null)
                        .show();

            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("have_notified_pn", 1);

            // Commit the edits!
            editor.commit();

        }

        Log.i("Debug", "onOSPermissionChanged: " + stateChanges);
    }

    @Override
    public void onConnectionChange(boolean isConnected) {
        // A disconnect shows the dialog unless it is already showing; reconnecting dismisses it.
        if (isConnected) {
            // Dismissing an existing dialog is harmless even if it is no longer showing, and the
            // reference is kept for reuse.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } else if (alertDialog == null || !alertDialog.isShowing()) {
            // A new dialog is built only when none exists or the previous one has closed, so
            // repeated disconnect broadcasts show one dialog.
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Connection Offline");
            alertDialog.setMessage("Check your Internet connection and try again.");
            alertDialog.show();
        }
    }

    /**
     * Loads into the same WebView as every other navigation; WebView calls belong on the UI
     * thread.
     */
    public void goToURL(String url){
       mWebView.loadUrl(url);
    }

}
