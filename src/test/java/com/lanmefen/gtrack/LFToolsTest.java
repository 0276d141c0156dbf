/*
 * Exercises the LFTools helpers against Robolectric shadows, real threads and real loopback
 * sockets. Main-looper timers are driven by advancing the paused looper's clock, so they need no
 * real waiting. Threaded timers and delayed calls run on real daemon threads, so those tests wait
 * in wall time until every thread that ran has ended. Most helpers report failures by returning
 * false, a default or -1, and they add each caught exception to an optional list. The tests count
 * that list to prove how many failures occurred.
 */
package com.lanmefen.gtrack;

import static com.lanmefen.gtrack.Host.waitUntil;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanmefen.gtrack.classes.utils.LFTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LFToolsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock by the given time and runs every task that falls due within
     * it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void intervalRepeatsUntilClearedAndTriggerRunsAtOnce() {
        AtomicInteger runs = new AtomicInteger();
        // With the third argument true, the first run happens at once. Trace: idle gives 1, and
        // 200 ms at a 100 ms period adds runs at 100 and 200, giving 3. The trigger adds one extra
        // run, giving 4, and after clearing, 500 ms adds none.
        int id = LFTools.Daemon.setInterval(runs::incrementAndGet, 100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        idleFor(200);
        assertEquals(3, runs.get());
        LFTools.Daemon.trigger(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, runs.get());
        LFTools.Daemon.clearInterval(id);
        idleFor(500);
        assertEquals(4, runs.get());
    }

    @Test
    public void timeoutRunsOnceUnlessCleared() {
        AtomicInteger runs = new AtomicInteger();
        LFTools.Daemon.setTimeout(runs::incrementAndGet, 100);
        // Only the second timeout is cleared, so of the two scheduled runs just the first happens.
        LFTools.Daemon.clearTimeout(LFTools.Daemon.setTimeout(runs::incrementAndGet, 100));
        idleFor(500);
        assertEquals(1, runs.get());
    }

    @Test
    public void invalidTimersAreNotScheduled() {
        // A null task or a negative delay is refused with -1, for both looper and threaded timers.
        assertEquals(-1, LFTools.Daemon.setInterval(null, 10));
        assertEquals(-1, LFTools.Daemon.setTimeout(() -> {}, -1));
        assertEquals(-1, LFTools.Daemon.setThreadedInterval(null, 10));
        assertEquals(-1, LFTools.Daemon.setThreadedTimeout(() -> {}, -1));
    }

    @Test
    public void threadedTimersRunOnDaemonThreadsAndUiWorkOnTheMainThread() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        List<Boolean> daemon = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        int id = LFTools.Daemon.setThreadedInterval(() -> {
            threads.add(Thread.currentThread());
            // Because && short-circuits, the count only rises when the run is on a daemon thread.
            // Reaching 3 therefore already proves daemon runs.
            daemon.add(Thread.currentThread().isDaemon() && runs.incrementAndGet() > 0);
        }, 20);
        waitUntil(() -> runs.get() >= 3);
        LFTools.Daemon.clearThreadedInterval(id);
        // The first pause lets any run already in flight finish. The second must bring no new run,
        // which shows clearing stops the repeats.
        Thread.sleep(100);
        int cleared = runs.get();
        Thread.sleep(100);
        assertEquals(cleared, runs.get());
        assertFalse(daemon.contains(false));

        CountDownLatch timeout = new CountDownLatch(1);
        LFTools.Daemon.setThreadedTimeout(() -> { threads.add(Thread.currentThread()); timeout.countDown(); }, 10);
        assertTrue(timeout.await(5, SECONDS));
        // Waits for each collected timer thread to end, so no task is still running when the next
        // part starts.
        waitUntil(() -> threads.stream().noneMatch(Thread::isAlive));
        CountDownLatch triggered = new CountDownLatch(1);
        // With a 60 s period, only the trigger can produce a run within the 5 s wait.
        int slow = LFTools.Daemon.setThreadedInterval(triggered::countDown, 60000);
        LFTools.Daemon.triggerThreaded(slow);
        assertTrue(triggered.await(5, SECONDS));
        LFTools.Daemon.clearThreadedInterval(slow);

        Thread[] ran = {null};
        // A call from a background thread is only queued. It runs when the main looper is idled,
        // on the main looper's thread.
        Thread background = new Thread(() -> LFTools.Daemon.runOnUiThread(() -> ran[0] = Thread.currentThread()));
        background.start();
        background.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ran[0]);
    }

    @Test
    public void failedParseLeavesTheOutputAsItWas() throws Exception {
        JSONObject object = new JSONObject("{\"a\":1}");
        List<Exception> errors = new ArrayList<>();
        // A truncated document and an unknown charset name both fail. Each adds one exception, and
        // neither changes the output object.
        assertFalse(LFTools.JSON.tryParseJSONObject("{\"a\":2,", object, errors));
        assertFalse(LFTools.JSON.tryParseJSONObject(new byte[] {'{', '}'}, "no-such-charset", object, errors));
        assertEquals(2, errors.size());
        assertEquals("{\"a\":1}", object.toString());
        // A null error list is accepted. On success the object holds the parsed keys, so "a"
        // becomes 2 and "b" is added.
        assertTrue(LFTools.JSON.tryParseJSONObject("{\"a\":2,\"b\":3}", object, null));
        assertEquals("{\"a\":2,\"b\":3}", object.toString());

        JSONArray array = new JSONArray("[1]");
        assertFalse(LFTools.JSON.tryParseJSONArray("[2,", array, null));
        assertTrue(LFTools.JSON.tryParseJSONArray("[2,3]".getBytes(StandardCharsets.UTF_8), "UTF-8", array, null));
        // Arrays are appended to, not replaced: [1] plus [2,3] gives [1,2,3]. The failed parse of
        // "[2," added nothing.
        assertEquals("[1,2,3]", array.toString());
    }

    @Test
    public void lookupsFallBack() throws Exception {
        JSONObject source = new JSONObject("{\"a\":1,\"n\":null}");
        JSONObject alternative = new JSONObject("{\"a\":9,\"b\":2}");
        JSONArray list = new JSONArray("[1]");
        assertNull(LFTools.JSON.ifset(source, "b"));
        // A key stored as JSON null returns JSONObject.NULL rather than Java null, so callers can
        // tell it apart from a missing key.
        assertEquals(JSONObject.NULL, LFTools.JSON.ifset(source, "n"));
        assertEquals("d", LFTools.JSON.ifsetOrDefault(source, "b", "d"));
        assertEquals((Integer) 5, LFTools.JSON.ifsetOrDefault(list, 3, 5));
        // anyset looks in the source first and in the alternative only if the key is missing. "a"
        // therefore gives 1, not 9, and "b" comes from the alternative. Array indexes past both
        // ends fall to the default, as with index 2 giving 9.
        assertEquals((Integer) 1, LFTools.JSON.anyset(source, "a", alternative));
        assertEquals((Integer) 2, LFTools.JSON.anyset(source, "b", alternative));
        assertEquals("d", LFTools.JSON.anysetOrDefault(source, "c", alternative, "d"));
        assertEquals((Integer) 1, LFTools.JSON.anyset(new JSONArray(), 0, list));
        assertEquals((Integer) 9, LFTools.JSON.anysetOrDefault(new JSONArray(), 2, list, 9));
    }

    @Test
    public void deepMergeMergesObjectsAndKeepsOtherTypes() throws Exception {
        JSONObject target = new JSONObject("{\"same\":\"x\",\"typed\":1,\"nested\":{\"a\":1},\"list\":[1]}");
        // Merge rules traced: "same" is overwritten with "y", and "typed" keeps 1 because the
        // incoming string has a different type. Nested objects are merged key by key into
        // {"a":1,"b":2}. The array is replaced whole, and the new key is added.
        assertTrue(LFTools.JSON.deepMerge(target, new JSONObject("{\"new\":true,\"typed\":\"s\",\"same\":\"y\",\"nested\":{\"b\":2},\"list\":[2]}"), null));
        assertEquals("y", target.getString("same"));
        assertEquals(1, target.getInt("typed"));
        assertEquals("{\"a\":1,\"b\":2}", target.getJSONObject("nested").toString());
        assertEquals("[2]", target.getJSONArray("list").toString());
        assertTrue(target.getBoolean("new"));
    }

    @Test
    public void arraysAreMappedFilteredAndTimestampsParsed() throws Exception {
        JSONArray numbers = new JSONArray("[1,2,3]");
        // JSONArray elements are Objects, so the element and result types are named explicitly.
        assertEquals(Arrays.asList(2, 4, 6), LFTools.JSON.<Integer, Integer>mapArray(numbers, n -> n * 2));
        assertEquals(Arrays.asList(1, 3), LFTools.JSON.<Integer>filterArray(numbers, n -> n % 2 == 1));

        List<Date> dates = new ArrayList<>();
        // The value is in seconds and is stored in milliseconds: 1500000000 becomes 1500000000000,
        // and 1 becomes 1000. The "x" entry fails and adds no date.
        assertTrue(LFTools.JSON.Complex.parseUnixTimestamp(new JSONObject("{\"t\":1500000000}"), "t", dates, null));
        assertFalse(LFTools.JSON.Complex.parseUnixTimestamp(new JSONArray("[\"x\"]"), 0, dates, null));
        assertTrue(LFTools.JSON.Complex.parseUnixTimestamp(new JSONArray("[1]"), 0, dates, null));
        assertEquals(Arrays.asList(new Date(1500000000000L), new Date(1000)), dates);
    }

    @Test
    public void datesParseAndFormat() {
        List<Date> dates = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        // The MySQL text is read in the default time zone, so the hour stays 14. The second call
        // fails because the text does not match the pattern; it adds one error and no date.
        assertTrue(LFTools.Dates.tryParseFromMySQL("2017-07-14 14:40:05", dates, errors));
        assertFalse(LFTools.Dates.tryParse("14/07/2017", "yyyy-MM-dd", dates, errors));
        assertEquals(1, dates.size());
        assertEquals(1, errors.size());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dates.get(0));
        assertEquals(14, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(Calendar.JULY, calendar.get(Calendar.MONTH));
        String text = LFTools.Dates.toLocalizedDate(dates.get(0));
        assertTrue(text, text.contains("2017") && text.contains(":40:05"));
    }

    @Test
    public void networkTypesAndSupportedConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // In Robolectric's default network state, mobile is available and wifi is not. Clearing
        // every network leaves no supported connection.
        assertTrue(LFTools.Connectivity.isAvailable(context, ConnectivityManager.TYPE_MOBILE));
        assertFalse(LFTools.Connectivity.isAvailable(context, ConnectivityManager.TYPE_WIFI));
        assertTrue(LFTools.Connectivity.hasSupportedNetworkConnection(context));
        shadowOf(connectivity).clearAllNetworks();
        assertFalse(LFTools.Connectivity.hasSupportedNetworkConnection(context));
    }

    @Test
    public void reachabilityOfPortsAndTheDnsProbe() throws Exception {
        int closed;
        // The port is bound and then released, so it is free and nothing listens on it for the
        // closed-port checks.
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // The property is saved so that the finally block can restore it for later tests.
        String dns = System.getProperty("lftools.dns");
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int port = open.getLocalPort();
            List<Exception> errors = new ArrayList<>();
            assertTrue(LFTools.Connectivity.checkReachability("127.0.0.1", port, 1000, errors));
            // The refused connection returns false and adds exactly one exception to the list.
            assertFalse(LFTools.Connectivity.checkReachability("127.0.0.1", closed, 1000, errors));
            assertEquals(1, errors.size());

            // a host name is tried only after the DNS probe, which lftools.dns points at this machine
            System.setProperty("lftools.dns", "127.0.0.1:" + port);
            assertTrue(LFTools.Connectivity.checkReachability("localhost", port, 1000, null));
            System.setProperty("lftools.dns", "127.0.0.1:" + closed);
            // With the probe pointed at the closed port, the probe fails. The host name check then
            // fails too, even though its own port is open.
            assertFalse(LFTools.Connectivity.checkGoogleDNSReachability(null));
            assertFalse(LFTools.Connectivity.checkReachability("localhost", port, 1000, null));
        } finally {
            System.setProperty("lftools.dns", dns);
        }
    }

    @Test
    public void servicesAndLocations() {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(context, PushMessagingService.class);
        // The shadow reports only this running service. isRunning must match it by class and
        // reject a class that is not in the list.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
        assertTrue(LFTools.Service.isRunning(context, PushMessagingService.class));
        assertFalse(LFTools.Service.isRunning(context, LoginActivity.class));

        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(LFTools.Geolocation.isProviderEnabled(context, LocationManager.GPS_PROVIDER));
        // One enabled provider, here network, is enough. Turning it off with GPS already off makes
        // the check fail.
        assertTrue(LFTools.Geolocation.hasSupportedProvidersEnabled(context));
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(LFTools.Geolocation.hasSupportedProvidersEnabled(context));

        // Both bounds are inclusive: latitude within ±90 and longitude within ±180. 90.0001, 180.5
        // and NaN are all rejected.
        assertTrue(LFTools.Geolocation.isValidLocation(90, -180));
        assertFalse(LFTools.Geolocation.isValidLocation(90.0001, 0));
        assertFalse(LFTools.Geolocation.isValidLocation(0, 180.5));
        assertFalse(LFTools.Geolocation.isValidLocation(Double.NaN, 0));
    }

    @Test
    public void safeCallsReportFailures() throws Exception {
        List<Exception> errors = new ArrayList<>();
        // A throwing supplier yields the given alternative. A throwing runnable yields false, and
        // a runnable that does not throw yields true. Each of the two exceptions is added to the
        // list.
        assertEquals("alt", LFTools.Lang.safeCall(() -> { throw new IOException("get"); }, "alt", errors));
        assertFalse(LFTools.Lang.safeCall(() -> { throw new IOException("run"); }, errors));
        assertTrue(LFTools.Lang.safeCall(() -> {}, errors));
        assertEquals(2, errors.size());

        List<Object> results = new CopyOnWriteArrayList<>();
        List<Exception> callerErrors = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // The callback runs 10 ms later on a daemon thread and gets the result, or the
        // alternative, plus its own error list. "alt1true" means the alternative, one local error
        // and a daemon thread.
        LFTools.Lang.safeDelayedCall(() -> { throw new IOException("get"); }, "alt", (String result, List<Exception> local) -> {
            threads.add(Thread.currentThread());
            results.add(result + local.size() + Thread.currentThread().isDaemon());
        }, 10, null);
        LFTools.Lang.safeDelayedCall(() -> { throw new IOException("run"); }, (Boolean ok, List<Exception> local) -> {
            threads.add(Thread.currentThread());
            results.add(ok);
            // An exception thrown by the callback itself goes to the caller's list, which is why
            // exactly one "finished" error is expected there.
            throw new IllegalStateException("finished");
        }, 10, callerErrors);
        waitUntil(() -> results.size() == 2 && callerErrors.size() == 1 && threads.stream().noneMatch(Thread::isAlive));
        assertTrue(results.contains("alt1true"));
        assertTrue(results.contains(false));
        assertEquals("finished", callerErrors.get(0).getMessage());
    }

    @Test
    public void sleepsAndThreadFactories() throws Exception {
        List<Exception> errors = new ArrayList<>();
        // With a pending interrupt the sleep ends at once. The InterruptedException is recorded
        // and the interrupt flag is left cleared.
        Thread.currentThread().interrupt();
        LFTools.Threading.sleepSafely(1000, errors);
        assertFalse(Thread.currentThread().isInterrupted());
        // 1000000 ns is past the 999999 that Thread.sleep accepts, so it records an
        // IllegalArgumentException as the second error.
        LFTools.Threading.sleepSafely(0, 1000000, errors);
        assertTrue(errors.get(0) instanceof InterruptedException);
        assertTrue(errors.get(1) instanceof IllegalArgumentException);

        Thread thread = LFTools.Threading.daemonizedDefaultThreadFactory().newThread(() -> {});
        assertTrue(thread.isDaemon());
        assertEquals(Thread.NORM_PRIORITY, thread.getPriority());
        // Threads are named as the standard default factory names them, pool-N-thread-M, but they
        // are daemons.
        assertTrue(thread.getName(), thread.getName().matches("pool-\\d+-thread-1"));

        ClassLoader[] loader = {null};
        Thread privileged = LFTools.Threading.daemonizedPrivilegedThreadFactory().newThread(() -> loader[0] = Thread.currentThread().getContextClassLoader());
        // The loader is cleared after creation. The task still sees the creating thread's loader,
        // so the factory must set it when the thread runs.
        privileged.setContextClassLoader(null);
        privileged.start();
        privileged.join();
        assertSame(Thread.currentThread().getContextClassLoader(), loader[0]);
    }

    @Test
    public void identitiesAndEmptyStrings() {
        // Samples 1000 ids to check that each one falls in 0 to 65534.
        for (int i = 0; i < 1000; i++) {
            int id = LFTools.Identity.random();
            assertTrue(id >= 0 && id <= 65534);
        }
        // Null and whitespace-only text both count as empty; text with any other character does
        // not.
        assertTrue(LFTools.Strings.empty(null));
        assertTrue(LFTools.Strings.empty(" \t"));
        assertFalse(LFTools.Strings.empty(" a "));
    }
}
