package com.seltavio.dmzgateway.server.socks;

import com.seltavio.common.io.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a response to a SOCKS v5 connection request.
 *
 * @see Socks5ProtocolHandler
 */
public class Socks5ConnectionResponse implements Streamable {
  private final SocksResponseCode responseCode;
  private final SocksDestinationAddress destinationAddress;

  /**
   * Creates a new response.
   * @param responseCode The SOCKS response code.
   * @param destinationAddress The SOCKS destination address.
   */
  public Socks5ConnectionResponse(SocksResponseCode responseCode, SocksDestinationAddress destinationAddress) {
    this.responseCode = responseCode;
    this.destinationAddress = destinationAddress;
  }

  /**
   * The response is only ever written; reading one is not supported.
   */
  public void readFrom(InputStream is) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * This writes three fixed bytes (version 5, response code, reserved zero) followed by
   * rawAddress(). A SOCKS5 reply expects the address type, the address and the port to follow.
   */
  public void writeTo(OutputStream os) throws IOException {
    // Version number.
    os.write(SocksConstants.SOCKS_5_VERSION_NUMBER);
    // Response code.
    os.write(responseCode.value());
    // Unused parameter.
    os.write(SocksConstants.RESERVED_VALUE);
    // Destination address.
    os.write(destinationAddress.rawAddress());
  }
}
