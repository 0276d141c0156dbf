/*
 * Sends form-encoded POST requests to a remote responder on a background thread and keeps the
 * login session between runs. Before each request, checkReachability probes the primary and backup
 * hosts, and it switches the shared static URL fields to the backup only when the primary is down
 * and the backup is up. Outgoing requests carry the DSHelper headers and the matching cookies from
 * a static jar. Set-Cookie replies refill the jar and, for the session cookie, update the name, ID
 * and domain that isAuthenticated checks and that saveCurrentSession and restoreLastSession keep
 * in SharedPreferences. Handlers get their results on the main looper.
 */
package com.lanmefen.gtrack.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.lanmefen.gtrack.classes.utils.LFTools;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.UnresolvedAddressException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static, so every caller shares one current host, one cookie jar and one session.
 */
public class Network {
    /**
     * Runs on the main thread with the decoded response body; ok is false when the request failed,
     * and ex then holds the cause.
     */
    public interface StringResponseHandler {
        void onComplete(boolean ok, String html, Exception ex);
    }
    /**
     * Receives true when either host answered the probe.
     */
    public interface ReachabilityCallback {
        void finished(boolean reachable);
    }

    /**
     * These flags are written only by checkReachability and switchToBackupHost.
     */
    private static boolean isUsingBackupHost = false;
    private static boolean isPrimaryHostReachable = false;
    private static boolean isBackupHostReachable = false;

    /**
     * The four endpoint fields are rebuilt together by switchToBackupHost; CUR_RESPONDER_URL is
     * the target of login, token and logout.
     */
    private static String CUR_DOMAIN           = DSHelper.PRIMARY_DOMAIN;
    private static int    CUR_PORT             = DSHelper.PRIMARY_PORT;
    private static String CUR_HOST             = CUR_DOMAIN + ":" + CUR_PORT;
    private static String CUR_RESPONDER_URL    = "http://" + CUR_HOST + DSHelper.SERVICE_PATH + "/" + DSHelper.SERVICE_RESPONDER;

    /**
     * Starts equal to the primary responder URL; host switches leave it alone, and only
     * setHomePage changes it.
     */
    private static String homePage = CUR_RESPONDER_URL;

    /**
     * Keyed by cookie name. Each list holds cookies of that name that differ by domain or path,
     * because a cookie with the same name, domain and path is overwritten in place instead of
     * being added.
     */
    private static final Map<String, List<Cookie>> cookieJar = new HashMap<>();
    /**
     * Empty strings mean no session; isAuthenticated needs all three set and the domain equal to
     * CUR_DOMAIN.
     */
    private static String lastSessionDomain = "";
    private static String lastSessionName = "";
    private static String lastSessionID = "";


    public static String getCurrentDomain() { return CUR_DOMAIN; }
    public static void setHomePage(String url) { homePage = url; }
    public static String getHomePage() { return homePage; }

    /**
     * Passing true selects the backup domain and port, false the primary; the host and the
     * responder URL are rebuilt from them so all four fields agree.
     */
    private static void switchToBackupHost(boolean change) {
        CUR_DOMAIN           = change ? DSHelper.BACKUP_DOMAIN : DSHelper.PRIMARY_DOMAIN;
        CUR_PORT             = change ? DSHelper.BACKUP_PORT : DSHelper.PRIMARY_PORT;
        CUR_HOST             = CUR_DOMAIN + ":" + CUR_PORT;
        CUR_RESPONDER_URL    = "http://" + CUR_HOST + DSHelper.SERVICE_PATH + "/" + DSHelper.SERVICE_RESPONDER;

        isUsingBackupHost = change;
    }

    /**
     * Does nothing when a valid session already exists. After the stored values are read, the
     * session cookie is re-created only if they form a valid session for the current domain. It
     * gets path "/" so it is attached to every request to that host, and it replaces any list
     * already stored under that name.
     */
    public static void restoreLastSession(SharedPreferences prefs) {
        if(!isAuthenticated()) {
            lastSessionDomain = prefs.getString("SESSION_DOMAIN", "");
            lastSessionName   = prefs.getString("SESSION_NAME", "");
            lastSessionID     = prefs.getString("SESSION_ID", "");

            if(isAuthenticated()) {
                cookieJar.put(lastSessionName, new LinkedList<>(Collections.singleton(
                    new Cookie(null, lastSessionName, lastSessionID, "path", "/", "domain", lastSessionDomain)
                )));
            }
        }
    }

