package com.lanmefen.gtrack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDex;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lanmefen.gtrack.classes.Network;
import com.lanmefen.gtrack.classes.utils.LFTools;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;

public class BrowserActivity extends AppCompatActivity {

    /**
     * True until a page has been loaded after a reachable check, and set back to true whenever a
     * check fails, so the next reachable onStart loads a url instead of reloading.
     */
    private boolean firstStart = true;
    private WebView browser_webView1;
    private RelativeLayout browser_relativeLayout1;
    /**
     * Id of the running connectivity interval, with 0 meaning none; onStart creates one only while
     * this is 0, and onStop clears it and resets it to 0.
     */
    private int d_connectivity = 0;
    /**
     * snackbar1 warns of no data connection and snackbar2 of a connection without internet access;
     * the poll never queues a second copy of either.
     */
    private Snackbar snackbar1, snackbar2;
    /**
     * Last http or https url loaded from a tapped link or a notification; while empty, the home
     * page from Network is used.
     */
    private String lastURL = "";


    // Lifecycle methods

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // UI
        browser_relativeLayout1 = (RelativeLayout)findViewById(R.id.browser_relativeLayout1);
        snackbar1 = Snackbar.make(browser_relativeLayout1, Html.fromHtml("<b><font color=\"#FBBC05\">ATTENZIONE</font></b>&emsp;nessuna connessione dati attiva!"), Snackbar.LENGTH_INDEFINITE);
        snackbar2 = Snackbar.make(browser_relativeLayout1, Html.fromHtml("<b><font color=\"#FBBC05\">ATTENZIONE</font></b>&emsp;accesso ad internet non disponibile!"), Snackbar.LENGTH_INDEFINITE);

        // WebView
        browser_webView1 = (WebView)findViewById(R.id.browser_webView1);
        browser_webView1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri parsed = Uri.parse(url);
                // Returning true below means the WebView never loads a url on its own: login and
                // logout are consumed natively, web urls are loaded explicitly, and any other url,
                // including other centralix hosts, is offered to the system through ACTION_VIEW.
                if(!nativeRequestHandler(parsed) && !inAppRequestHandler(parsed)) LFTools.Lang.safeCall(new LFTools.Lang.SafeRunnable() {
                    @Override
                    public void run() throws Exception {
                        startActivity(new Intent(Intent.ACTION_VIEW, parsed));
                    }
                }, null);
                // Loading explicitly lets lastURL record the url, so onStart can return to it
                // after an error page.
                if(inAppRequestHandler(parsed)) view.loadUrl(lastURL = url);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // sync cookies of the loaded page
                final Uri parsed = Uri.parse(url);
                // Only http and https pages are passed to Network.syncCookies; data: error pages
                // are skipped.
                if(inAppRequestHandler(parsed)) Network.syncCookies(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // display internal error page
                errorPage(errorCode, description, failingUrl);
            }

            private boolean nativeRequestHandler(Uri uri) {
                // Only the hosts login and logout count; a centralix url with any other host
                // returns false and falls through to the system handler.
                if(uri.getScheme().equals("centralix")) switch(uri.getHost()) {
                    case "login": restart();
                        return true;
                    case "logout": logout();
                        return true;
                }
                return false;
            }

