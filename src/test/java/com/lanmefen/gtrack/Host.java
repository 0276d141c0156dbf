package com.lanmefen.gtrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanmefen.gtrack.classes.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import responder.Responder;

/**
 * What the tests need of the host: the responder stand-in running, the app's static state as at a
 * fresh start, running the main looper while the app's background work ends, and reading the dialog
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
abstract class Host {
    Responder responder;
    SharedPreferences preferences;

    @Before
    public void startHost() throws Exception {
        Network.clearSession(null);
        LoginActivity.notification = null;
        responder = new Responder().start();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopHost() throws Exception {
        responder.stop();
    }

    /** Stores a session in the preferences, as a login on an earlier run did. */
    void storeSession(String domain) {
        preferences.edit().putString("SESSION_NAME", "PHPSESSID").putString("SESSION_ID", "abc").putString("SESSION_DOMAIN", domain).apply();
    }

    /** Runs a post the way the screens do; returns the responder's answer, or the error's message. */
    static String post(Consumer<Network.StringResponseHandler> post) throws InterruptedException {
        String[] response = {null};
        post.accept((ok, html, ex) -> response[0] = ok ? html : ex.getMessage());
        waitUntil(() -> response[0] != null);
        return response[0];
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String dialogMessage() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
