/*
 * Tests BrowserActivity after a real login against the responder. Each test starts with the
 * account and session saved and the first page loaded. Navigation is tested by calling the
 * WebView's client callbacks directly: URL overrides chosen by scheme, the error page, and cookies
 * copied back into Network. Other tests cover the connectivity snackbars and the back key.
 */
package com.lanmefen.gtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanmefen.gtrack.classes.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import responder.Responder;

public class BrowserActivityTest extends Host {
    /**
     * The controller is kept so that tests and tearDown can move the activity through later
     * lifecycle steps.
     */
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // logs in as LoginActivity does, then starts the browser as it does
        post(handler -> Network.login(handler, "demo", "demo123"));
        Network.saveAccount(preferences, "demo", "demo123");
        // The session must exist from the finished login before it is saved. The activity reads it
        // from the preferences when it starts, and later assertions read "SESSION_ID" there.
        Network.saveCurrentSession(preferences);
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.browser_webView1);
        // The first page is loaded asynchronously. Until a URL has been loaded, the home page and
        // cookie assertions have nothing to check.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    @After
    public void tearDown() throws Exception {
        // The connectivity test destroys the activity itself, so only an activity that is still
        // alive is torn down here.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Tests call this client's callbacks in place of real page navigation.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void showsTheHomePageWithTheSessionCookie() {
        assertEquals(Network.getHomePage(), shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("http://mobile.service.example/testapp/index.php");
        // The cookie set on the web domain must carry the same session id that was saved in the
        // preferences.
        assertTrue(cookies, cookies.contains("PHPSESSID=" + preferences.getString("SESSION_ID", null)));
    }

    @Test
    public void webLinksLoadHere() {
        String page = "https://mobile.service.example/testapp/index.php?page=map";
        // A true result means the activity handled the link itself by loading it into the same
        // WebView.
        assertTrue(client().shouldOverrideUrlLoading(webView, page));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loginLinkClearsAccountAndSessionAndRestarts() {
        // This custom scheme acts as a command, not a page. It must clear the stored account and
        // session, drop the Network login, start LoginActivity and finish this activity.
        client().shouldOverrideUrlLoading(webView, "centralix://login");
        assertNull(preferences.getString("USERNAME", null));
        assertNull(preferences.getString("SESSION_ID", null));
        assertFalse(Network.isAuthenticated());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutLinkAsksThenLogsOutWithTheToken() throws Exception {
        // Logout first asks for confirmation. The request is sent only after the positive button
        // is pressed, and it runs asynchronously, so the test waits for the activity to finish.
        client().shouldOverrideUrlLoading(webView, "centralix://logout");
        assertEquals("Effettuando il logout non sarai più in grado di ricevere le notifiche. Continuare?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(activity::isFinishing);
        assertEquals("UTENTE.applogout", responder.lastForm.get("ActionCode"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), responder.lastForm.get("token"));
        assertNull(preferences.getString("USERNAME", null));
        assertNull(preferences.getString("SESSION_ID", null));
    }

    @Test
    public void otherSchemesGoToAnotherApp() {
        // A scheme the browser does not load itself, here mailto, is handed to another app as
        // ACTION_VIEW with the same data.
        client().shouldOverrideUrlLoading(webView, "mailto:info@example.com");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:info@example.com", intent.getDataString());
    }

    @Test
    public void loadErrorShowsTheErrorPage() {
        // The description and the failing URL contain HTML-special characters. The page must show
        // them escaped, keep "$1" unchanged and leave no raw '#', which loadData would read as the
        // start of a URL fragment.
        client().onReceivedError(webView, -2, "<net> & $1", "http://mobile.service.example/x?a=1&b=2");
        String page = shadowOf(webView).getLastLoadData().data;
        assertTrue(page, page.contains("-2"));
        assertTrue(page, page.contains("&lt;net&gt; &amp; $1"));
        assertTrue(page, page.contains("http://mobile.service.example/x?a=1&amp;b=2"));
        assertFalse(page, page.contains("#"));
    }

    @Test
    public void pageCookiesGoBackToNetworkAndLaterPosts() throws Exception {
        String page = "http://mobile.service.example/testapp/index.php";
        CookieManager.getInstance().setCookie(page, "theme=dark");
        // Finishing a page copies the WebView's cookies into Network, so the next post, here the
        // token post, must send them in its cookie header.
        client().onPageFinished(webView, page);

        post(handler -> Network.token(handler, "t1"));
        assertTrue(responder.lastHeaders.get("cookie"), responder.lastHeaders.get("cookie").contains("theme=dark"));
    }

    /** Whether a snackbar with this text is on the screen. */
    private boolean snackbar(String text) {
        return find(activity.findViewById(android.R.id.content), text);
    }

    /**
     * Searches the view tree depth-first. It is true as soon as any TextView's text contains the
     * given text, which is how a snackbar under the content view is found.
     */
    private static boolean find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (find(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void connectivityWatchShowsAndDismissesTheSnackbars() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network gives the no-data message. Restoring the network while the responder
        // is down gives the no-internet message instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        waitUntil(() -> snackbar("nessuna connessione dati attiva!"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        responder.stop();
        waitUntil(() -> snackbar("accesso ad internet non disponibile!"));

        // After the responder restarts, the next check must remove both snackbars.
        responder = new Responder().start();
        waitUntil(() -> !snackbar("accesso ad internet non disponibile!") && !snackbar("nessuna connessione dati attiva!"));

        // Once paused and stopped, the watch must not react. Six seconds of looper idling pass
        // with no network, and the no-data snackbar must stay absent.
        controller.pause().stop();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        long end = System.currentTimeMillis() + 6000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertFalse(snackbar("nessuna connessione dati attiva!"));
        // Destroying the activity here makes tearDown skip it.
        controller.destroy();
    }

    @Test
    public void backKeepsTheAppInTheBackground() {
        // Back moves the whole task behind other apps and leaves the activity running.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
