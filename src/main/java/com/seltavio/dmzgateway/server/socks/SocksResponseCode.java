/*
 * Byte codes a SOCKS 5 server writes back: the method byte of the greeting reply and the reply
 * field of a connection response. REQUEST_GRANTED and SUCCESS both hold 0x00 but stay separate
 * constants, so the caller picks the one for the message it is building.
 */
package com.seltavio.dmzgateway.server.socks;

/**
 * The codes the server sends back to a SOCKS 5 client: the method byte of the greeting reply
 * and the reply field of a connection response.
 *
 */
public enum SocksResponseCode {
  /**
   * Greeting reply: the offered no-authentication method is accepted.
   */
  REQUEST_GRANTED(0x00),
  /**
   * Greeting reply: none of the offered authentication methods is acceptable.
   */
  NO_ACCEPTABLE_AUTH_METHOD_OFFERED(0xFF),
  /**
   * Connection reply: succeeded.
   */
  SUCCESS(0x00),
  /**
   * Connection reply: general SOCKS server failure.
   */
  GENERAL_FAILURE(0x01),
  /**
   * Connection reply: host unreachable.
   */
  HOST_UNREACHABLE(0x04),
  /**
   * Connection reply: command not supported.
   */
  COMMAND_NOT_SUPPORTED(0x07);

  /**
   * Each value fits one unsigned byte (0x00 to 0xFF), so value() can be written directly as a
   * single reply byte.
   */
  private int value;

  SocksResponseCode(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
}
