package com.seltavio.dmzgateway.server.socks;

/**
 * Constants for authenication methods specified in SOCKS5 requests.
 *
 */
public enum Socks5AuthenicationMethod {
  /**
   * Unknown authentication method.
   */
  UNKNOWN(-1),
  /**
   * No authenication required.
   */
  NO_AUTHENICATION_REQUIRED(0x00),
  /**
   * GSS-API (Generic Security Services API) authenication.
   */
  GSSAPI(0x01),
  /**
   * Username and password authenication.
   */
  USERNAME_AND_PASSWORD(0x02);

  private int value;

  Socks5AuthenicationMethod(int value) {
    this.value = value;
  }

  /**
   * UNKNOWN is excluded from matching, so its -1 is never matched; -1 (end of stream from read())
   * still yields UNKNOWN through the default.
   */
  public static Socks5AuthenicationMethod fromValue(int value) {
    Socks5AuthenicationMethod result = UNKNOWN;
    for (Socks5AuthenicationMethod method : values()) {
      if (method != UNKNOWN && method.value == value) {
        result = method;
        break;
      }
    }
    return result;
  }

}
