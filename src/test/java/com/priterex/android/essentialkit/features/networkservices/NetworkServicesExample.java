package com.priterex.android.essentialkit.features.networkservices;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the game engine, which is not in this project: it does the engine's part with
 * Robolectric as the Android host. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServicesExample
{
    @Test
    public void run() throws InterruptedException
    {
        // Sends Android log output to the console so the poller's messages can be seen.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Network active: " + HostConnectionPoller.hasActiveNetwork(context));

        NetworkServices networkServices = new NetworkServices(context);
        networkServices.start(new NetworkPollSettings(System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", 8080), 1f, 3, 2f),
                isConnected -> System.out.println("Host reachable: " + isConnected));
        // Polling runs for the seconds property, 20 by default, before stop.
        Thread.sleep(Integer.getInteger("seconds", 20) * 1000L);
        networkServices.stop();
    }
}