    /**
     * Writes only when a valid session exists, so an empty session, or one for another domain,
     * never overwrites the stored values.
     */
    public static void saveCurrentSession(SharedPreferences prefs) {
        if(isAuthenticated()) {
            prefs.edit()
                .putString("SESSION_NAME", lastSessionName)
                .putString("SESSION_ID", lastSessionID)
                .putString("SESSION_DOMAIN", lastSessionDomain)
                .apply();
        }
    }

    /**
     * Returns null when no account was saved.
     */
    public static String getAccountUsername(SharedPreferences prefs) {
        return prefs.getString("USERNAME", null);
    }

    public static String getAccountPassword(SharedPreferences prefs) {
        return prefs.getString("PASSWORD", null);
    }

    /**
     * These values are read back by getAccountUsername and getAccountPassword.
     */
    public static void saveAccount(SharedPreferences prefs, String user, String pass) {
        prefs.edit().putString("USERNAME", user).putString("PASSWORD", pass).apply();
    }

    /**
     * Because the domain must equal CUR_DOMAIN, a session taken on one host counts as absent after
     * a switch to a host with a different domain.
     */
    public static boolean isAuthenticated() {
        return !lastSessionName.isEmpty() && !lastSessionID.isEmpty() && lastSessionDomain.equals(CUR_DOMAIN);
    }

    /**
     * Memory is cleared even when prefs is null; the stored account keys are left in place, as
     * clearAccount removes those.
     */
    public static void clearSession(SharedPreferences prefs) {
        lastSessionDomain = "";
        lastSessionName   = "";
        lastSessionID     = "";
        cookieJar.clear();

        if(prefs != null) {
            prefs.edit().remove("SESSION_NAME").remove("SESSION_ID").remove("SESSION_DOMAIN").apply();
        }
    }

    public static void clearAccount(SharedPreferences prefs) {
        prefs.edit().remove("USERNAME").remove("PASSWORD").apply();
    }

    /**
     * Returns each cookie's raw text, such as "a=1; domain=h; path=/; ", grouped by name in
     * HashMap order.
     */
    public static List<String> getAllCookies() {
        List<String> cookies = new LinkedList<>();

        for(String key : cookieJar.keySet()) {
            for (Cookie cookie : cookieJar.get(key)) {
                cookies.add(cookie.toString());
            }
        }

        return cookies;
    }

    /**
     * Imports the WebView cookies for url into the jar so that later POSTs send them too.
     */
    public static void syncCookies(final String url) {
        final URL cookieURL = LFTools.Lang.safeCall(new LFTools.Lang.SafeSupplier<URL>() {
            @Override
            public URL get() throws Exception {
                return new URL(url);
            }
        }, null, null);

        // The header holds only name=value pairs, such as "a=1; b=2", so each pair becomes its own
        // Cookie, with the domain taken from the URL host (or CUR_DOMAIN when cookieURL is null)
        // and path "/".
        String cookieHeader = CookieManager.getInstance().getCookie(url);
        if(!LFTools.Strings.empty(cookieHeader)) {
            Matcher matcher = Cookie.COOKIE_PARSER.matcher(cookieHeader);

            while (matcher.find()) {
                Cookie cookie = new Cookie(cookieURL, matcher.group(1), matcher.group(2));

                // A cookie with the same name, domain and path replaces the stored one through
                // copy; otherwise it is appended to that name's list.
                if (cookieJar.containsKey(cookie.getName())) {
                    boolean isNewCookie = true;

                    for (Cookie check : cookieJar.get(cookie.getName())) {
                        if ( check.getName().equals(cookie.getName()) &&
                             check.get("domain").equals(cookie.get("domain")) &&
                             check.get("path").equals(cookie.get("path")) ) {
                            isNewCookie = false;
                            check.copy(cookie, cookieURL);
                        }
                    }

                    if (isNewCookie) {
                        cookieJar.get(cookie.getName()).add(cookie);
                    }
                } else {
                    cookieJar.put(cookie.getName(), new LinkedList<>(Collections.singleton(cookie)));
                }
            }
        }
    }

