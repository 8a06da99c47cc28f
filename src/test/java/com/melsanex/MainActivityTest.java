/*
 * Robolectric tests for MainActivity that check the start page it loads, the scripts it injects
 * into finished pages, where its WebView clients send links and geolocation prompts, the
 * permissions it requests, what the back button does, and how connectivity broadcasts reach the
 * WebView. Every WebView gets a RecordingWebView shadow, so scripts and network flags the activity
 * hands it can be read back. changeNetwork must run before an activity is built whenever the start
 * page matters. Asynchronous results, such as push tokens, are awaited by idling the main looper
 * in a bounded loop.
 */
package com.melsanex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import playservices.PlayServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadows entry gives every WebView built in these tests a RecordingWebView shadow, which is
 * what lets webView() cast without failing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * The page loaded when a network is connected; tests also use it as the origin that may use
     * geolocation and as the host whose links stay in the WebView.
     */
    private static final String SITE = "https://app.rideapp.example";
    /**
     * The bundled asset loaded when no network is connected; pressing back while it is the
     * previous page finishes the activity.
     */
    private static final String OFFLINE = "file:///android_asset/offline.html";

    /** Keeps what the activity hands its WebView that Robolectric's own shadow forgets. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Scripts in call order; they are only recorded, never run, and the callback is never
         * invoked.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Boxed so that null means no call since the field was last reset; otherwise it holds the
         * last value passed in.
         */
        Boolean networkAvailable;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        @Implementation
        protected void setNetworkAvailable(boolean available) {
            networkAvailable = available;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null state removes the active network altogether, while any other state installs a Wi-Fi
     * network in that state. The broadcast is sent and the main looper idled so that registered
     * receivers have already run when this returns.
     */
    private void changeNetwork(NetworkInfo.State state) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(state == null ? null
                : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecordingWebView webView(MainActivity activity) {
        return (RecordingWebView) shadowOf(activity.myWebView);
    }

    /**
     * Returns on its own when time runs out, so callers must assert afterwards. The long literal
     * keeps the product from overflowing: 30 seconds is 30,000,000,000 ns, beyond int range.
     */
    private static void idleUntil(int seconds, BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Three network states are covered: connected loads SITE, while disconnected and no network at
     * all both load OFFLINE.
     */
    @Test
    public void startPageIsTheSiteWhenConnectedElseTheBundledOfflinePage() throws Exception {
        changeNetwork(NetworkInfo.State.CONNECTED);
        assertEquals(SITE, webView(Robolectric.setupActivity(MainActivity.class)).getLastLoadedUrl());
        changeNetwork(NetworkInfo.State.DISCONNECTED);
        assertEquals(OFFLINE, webView(Robolectric.setupActivity(MainActivity.class)).getLastLoadedUrl());
        changeNetwork(null);
        assertEquals(OFFLINE, webView(Robolectric.setupActivity(MainActivity.class)).getLastLoadedUrl());
        // The offline page must link back to SITE so the rider can return once online.
        try (InputStream page = app.getAssets().open("offline.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("href=\"" + SITE + "\""));
        }
    }

    @Test
    public void finishedAppPagesGetThePushTokenAndDeviceOthersNothing() throws Exception {
        // Creating FirebaseInitProvider initialises Firebase for the test app before the activity
        // asks for a push token.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create("com.melsanex.firebaseinitprovider");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecordingWebView web = webView(activity);
        // The client is called directly with chosen URLs, so each step controls exactly which page
        // just finished.
        WebViewClient client = web.getWebViewClient();

        // No Play services: the token request fails, the page gets nothing and the app goes on.
        client.onPageFinished(activity.myWebView, SITE + "/trips");
        // The failure is visible only as a log line under the tag ContentValues, so ShadowLog is
        // polled for it.
        BooleanSupplier failed = () -> ShadowLog.getLogsForTag("ContentValues").stream()
                .anyMatch(log -> log.msg.equals("getInstanceId failed"));
        idleUntil(30, failed);
        assertTrue(failed.getAsBoolean());
        assertTrue(web.scripts.isEmpty());

        // From here token requests are answered, and the services record the token they hand out.
        PlayServices services = PlayServices.install(app);
        // The foreign host must get nothing, while the bundled offline page counts as an app page,
        // so exactly two scripts are expected.
        client.onPageFinished(activity.myWebView, "https://elsewhere.example/");
        client.onPageFinished(activity.myWebView, OFFLINE);
        // The first wait ends as soon as the offline page's two scripts are in.
        idleUntil(30, () -> web.scripts.size() >= 2);
        idleUntil(2, () -> web.scripts.size() > 2); // the other site's answer would have come by now
        // Order matters: the token is stored before the device model.
        assertEquals(List.of("localStorage.setItem('fcm_token','" + services.tokens().get(0) + "');",
                "localStorage.setItem('device','" + Build.MODEL + "');"), web.scripts);
    }

    /**
     * Registers an activity in another package for exactly this intent, so that under
     * checkActivities it resolves and may be started.
     */
    private void addHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void linksOpenTheDialerOtherAppsOrStayInTheWebView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = webView(activity).getWebViewClient();
        // Drops activity starts left over from setup. checkActivities(true) makes starting an
        // intent that nothing resolves throw, which exercises the client's fallback.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).checkActivities(true);
        // tel: links are expected to open the dialer with ACTION_DIAL, and every other link with
        // ACTION_VIEW.
        String[] handled = {"tel:+15550100", "tg://resolve?domain=rides", "https://maps.example/route"};
        for (String url : handled) {
            addHandler(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url)));
        }
        for (String url : handled) {
            // true means the client handled the URL; the started intent must carry the same action
            // and URL.
            assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, url));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        assertEquals(0, ShadowToast.shownToastCount());

        // No handler is registered for these, so the start fails; the client still returns true
        // and shows a toast instead.
        for (String url : new String[]{"mailto:help@rideapp.example", "market://details?id=other.app"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, url));
            assertEquals("No activity found", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, ShadowToast.shownToastCount());

        // Through the activity's client a site link also returns true, but the WebView loads it
        // itself and no other app is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, SITE + "/help"));
        assertEquals(SITE + "/help", webView(activity).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // MyWebViewClient keeps the site itself; a host that only contains its name goes out.
        String lookalike = "https://app.rideapp.example.com/";
        addHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(lookalike)));
        // A fresh MyWebViewClient returns false for the site and leaves the load to the WebView.
        assertFalse(new MyWebViewClient().shouldOverrideUrlLoading(activity.myWebView, SITE + "/help"));
        assertTrue(new MyWebViewClient().shouldOverrideUrlLoading(activity.myWebView, lookalike));
        assertEquals(lookalike, shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * The first activity requests coarse location exactly once; once the permission is granted, a
     * new activity requests nothing.
     */
    @Test
    public void coarseLocationIsAskedAtStartUnlessGranted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission());
    }

    /**
     * Each prompt answer is recorded, and the requests the activity makes are checked against the
     * system's answers.
     */
    @Test
    public void geolocationIsAllowedOnlyToTheSiteAndOnlyWithFineLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebChromeClient chrome = webView(activity).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        android.webkit.GeolocationPermissions.Callback page =
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Any origin other than SITE is denied at once, without a permission request.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", page);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The three system answers are grant, denial and cancellation (null); only the grant
        // yields allow=true.
        for (int[] result : new int[][]{{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, null}) {
            chrome.onGeolocationPermissionsShowPrompt(SITE + "/", page);
            // Each prompt from the site asks for fine location only.
            assertEquals(List.of(fine), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            // The system's answer; a cancelled request comes back without data.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The extras use the platform's keys for a permission request's names and results, so
            // the activity reads them as a permission result.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result == null ? null : new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", fine)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", result));
        }
        // Declined before, so a rationale is due: the page is denied without asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], true);
        // With a rationale due, the page is denied without a request. After the grant on the next
        // line, the page is allowed without a request.
        chrome.onGeolocationPermissionsShowPrompt(SITE + "/", page);
        shadowOf(app).grantPermissions(fine);
        chrome.onGeolocationPermissionsShowPrompt(SITE + "/", page);
        // In order: the other site is denied; then grant, denial and cancel give true, false,
        // false; then rationale false and already granted true. retain is false in every answer.
        assertEquals(List.of("https://other.example/ false false", SITE + "/ true false",
                SITE + "/ false false", SITE + "/ false false", SITE + "/ false false", SITE + "/ true false"), answers);
    }

    @Test
    public void backGoesToThePreviousPageButLeavesAtTheOfflinePageOrWithoutHistory() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // History ends at SITE/trips with SITE before it and OFFLINE first, so the first back goes
        // to SITE and the second would reach OFFLINE and finishes instead.
        for (String url : new String[]{OFFLINE, SITE, SITE + "/trips"}) {
            webView(activity).pushEntryToHistory(url);
        }
        activity.onBackPressed();
        assertEquals(SITE, activity.myWebView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A single history entry leaves nothing to go back to, so back finishes the activity.
        MainActivity fresh = Robolectric.setupActivity(MainActivity.class);
        webView(fresh).pushEntryToHistory(SITE);
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    /**
     * While the activity is resumed, each connectivity broadcast sets the WebView's network flag;
     * after pause, broadcasts leave it alone.
     */
    @Test
    public void connectivityChangesReachTheWebViewWhileShown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecordingWebView web = webView(controller.get());
        changeNetwork(NetworkInfo.State.DISCONNECTED);
        assertEquals(false, web.networkAvailable);
        changeNetwork(NetworkInfo.State.CONNECTED);
        assertEquals(true, web.networkAvailable);

        controller.pause();
        // Reset to null so that any later call would show up.
        web.networkAvailable = null;
        changeNetwork(NetworkInfo.State.DISCONNECTED);
        assertNull(web.networkAvailable);
        // Runs the rest of the lifecycle so the activity is torn down within this test.
        controller.stop().destroy();
    }
}
