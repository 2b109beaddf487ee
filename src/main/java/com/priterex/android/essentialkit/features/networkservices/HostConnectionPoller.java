/*
 * Tracks whether a configured host is reachable by repeatedly opening a TCP socket to it on one
 * background thread, and tells a listener only when the reachable state flips. init stores the
 * settings, falling back to defaults, and the listener, then stops anything running. start
 * launches the poll thread and registers a platform network callback, and stop tears both down.
 * Poll failures count toward a retry limit before being reported, while a lost or missing network
 * is reported at once. The callback pauses and resumes polling through a shared volatile flag, and
 * the status and retry count change only inside synchronized methods.
 */
package com.priterex.android.essentialkit.features.networkservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.priterex.android.essentialkit.utilities.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostConnectionPoller {

    /**
     * Starts as reachable, so the first event the listener gets is a failure; a success while this
     * is already true notifies nothing.
     */
    private boolean           connectionStatus      = true;
    /**
     * Consecutive failed attempts since the last success or reported failure, both of which reset
     * it to zero.
     */
    private int               currentRetryCount;
    /**
     * Non-null while a poll thread has been submitted; startInternal checks this to avoid starting
     * a second thread.
     */
    ExecutorService           threadPoolExecutor;
    private Context           context;
    private NetworkPollSettings settings;
    /**
     * Written by the network callback and by start and stop, and read by the poll thread on each
     * pass, hence volatile. While false, the thread keeps sleeping between passes without
     * connecting.
     */
    private volatile boolean  allowPolling          = true;
    private ConnectivityManager.NetworkCallback networkListener;
    /**
     * May be null; both report methods check it before calling.
     */
    INetworkServices.INetworkChangeListener listener;

    HostConnectionPoller(final Context context)
    {
        this.context = context;
    }

    void init(final NetworkPollSettings settings, INetworkServices.INetworkChangeListener listener)
    {
        this.settings = settings != null ? settings : new NetworkPollSettings();
        this.listener = listener;
        // Leaves the poller idle, with no thread and no callback, until start is called.
        stop();
    }

    void start()
    {
        startInternal();
        // The platform refuses a callback registered twice, so one left from an earlier start goes first.
        unregisterForNetworkCallbacks(context);
        registerForNetworkCallbacks(context);
    }

    void startInternal()
    {
        allowPolling = true;
        // detect network capabilities before starting the check
        if(!hasActiveNetwork(context))
        {
            // Passing false skips the retry count, so a device with no network is reported
            // unreachable at once if it was last known reachable.
            reportConnectionFailure(false);
        }

        // An existing thread is kept, so a repeated start only re-enables polling.
        if(threadPoolExecutor == null)
        {
            threadPoolExecutor = Executors.newSingleThreadExecutor();
            Runnable runnable = new Runnable()
            {
                @Override public void run()
                {
                    // Host and port are read once when the thread starts; later changes take
                    // effect only in a thread created after stop and start.
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(settings.getIpAddress(),
                            settings.getPortNumber());
                    while (true)
                    {
                        if(allowPolling)
                        {
                            // A fresh socket on each pass, since a closed socket cannot be
                            // connected again.
                            Socket socket = new Socket();
                            try
                            {
                                // The timeout setting is in seconds, so a value of 2 becomes 2000
                                // ms.
                                socket.connect(inetSocketAddress, (int) (settings.getConnectionTimeOutPeriod() * 1000L));
                                reportConnectionSuccess();
                            }
                            catch (IOException e)
                            {
                                reportConnectionFailure(true);
                                Logger.debug("Host not reachable. Check your internet connection : "+settings.getIpAddress());
                            }
                            finally
                            {
                                try
                                {
                                    // A close error is ignored because the attempt's result has
                                    // already been reported.
                                    socket.close();
                                }
                                catch (IOException ignored)
                                {
                                }
                            }
                        }

                        try
                        {
                            // The gap is in seconds and is slept even while polling is paused; 0.5
                            // gives 500 ms.
                            Thread.sleep((long) (settings.getTimeGapBetweenPolls() * 1000f));
                        }
                        catch (InterruptedException e)
                        {
                            // shutdownNow in stop interrupts the thread, which is caught here
                            // during the sleep and ends the loop.
                            Logger.debug("Shutting down the thread as the task got stopped");
                            // exit gracefully.
                            break;
                        }
                    }
                }
            };

            Logger.debug("Started new thread "+runnable);
            threadPoolExecutor.submit(runnable);
        }
    }

    void stop()
    {
        unregisterForNetworkCallbacks(context);
        // Cleared before the thread is shut down so that no new attempt starts in between.
        allowPolling = false;
        if(threadPoolExecutor != null)
        {
            threadPoolExecutor.shutdownNow();
            // Nulling the field lets the next start create a new thread.
            threadPoolExecutor = null;
        }
    }

    /**
     * With a max retry count of 2, the first and second failures only raise the count. The third
     * makes it 3, which exceeds 2, so a change to unreachable is reported and the count returns to
     * zero. Passing false skips the count check.
     */
    private synchronized void reportConnectionFailure(boolean doRetry)
    {
        currentRetryCount += 1;
        // wait till maximum retry period is reached before reporting a failure.
        if(currentRetryCount > settings.getMaxRetryCount() || !doRetry)
        {
            // if the status has been succeeded earlier, then report a failure.
            if(connectionStatus)
            {
                connectionStatus = false;

                if (listener != null)
                {
                    listener.onChange(false);
                }
            }

            // reset retry count
            currentRetryCount = 0;
        }
    }

    private synchronized void reportConnectionSuccess()
    {
        // a success ends the run of consecutive failures.
        currentRetryCount = 0;

        // if the status had been a failure earlier, then report a success.
        if(!connectionStatus)
        {
            connectionStatus = true;

            if (listener != null)
            {
                listener.onChange(true);
            }
        }
    }

    // detect network changes. if the network is lost stop polling, resume it when it becomes available.
    // Callbacks are only registered on api level 21 and above.
    private void registerForNetworkCallbacks(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // networkListener is null while no callback is registered, so each start registers a new one.
            if(networkListener == null)
            {
                // Its methods run on a platform thread, not the poll thread, which is why the flag
                // is volatile and the report methods are synchronized.
                networkListener = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(Network network)
                    {
                        Logger.debug("Network connection available...");
                        // Only resumes polling; success is reported by the next successful
                        // connect, not here.
                        allowPolling = true;
                    }

                    @Override
                    public void onLost(Network network)
                    {
                        Logger.debug("Network connection lost...");
                        // Reported without retries before polling pauses, so the listener learns
                        // of the loss at once.
                        reportConnectionFailure(false);
                        allowPolling = false;
                    }
                };
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From API 24 the callback follows the system default network; before that, it watches
            // any network with internet capability.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                connectivityManager.registerDefaultNetworkCallback(networkListener);
            }
            else
            {
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(), networkListener);
            }
        }
    }

    private void unregisterForNetworkCallbacks(Context context)
    {
        // Nothing is registered on API levels below 21, before the first start or after a stop, so
        // there is nothing to remove.
        if(networkListener == null)
        {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The field is cleared only after unregistering, so the next start builds a new callback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            connectivityManager.unregisterNetworkCallback(networkListener);
            networkListener = null;
        }
    }

    /**
     * Used to deteremine if the network is available or not.
     * @returns true if the network is available
     * @param context
     */
    public static boolean hasActiveNetwork(Context context)
    {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // API 23 and above inspects the active network's transports, and older levels check the
        // type of the active network info.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(connectivityManager != null)
            {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

                if(networkCapabilities != null)
                {
                    // Wi-Fi, cellular or VPN count as usable; any other transport, such as
                    // Ethernet, gives false after a warning.
                    if( networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    {
                        return true;
                    }
                    Logger.warning("WIFI|CELLULAR|VPN not available. Available capabilities: "+networkCapabilities.toString());
                }
            }
        }
        else
        {
            if(connectivityManager != null)
            {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null)
                {
                    if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ||
                            (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) ||
                            (networkInfo.getType() == ConnectivityManager.TYPE_VPN))
                    {
                        return true;
                    }
                    Logger.warning("WIFI|CELLULAR|VPN not available. Available capabilities: "+networkInfo.toString());
                }
            }
        }

        // Reached when there is no connectivity service, no active network, or a transport outside
        // the three accepted ones.
        return false;
    }
}
