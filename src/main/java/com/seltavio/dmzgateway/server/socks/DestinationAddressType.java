package com.seltavio.dmzgateway.server.socks;

/**
 * Specifies the type of address provided in a SOCKS connection request.
 *
 */
public enum DestinationAddressType {
  /**
   * Unknown address type.
   */
  UNKNOWN(0x00, 0),
  /**
   * 4-byte IP V4 address.
   */
  IPV4_ADDRESS(0x01, 4),
  /**
   * Domain name, denoted by a one-byte length field and then the name.
   */
  DOMAIN_NAME(0x03, 1),
  /**
   * 16-byte IP V6 address.
   */
  IPV6_ADDRESS(0x04, 16);

  private int value;
  private int minLen;

  /**
   * minLen is the number of bytes needed after the type byte: 4 or 16 for a fixed address, or 1
   * for the length byte of a domain name.
   */
  DestinationAddressType(int value, int minLen) {
    this.value = value;
    this.minLen = minLen;
  }

  /**
   * Any code not listed, such as 0x02, maps to UNKNOWN. 0x00 maps there too, because it matches
   * UNKNOWN itself.
   */
  public static DestinationAddressType fromValue(int value) {
    DestinationAddressType result = UNKNOWN;
    for (DestinationAddressType type : DestinationAddressType.values()) {
      if (type.value == value) {
        result = type;
        break;
      }
    }
    return result;
  }

  /**
   * Returns the minimum number of bytes needed to read the address.  If this address type
   * can be of variable length, then the minimum number returned is the size of
   * the length field.
   * @return The minimum number of bytes needed to read the address.
   */
  public int minimumLength() {
    return minLen;
  }

  public int value() {
    return value;
  }

}
