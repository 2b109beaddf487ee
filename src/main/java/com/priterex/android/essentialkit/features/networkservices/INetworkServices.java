/*
 * Contract for starting and stopping reachability polling that reports connection changes to a
 * listener.
 */
package com.priterex.android.essentialkit.features.networkservices;

public interface INetworkServices
{
    void start(NetworkPollSettings settings, INetworkChangeListener listener);

    void stop();

    interface INetworkChangeListener
    {
        void onChange(boolean isConnected);
    }
}
