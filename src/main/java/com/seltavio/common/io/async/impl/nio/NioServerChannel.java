/*
 * Opens a non-blocking listening socket bound to a given address for use with the
 * NioEventDispatcher. executeAccept submits an NioAcceptRequest, and accept() turns a pending
 * connection into an NioChannel. close() hands the socket to the dispatcher thread to be closed
 * there.
 */
package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.AsynchronousAcceptHandler;
import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.impl.AbstractServerChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

class NioServerChannel extends AbstractServerChannel {

    private final ServerSocketChannel channel;

    private final NioEventDispatcher dispatcher;

    public NioServerChannel(NioEventDispatcher dispatcher, InetSocketAddress sourceAddress, int backlog) throws IOException {
        this.dispatcher = dispatcher;
        channel = ServerSocketChannel.open();
        try {
            // A selector accepts only non-blocking channels, so this must happen before
            // registration.
            channel.configureBlocking(false);
            channel.socket().setReuseAddress(true);
            channel.socket().bind(sourceAddress, backlog);
        }
        catch (IOException ioe) {
            // Closes the just-opened socket so a failed bind does not leak it before the exception
            // is rethrown.
            channel.close();
            throw ioe;
        }
    }

    AsynchronousIOChannel accept() throws IOException {
        SocketChannel socketChannel = channel.accept();
        // A non-blocking accept returns null when no connection is waiting, which is reported here
        // as an IOException.
        if (socketChannel == null) {
            throw new IOException("No connection pending.");
        }

        // NOTE: A channel accepted from a non-blocking ServerSocketChannel
        // does not inherit non-blocking state.  It must be explicitly set.
        socketChannel.configureBlocking(false);
        return new NioChannel(dispatcher, socketChannel);
    }

    ServerSocketChannel socketChannel() {
        return channel;
    }

    public InetSocketAddress address() {
        return (InetSocketAddress) channel.socket().getLocalSocketAddress();
    }

    /**
     * The close happens later on the dispatcher thread, so isOpen() may still return true right
     * after this call.
     */
    public void close() throws IOException {
        synchronized (channel) {
            dispatcher.scheduleClose(channel);
        }
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    protected void executeAccept(AsynchronousAcceptHandler handler) {
        new NioAcceptRequest(this, handler).submit();
    }

}
