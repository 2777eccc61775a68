/*
 * Brokers one passive-mode data connection. It opens a server channel on the configured address,
 * accepts a single client, and reports the outcome to the server peer with an accepted message
 * that carries the client's remote address on success and no address on failure. The extended
 * message form is used when acceptConnection was called with IPv6 support. After the server sends
 * a direction message, the client is read only for the receive or both directions. The configured
 * port goes back to the temporary port registry when channel creation fails or when a still-open
 * server channel is closed.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AcceptCompletionStatus;
import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousServerChannel;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.mx.MessageHandler;
import com.seltavio.dmzgateway.server.mx.messages.PassiveModeAcceptedMessage;
import com.seltavio.dmzgateway.server.mx.messages.PassiveModeAcceptedMessageEx;
import com.seltavio.dmzgateway.server.mx.messages.PassiveModeDirectionMessage;
import com.seltavio.dmzgateway.server.statistics.StatisticsSink;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassiveModeConnectionBroker extends AbstractConnectionBroker
{
    private final static Logger LOGGER = LoggerFactory.getLogger(PassiveModeConnectionBroker.class);
    private final TemporaryPortRegistry portRegistry;
    private final InetSocketAddress listenAddress;
    private AsynchronousServerChannel serverChannel;
    /**
     * Guards serverChannel during closing, which can run both from the accept completion and from
     * close.
     */
    private final Object serverChannelSyncObj = new Object();
    private boolean supportIPv6 = false;

    public PassiveModeConnectionBroker(AsynchronousIOChannel channel, InetSocketAddress listenAddress,
                                       TemporaryPortRegistry portRegistry, StatisticsSink statisticsSink) throws IOException
    {
        super(statisticsSink);
        setServerChannel(channel);
        registerMessage(PassiveModeDirectionMessage.class);
        this.listenAddress = listenAddress;
        this.portRegistry = portRegistry;
        // Peer reads stay unscheduled until a direction message for receive or both directions
        // enables them.
        enablePeerReadScheduling(false);
    }

    /**
     * Stores the flag that acceptCompleted reads to choose the message form, so it is set before
     * the accept starts; returns the port the channel reports, which can differ from listenAddress
     * when that port is 0.
     */
    public int acceptConnection(boolean supportIPv6) throws IOException
    {
        this.supportIPv6 = supportIPv6;
        return acceptConnection();
    }

    @Override
    public void acceptCompleted(AcceptCompletionStatus acceptCompletionStatus)
    {
        logDebug("acceptCompleted invoked, result = " + acceptCompletionStatus.result());
        // Closed first on both outcomes, so no second client can be accepted and the reserved port
        // is released.
        closeServerChannel();
        if (acceptCompletionStatus.result() == IOCompletionStatus.Result.SUCCESS)
        {
            logDebug("Accepted PASV client connection; sending PASV accepted message to server...");
            setClientChannel(acceptCompletionStatus.channel());
            if (supportIPv6)
                sendMessage(server(), new PassiveModeAcceptedMessageEx(client().remoteAddress()));
            else
                sendMessage(server(), new PassiveModeAcceptedMessage(client().remoteAddress()));
        }
        else
        {
            logError("Accept failure", acceptCompletionStatus.getError());
            // The accepted message without an address tells the server the accept failed before
            // the broker closes.
            if (supportIPv6)
                sendMessage(server(), new PassiveModeAcceptedMessageEx());
            else
                sendMessage(server(), new PassiveModeAcceptedMessage());
            close();
        }
    }

    @MessageHandler()
    public void onPassiveModeDirectionMessage(AsynchronousIOChannel asynchronousIOChannel,
                                              PassiveModeDirectionMessage passiveModeDirectionMessage)
    {
        logDebug("Passive mode direction message received : " + passiveModeDirectionMessage);

        disableProtocolRouting();
        // For any other direction the client is not read.
        if (passiveModeDirectionMessage.transferDirection() ==
                PassiveModeDirectionMessage.TRANSFER_DIRECTION.DirectionReceive ||
                passiveModeDirectionMessage.transferDirection() ==
                        PassiveModeDirectionMessage.TRANSFER_DIRECTION.DirectionBoth)
        {
            logDebug("Initiating client read based on direction message.");
            enablePeerReadScheduling(true);
            initiateRead(client());
        }
    }

    @Override
    public void close()
    {
        super.close();
        // closeServerChannel clears the field, so a repeat call, as when acceptCompleted's failure
        // path calls close, does nothing.
        closeServerChannel();
    }

    private int acceptConnection() throws IOException
    {
        try
        {
            serverChannel = AsynchronousServerChannel.create(listenAddress);
        }
        catch (IOException e)
        {
            // No server channel holds the port, so closeServerChannel would never release it.
            if (listenAddress.getPort() > 0)
            {
                portRegistry.releasePort(listenAddress.getAddress(), listenAddress.getPort());
            }
            throw e;
        }
        // This broker receives acceptCompleted when a client connects or the accept fails.
        serverChannel.initiateAccept(this);
        logDebug("waiting for connection on " + serverChannel.address());
        // Reading from the server starts now, so the direction message can arrive and be handled.
        initiateRead(server());
        return serverChannel.address().getPort();
    }

    private void closeServerChannel()
    {
        synchronized (serverChannelSyncObj)
        {
            if (serverChannel != null)
            {
                try
                {
                    // The port is released only while the channel is still open, so a channel
                    // already closed elsewhere does not release it twice; a configured port of 0
                    // is never released.
                    if (serverChannel.isOpen())
                    {
                        if (listenAddress.getPort() > 0)
                        {
                            portRegistry.releasePort(listenAddress.getAddress(), listenAddress.getPort());
                        }
                    }
                    else
                    {
                        logDebug("closeServerChannel() called on serverChannel that was already closed");
                    }
                    serverChannel.close();
                }
                catch (IOException e)
                {
                    logError("Error occurred while closing PASV server socket : " + e.getMessage(), e);
                }
                // Cleared even when close threw, so later calls skip the release and close.
                serverChannel = null;
            }
        }
    }

    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }

    @Override
    protected String brokerType()
    {
        return "PASV";
    }
}