    /**
     * True once any name is in the jar, even if none of its cookies matches the current host.
     */
    public static boolean hasCookies() {
        return cookieJar.size() > 0;
    }


    /**
     * Effettua il login al responder/servizio remoto
     */
    public static void login(StringResponseHandler handler, String user, String pass) {
        // The responder URL is read when login is called, before the worker thread runs its
        // reachability check.
        asyncPOST(true, handler, CUR_RESPONDER_URL, DSHelper.getLoginParams(user, pass));
    }

    /**
     * Effettua la registrazione del token del dispositivo al servizio remoto
     */
    public static void token(StringResponseHandler handler, String token) {
        asyncPOST(true, handler, CUR_RESPONDER_URL, DSHelper.getTokenParams(token));
    }

    /**
     * Effettua il logout dal servizio remoto
     */
    public static void logout(StringResponseHandler handler, String token) {
        asyncPOST(true, handler, CUR_RESPONDER_URL, DSHelper.getLogoutParams(token));
    }



    /**
     * Reports only whether some network is connected or connecting; the responder is not
     * contacted.
     */
    public static boolean hasConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Blocks the caller while both probes run one after the other, each with a timeout of 2000
     * passed to LFTools; both always run.
     */
    public static boolean checkReachability() {
        isPrimaryHostReachable = LFTools.Connectivity.checkReachability(DSHelper.PRIMARY_DOMAIN, DSHelper.PRIMARY_PORT, 2000, null);
        isBackupHostReachable  = LFTools.Connectivity.checkReachability(DSHelper.BACKUP_DOMAIN, DSHelper.BACKUP_PORT, 2000, null);

        // Primary down and backup up gives true and the backup endpoint. Both up, both down, or
        // only the primary up all select the primary endpoint.
        switchToBackupHost(!isPrimaryHostReachable && isBackupHostReachable);
        return isPrimaryHostReachable || isBackupHostReachable;
    }

