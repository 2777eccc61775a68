package com.seltavio.dmzgateway.server.socks;

import com.seltavio.dmzgateway.server.ProtocolHandler;
import com.seltavio.dmzgateway.server.ProtocolHandlerFactory;

/**
 * ProtocolHandlerFactory implementation which creates ProtocolHandlers for the
 * SOCKS5 protocol.
 *
 * @see com.seltavio.dmzgateway.server.socks.Socks5ProtocolHandler
 */
public class Socks5ProtocolHandlerFactory<T> implements ProtocolHandlerFactory<T> {
  private final SocksMessageHandler<T> handler;

  /**
   * Creates a new factory with the specified handler to notify when messages are received.
   * @param handler The handler to notify when relevant events occur.
   */
  public Socks5ProtocolHandlerFactory(SocksMessageHandler<T> handler) {
    // A null handler is not rejected here. Instead, every getHandler call then throws
    // IllegalArgumentException.
    this.handler = handler;
  }

  /**
   * Returns a new handler each time.
   * @return An instance of Socks5ProtocolHandler.
   */
  @Override
  public ProtocolHandler<T> getHandler() {
    // A fresh handler is needed per call, because each one keeps per-connection state such as
    // minDataLength and the offered methods.
    return new Socks5ProtocolHandler<T>(handler);
  }

  /**
   * @inheritDoc
   */
  @Override
  public int minimumDataLength() {
    // This matches the handler's greeting minimum: 3 bytes, for the version, the method count and
    // one method.
    return Socks5ProtocolHandler.MIN_GREETING_DATA_LENGTH;
  }
}