            private boolean inAppRequestHandler(Uri uri) {
                return Arrays.asList("http", "https").contains(uri.getScheme());
            }

        });
        browser_webView1.setWebChromeClient(new WebChromeClient());
        browser_webView1.getSettings().setJavaScriptEnabled(true);
        browser_webView1.getSettings().setDomStorageEnabled(true);
        browser_webView1.getSettings().setPluginState(WebSettings.PluginState.ON);
        browser_webView1.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With LOAD_NO_CACHE, every load and reload goes to the network.
        browser_webView1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Cookies
        final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(browser_webView1.getContext());
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The store is emptied first so that it ends up holding only Network's cookies, all set
        // for Network.getCurrentDomain().
        cookieManager.removeAllCookie();
        if(Network.hasCookies()) {
            for(final String cookie : Network.getAllCookies()) cookieManager.setCookie(Network.getCurrentDomain(), cookie);
            cookieSyncManager.sync();
            // The loop below polls every 100 ms for at most 1000 ms (about ten checks) until the
            // manager reports cookies; after the timeout it goes on without them.
            final long timeout = 1000;
            final long start = System.currentTimeMillis();
            while(!cookieManager.hasCookies() && (System.currentTimeMillis() - start) < timeout) LFTools.Threading.sleepSafely(100, null);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Interval
        if(d_connectivity == 0) d_connectivity = LFTools.Daemon.setThreadedInterval(new Runnable() {
            // These flags persist across ticks, and was* holds the previous result. Example: the
            // server was reachable, then the connection drops, so isConnected turns false while
            // wasConnected is true and onStart runs again; the next tick sees no change.
            boolean
            wasConnected = true,
            wasReachable = true,
            isConnected = true,
            isReachable = true;
            @Override
            public void run() {
                if(!Network.hasConnectivity(BrowserActivity.this)) {
                    isConnected = false;
                    LFTools.Daemon.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!snackbar1.isShownOrQueued()) snackbar1.show();
                        }
                    });
                } else if(!Network.checkReachability()) {
                    isConnected = true;
                    isReachable = false;
                    LFTools.Daemon.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!snackbar2.isShownOrQueued()) snackbar2.show();
                        }
                    });
                } else {
                    isConnected = isReachable = true;
                    snackbar1.dismiss();
                    snackbar2.dismiss();
                }
                // The interval is not duplicated here because d_connectivity is already nonzero,
                // so re-running onStart only repeats the reachability check and the page load, for
                // example reloading once the server is back.
                if(isConnected != wasConnected || isReachable != wasReachable) {
                    LFTools.Daemon.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BrowserActivity.this.onStart();
                        }
                    });
                }
                wasConnected = isConnected;
                wasReachable = isReachable;
            }
        }, 5000, true);

        // Interface
        Network.checkReachabilityAsync(new Network.ReachabilityCallback() {
            @Override
            public void finished(boolean reachable) {
                // The page is left as it is, and the next reachable start is treated as a first
                // start.
                if(!reachable) firstStart = true;
                else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        /*
                         * A url received through a notification takes precedence;
                         * otherwise the current page is reloaded, or the last visited url
                         * (or the home page) is loaded on first start and after an error page.
                         */
                        if(LoginActivity.notification != null) {
                            String url = LoginActivity.notification.getString("url");
                            if(!LFTools.Strings.empty(url) && isWebUrl(url)) browser_webView1.loadUrl(lastURL = url);
                            LoginActivity.notification = null;
                        } else {
                            // A data: url means the error page is showing, so lastURL or the home
                            // page is loaded instead of reloading the error page.
                            if(!firstStart && !browser_webView1.getUrl().startsWith("data")) browser_webView1.reload();
                            else browser_webView1.loadUrl(lastURL.isEmpty() ? Network.getHomePage() : lastURL);
                        }
                        // resume
                        firstStart = false;
                    }
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // load url received from notification
        if(LoginActivity.notification != null) {
            String url = LoginActivity.notification.getString("url");
            // Empty or non-web urls are dropped, and the bundle is nulled so that onStart will not
            // load the url again.
            if(!LFTools.Strings.empty(url) && isWebUrl(url)) browser_webView1.loadUrl(lastURL = url);
            LoginActivity.notification = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear interval
        if(d_connectivity != 0) {
            LFTools.Daemon.clearThreadedInterval(d_connectivity);
            d_connectivity = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // keep the app running in background
        moveTaskToBack(true);
    }


    // MultiDex

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    // Helper methods

    private static boolean isWebUrl(String url) {
        return Arrays.asList("http", "https").contains(Uri.parse(url).getScheme());
    }

    private void logout() {
        // Asks for confirmation first. On yes, Network.logout is sent with the Firebase token, and
        // whatever the outcome, the stored account and session are cleared and the activity
        // finishes. The dialog closes before the reply arrives.
        if(!isFinishing()) new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage("Effettuando il logout non sarai più in grado di ricevere le notifiche. Continuare?")
            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Network.logout(new Network.StringResponseHandler() {
                        @Override
                        public void onComplete(boolean ok, String response, Exception error) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
                            Network.clearAccount(preferences);
                            Network.clearSession(preferences);
                            finish();
                        }
                    }, FirebaseInstanceId.getInstance().getToken());
                    dialog.dismiss();
                }
            })
            .setNeutralButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }

    private void restart() {
        // Clears the stored account and session, then relaunches through the package's launch
        // intent and finishes this activity.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Network.clearAccount(preferences);
        Network.clearSession(preferences);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }

    private void errorPage(int errorCode, String description, String failingUrl) {
        try {
            StringBuilder errorPageBuffer = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(getResources().openRawResource(R.raw.error));
            while (reader.ready()) errorPageBuffer.append((char)reader.read());
            reader.close();
            String errorPage = errorPageBuffer.toString();
            // values are html-escaped and inserted literally
            errorPage = errorPage.replaceAll("#ERRNO#", String.valueOf(errorCode));
            errorPage = errorPage.replaceAll("#ERROR#", Matcher.quoteReplacement(TextUtils.htmlEncode(description)));
            errorPage = errorPage.replaceAll("#DESCRIPTION#", Matcher.quoteReplacement(TextUtils.htmlEncode(failingUrl)));
            // loadData gives the page a data: url, which onStart's startsWith("data") test relies
            // on.
            browser_webView1.loadData(errorPage, "text/html", "UTF-8");
        } catch(Exception ex) { ex.printStackTrace(); }
    }

}
