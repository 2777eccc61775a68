/*
 * Brokers one data connection between an accepted client channel and a server channel that is
 * attached later. The constructor reports the client as PENDING and arms a timeout task.
 * attachServerChannel cancels that task, reports ESTABLISHED and starts reads on both channels.
 * close can be reached on error, on timeout or by a caller; it reports ESTABLISHED if that has not
 * been sent yet and then CLOSED, each at most once. fromId looks brokers up through the shared
 * broker manager.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.ReadCompletionStatus;
import com.seltavio.common.util.DiagnosticUtilities;
import com.seltavio.common.util.GlobalTimer;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataConnectionBroker extends AbstractConnectionBroker {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataConnectionBroker.class);

    private static final long DEFAULT_RESPONSE_TIMEOUT_IN_MILLISECONDS = 60L * 1000L;
    /**
     * Time allowed for a server channel to attach, read once when the class loads; it defaults to
     * 60 000 ms.
     */
    private static long pendingConnectionResponseTimeoutInMilliseconds = DEFAULT_RESPONSE_TIMEOUT_IN_MILLISECONDS;
    private static final String INVALID_VALUE_MESSAGE_FORMAT_STRING =
            "Invalid value \"%s\" specified for system property \"%s\"";
    private static final String ABORTED_CONNECTION_MESSAGE_FORMAT_STRING =
            "Server (%s) failed to respond to pending connection request on %s within a reasonable time frame; "
                    + "Aborting connection.";
    private static final String PENDING_CONNECTION_RESPONSE_TIMEOUT_KEY =
            "PendingConnectionResponseTimeoutInMilliseconds";
    static {
        String property = System.getProperty(PENDING_CONNECTION_RESPONSE_TIMEOUT_KEY);
        if (property != null) {
            try {
                // A value such as "30000" sets a 30 second timeout; a non-numeric value such as
                // "abc" is logged below and the 60 000 ms default stays.
                pendingConnectionResponseTimeoutInMilliseconds = Long.valueOf(property);
                LOGGER.info("Pending connection response timeout set to "
                        + pendingConnectionResponseTimeoutInMilliseconds);
            } catch (NumberFormatException e) {
                LOGGER.error(String.format(INVALID_VALUE_MESSAGE_FORMAT_STRING,
                        property, PENDING_CONNECTION_RESPONSE_TIMEOUT_KEY));
            }
        }
    }

    /**
     * readSucceeded dumps a buffer at trace level only when its remaining byte count is at most
     * this value.
     */
    private static final int MAX_BUFFER_SIZE_TO_LOG = 100;

    /**
     * Each broker has its own task, so cancelling it in attachServerChannel or close disarms only
     * this connection's timeout.
     */
    private final AbortConnectionTask abortConnectionTask = new AbortConnectionTask();
    private final ConnectionStatusNotifier connectionStatusNotifier;
    /**
     * Set once close has run, under the broker's monitor, so repeated close calls do nothing.
     */
    private boolean closed;
    private boolean connectionEstablishedNotificationEmitted;
    private boolean connectionClosedNotificationEmitted;
    private final InetAddress serverAddress;

    public DataConnectionBroker(AsynchronousIOChannel channel, InetAddress serverAddress, StatisticsSink statsSink,
                                ConnectionStatusNotifier connectionStatusNotifier) {
        super(statsSink);

        final InetSocketAddress address = channel.localAddress();
        this.serverAddress = serverAddress;

        if (LOGGER.isDebugEnabled()) {
            logDebug("Broker initialized for connection on local address "
                    + address.getAddress().getHostAddress()
                    + ":"
                    + address.getPort()
                    + ".");
        }

        // The client channel is set before the timer is armed, since the timeout task and the
        // record methods read client().localAddress().
        setClientChannel(channel);

        this.connectionStatusNotifier = connectionStatusNotifier;

        this.connectionStatusNotifier.emitStatusChangeNotification(address,
                ConnectionStatusNotifier.ConnectionStatus.PENDING);

        // If no server channel is attached within the timeout, AbortConnectionTask logs an error
        // and closes the broker.
        GlobalTimer.getInstance().schedule(abortConnectionTask, pendingConnectionResponseTimeoutInMilliseconds);
    }

    /**
     * Retrieve the data connection broker with the given ID, or <code>null</code> if not found.
     *
     * @param brokerId the identifier for the broker to retrieve
     * @return the data connection with the given ID or <code>null</code> if not found
     */
    public static DataConnectionBroker fromId(long brokerId) {
        // CHECKSTYLE_BRANCH: 1
        ConnectionBroker broker = getConnectionBrokerManager().brokerFromId(brokerId);
        // Stays null both when no broker has the ID and when the registered broker is of another
        // type.
        DataConnectionBroker dataBroker = null;
        if (broker instanceof DataConnectionBroker) {
            dataBroker = (DataConnectionBroker) broker;
        }
        return dataBroker;
    }

    public void attachServerChannel(AsynchronousIOChannel channel) {
        // Disarms the timeout first, since the connection is no longer waiting for a server.
        abortConnectionTask.cancel();

        recordConnectionEstablished();

        try {
            setServerChannel(channel);

            initiateRead(client());
            initiateRead(server());
        } catch (IllegalStateException e) {
            close();
        } catch (Exception e) {
            logError("Error occurred while attaching server channel; closing broker.", e);
            close();
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!closed) {
                abortConnectionTask.cancel();
                // Emits ESTABLISHED if it has not been sent yet, so listeners get ESTABLISHED
                // before CLOSED. The accepted-connection statistic is also counted once, even when
                // the timeout closes a broker that never got a server channel.
                recordConnectionEstablished();
                recordConnectionClosed();
                super.close();
                // Set only after super.close returns; the monitor makes a second caller wait until
                // then, and that caller then finds closed true.
                closed = true;
            }
        }
    }

    protected void recordConnectionEstablished() {
        // The flag limits the statistic and the ESTABLISHED notification to one occurrence,
        // whether this is reached from attachServerChannel or from close.
        if (!connectionEstablishedNotificationEmitted) {
            getStatisticsSink().recordClientConnectionAccepted();
            this.connectionStatusNotifier.emitStatusChangeNotification(client().localAddress(),
                    ConnectionStatusNotifier.ConnectionStatus.ESTABLISHED);
            connectionEstablishedNotificationEmitted = true;
        }
    }

    protected void recordConnectionClosed() {
        if (!connectionClosedNotificationEmitted) {
            this.connectionStatusNotifier.emitStatusChangeNotification(client().localAddress(),
                    ConnectionStatusNotifier.ConnectionStatus.CLOSED);
            connectionClosedNotificationEmitted = true;
        }
    }

    @Override
    protected void readSucceeded(ReadCompletionStatus status) {
        // CHECKSTYLE_BRANCH: 1
        if (getLogger().isTraceEnabled() && status.buffer().remaining() <= MAX_BUFFER_SIZE_TO_LOG) {
            logTrace("readSucceeded invoked on " + getPeerName(status.channel())
                    + "; bytes transferred = " + status.bytesTransferred()
                    + "; buffer = " + DiagnosticUtilities.dumpBuffer(status.buffer()));
        }
        super.readSucceeded(status);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * @return the brokerType
     */
    @Override
    protected String brokerType() {
        return "Data";
    }

    private class AbortConnectionTask extends TimerTask {

        public AbortConnectionTask() {
            super();
        }

        @Override
        public void run() {
            // Reports which server address failed to answer and on which local client address,
            // then closes; if the broker is already closed, the closed flag makes this close do
            // nothing.
            logError(String.format(ABORTED_CONNECTION_MESSAGE_FORMAT_STRING,
                    serverAddress, client().localAddress()));
            close();
        }
    }

}
