/*
 * Tests LoginActivity end to end against the responder. Each test builds the activity, waits for
 * its start-up reachability check and then fills in the fields and taps the button. Results are
 * read from the alert dialog, the saved preferences, the responder's records and the next started
 * activity. The cases are a manual login, refusal of a blank name, no data connection, an
 * unreachable responder followed by a retry, a rejected login, a resumed stored session with or
 * without the responder, and automatic login from saved credentials.
 */
package com.lanmefen.gtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanmefen.gtrack.classes.Network;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import responder.Responder;

public class LoginActivityTest extends Host {

    /** Starts the launcher as Android does and waits for its reachability check to end. */
    private LoginActivity start(Intent intent) throws InterruptedException {
        // setup runs the lifecycle through resume. The start counts as done once the form has no
        // animation or its fade-in has a start time other than Long.MAX_VALUE.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        waitUntil(() -> {
            Animation fadeIn = activity.findViewById(R.id.login_frameLayout).getAnimation();
            return fadeIn == null || fadeIn.getStartTime() != Long.MAX_VALUE;
        });
        return activity;
    }

    private LoginActivity start() throws InterruptedException {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static void login(LoginActivity activity, String user, String pass) {
        ((EditText) activity.findViewById(R.id.login_editText1)).setText(user);
        ((EditText) activity.findViewById(R.id.login_editText2)).setText(pass);
        // The click only starts the login; its outcome arrives later through the looper.
        activity.findViewById(R.id.login_button).performClick();
    }

    private static Intent startedActivity(LoginActivity activity) throws InterruptedException {
        // Peeking leaves the intent queued, so the wait can poll; the following get then takes it
        // off the queue.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void footerShowsVersionAndFormFadesIn() throws Exception {
        LoginActivity activity = start();
        assertEquals("Copyright © 2016 Acme S.r.l. - v1.01.000", ((TextView) activity.findViewById(R.id.login_textView2)).getText().toString());
        // The form fades in over 1000 ms.
        assertEquals(1000, activity.findViewById(R.id.login_frameLayout).getAnimation().getDuration());
    }

    @Test
    public void loginSavesAccountAndSessionSendsTokenAndOpensBrowser() throws Exception {
        LoginActivity activity = start();
        login(activity, "demo", "demo123");

        assertEquals(BrowserActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
        assertEquals("demo", preferences.getString("USERNAME", null));
        assertEquals("demo123", preferences.getString("PASSWORD", null));
        assertEquals("PHPSESSID", preferences.getString("SESSION_NAME", null));
        // The session's domain and name come from the cookie the responder set at login.
        assertEquals("mobile.service.example", preferences.getString("SESSION_DOMAIN", null));
        assertFalse(preferences.getString("SESSION_ID", "").isEmpty());
        assertEquals("http://mobile.service.example/testapp/index.php?page=home", Network.getHomePage());
        // The push token is sent after the browser starts, so the test waits for the responder to
        // record it under the user name.
        waitUntil(() -> responder.tokens.containsKey("demo"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), responder.tokens.get("demo"));
    }

    @Test
    public void emptyUserNameIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity activity = start();
        // A whitespace-only name is rejected locally, and the null lastForm proves no request was
        // sent.
        login(activity, "  ", "demo123");
        assertEquals("Il nome utente non può essere vuoto!", dialogMessage());
        assertNull(responder.lastForm);
    }

    @Test
    public void noDataConnectionOffersTheSettings() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog's neutral button leads to the system settings screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity activity = start();
        login(activity, "demo", "demo123");

        assertEquals("Nessuna connessione dati attiva!", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Settings.ACTION_SETTINGS, startedActivity(activity).getAction());
    }

    @Test
    public void unreachableResponderIsToldAndALaterTapWorks() throws Exception {
        LoginActivity activity = start();
        // The responder stops only after start-up, so the start-up check has already passed and
        // the login tap is what fails.
        responder.stop();
        login(activity, "demo", "demo123");
        assertEquals("Impossibile stabilire una connessione con il sever remoto.\nVerifica che la connessione dati in uso abbia accesso ad internet prima di continuare.", dialogMessage());

        responder = new Responder().start();
        // The fields keep their text, so a second tap after the restart logs in with no new input.
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(BrowserActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
    }

    @Test
    public void rejectedLoginShowsTheResponderErrorAndClearsTheSession() throws Exception {
        LoginActivity activity = start();
        login(activity, "demo", "wrong");
        // The responder's message is shown with its ErrorID, 1, in parentheses. A rejected login
        // must leave no session and no saved account.
        assertEquals("Nome utente o password non validi (1)", dialogMessage());
        assertFalse(Network.isAuthenticated());
        assertNull(preferences.getString("USERNAME", null));
    }

    @Test
    public void storedSessionResumesAndHandsOnTheNotification() throws Exception {
        // A session stored in the preferences lets the activity skip the form. The "NOTIFICATION"
        // extra is kept in the static field, which Host resets before each test.
        storeSession("mobile.service.example");
        Bundle notification = new Bundle();
        notification.putString("url", "http://mobile.service.example/testapp/index.php?page=news");
        LoginActivity activity = start(new Intent(Intent.ACTION_MAIN).putExtra("NOTIFICATION", notification));

        assertEquals(BrowserActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
        assertEquals("http://mobile.service.example/testapp/index.php?page=news", LoginActivity.notification.getString("url"));
    }

    @Test
    public void storedSessionWithResponderDownStaysWithAMessage() throws Exception {
        storeSession("mobile.service.example");
        responder.stop();
        LoginActivity activity = start();

        assertEquals("Impossibile stabilire una connessione con il sever remoto.\nVerifica che la connessione dati in uso abbia accesso ad internet prima di continuare.", dialogMessage());
        // With the responder down, the activity stays, starts nothing and keeps the stored session
        // id "abc" for a later try.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("abc", preferences.getString("SESSION_ID", null));
    }

    @Test
    public void savedCredentialsLogInAgainByThemselves() throws Exception {
        // Saved credentials with no session make the activity fill the fields and log in without a
        // tap.
        Network.saveAccount(preferences, "demo", "demo123");
        LoginActivity activity = start();

        assertEquals("demo", ((EditText) activity.findViewById(R.id.login_editText1)).getText().toString());
        assertEquals(BrowserActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
    }
}
