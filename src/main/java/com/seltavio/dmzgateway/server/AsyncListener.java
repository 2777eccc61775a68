package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AsynchronousAcceptHandler;
import com.seltavio.common.io.async.AsynchronousServerChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Listener backed by an AsynchronousServerChannel. The channel is created on the listen address in
 * the constructor, so a failure there surfaces from construction, not from start(). Each
 * initiateAccept call queues one accept with the same handler.
 */
public class AsyncListener implements Listener {


  private final AsynchronousServerChannel serverChannel;
  private final AsynchronousAcceptHandler acceptHandler;

  /**
   * listenQueueDepth is passed straight to the channel as its pending-connection queue depth.
   */
  public AsyncListener(InetAddress bindAddress, int port, int listenQueueDepth, AsynchronousAcceptHandler acceptHandler) throws IOException {

    InetSocketAddress listenAddress = new InetSocketAddress(bindAddress, port);

    serverChannel = AsynchronousServerChannel.create(listenAddress, listenQueueDepth);
    this.acceptHandler = acceptHandler;
  }

  /**
   * Starts the listener by initiating an asynchronous accept on the channel with the configured accept handler.
   *
   * @throws IOException if the underlying call to {@link com.seltavio.common.io.async.AsynchronousServerChannel#initiateAccept(com.seltavio.common.io.async.AsynchronousAcceptHandler)
   *                     initiateAccept} throws IOException.
   */
  @Override
  public void start() throws IOException {
    initiateAccept();
  }

  /**
   * Stops the listener by closing the server channel.
   *
   * @throws IOException if there is an IO error when closing the channel.
   */
  @Override
  public void stop() throws IOException {
    serverChannel.close();
  }

  /**
   * @return the address to which this listener is bound.
   */
  @Override
  public InetSocketAddress listenAddress() {
    return serverChannel.address();
  }

  /**
   * Initiates an async call to the accept method of the {@link #serverChannel AsynchronousServerChannel}.
   *
   * @throws IOException if there is an error within the code used to initiate the call (as opposed to a problem
   *                     encountered while the call is actually being executed asynchronously)
   */
  public void initiateAccept() throws IOException {
    serverChannel.initiateAccept(acceptHandler);
  }
}
