/*
 * Follows a push message through each step to the page it names: the service posts a notification,
 * and a tap on it opens LoginActivity, which in turn starts BrowserActivity with the URL. Before
 * each test a session is stored for the responder's domain, and tap expects LoginActivity to go on
 * to the browser. LoginActivity.notification is static state shared between the steps; each test
 * expects it to be null again once the browser has handled the intent. The browser is either built
 * from the tapped intent or already running and handed the intent as a new one.
 */
package com.lanmefen.gtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class PushMessagingServiceTest extends Host {
    private static final String NEWS = "http://mobile.service.example/testapp/index.php?page=news";
    /**
     * Kept in a field so that tearDown can run the activity through its end of life even when an
     * assertion has failed.
     */
    private ActivityController<BrowserActivity> browser;

    @Before
    public void setUp() throws Exception {
        storeSession("mobile.service.example");
    }

    @After
    public void tearDown() throws Exception {
        // It stays null when a test fails before building the browser.
        if (browser != null) browser.pause().stop().destroy();
    }

    /** The host's part: delivers a push message, and returns what a tap on its notification starts. */
    private static Intent push(String url) {
        Map<String, String> data = new HashMap<>();
        data.put("url", url);
        data.put("message", "Nuovo evento");
        // create() runs the service's onCreate before the message is delivered, as the system
        // would do.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test takes the first notification posted and checks its text, so push also fails
        // when the message text is not shown.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nuovo evento", shadowOf(notification).getContentText().toString());
        // getSavedIntent gives the intent that the PendingIntent wraps, without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Opens LoginActivity as the tap does, and returns the intent with which it starts BrowserActivity. */
    private static Intent tap(Intent intent) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // LoginActivity can start the browser after setup has returned, so the helper waits; peek
        // leaves the intent in the queue for the next line.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private WebView webView() {
        return browser.get().findViewById(R.id.browser_webView1);
    }

    @Test
    public void tappedNotificationOpensItsPage() throws Exception {
        Intent intent = push(NEWS);
        // The tap goes to LoginActivity, never straight to the browser.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        browser = Robolectric.buildActivity(BrowserActivity.class, tap(intent)).setup();
        waitUntil(() -> NEWS.equals(shadowOf(webView()).getLastLoadedUrl()));
        // Null here shows that the pending notification URL was used up once it was opened.
        assertNull(LoginActivity.notification);
    }

    @Test
    public void openBrowserLoadsTheNotificationPageOnNewIntent() throws Exception {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        // The test waits for the first page so that the later check compares against a settled
        // WebView.
        waitUntil(() -> shadowOf(webView()).getLastLoadedUrl() != null);

        browser.newIntent(tap(push(NEWS)));
        // No wait is needed here: the assertion expects the load to happen within the newIntent
        // call.
        assertEquals(NEWS, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void urlThatIsNotWebIsIgnored() throws Exception {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        waitUntil(() -> shadowOf(webView()).getLastLoadedUrl() != null);
        String home = shadowOf(webView()).getLastLoadedUrl();

        browser.newIntent(tap(push("javascript:alert(1)")));
        // A javascript: URL must leave the page as it was, yet it is still cleared from
        // LoginActivity.notification.
        assertEquals(home, shadowOf(webView()).getLastLoadedUrl());
        assertNull(LoginActivity.notification);
    }
}
