/*
 * Groups static helpers for an Android app into nested holder classes, each with a private
 * constructor. The helpers cover network and host reachability checks, running-service lookup,
 * main-thread and background timers, lenient JSON parsing and lookup, date parsing,
 * exception-collecting call wrappers and location checks. Most helpers share one convention: they
 * catch the exception instead of throwing it, append it to an optional list passed in by the
 * caller (skipped when that list is null), and return false or a fallback value. Daemon keeps two
 * static maps from timer ids to pending work, and its ids come from Identity.random. Daemon's
 * threaded timers and Lang.safeDelayedCall both go through Threading.scheduleOnce, which starts
 * one daemon thread for each scheduled run.
 */
package com.lanmefen.gtrack.classes.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LFTools {

    public static class Connectivity {
        private static final Pattern IP_MATCHER = Pattern.compile(
                "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"
        );

        private Connectivity() {
        }

        /**
         * Returns true as soon as one network of the given ConnectivityManager type constant
         * reports itself connected, and false when none does or the list is empty.
         */
        public static boolean isAvailable(Context context, int type) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean available = false;

            // Networks are enumerated through getAllNetworks from Lollipop on and through
            // getAllNetworkInfo on older releases; both loops apply the same type and connected
            // test.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                for(Network current : cm.getAllNetworks()) {
                    NetworkInfo info = cm.getNetworkInfo(current);

                    // getNetworkInfo can return null for a network that disappeared between
                    // enumeration and lookup, so null entries are skipped rather than
                    // dereferenced.
                    if(info != null && info.getType() == type && info.isConnected()) {
                        available = true;
                        break;
                    }
                }
            } else {
                for(NetworkInfo current : cm.getAllNetworkInfo()) {
                    if(current.getType() == type && current.isConnected()) {
                        available = true;
                        break;
                    }
                }
            }

            return available;
        }

        /**
         * Counts only Ethernet, Wi-Fi and mobile as supported, and returns true if any one of them
         * is connected; every other network type is ignored.
         */
        public static boolean hasSupportedNetworkConnection(Context context) {
            boolean haveConnectedEthernet = false, haveConnectedWifi = false, haveConnectedMobile = false;

            // The Ethernet type is only queried on API 13 and later, so on older releases the
            // result rests on Wi-Fi and mobile alone.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                haveConnectedEthernet = isAvailable(context, ConnectivityManager.TYPE_ETHERNET);
            }

            haveConnectedWifi = isAvailable(context, ConnectivityManager.TYPE_WIFI);
            haveConnectedMobile = isAvailable(context, ConnectivityManager.TYPE_MOBILE);

            return haveConnectedEthernet || haveConnectedWifi || haveConnectedMobile;
        }
        
        /**
         * Tests whether a TCP connection to host:port opens within timeout milliseconds, blocking
         * the caller until the background attempt ends. Connect failures, and errors thrown while
         * waiting for the task, go into exceptions, and the method then returns false.
         */
        public static boolean checkReachability(final String host, final int port, final int timeout, final List<Exception> exceptions) {
            boolean unreachable = false;

            // Host names need working DNS, so check that first
            if(!IP_MATCHER.matcher(host).matches()) {
                // A host that is not an IPv4 literal first needs the DNS probe to succeed. If it
                // fails, the method returns false without trying the target, and only the probe's
                // exception is recorded.
                unreachable = !checkGoogleDNSReachability(exceptions);
            }

            // Lang.safeCall turns any exception from starting or waiting on the AsyncTask into the
            // false fallback, and records that exception as well.
            return !unreachable ? Lang.safeCall(new Lang.SafeSupplier<Boolean>() {
                @Override
                public Boolean get() throws Exception {
                    // execute().get() runs the connect on an AsyncTask worker and makes the
                    // calling thread wait for its Boolean result.
                    return new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                Socket socket = new Socket();
                                // Socket.connect treats a timeout of 0 as no limit, so the caller
                                // then waits until the connect succeeds or fails on its own.
                                socket.connect(new InetSocketAddress(host, port), timeout);
                                socket.close();
                                return true;
                            } catch(Exception ex) {
                                if(exceptions != null) {
                                    exceptions.add(ex);
                                }

                                return false;
                            }
                        }
                    }.execute().get();
                }
            }, false, exceptions) :
            false;
        }

        /**
         * Probes a fixed DNS endpoint by a blocking TCP connect with a 500 ms timeout, returning
         * false and recording the exception on any failure. A malformed lftools.dns value without
         * a colon or numeric port also fails inside the try and yields false.
         */
        public static boolean checkGoogleDNSReachability(final List<Exception> exceptions) {
            return Lang.safeCall(new Lang.SafeSupplier<Boolean>() {
                @Override
                public Boolean get() throws Exception {
                    return new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                Socket socket = new Socket();
                                // TCP connect to port 53 at the fixed address, or to the
                                // "host:port" of the lftools.dns setting, with a 500 ms timeout.
                                // Success only shows that this address accepts connections.
                                String[] dns = System.getProperty("lftools.dns", "8.8.8.8:53").split(":");
                                socket.connect(new InetSocketAddress(dns[0], Integer.parseInt(dns[1])), 500);
                                socket.close();
                                return true;
                            } catch(Exception ex) {
                                if(exceptions != null) {
                                    exceptions.add(ex);
                                }

                                return false;
                            }
                        }
                    }.execute().get();
                }
            }, false, exceptions);
        }
    }

    public static class Service {
        private Service() {}

        /**
         * Looks for a running service whose component class name equals the fully qualified name
         * of serviceClass. Integer.MAX_VALUE asks for the whole list, and the loop stops at the
         * first match.
         */
        public static boolean isRunning(Context context, Class<?> serviceClass) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean running = false;

            for(ActivityManager.RunningServiceInfo current : manager.getRunningServices(Integer.MAX_VALUE)) {
                // The comparison uses only the class name, so the package of the running component
                // plays no part.
                if(serviceClass.getName().equals(current.service.getClassName())) {
                    running = true;
                    break;
                }
            }

            return running;
        }
    }

    /**
     * Timers in the style of setInterval and setTimeout, keyed by positive int ids; -1 is returned
     * when the runnable is null or the delay is negative. Ids from loopPool and threadedLoopPool
     * are drawn independently, so the same number can exist in both, and each id must be cleared
     * with the method that matches how it was created.
     */
    public static class Daemon {
        /**
         * Every non-threaded timer and runOnUiThread post to this handler, so their runnables
         * always execute on the main thread, one at a time.
         */
        private static Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Holds the pending non-threaded intervals and timeouts. An interval reschedules itself
         * only while its id is still present here, which is how clearing stops the loop.
         */
        private static ConcurrentHashMap<Integer, PoolEntry> loopPool = new ConcurrentHashMap<Integer, PoolEntry>();
        /**
         * Holds threaded timers together with the ScheduledFuture of their next run. Each entry is
         * replaced with the new future whenever a run is rescheduled or triggered.
         */
        private static ConcurrentHashMap<Integer, ThreadedPoolEntry> threadedLoopPool = new ConcurrentHashMap<Integer, ThreadedPoolEntry>();

        private Daemon() {}

        public static int setInterval(final Runnable runnable, final long millis) {
            return setInterval(runnable, millis, false);
        }

        /**
         * With trigger true, the first run is posted at once; otherwise it is posted after millis.
         * Each later run is posted millis after the previous one finishes, so the period drifts by
         * the runnable's own duration.
         */
        public static int setInterval(final Runnable runnable, final long millis, boolean trigger) {
            int id = -1;

            // A zero delay is accepted, and it makes the loop repost itself immediately after
            // every run.
            if(runnable != null && millis >= 0) {
                id = identity(false);

                final int poolId = id;

                // A one-element array lets the anonymous runnable reach itself when it reposts; a
                // local variable cannot refer to itself inside its own initializer.
                final Runnable runnables[] = new Runnable[1];

                runnables[0] = new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                        // This check comes after runnable.run(), so clearInterval called during or
                        // before a run stops every repost that follows it.
                        if(loopPool.containsKey(poolId)) {
                            mainHandler.postDelayed(runnables[0], millis);
                        }
                    }
                };

                loopPool.put(id, new PoolEntry(runnables[0]));

                // The entry is put into loopPool before the first post, so even an immediate run
                // finds its id and keeps looping.
                if(trigger) {
                    mainHandler.post(runnables[0]);
                } else {
                    mainHandler.postDelayed(runnables[0], millis);
                }
            }

            return id;
        }

        public static int setThreadedInterval(final Runnable runnable, final long millis) {
            return setThreadedInterval(runnable, millis, false);
        }

        /**
         * Same contract as setInterval, but every run happens on a fresh daemon thread from
         * Threading.scheduleOnce. Runs never overlap, because the next one is only scheduled after
         * the previous one ends.
         */
        public static int setThreadedInterval(final Runnable runnable, final long millis, boolean trigger) {
            int id = -1;

            if(runnable != null && millis >= 0) {
                id = identity(true);

                final int poolId = id;

                final Runnable runnables[] = new Runnable[1];

                // Scheduling happens inside the put call itself, so a zero delay could start the
                // runnable before its entry exists. It would then find no id and stop looping.
                // This flag holds the runnable until the put has completed.
                final AtomicBoolean userWaiting = new AtomicBoolean(true);

                runnables[0] = new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the entry has been registered in the pool
                        while(userWaiting.get()) {
                            Threading.sleepSafely(1, null);
                        }

                        runnable.run();
                        if(threadedLoopPool.containsKey(poolId)) {
                            // replace stores the future of the next run, so a later
                            // clearThreadedInterval or triggerThreaded cancels the run that is
                            // actually pending.
                            threadedLoopPool.replace(poolId, new ThreadedPoolEntry(runnables[0], Threading.scheduleOnce(runnables[0], millis, TimeUnit.MILLISECONDS)));
                        }
                    }
                };

                // scheduleOnce is called while the entry is being built, that is, before put; the
                // userWaiting spin covers this order.
                threadedLoopPool.put(id, new ThreadedPoolEntry(runnables[0], Threading.scheduleOnce(runnables[0], trigger ? 0 : millis, TimeUnit.MILLISECONDS)));
                // Releases a run that may already be waiting in the spin loop above.
                userWaiting.set(false);
            }

            return id;
        }

        /**
         * Schedules a single main-thread run after millis. The run removes its own entry
         * afterwards, so clearTimeout on a finished id does nothing.
         */
        public static int setTimeout(final Runnable runnable, final long millis) {
            int id = -1;

            if(runnable != null && millis >= 0) {
                id = identity(false);

                final int poolId = id;

                final Runnable runnables[] = new Runnable[1];

                runnables[0] = new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();

                        // Clearing before the run removes both the callback and the entry;
                        // clearing after it finds nothing to remove.
                        if(loopPool.containsKey(poolId)) {
                            loopPool.remove(poolId);
                        }
                    }
                };

                loopPool.put(id, new PoolEntry(runnables[0]));
                mainHandler.postDelayed(runnables[0], millis);
            }

            return id;
        }

        /**
         * Single-run counterpart of setThreadedInterval, using the same spin flag so that the
         * entry exists before the run checks the pool.
         */
        public static int setThreadedTimeout(final Runnable runnable, final long millis) {
            int id = -1;

            if(runnable != null && millis >= 0) {
                id = identity(true);

                final int poolId = id;

                final Runnable runnables[] = new Runnable[1];

                final AtomicBoolean userWaiting = new AtomicBoolean(true);

                runnables[0] = new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the entry has been registered in the pool
                        while(userWaiting.get()) {
                            Threading.sleepSafely(1, null);
                        }

                        runnable.run();

                        if(threadedLoopPool.containsKey(poolId)) {
                            threadedLoopPool.remove(poolId);
                        }
                    }
                };

                threadedLoopPool.put(id, new ThreadedPoolEntry(runnables[0], Threading.scheduleOnce(runnables[0], millis, TimeUnit.MILLISECONDS)));
                userWaiting.set(false);
            }

            return id;
        }

        /**
         * Ids below 1 are ignored, so the -1 returned for rejected input is harmless to pass here.
         * Removing the callbacks drops a pending post, and removing the entry stops a run in
         * progress from posting again.
         */
        public static void clearInterval(int id) {
            if(id >= 1) {
                PoolEntry entry = loopPool.get(id);
                if(entry != null) {
                    mainHandler.removeCallbacks(entry.getRunnable());
                    loopPool.remove(id);
                }
            }
        }

        /**
         * Timeouts live in loopPool under the same kind of entry, so clearing one is the same
         * operation as clearing an interval.
         */
        public static void clearTimeout(int id) {
            clearInterval(id);
        }

        public static void clearThreadedInterval(int id) {
            if(id >= 1) {
                ThreadedPoolEntry entry = threadedLoopPool.get(id);
                if(entry != null) {
                    // cancel(false) does not interrupt a run already in progress. Such a run still
                    // finishes, but it finds its id gone and does not reschedule.
                    entry.getScheduledFuture().cancel(false);
                    threadedLoopPool.remove(id);
                }
            }
        }

        public static void clearThreadedTimeout(int id) {
            clearThreadedInterval(id);
        }

        /**
         * Draws from Identity.random until the value is at least 1 and unused in the chosen pool,
         * so ids fall in 1 to 65534. With every id taken, this loop would never end.
         */
        private static int identity(boolean threaded) {
            int id = -1;

            // Pick a positive id that is not in use yet
            do {
                // For example, a draw of 0 is rejected by the id < 1 test, and a draw of 512 is
                // kept only if the chosen pool has no key 512.
                id = Identity.random();
            } while((threaded ? threadedLoopPool : loopPool).containsKey(id) || id < 1);

            return id;
        }

        /**
         * Runs a main-thread timer now instead of waiting. For an interval, the next post then
         * comes millis after this run, which restarts the period; for a timeout, the entry is
         * removed by the run itself.
         */
        public static void trigger(int id) {
            if(id >= 1) {
                PoolEntry entry = loopPool.get(id);
                if(entry != null) {
                    mainHandler.removeCallbacks(entry.getRunnable());
                    mainHandler.post(entry.getRunnable());
                }
            }
        }

        /**
         * Cancels the pending future and schedules an immediate run on a new daemon thread. An
         * interval then resumes its normal period after that run.
         */
        public static void triggerThreaded(int id) {
            if(id >= 1) {
                ThreadedPoolEntry entry = threadedLoopPool.get(id);
                if(entry != null) {
                    entry.getScheduledFuture().cancel(false);
                    // The stored runnable is the self-rescheduling wrapper, not the caller's
                    // runnable, so looping and pool cleanup still happen after a triggered run.
                    threadedLoopPool.replace(id, new ThreadedPoolEntry(entry.getRunnable(), Threading.scheduleOnce(entry.getRunnable(), 0, TimeUnit.MILLISECONDS)));
                }
            }
        }

        /**
         * Posts to the main looper from any thread; the runnable runs later, not inside this call.
         */
        public static void runOnUiThread(Runnable runnable) {
            mainHandler.post(runnable);
        }

        /**
         * Holds the wrapper runnable so that clear and trigger can pass the exact same instance to
         * Handler.removeCallbacks.
         */
        private static class PoolEntry {
            protected Runnable runnable;

            public PoolEntry(Runnable runnable) {
                this.runnable = runnable;
            }

            public Runnable getRunnable() {
                return this.runnable;
            }
        }

        /**
         * Adds the future of the next scheduled run, which is the handle used for cancelling.
         */
        private static class ThreadedPoolEntry extends PoolEntry {
            protected ScheduledFuture scheduledFuture;

            public ThreadedPoolEntry(Runnable runnable, ScheduledFuture scheduledFuture) {
                super(runnable);
                this.scheduledFuture = scheduledFuture;
            }

            public ScheduledFuture getScheduledFuture() {
                return this.scheduledFuture;
            }
        }
    }
    
    public static class Strings {
        private Strings() {}
        
        /**
         * Treats null, "" and whitespace-only text alike, so "  " returns true.
         */
        public static boolean empty(String string) {
            return string == null || string.trim().isEmpty();
        }
    }

    public static class JSON {
        private JSON() {}

        /**
         * Parses json and copies each top-level key into output, overwriting keys output already
         * has and keeping the rest. A parse error is thrown before any copying, so output is left
         * unchanged and false is returned.
         */
        public static boolean tryParseJSONObject(String json, JSONObject output, List<Exception> exceptions) {
            boolean succeeded = true;

            try {
                // A null json or a null output (when the parsed object has keys) also throws here
                // or in the loop, and ends as a recorded exception with false.
                JSONObject result = new JSONObject(json);
                Iterator<String> iterator = result.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    output.put(key, result.get(key));
                }
            } catch(Exception ex) {
                succeeded = false;
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return succeeded;
        }

        /**
         * Decodes the bytes with the named charset, then delegates. An unknown encoding or null
         * data is recorded and yields false, and the delegate's own result is returned unchanged.
         */
        public static boolean tryParseJSONObject(byte[] data, String encoding, JSONObject output, List<Exception> exceptions) {
            boolean succeeded = false;

            try {
                return tryParseJSONObject(new String(data, encoding), output, exceptions);
            } catch(Exception ex) {
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return succeeded;
        }

        /**
         * Appends each parsed element to the end of output after any elements it already holds.
         * Output is therefore not replaced, and calling it twice with the same text doubles its
         * contents.
         */
        public static boolean tryParseJSONArray(String json, JSONArray output, List<Exception> exceptions) {
            boolean succeeded = true;

            try {
                JSONArray result = new JSONArray(json);
                int n = result.length();

                for(int i = 0; i < n; i++) {
                    output.put(result.get(i));
                }
            } catch(Exception ex) {
                succeeded = false;
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return succeeded;
        }

        public static boolean tryParseJSONArray(byte[] data, String encoding, JSONArray output, List<Exception> exceptions) {
            boolean succeeded = false;

            try {
                return tryParseJSONArray(new String(data, encoding), output, exceptions);
            } catch(Exception ex) {
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return succeeded;
        }

        /**
         * Returns the element at index, or null when the index is out of range or source is null.
         * The cast is unchecked because of erasure, so a wrong type fails with ClassCastException
         * at the caller's assignment, outside this try.
         */
        public static <T> T ifset(JSONArray source, int index) {
            T retval = null;

            try {
                // A JSON null comes back as the JSONObject.NULL sentinel rather than Java null, so
                // the OrDefault and anyset fallbacks do not treat it as missing.
                retval = (T) source.get(index);
            } catch(Exception ex) {}

            return retval;
        }

        public static <T> T ifset(JSONObject source, String key) {
            T retval = null;

            try {
                retval = (T) source.get(key);
            } catch(Exception ex) {}

            return retval;
        }

        /**
         * def is returned only when ifset gives null, meaning the index is missing or source is
         * null.
         */
        public static <T> T ifsetOrDefault(JSONArray source, int index, T def) {
            T retval = ifset(source, index);
            return retval != null ? retval : def;
        }

        public static <T> T ifsetOrDefault(JSONObject source, String key, T def) {
            T retval = ifset(source, key);
            return retval != null ? retval : def;
        }

        /**
         * Looks in alternative only when source has nothing at that position; a value present in
         * source always wins.
         */
        public static <T> T anyset(JSONArray source, int index, JSONArray alternative) {
            T retval = ifset(source, index);

            if(retval == null) {
                retval = ifset(alternative, index);
            }

            return retval;
        }

        public static <T> T anyset(JSONObject source, String key, JSONObject alternative) {
            T retval = ifset(source, key);

            if(retval == null) {
                retval = ifset(alternative, key);
            }

            return retval;
        }

        /**
         * Falls back in order: source, then alternative, then def, which is used only when both
         * lookups give null.
         */
        public static <T> T anysetOrDefault(JSONArray source, int index, JSONArray alternative, T def) {
            T retval = ifset(source, index);

            if(retval == null) {
                retval = ifsetOrDefault(alternative, index, def);
            }

            return retval;
        }

        public static <T> T anysetOrDefault(JSONObject source, String key, JSONObject alternative, T def) {
            T retval = ifset(source, key);

            if(retval == null) {
                retval = ifsetOrDefault(alternative, key, def);
            }

            return retval;
        }

        /**
         * Recursively merges source into target in place: missing keys are copied, nested objects
         * are merged, and other values of the same class are overwritten. For example, target
         * {"a":1,"b":{"x":1}} merged with {"a":2,"b":{"y":2},"c":"s"} becomes
         * {"a":2,"b":{"x":1,"y":2},"c":"s"}.
         */
        public static boolean deepMerge(JSONObject target, JSONObject source, List<Exception> exceptions) {
            boolean succeeded = false;

            try {
                Iterator<String> sIterator = source.keys();
                while(sIterator.hasNext()) {
                    String key = sIterator.next();

                    if(!target.has(key)) {
                        target.put(key, source.get(key));
                    } else {
                        Object sObj = source.get(key);
                        Object tObj = target.get(key);

                        // Values of different classes keep the target's value. So an Integer 1 in
                        // target is not replaced by a Double 1.5 from source, and JSONArrays of
                        // matching class are replaced whole, not merged.
                        if(tObj.getClass().equals(sObj.getClass())) {
                            if(tObj instanceof JSONObject) {
                                // The nested call's boolean result is ignored; its exceptions
                                // still reach the shared list, and whatever it merged before
                                // failing stays merged.
                                deepMerge((JSONObject) tObj, (JSONObject) sObj, exceptions);
                            } else {
                                target.put(key, sObj);
                            }
                        }
                    }
                }

                succeeded = true;
            } catch(Exception ex) {
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return succeeded;
        }

        public interface MapArrayFunc<T, R> {
            public R apply(T element);
        }

        /**
         * Applies function to each element in index order and collects the results, so the output
         * has exactly length() entries.
         */
        public static <T, R> LinkedList<R> mapArray(JSONArray jsonArray, MapArrayFunc<T, R> function) {
            LinkedList<R> retval = new LinkedList<R>();

            int n = jsonArray.length();
            for (int i = 0; i < n; i++) {
                retval.add(function.apply(ifset(jsonArray, i)));
            }

            return retval;
        }

        public static interface FilterArrayFunc<T> {
            public Boolean apply(T element);
        }

        /**
         * Keeps the elements for which function returns true, in their original order.
         */
        public static <T> LinkedList<T> filterArray(JSONArray jsonArray, FilterArrayFunc<T> function) {
            LinkedList<T> retval = new LinkedList<T>();

            int n = jsonArray.length();
            for (int i = 0; i < n; i++) {
                // A null Boolean from function throws NullPointerException on unboxing, and that
                // exception is not caught here.
                if (function.apply(ifset(jsonArray, i))) {
                    retval.add(ifset(jsonArray, i));
                }
            }

            return retval;
        }

        public static class Complex {
            private Complex() {}

            /**
             * Reads key as seconds since the epoch and appends the matching Date. For example,
             * 1500 becomes 1,500,000 ms. Missing or non-numeric values record the exception, leave
             * output unchanged and return false.
             */
            public static boolean parseUnixTimestamp(JSONObject source, String key, List<Date> output, List<Exception> exceptions) {
                boolean succeeded = true;

                try {
                    // The multiplication happens in long arithmetic, so the seconds value is
                    // widened before scaling and does not overflow int.
                    output.add(new Date(source.getLong(key) * 1000));
                } catch(Exception ex) {
                    succeeded = false;
                    if(exceptions != null) {
                        exceptions.add(ex);
                    }
                }

                return succeeded;
            }

            public static boolean parseUnixTimestamp(JSONArray source, int index, List<Date> output, List<Exception> exceptions) {
                boolean succeeded = true;

                try {
                    output.add(new Date(source.getLong(index) * 1000));
                } catch(Exception ex) {
                    succeeded = false;
                    if(exceptions != null) {
                        exceptions.add(ex);
                    }
                }

                return succeeded;
            }
        }
    }

    public static class Dates {
        private Dates() {}

        /**
         * Parses date with a new SimpleDateFormat for each call, in the default locale and time
         * zone, and appends the result. Bad input or a bad pattern leaves output unchanged and
         * returns false.
         */
        public static boolean tryParse(String date, String format, List<Date> output, List<Exception> exceptions) {
            boolean succeeded = true;

            try {
                // Creating a formatter inside the call avoids sharing SimpleDateFormat, which is
                // not thread-safe, across callers.
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
                Date result = formatter.parse(date);

                output.add(result);
            } catch(Exception ex) {
                succeeded = false;
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return succeeded;
        }

        /**
         * Expects a four-digit year, then month and day, and a 24-hour time to the second,
         * separated by a single space. The text is read in the default time zone.
         */
        public static boolean tryParseFromMySQL(String date, List<Date> output, List<Exception> exceptions) {
            return tryParse(date, "yyyy-MM-dd HH:mm:ss", output, exceptions);
        }

        public static String toLocalizedDate(Date date) {

            // Uses the default locale with a FULL date style and a MEDIUM time style, and returns
            // a newly formatted string on each call.
            return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM).format(date);
        }
    }

    public static class Threading {
        private Threading() {}

        /**
         * Sleeps without throwing. An interruption is recorded and the method returns early, so
         * the full time may not have passed.
         */
        public static void sleepSafely(long millis, List<Exception> exceptions) {
            try {
                Thread.sleep(millis);
            } catch(Exception ex) {
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }
        }

        public static void sleepSafely(long millis, int nanos, List<Exception> exceptions) {
            try {
                Thread.sleep(millis, nanos);
            } catch(Exception ex) {
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }
        }

        /**
         * Schedules runnable once on a new daemon thread. The executor is shut down at once, so
         * its thread ends after the run (or after the delay, when the run was cancelled).
         */
        private static ScheduledFuture<?> scheduleOnce(Runnable runnable, long millis, TimeUnit unit) {
            // Each call builds its own single-thread executor, so every scheduled run gets a
            // separate daemon thread rather than a shared pool.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(daemonizedDefaultThreadFactory());
            ScheduledFuture<?> future = executor.schedule(runnable, millis, unit);
            // shutdown() still lets a task that is already delayed run, since the default
            // ScheduledThreadPoolExecutor policy executes existing delayed tasks after shutdown;
            // it only rejects new submissions.
            executor.shutdown();
            return future;
        }

        public static ThreadFactory daemonizedDefaultThreadFactory() {
            return new DaemonizedDefaultThreadFactory();
        }

        public static ThreadFactory daemonizedPrivilegedThreadFactory() {
            return new DaemonizedPrivilegedThreadFactory();
        }

        /**
         * Names threads like the JDK default factory but makes them daemon threads, so pending
         * timers do not keep the process alive.
         */
        private static class DaemonizedDefaultThreadFactory implements ThreadFactory {
            /**
             * Shared by all instances, so every new factory takes the next pool number. For
             * example, the first factory names its threads "pool-1-thread-1", "pool-1-thread-2",
             * and so on.
             */
            private static final AtomicInteger poolNumber = new AtomicInteger(1);

            private final ThreadGroup group;
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private final String namePrefix;

            DaemonizedDefaultThreadFactory() {
                SecurityManager securityManager = System.getSecurityManager();
                group = (securityManager != null) ?
                        securityManager.getThreadGroup() :
                        Thread.currentThread().getThreadGroup();

                // The pool number is fixed once per factory; the thread number counts up within
                // that factory only.
                namePrefix = "pool-" +
                        poolNumber.getAndIncrement() +
                        "-thread-";
            }

            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(group, runnable,
                        namePrefix + threadNumber.getAndIncrement(),
                        0);

                // Threads inherit daemon status and priority from their creator, so both are
                // forced to fixed values here.
                if(!t.isDaemon()) {
                    t.setDaemon(true);
                }

                if(t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }

                return t;
            }
        }

        /**
         * Records the access control context and context class loader of the thread that builds
         * the factory. Each task it starts later runs under those same two values.
         */
        private static class DaemonizedPrivilegedThreadFactory extends DaemonizedDefaultThreadFactory {
            final AccessControlContext acc;
            final ClassLoader ccl;

            DaemonizedPrivilegedThreadFactory() {
                super();
                acc = AccessController.getContext();
                ccl = Thread.currentThread().getContextClassLoader();
            }

            public Thread newThread(final Runnable r) {
                return super.newThread(new Runnable() {
                    public void run() {
                        AccessController.doPrivileged(new PrivilegedAction<Void>() {
                            public Void run() {
                                // Sets the loader before the task runs, so a task sees the
                                // creator's class loader instead of the one its thread inherited.
                                Thread.currentThread().setContextClassLoader(ccl);
                                r.run();
                                return null;
                            }
                        }, acc);
                    }
                });
            }
        }
    }

    public static class Lang {
        private Lang() {}

        public static interface SafeRunnable {
            public void run() throws Exception;
        }

        public static interface SafeSupplier<R> {
            public R get() throws Exception;
        }

        public static interface SafeCallable<T> {
            public void call(T arg, List<Exception> exceptions) throws Exception;
        }

        /**
         * Returns supplier.get(), or alternative if it throws. A supplier that returns null on its
         * own gives null, not alternative.
         */
        public static <T> T safeCall(SafeSupplier<T> supplier, T alternative, List<Exception> exceptions) {
            T retval = alternative;

            try {
                retval = supplier.get();
            } catch(Exception ex) {
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return retval;
        }

        /**
         * After delay milliseconds, runs the supplier on a new daemon thread and hands finished
         * the result and that run's exceptions. The caller's list only receives exceptions thrown
         * by finished, and it is written from that background thread.
         */
        public static <T, R extends SafeCallable<T>> void safeDelayedCall(final SafeSupplier<T> supplier, final T alternative, final R finished, long delay, final List<Exception> exceptions) {
            Threading.scheduleOnce(new Runnable() {
                @Override
                public void run() {
                    // A fresh list for each run keeps the supplier's exceptions apart from the
                    // caller's list; finished receives only these.
                    List<Exception> localExceptions = new LinkedList<Exception>();
                    T result = safeCall(supplier, alternative, localExceptions);

                    try {
                        if(finished != null) {
                            finished.call(result, localExceptions);
                        }
                    } catch(Exception ex) {
                        // When finished is null, the result is discarded and nothing is added
                        // here.
                        if(exceptions != null) {
                            exceptions.add(ex);
                        }
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }

        /**
         * Returns true when run() completes and false when it throws, recording the exception.
         */
        public static <T extends SafeRunnable> boolean safeCall(T runnable, List<Exception> exceptions) {
            boolean succeeded = true;

            try {
                runnable.run();
            } catch(Exception ex) {
                succeeded = false;
                if(exceptions != null) {
                    exceptions.add(ex);
                }
            }

            return succeeded;
        }

        /**
         * Same flow as the supplier form, but finished receives whether the runnable completed
         * without throwing.
         */
        public static <T extends SafeRunnable, R extends SafeCallable<Boolean>> void safeDelayedCall(final T runnable, final R finished, long delay, final List<Exception> exceptions) {
            Threading.scheduleOnce(new Runnable() {
                @Override
                public void run() {
                    List<Exception> localExceptions = new LinkedList<Exception>();
                    boolean result = safeCall(runnable, localExceptions);

                    try {
                        if(finished != null) {
                            finished.call(result, localExceptions);
                        }
                    } catch(Exception ex) {
                        if(exceptions != null) {
                            exceptions.add(ex);
                        }
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    public static class Geolocation {
        private Geolocation() {}

        /**
         * Asks LocationManager whether the named provider is enabled; this says nothing about
         * whether a fix is available.
         */
        public static boolean isProviderEnabled(Context context, String provider) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled(provider);
        }

        /**
         * Either the GPS or the network provider being enabled is enough for true.
         */
        public static boolean hasSupportedProvidersEnabled(Context context) {
            boolean hasGPS = isProviderEnabled(context, LocationManager.GPS_PROVIDER);
            boolean hasNetwork = isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);

            return hasGPS || hasNetwork;
        }

        /**
         * Bounds are inclusive, so lat 90.0 with lon -180.0 is valid while lat -90.5 is not. NaN
         * fails every comparison and is therefore invalid.
         */
        public static boolean isValidLocation(double lat, double lon) {
            boolean valid = false;

            boolean validLat = true;
            validLat &= lat >= -90;
            validLat &= lat <= 90;

            boolean validLon = true;
            validLon &= lon >= -180;
            validLon &= lon <= 180;

            if(validLat && validLon) {
                valid = true;
            }

            return valid;
        }
    }

    public static class Identity {
        private Identity() {}

        public static int random() {
            // nextFloat lies in [0, 1), so after flooring the product the value falls in 0 to
            // 65534. For example, 0.5 gives 32767. Math.abs has no effect on this range.
            return Math.abs((int) Math.floor(new Random().nextFloat() * 65535.0));
        }
    }

    public static class Constants {
        public static final String STRING_EMPTY = "";
        /**
         * Holds time zero of the epoch, as a single instance shared by every caller.
         */
        public static final Date DATE_EPOCH = new Date(0);

        private Constants() {}
    }
}
