package com.melsanex;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MainActivity extends Activity {

    WebView myWebView;
    private BroadcastReceiver networkStateReceiver;
    /**
     * Start page; its host is the only web host isAppUrl accepts, so it decides which links stay
     * in the WebView.
     */
    private static final String URL = "https://app.rideapp.example";
    /**
     * Loaded when there is no network at startup; isAppUrl counts it as an app page, and
     * onBackPressed will not step back onto it.
     */
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";
    private static final String TEL_PREFIX = "tel:";
    private static final String TG_PREFIX = "tg://";
    private static final String MAIL_PREFIX = "mailto:";
    private static final String VIBER_PREFIX = "viber://";
    private static final  String FCM_TOKEN_NAME = "fcm_token";
    /**
     * Last token delivered to onComplete; it is static, so it outlives the activity and is
     * overwritten after every finished app page.
     */
    private static String FCM_TOKEN_VAL;
    private static final  String DEVICE = "device";

    /**
     * Shared by the coarse request from onCreate and the fine request from GeoWebChromeClient, so
     * both results reach the same branch below.
     */
    private static final int REQUEST_FINE_LOCATION = 1;
    /**
     * Set only when GeoWebChromeClient has asked for fine location; they hold the pending prompt
     * until the result arrives, and a second prompt before then replaces the first.
     */
    private GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is read because every request here asks for a single permission.
        if (requestCode == REQUEST_FINE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            boolean isGranted = grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (geolocationCallback != null) {
                // Passing false for retain means the answer is not remembered, so the page's next
                // geolocation request prompts again.
                geolocationCallback.invoke(geolocationOrigin, isGranted, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_FINE_LOCATION);

		setContentView(R.layout.activity_main);
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // setNetworkAvailable updates navigator.onLine in the page and fires its online or
                // offline event; the page is not reloaded.
                myWebView.setNetworkAvailable(isNetworkAvailable());
            }
        };

        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        myWebView = findViewById(R.id.activity_main_webview);
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        
        myWebView.setWebViewClient(new GeoWebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Only pages of the app host or the offline page get the token and model written
                // into their localStorage.
                if (!isAppUrl(url)) {
                    return;
                }
                // A token is fetched again after each finished app page; the listener runs later
                // on the main thread and writes into whatever page is current then.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Log.d("ContentValues", "getInstanceId failed", task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                FCM_TOKEN_VAL = task.getResult().getToken();

                                myWebView.evaluateJavascript("localStorage.setItem('"+FCM_TOKEN_NAME+"','"+FCM_TOKEN_VAL+"');", null);
                                myWebView.evaluateJavascript("localStorage.setItem('"+DEVICE+"','"+ Build.MODEL +"');", null);
                            }
                        });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    view.stopLoading();
                } catch (Exception e) {}

            }

        });

        myWebView.setWebChromeClient(new GeoWebChromeClient());

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // Connectivity is checked once here; later changes reach the page only through the
        // receiver above.
        if (isNetworkAvailable())
            myWebView.loadUrl(URL);
        else
            myWebView.loadUrl(OFFLINE_PAGE);
	}

    @Override
    public void onBackPressed() {
        // canGoBack means there is an entry before the current one. If that entry is the offline
        // page, back leaves the activity instead of returning to the offline page.
        if (myWebView.canGoBack()) {
            WebBackForwardList webBackForwardList = myWebView.copyBackForwardList();
            // Index current minus one exists because canGoBack returned true.
            String webBackUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
            if (webBackUrl.equals(OFFLINE_PAGE)) {
                super.onBackPressed();
                return;
            }
            myWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Asks for perm only when it is not granted and no rationale is due; when a rationale is due,
     * the method does nothing and shows nothing.
     */
    private void loadPermissions(String perm,int requestCode) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                ActivityCompat.requestPermissions(this, new String[]{perm},requestCode);
            }
        }
    }


    @Override
    public void onDestroy() {
        try {
            // The receiver is usually already unregistered by onPause, so the
            // IllegalArgumentException this throws is ignored.
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException ignore) {
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered again on every resume and paired with the unregister in onPause, so
        // connectivity updates stop while the activity is in the background.
        registerReceiver(networkStateReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (networkStateReceiver != null) {
            try {
                unregisterReceiver(networkStateReceiver);
            } catch (IllegalArgumentException ignore) {}
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.equals(OFFLINE_PAGE)) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(URL).getHost());
    }

    public class GeoWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(TEL_PREFIX)){
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(url));
                startActivity(callIntent);
                return true;
            } else if (url.startsWith(MAIL_PREFIX) || url.startsWith(TG_PREFIX) || url.startsWith(VIBER_PREFIX)) {
                try {
                    // Open in external app if available
                    myWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No activity found", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            if (isAppUrl(url)) {
                view.loadUrl(url);
                return true;
            }
            try {
                // Any other URL, including other web sites, goes to an external app; with no
                // handler, a toast is shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "No activity found", Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }


    /**
     * Origins outside the app are denied at once; before M, or with fine location already granted,
     * the origin is allowed without storing the decision.
     */
    public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!isAppUrl(origin)) {
                callback.invoke(origin, false, false);
                return;
            }
            // On M and above without fine location, the system dialog is shown and the callback
            // waits for onRequestPermissionsResult. If a rationale is due, no request is made and
            // the page is denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);

                    // Kept for onRequestPermissionsResult, which runs later, after the user
                    // answers the system dialog.
                    geolocationOrigin = origin;
                    geolocationCallback = callback;
                } else {
                    callback.invoke(origin, false, false);
                }
            } else {
                callback.invoke(origin, true, false);
            }
        }
    }
}
