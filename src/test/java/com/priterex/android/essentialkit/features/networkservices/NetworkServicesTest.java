/*
 * Robolectric tests that drive NetworkServices against a loopback ServerSocket, whose closing and
 * reopening makes probes fail or succeed. Failed probes are counted from logged messages starting
 * with "Host not reachable", and listener results land in a blocking queue the test thread can
 * wait on. The shadowed ConnectivityManager lets tests fire network callbacks directly, inspect
 * callback registration and set the active network's transports. Each test gets a fresh free port
 * in setUp and stops the service before closing the server in tearDown.
 */
package com.priterex.android.essentialkit.features.networkservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkServicesTest
{
    private static final float GAP_SECONDS = 0.2f;
    private static final long  GAP_MILLIS  = (long) (GAP_SECONDS * 1000);

    /**
     * Reports arrive off the test thread; the blocking queue lets assertions wait with a timeout,
     * while poll() with no timeout checks for a report already made.
     */
    private final BlockingQueue<Boolean> changes = new LinkedBlockingQueue<>();
    /**
     * Written by the listener and read by the test thread, hence volatile.
     */
    private volatile int         failuresBeforeChange;
    private Context              context;
    private ConnectivityManager  connectivityManager;
    private NetworkServices      networkServices;
    private ServerSocket         server;
    private int                  port;

    @Before
    public void setUp() throws IOException
    {
        context             = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkServices     = new NetworkServices(context);
        // A device throws when a callback is unregistered twice; strict unregistration makes Robolectric log it.
        shadowOf(connectivityManager).setStrictUnregistration(true);
        // Port 0 lets the system pick a free port, which is kept so later openPort(port) calls
        // rebind the same one.
        openPort(0);
        port = server.getLocalPort();
    }

    @After
    public void tearDown() throws IOException
    {
        networkServices.stop();
        server.close();
    }

    @Test
    public void reportsHostDownAfterMoreThanMaxRetriesThenUpUntilStopped() throws Exception
    {
        server.close();
        start(3);
        assertEquals(Boolean.FALSE, changes.poll(10, TimeUnit.SECONDS));
        // The listener runs before the failed probe is logged: three logged failures mean the fourth reported.
        assertEquals(3, failuresBeforeChange);
        // Four more failures bring no second false report.
        awaitFailures(failures() + 4);
        assertNull(changes.poll());

        openPort(port);
        acceptOneProbe();
        assertEquals(Boolean.TRUE, changes.poll(10, TimeUnit.SECONDS));

        // Stopping must unregister the network callback and end probing.
        networkServices.stop();
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
        assertNoProbes();

        // Restarting registers exactly one callback, and strict unregistration logged no double
        // unregister.
        start(3);
        awaitFailures(failures() + 1);
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        assertTrue(ShadowLog.getLogsForTag("ShadowConnectivityManager").isEmpty());
    }

    @Test
    public void successResetsTheRetryCount() throws Exception
    {
        server.close();
        start(3);
        assertEquals(Boolean.FALSE, changes.poll(10, TimeUnit.SECONDS));
        openPort(port);
        acceptOneProbe();
        assertEquals(Boolean.TRUE, changes.poll(10, TimeUnit.SECONDS));

        // Two failures, a success, then two more: four in all, above the limit of three, yet
        // nothing is reported because the success reset the count.
        awaitFailures(failures() + 2);
        openPort(port);
        acceptOneProbe();
        awaitFailures(failures() + 2);
        assertNull(changes.poll());
    }

    @Test
    public void lostNetworkReportsAtOnceAndPausesPollingUntilBack() throws Exception
    {
        server.close();
        // A limit of 1000 keeps failed probes from reporting, so any false must come from the
        // callback.
        start(1000);
        awaitFailures(1);
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();

        // Invokes the registered callback as the system would on losing the network.
        callback.onLost(connectivityManager.getActiveNetwork());
        // poll() without waiting: the report must be made during onLost itself.
        assertEquals(Boolean.FALSE, changes.poll());
        assertNoProbes();

        // Polling resumes once the network is available again.
        callback.onAvailable(connectivityManager.getActiveNetwork());
        awaitFailures(failures() + 1);
    }

    @Test
    public void startWithoutActiveNetworkReportsAtOnce()
    {
        shadowOf(connectivityManager).setDefaultNetworkActive(false);
        // The false report must already be queued when start returns.
        start(1000);
        assertEquals(Boolean.FALSE, changes.poll());
    }

    @Test
    public void hasActiveNetworkOnlyForWifiCellularOrVpn()
    {
        for (int transport : new int[] { NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_VPN })
        {
            setActiveTransport(transport);
            assertTrue(HostConnectionPoller.hasActiveNetwork(context));
        }
        // Ethernet alone does not count as an active network.
        setActiveTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertFalse(HostConnectionPoller.hasActiveNetwork(context));

        shadowOf(connectivityManager).setDefaultNetworkActive(false);
        assertFalse(HostConnectionPoller.hasActiveNetwork(context));
    }

    private void start(int maxRetryCount)
    {
        // One-second connection timeout; the listener snapshots the failure count before queuing
        // so tests can tell which probe triggered the report.
        networkServices.start(new NetworkPollSettings("127.0.0.1", port, GAP_SECONDS, maxRetryCount, 1f), isConnected -> {
            failuresBeforeChange = failures();
            changes.add(isConnected);
        });
    }

    private void setActiveTransport(int transport)
    {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    private void openPort(int portNumber) throws IOException
    {
        server = new ServerSocket();
        // Allows rebinding right after the port was closed, which reopening the same port depends
        // on.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", portNumber));
    }

    // Returns once a probe gets through, and closes the port before the next one.
    private void acceptOneProbe() throws IOException
    {
        // The ten-second timeout makes accept throw instead of hanging if no probe comes.
        server.setSoTimeout(10000);
        server.accept().close();
        server.close();
    }

    private static int failures()
    {
        // Counts captured log lines whose message starts with the failure text.
        return (int) ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("Host not reachable")).count();
    }

    private static void awaitFailures(int count) throws InterruptedException
    {
        // Checks every 5 ms and fails the test after ten seconds without enough failures.
        long deadline = System.currentTimeMillis() + 10000;
        while (failures() < count)
        {
            assertTrue("fewer than " + count + " failed probes", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    // A probe already in flight may still end; none may follow it.
    private void assertNoProbes() throws InterruptedException
    {
        Thread.sleep(GAP_MILLIS);
        int count = failures();
        // Any probe after the first gap would show up within three gaps, 600 ms.
        Thread.sleep(3 * GAP_MILLIS);
        assertEquals(count, failures());
    }
}
