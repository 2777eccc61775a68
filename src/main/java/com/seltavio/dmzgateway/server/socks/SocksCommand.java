package com.seltavio.dmzgateway.server.socks;

/**
 * Specifies what SOCKS 5 client is requesting the server to do.
 *
 */
public enum SocksCommand {
  /**
   * Unknown SOCKS command.
   */
  UNKNOWN(0x00),
  /**
   * Requests the server connect to the specified IP address and port.
   */
  CONNECT(0x01),
  /**
   * Requests the server create a port which other clients can TCP connect.
   */
  BIND(0x02),
  /**
   * Requests the server create a listening UDP socket and return the port to the client.
   */
  UDP_ASSOCIATE(0x03);

  private int value;

  SocksCommand(int value) {
    this.value = value;
  }

  /**
   * 0x00 and any code not listed, including -1 at end of stream, map to UNKNOWN.
   * Socks5ProtocolHandler rejects UNKNOWN.
   */
  public static SocksCommand fromValue(int value) {
    SocksCommand result = UNKNOWN;
    for (SocksCommand command : values()) {
      if (command.value == value) {
        result = command;
        break;
      }
    }
    return result;
  }

  public int value() {
    return value;
  }
}
