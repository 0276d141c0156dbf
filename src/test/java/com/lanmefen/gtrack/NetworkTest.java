/*
 * Runs Network's static calls against the responder and checks both sides: what the responder
 * recorded from the last post (its form, its lower-cased headers, its push tokens) and what
 * Network itself keeps (the authenticated flag, the cookies and the session keys in preferences).
 * Network's session is static and carries from one call to the next within a test, so the order of
 * calls matters. Login must come first, because the token and logout posts only succeed when they
 * carry the cookie that login received. Saving, clearing and restoring then move that same cookie
 * between memory and preferences.
 */
package com.lanmefen.gtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.lanmefen.gtrack.classes.DSHelper;
import com.lanmefen.gtrack.classes.Network;

import org.junit.Test;

public class NetworkTest extends Host {

    @Test
    public void loginTakesTheSessionAndLaterPostsCarryItWithTheDsHeaders() throws Exception {
        // post runs the call with a handler and returns the reply text, which
        // DSHelper.ResponseObject parses; isOk holds when the responder answered with ErrorID 0.
        assertTrue(new DSHelper.ResponseObject(post(handler -> Network.login(handler, "demo", "demo123"))).isOk());
        assertTrue(Network.isAuthenticated());
        // The responder picks its branch by ActionCode and answers in JSON, so these two form
        // fields are what make the login work at all.
        assertEquals("UTENTE.applogin", responder.lastForm.get("ActionCode"));
        assertEquals("json", responder.lastForm.get("out"));

        assertTrue(new DSHelper.ResponseObject(post(handler -> Network.token(handler, "t1"))).isOk());
        // A token can only be stored under "demo" if the post carried the session cookie from
        // login; without it the responder answers ErrorID 2 and stores nothing.
        assertEquals("t1", responder.tokens.get("demo"));
        // The header itself is the failure message, so a wrong cookie shows up in the test report.
        assertTrue(responder.lastHeaders.get("cookie"), responder.lastHeaders.get("cookie").startsWith("PHPSESSID="));
        assertEquals("1.01.000", responder.lastHeaders.get("x-ds-clientversion"));
        assertEquals("android", responder.lastHeaders.get("x-ds-softwareid"));
        // The expected value is the SDK level that Robolectric emulates for this run.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), responder.lastHeaders.get("x-ds-softwareversion"));
        assertEquals("1", responder.lastHeaders.get("x-ds-oid"));

        assertTrue(new DSHelper.ResponseObject(post(handler -> Network.logout(handler, "t1"))).isOk());
        // Logout removes both the user's token and the session, so a later token post with the
        // same cookie would get ErrorID 2.
        assertNull(responder.tokens.get("demo"));
    }

    @Test
    public void wrongPasswordGivesTheErrorAndNoSession() throws Exception {
        DSHelper.ResponseObject login = new DSHelper.ResponseObject(post(handler -> Network.login(handler, "demo", "wrong")));
        assertFalse(login.isOk());
        // A failed login gets ErrorID 1 and no Set-Cookie header, so Network must hold neither a
        // session nor any cookie.
        assertEquals(1, login.getErrorID());
        assertEquals("Nome utente o password non validi", login.getErrorDS());
        assertFalse(Network.isAuthenticated());
        assertFalse(Network.hasCookies());
    }

    @Test
    public void sessionIsSavedRestoredAndCleared() throws Exception {
        post(handler -> Network.login(handler, "demo", "demo123"));
        // The cookie's value, name and domain go under SESSION_ID, SESSION_NAME and
        // SESSION_DOMAIN; the id is random on each login, so it is read back rather than compared.
        Network.saveCurrentSession(preferences);
        String id = preferences.getString("SESSION_ID", null);
        assertEquals("PHPSESSID", preferences.getString("SESSION_NAME", null));
        assertEquals("mobile.service.example", preferences.getString("SESSION_DOMAIN", null));

        // With null preferences only the in-memory session is dropped; the stored id is kept, and
        // the restore below depends on it.
        Network.clearSession(null);
        assertFalse(Network.isAuthenticated());
        assertEquals(id, preferences.getString("SESSION_ID", null));

        Network.restoreLastSession(preferences);
        assertTrue(Network.isAuthenticated());
        // The restored cookie string is name=value followed by "; " and its attributes, which is
        // why the test checks only the start.
        assertTrue(Network.getAllCookies().get(0).startsWith("PHPSESSID=" + id + "; "));
        // The responder still knows this session id, so the restored cookie is accepted as if it
        // were fresh from login.
        assertTrue(new DSHelper.ResponseObject(post(handler -> Network.token(handler, "t2"))).isOk());

        Network.clearSession(preferences);
        assertFalse(Network.isAuthenticated());
        assertNull(preferences.getString("SESSION_ID", null));
        assertNull(preferences.getString("SESSION_NAME", null));
        assertNull(preferences.getString("SESSION_DOMAIN", null));
    }

    @Test
    public void sessionOfAnotherDomainIsNotRestored() {
        // A session stored for a domain other than mobile.service.example must be ignored, leaving
        // Network unauthenticated.
        storeSession("other.example");
        Network.restoreLastSession(preferences);
        assertFalse(Network.isAuthenticated());
    }

    @Test
    public void accountIsSavedAndCleared() {
        Network.saveAccount(preferences, "demo", "demo123");
        assertEquals("demo", Network.getAccountUsername(preferences));
        assertEquals("demo123", Network.getAccountPassword(preferences));
        Network.clearAccount(preferences);
        assertNull(Network.getAccountUsername(preferences));
        assertNull(Network.getAccountPassword(preferences));
    }

    @Test
    public void unreachableResponderIsToldAndPostsFail() throws Exception {
        // The probe only connects and closes; the responder drops connections that send no request
        // line.
        assertTrue(Network.checkReachability());
        responder.stop();
        assertFalse(Network.checkReachability());
        // Once the responder is stopped, post returns the failure's message text instead of a JSON
        // reply.
        assertEquals("Unable to resolve host \"mobile.service.example\": No address associated with hostname",
                post(handler -> Network.login(handler, "demo", "demo123")));
    }
}
