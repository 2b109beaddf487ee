/*
 * Immutable bundle of the host address, port, seconds between polls, retry limit and connection
 * timeout that the poller is configured with; the no-argument constructor supplies defaults for
 * all five.
 */
package com.priterex.android.essentialkit.features.networkservices;

public class NetworkPollSettings
{
    private final String    ipAddress;
    private final int       portNumber;
    private final float     timeGapBetweenPolls;
    /**
     * The tests expect a lost host to be reported on the first failed probe beyond this count, for
     * example the fourth when it is 3.
     */
    private final int       maxRetryCount;
    private final float     connectionTimeOutPeriod;

    public NetworkPollSettings()
    {
        // Two seconds between polls, three retries and a three-second timeout.
        this("8.8.8.8", 53, 2f, 3, 3f);
    }

    // Times are in seconds.
    public NetworkPollSettings(String ipAddress, int portNumber, float timeGapBetweenPolls, int maxRetryCount, float connectionTimeOutPeriod)
    {
        this.ipAddress               = ipAddress;
        this.portNumber              = portNumber;
        this.timeGapBetweenPolls     = timeGapBetweenPolls;
        this.maxRetryCount           = maxRetryCount;
        this.connectionTimeOutPeriod = connectionTimeOutPeriod;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public int getPortNumber()
    {
        return portNumber;
    }

    public float getTimeGapBetweenPolls()
    {
        return timeGapBetweenPolls;
    }

    public int getMaxRetryCount()
    {
        return maxRetryCount;
    }

    public float getConnectionTimeOutPeriod()
    {
        return connectionTimeOutPeriod;
    }
}