    /**
     * Runs checkReachability through LFTools.Lang.safeDelayedCall with a delay of 0 and a default
     * of false, and posts the result to callback on the main looper.
     */
    public static void checkReachabilityAsync(final ReachabilityCallback callback) {
        final List<Exception> exceptions = new LinkedList<>();

        LFTools.Lang.safeDelayedCall(new LFTools.Lang.SafeSupplier<Boolean>() {
            @Override
            public Boolean get() throws Exception {
                return checkReachability();
            }
        }, false, new LFTools.Lang.SafeCallable<Boolean>() {
            @Override
            public void call(final Boolean output, List<Exception> extraParams) throws Exception {
                // callback may be null; then only the exceptions are printed.
                if(callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.finished(output);
                        }
                    });
                }

                for (Exception ex : extraParams) {
                    ex.printStackTrace();
                }
            }
        }, 0L, exceptions);

        // If any exception is in the list once safeDelayedCall returns, callback gets false
        // directly on the calling thread, not through the main looper.
        if(exceptions.size() > 0 && callback != null) {
            callback.finished(false);
        }

        for (Exception ex : exceptions) {
            ex.printStackTrace();
        }
    }




    /**
     * Builds an application/x-www-form-urlencoded body from alternating keys and values, each
     * encoded as UTF-8.
     */
    private static String makeQuery(String... arguments) throws IllegalArgumentException, UnsupportedEncodingException {
        String str = "";
        final int l = arguments.length;

        // An odd count would leave a key without a value.
        if(l % 2 != 0) {
            throw new IllegalArgumentException("Supplied arguments must be even");
        } else {
            for(int i = 0; i < l; i += 2) {
                String key = URLEncoder.encode(String.valueOf(arguments[i]), "UTF-8");
                String val = URLEncoder.encode(String.valueOf(arguments[i + 1]), "UTF-8");
                // Example: ("out","json","user","a b") gives "out=json&user=a+b&" here, and the
                // trailing '&' is cut below.
                str = str + key + "=" + val + '&';
            }

            // With no arguments the string stays empty and "" is returned.
            if(str.length() > 0) { str = str.substring(0, str.lastIndexOf('&')); }
            return str;
        }
    }

    /**
     * Adapts the byte handler to a string one. The body is decoded as UTF-8, and a null body, as
     * passed on every failure path, becomes "". If decoding or the handler itself throws, the
     * handler is called again with false and null.
     */
    private static void asyncPOST(final boolean managed, final StringResponseHandler handler, final String url, final String... params) {
        asyncPOST(managed, new ByteArrayResponseHandler() {
            @Override
            public void onComplete(boolean result, byte[] content, Exception ex) {
                try {
                    handler.onComplete(result, content == null ? "" : new String(content, "UTF-8"), ex);
                } catch (Exception ex_) {
                    System.out.println("Network -> asyncPOST exception: " + ex_.getLocalizedMessage());
                    handler.onComplete(false, null, ex_);
                }
            }
        }, url, params);
    }

    /**
     * Each call starts a new thread, and every handler call is posted to the main looper. The
     * reachability check runs first and may switch the host, which changes CUR_DOMAIN for the
     * session checks below.
     */
    private static void asyncPOST(final boolean managed, final ByteArrayResponseHandler handler, final String url, final String... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean abort = false;

                // When neither host answers, no request is sent, and the handler gets an
                // UnresolvedAddressException whose message names the current domain.
                if(!checkReachability()) {
                    abort = true;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onComplete(false, null, new UnresolvedAddressException() {
                                @Override public String getMessage() {
                                    return "Unable to resolve host \"" + Network.getCurrentDomain() + "\": No address associated with hostname";
                                }
                            });
                        }
                    });
                }

                if(!abort) {
                    final long time = System.currentTimeMillis();
                    final int identity = LFTools.Identity.random();

                    System.out.printf("Network -> %d asyncPOST %s start\n", identity, url);

                    try {
                        final byte[] query;
                        // With null params an empty body is sent.
                        if (params != null) {
                            query = makeQuery(params).getBytes();
                        } else {
                            query = new byte[0];
                        }

                        final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        // The fixed length must equal the number of bytes written below; the
                        // connection throws if they differ.
                        urlConnection.setFixedLengthStreamingMode(query.length);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        // Only managed requests carry the X-DS identification headers; login,
                        // token and logout all pass true.
                        if (managed) {
                            for (String key : DSHelper.REQUEST_HEADERS.keySet()) {
                                urlConnection.setRequestProperty(key, DSHelper.REQUEST_HEADERS.get(key));
                            }
                        }

                        urlConnection.setConnectTimeout(5000);

                        // On API levels above 13, asks the server to close the connection after
                        // each reply.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            urlConnection.setRequestProperty("Connection", "close");
                        }

                        // A stored cookie is sent when its domain equals the request host and its
                        // path equals the request path exactly or is "/". Each one is added as
                        // "name=value; ".
                        String cookieHeader = "";
                        for (String key : cookieJar.keySet()) {
                            for (Cookie check : cookieJar.get(key)) {
                                boolean checkDomain = check.get("domain").equals(urlConnection.getURL().getHost());
                                boolean checkPath   = check.get("path").equals(urlConnection.getURL().getPath()) || check.get("path").equals("/");

                                if (checkDomain && checkPath) {
                                    cookieHeader += TextUtils.join("=", new String[]{check.getName(), check.getValue()}) + "; ";
                                }
                            }
                        }

                        if(!cookieHeader.isEmpty()) {
                            urlConnection.setRequestProperty("Cookie", cookieHeader);
                        }

                        // Writing the body opens the connection, so every request property must be
                        // set before this line.
                        final BufferedOutputStream output = new BufferedOutputStream(urlConnection.getOutputStream());
                        output.write(query);
                        output.flush();
                        output.close();

                        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        // The reply is read into memory in 16384-byte chunks until end of stream.
                        // An HTTP error status makes getInputStream throw, and the catch then
                        // reports a failure.
                        byte[] data = new byte[16384];
                        int nRead;

                        InputStream is = urlConnection.getInputStream();
                        while ((nRead = is.read(data, 0, data.length)) != -1) {
                            buffer.write(data, 0, nRead);
                        }
                        is.close();

                        buffer.flush();
                        final byte[] response = buffer.toByteArray();

                        // Set-Cookie headers are handled after the body is read, so the jar and
                        // the session are updated before the handler runs.
                        Map<String, List<String>> headers = urlConnection.getHeaderFields();
                        if (headers.containsKey("Set-Cookie")) {
                            for (String rawCookie : headers.get("Set-Cookie")) {
                                Cookie cookie = new Cookie(rawCookie, urlConnection.getURL());

                                // Only a PHPSESSID cookie for CUR_DOMAIN with path SERVICE_PATH or
                                // "/" becomes the session. A cookie without a domain gets the
                                // request host from sanitize, so it passes when that host equals
                                // CUR_DOMAIN.
                                boolean checkName = cookie.getName().equals(DSHelper.SESSION_NAME);
                                boolean checkDomain = cookie.get("domain").equals(CUR_DOMAIN);
                                boolean checkPath = cookie.get("path").equals(DSHelper.SERVICE_PATH) || cookie.get("path").equals("/");

                                if (checkName && checkDomain && checkPath) {
                                    lastSessionDomain = CUR_DOMAIN;
                                    lastSessionName = cookie.getName();
                                    lastSessionID = cookie.getValue();
                                }

                                // Same merge rule as syncCookies: a cookie with equal name, domain
                                // and path replaces the stored one, otherwise it is added.
                                if (cookieJar.containsKey(cookie.getName())) {
                                    boolean isNewCookie = true;

                                    for (Cookie check : cookieJar.get(cookie.getName())) {
                                        if (check.getName().equals(cookie.getName()) &&
                                                check.get("domain").equals(cookie.get("domain")) &&
                                                check.get("path").equals(cookie.get("path"))) {
                                            isNewCookie = false;
                                            check.copy(cookie, urlConnection.getURL());
                                        }
                                    }

                                    if (isNewCookie) {
                                        cookieJar.get(cookie.getName()).add(cookie);
                                    }
                                } else {
                                    cookieJar.put(cookie.getName(), new LinkedList<>(Collections.singleton(cookie)));
                                }
                            }
                        }
                        urlConnection.disconnect();

                        // Success is reported only after the whole body has been read and the
                        // cookies stored.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onComplete(true, response, null);
                            }
                        });
                    } catch (final Exception ex) {
                        System.out.printf("Network -> %d asyncPOST exception: %s\n", identity, ex.getLocalizedMessage());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onComplete(false, null, ex);
                            }
                        });
                    }

                    // Logged after both success and failure, with the milliseconds elapsed since
                    // the start.
                    System.out.printf("Network -> %s asyncPOST %s done: %s\n", identity, url, (System.currentTimeMillis() - time) + "ms");
                }
            }
        });

        t.start();
    }


    /**
     * Holds one cookie as ordered name/value pairs plus its raw text. The first pair inserted is
     * the cookie's own name and value; later pairs are attributes such as domain and path.
     */
    private static final class Cookie {
        /**
         * Group 1 is a name without '=' or spaces, and group 2 is a value up to the next ';'.
         * Attributes without '=', such as HttpOnly, don't match and are dropped: "PHPSESSID=abc;
         * path=/testapp; HttpOnly" gives PHPSESSID=abc and path=/testapp.
         */
        public static final Pattern COOKIE_PARSER = Pattern.compile("([^=\\s]+)=([^=;]*)(;?|$)");
        private String raw = "";
        /**
         * Keys are compared by exact case, so "Domain=" or "Path=" in a header is not found by
         * get("domain") or get("path"), and sanitize adds its own values.
         */
        private Map<String, String> cookie = new LinkedHashMap<>();
        private URL origin;

        public Cookie(String raw, URL originatedBy) {
            this.raw = raw;
            Matcher matcher = COOKIE_PARSER.matcher(raw);
            while(matcher.find()) {
                cookie.put(matcher.group(1), matcher.group(2));
            }

            this.origin = originatedBy;
            sanitize();
        }

        /**
         * values must hold whole name/value pairs; an odd length runs past the end of the array in
         * the loops.
         */
        public Cookie(URL originatedBy, String key, String val, String... values) {
            this.raw = TextUtils.join("=", new String[] {key, val}) + "; ";

            for(int i = 0, j = values.length; i < j; i += 2) {
                this.raw += TextUtils.join("=", new String[] {values[i], values[i + 1]}) + "; ";
            }

            this.cookie.put(key, val);
            for(int i = 0, j = values.length; i < j; i += 2) {
                this.cookie.put(values[i], values[i + 1]);
            }

            this.origin = originatedBy;
            sanitize();
        }

        /**
         * Keeps nameVals itself, not a copy, so the defaults that sanitize adds also land in the
         * caller's map. The name then depends on that map's iteration order.
         */
        public Cookie(Map<String, String> nameVals, URL originatedBy) {
            for(String key : nameVals.keySet()) {
                this.raw += TextUtils.join("=", new String[] {key, nameVals.get(key)}) + "; ";
            }

            this.cookie = nameVals;
            this.origin = originatedBy;
            sanitize();
        }

        public String toString() {
            return raw;
        }

        /**
         * Returns the first key in insertion order. If the raw text had no pair, the "domain" key
         * added by sanitize comes first and becomes the name.
         */
        public String getName() {
            return cookie.keySet().iterator().next();
        }

        public String getValue() {
            return cookie.get(getName());
        }

        /**
         * A missing key gives "" instead of null, so callers can call equals on the result
         * directly.
         */
        public String get(String key) {
            if(cookie.containsKey(key)) {
                return cookie.get(key);
            }

            return "";
        }

        /**
         * Replaces all contents; here the map is copied, unlike in the map constructor.
         */
        public void copy(Map<String, String> nameVals, URL originatedBy) {
            raw = "";

            for(String key : nameVals.keySet()) {
                raw += TextUtils.join("=", new String[] {key, nameVals.get(key)}) + "; ";
            }

            cookie = new LinkedHashMap<>(nameVals);
            origin = originatedBy;

            sanitize();
        }

        /**
         * Parses like the raw constructor, but reuses the existing map after clearing it.
         */
        public void copy(String raw, URL originatedBy) {
            this.raw  = raw;
            this.cookie.clear();

            Matcher matcher = COOKIE_PARSER.matcher(raw);
            while(matcher.find()) {
                cookie.put(matcher.group(1), matcher.group(2));
            }

            origin = originatedBy;
            sanitize();
        }

        /**
         * Takes the other cookie's raw text and a copy of its pairs; only the origin comes from
         * the argument.
         */
        public void copy(Cookie cookie, URL originatedBy) {
            this.raw  = cookie.raw;
            this.cookie = new LinkedHashMap<>(cookie.cookie);
            this.origin = originatedBy;

            sanitize();
        }

        public void copy(URL originatedBy, String key, String val, String... values) {
            this.raw = TextUtils.join("=", new String[] {key, val}) + "; ";

            for(int i = 0, j = values.length; i < j; i += 2) {
                this.raw += TextUtils.join("=", new String[] {values[i], values[i + 1]}) + "; ";
            }

            this.cookie.clear();
            this.cookie.put(key, val);
            for(int i = 0, j = values.length; i < j; i += 2) {
                this.cookie.put(values[i], values[i + 1]);
            }

            this.origin = originatedBy;
            sanitize();
        }

        /**
         * Fills a missing domain with the origin's host, or with CUR_DOMAIN when origin is null,
         * and a missing path with "/". The raw text is rebuilt only when something was added:
         * "a=1" from host h becomes "a=1; domain=h; path=/; ".
         */
        private void sanitize() {
            boolean forceRebuild = get("domain").isEmpty() || get("path").isEmpty();

            if(get("domain").isEmpty()) { cookie.put("domain", origin == null ? CUR_DOMAIN : origin.getHost()); }
            if(get("path").isEmpty())   { cookie.put("path", "/"); }

            if(forceRebuild) {
                raw = "";

                for (String key : cookie.keySet()) {
                    raw += TextUtils.join("=", new String[]{key, cookie.get(key)}) + "; ";
                }
            }
        }
    }

    /**
     * Internal form of StringResponseHandler that passes the raw body bytes.
     */
    private interface ByteArrayResponseHandler {
        void onComplete(boolean ok, byte[] response, Exception ex);
    }
}
