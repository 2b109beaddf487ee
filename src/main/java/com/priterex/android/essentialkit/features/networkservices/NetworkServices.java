/*
 * Implements the service contract by delegating to one HostConnectionPoller built from the
 * context; start hands it the settings and listener and then starts polling, and stop halts it.
 */
package com.priterex.android.essentialkit.features.networkservices;

import android.content.Context;

public class NetworkServices implements INetworkServices
{
    private final HostConnectionPoller poller;

    public NetworkServices(Context context)
    {
        poller = new HostConnectionPoller(context);
    }

    @Override
    public void start(NetworkPollSettings settings, INetworkChangeListener listener)
    {
        poller.init(settings, listener);
        poller.start();
    }

    @Override
    public void stop()
    {
        poller.stop();
    }
}
