package com.seltavio.dmzgateway.server.socks;

import com.seltavio.dmzgateway.server.ProtocolHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcotolHandler implementation for SOCKS5 protocol requests.
 * <p/>
 * Implementation notes: Requests begin with a greeting packet.  Once the server has received it,
 * it must send a response to the client that includes which authenication method the server
 * has selected.  The client then sends a command request, which may be for an IP address or domain
 * name, and a port.  The server can then send a response indicating if it was able to connect to the destination.
 * <p/>
 *
 * @see com.seltavio.dmzgateway.server.socks.Socks5ProtocolHandlerFactory
 * @see SocksMessageHandler
 */
public class Socks5ProtocolHandler<T> implements ProtocolHandler<T> {
  private static final Logger LOGGER = LoggerFactory.getLogger(Socks5ProtocolHandler.class);

  private static final String AUTH_METHOD_DEBUG_FORMAT_STRING = "Socks5ProtocolHandler: client specified authenication " +
    "method %s (0x%02x)";
  private static final String COMMAND_DEBUG_FORMAT_STRING = "Socks5ProtocolHandler: received SOCKS command %s " +
    "(0x%02x)";
  private static final String RESERVED_VALUE_DEBUG_FORMAT_STRING = "Socks5ProtocolHandler: SOCKS request reserved " +
    "value is 0x%02x";
  private static final String DESTINATION_ADDRESS_TYPE_DEBUG_FORMAT_STRING = "Socks5ProtocolHandler: destination " +
    "address type is %s (0x%02x)";

  /**
   * Minimum number of bytes needed to read the initial client greeting.  The format of the client greeting is:
   * <table border="1">
   *   <tr>
   *     <td>VER</td>
   *     <td>METHOD_COUNT</td>
   *   </tr>
   * </table>
   * 1 byte for VER + 1 byte for METHOD_COUNT + at least one byte for METHOD = 3 bytes.
   */
  public static final int MIN_GREETING_DATA_LENGTH = 3;
  /**
   * The minimum number of bytes needed to read the initial request from the client.  The
   * format of the request is:
   * <table border="1">
   *   <tr>
   *     <td>VER</td>
   *     <td>CMD</td>
   *     <td>RSV</td>
   *     <td>ATYPE</td>
   *     <td>DST.ADDR</td>
   *     <td>DST.PORT</td>
   *   </tr>
   * </table>
   * 1 byte for VER + 1 byte for CMD + 1 byte for RSV + 1 byte for ATYPE = 4.
   */
  public static final int MIN_REQUEST_DATA_LENGTH = 4;
  private static final int PORT_LENGTH = 2;

  /**
   * This tells the caller how many bytes to have before retrying process. Each call to process
   * resets it to the greeting minimum.
   */
  private int minDataLength;
  private final SocksMessageHandler<T> handler;
  /**
   * Filled in by processClientGreeting, one entry per offered method. Codes that are not
   * recognized are stored as UNKNOWN.
   */
  private Socks5AuthenicationMethod[] supportedAuthMethods;

  /**
   * Creates a new ProtocolHandler.  {@link #process(Object, java.io.InputStream)} must
   * be called to read the data.
   * @param handler The handler which is notified when certain events occur.
   *
   * @see SocksMessageHandler
   */
  public Socks5ProtocolHandler(final SocksMessageHandler<T> handler) {
    if (handler == null) {
      throw new IllegalArgumentException("null handler specified.");
    }

    this.handler = handler;
  }

  /**
   * @inheritDoc
   */
  @Override
  public int minimumDataLength() {
    return minDataLength;
  }

  /**
   * @inheritDoc
   */
  @Override
  public Result process(final T context, final InputStream is) throws IOException {
    // Captured before any read, so the request minimum can cover the whole greeting that was
    // buffered.
    final int initialAvailable = is.available();
    LOGGER.debug("Socks5ProtocolHandler: examining input stream; available bytes = " + initialAvailable);

    // Assume we will only read enough for the greeting.
    minDataLength = MIN_GREETING_DATA_LENGTH;

    // Attempt to read the client SOCKS greeting.

    Result result = processClientGreeting(context, is);
    if (result == Result.PROTOCOL_MATCH) {
      // If fewer than 4 request bytes follow the greeting, the handler is told about the greeting
      // so it can answer. Otherwise greeting and request are parsed in one pass, and the handler
      // hears only of the request.
      if (is.available() < MIN_REQUEST_DATA_LENGTH) {
        handler.clientGreetingReceived(context, supportedAuthMethods);
        LOGGER.debug("Socks5ProtocolHandler: Sucessfully processed client greeting.");
        // Set minimum data length to make sure we got an actual request.
        minDataLength = initialAvailable + MIN_REQUEST_DATA_LENGTH;
        result = Result.NEED_ADDITIONAL_DATA;
      }
      else {
        LOGGER.debug("Socks5ProtocolHandler: Attempting to process SOCKS5 request.");
        result = processRequest(context, is);
      }
    }
    LOGGER.debug("Socks5ProtocolHandler: result = " + result);
    return result;
  }

  /**
   * Attempts to read the first part of the SOCKS 5 protocol - the client greeting.
   *
   * @param context The connection context.
   * @param is The stream to read from.
   * @return The result of processing the greeting.
   * @throws java.io.IOException If reading from the stream fails.
   */
  protected Result processClientGreeting(final T context, final InputStream is) throws IOException {
    Result result = Result.PROTOCOL_NO_MATCH;

    // read() returns -1 at end of stream, which fails this check. A method count of 0 or -1 also
    // ends in PROTOCOL_NO_MATCH.
    if (is.read() == SocksConstants.SOCKS_5_VERSION_NUMBER) {
      final int nmethods = is.read();
      LOGGER.debug("Socks5ProtocolHandler: client greeting authenication method count = " + nmethods);
      if (nmethods > 0) {
        if (is.available() < nmethods) {
          // This is set to the two header bytes plus the method count. Example: 05 03 00 needs 3
          // method bytes but has only 1, so it becomes 5.
          minDataLength = MIN_GREETING_DATA_LENGTH - 1 + nmethods;
          result = Result.NEED_ADDITIONAL_DATA;
        }
        else {
          // nmethods comes from a single read(), so it is at most 255.
          supportedAuthMethods = new Socks5AuthenicationMethod[nmethods];
          for (int i = 0; i < nmethods; i++) {
            final int rawMethod = is.read();
            final Socks5AuthenicationMethod method = Socks5AuthenicationMethod.fromValue(rawMethod);
            supportedAuthMethods[i] = method;
            LOGGER.debug(String.format(AUTH_METHOD_DEBUG_FORMAT_STRING, method, rawMethod));
          }

          result = Result.PROTOCOL_MATCH;
        }
      }
    }

    return result;
  }

  /**
   * Attempts to read the SOCKS 5 connect request.
   * <p/>
   * @param context The connection context.
   * @param is The stream to read from.
   * @return The result of processing the request.
   * @throws IOException If reading from the stream fails.
   */
  protected Result processRequest(final T context, final InputStream is) throws IOException {
    Result result = Result.PROTOCOL_NO_MATCH;

    final int readVersion = is.read();

    if (readVersion == SocksConstants.SOCKS_5_VERSION_NUMBER) {
      final int readCommand = is.read();
      final SocksCommand command = SocksCommand.fromValue(readCommand);
      LOGGER.debug(String.format(COMMAND_DEBUG_FORMAT_STRING, command, readCommand));
      final int readReservedValue = is.read();
      LOGGER.debug(String.format(RESERVED_VALUE_DEBUG_FORMAT_STRING, readReservedValue));
      final int readAddressType = is.read();
      final DestinationAddressType addressType = DestinationAddressType.fromValue(readAddressType);
      LOGGER.debug(String.format(DESTINATION_ADDRESS_TYPE_DEBUG_FORMAT_STRING, addressType, readAddressType));

      int addressLength = 1;
      // An unknown command (including 0x00), a nonzero reserved byte or an unknown address type
      // gives PROTOCOL_NO_MATCH.
      if (command != SocksCommand.UNKNOWN && readReservedValue == SocksConstants.RESERVED_VALUE && addressType != DestinationAddressType.UNKNOWN) {
        // Make sure we have the address type field at least
        int availableToRead = addressType.minimumLength();
        if (is.available() < availableToRead) {
          minDataLength = MIN_GREETING_DATA_LENGTH - 1 + supportedAuthMethods.length + MIN_REQUEST_DATA_LENGTH +
                          availableToRead;
          result = Result.NEED_ADDITIONAL_DATA;
        }
        else {
          // For a domain name, the length byte is consumed here and becomes the address length.
          // addressLength then counts both the type byte and this length byte.
          if (addressType == DestinationAddressType.DOMAIN_NAME) {
            addressLength++;
            availableToRead = is.read();

            LOGGER.trace("Domain name length: " + availableToRead);
          }

          // Make sure we have the destination address and port
          if (is.available() < availableToRead + PORT_LENGTH) {
            result = Result.NEED_ADDITIONAL_DATA;
            minDataLength = MIN_GREETING_DATA_LENGTH - 1 + supportedAuthMethods.length + MIN_REQUEST_DATA_LENGTH +
                            (addressLength - 1) + availableToRead + PORT_LENGTH;
          }
          else {
            // Read the destination address and port into a byte array.
            byte[] destinationInfo = new byte[addressLength + availableToRead + PORT_LENGTH];
            int location = 0;
            destinationInfo[location++] = (byte) readAddressType;
            if (addressType == DestinationAddressType.DOMAIN_NAME) {
              destinationInfo[location++] = (byte) availableToRead;
            }

            // A single read can return fewer bytes than available() reported, so a short read is
            // treated as needing more data.
            int bytesRead = is.read(destinationInfo, location, availableToRead + PORT_LENGTH);
            if (bytesRead < availableToRead + PORT_LENGTH) {
              result = Result.NEED_ADDITIONAL_DATA;
              minDataLength = availableToRead + PORT_LENGTH;
            }
            else {
              // Now, parse the destination address, which may be an IP address or a domain name.
              ByteArrayInputStream destinationInfoIs = new ByteArrayInputStream(destinationInfo, location,
                                                                                availableToRead + PORT_LENGTH);

              final InetSocketAddress destination;
              if (addressType == DestinationAddressType.DOMAIN_NAME) {
                destination = parseDomainNameAndPort(destinationInfoIs, availableToRead);
              }
              else {
                destination = parseIPAddressAndPort(destinationInfoIs, availableToRead);
              }

              // destination is null when the name did not resolve or the address could not be
              // parsed. The handler is still called, with the raw bytes kept for reuse.
              final SocksDestinationAddress destinationAddr = new SocksDestinationAddress(destination,
                                                                                          destinationInfo);

              handler.connectionRequestReceived(context, command, destinationAddr);

              result = Result.PROTOCOL_MATCH;
            }
          }
        }
      }
    }

    return result;
  }

  protected InetSocketAddress parseDomainNameAndPort(final InputStream is, final int dataLength) throws IOException {
    InetSocketAddress result = null;

    // If a domain name is specified, attempt to resolve it.
    final byte[] rawHostname = new byte[dataLength];
    int bytesRead = is.read(rawHostname);
    if (bytesRead == dataLength) {
      // Read the hostname based on the data length.
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < dataLength; i++) {
        // Each byte maps to the char of the same value, so bytes above 0x7F are not sign-extended.
        sb.append((char) (rawHostname[i] & 0xff));
      }

      @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed"})
      DataInputStream dataIs = new DataInputStream(is);
      // The port is a big-endian unsigned short from 0 to 65535; for example, 0x1F 0x90 gives
      // 8080.
      final int port = dataIs.readUnsignedShort();

      LOGGER.debug("Socks5ProtocolHandler: Domain name of destination is \"" + sb.toString() + "\"; " +
                   "port is " + port);

      try {
        // This constructor tries to resolve the name right away, so the call can block on a DNS
        // lookup.
        result = new InetSocketAddress(sb.toString(), port);
        // Ensure the name was resolved.
        if (result.isUnresolved()) {
          LOGGER.info("Unable to resolve domain name \"" + sb.toString() + "\" specified in SOCKS5 request.");
          result = null;
        }
      }
      catch (IllegalArgumentException e) {
        LOGGER.info("Invalid port (" + port + ") specified in SOCKS5 request : " + e.getMessage());
      }
    }

    return result;
  }

  protected InetSocketAddress parseIPAddressAndPort(final InputStream is, final int dataLength) throws IOException {
    InetSocketAddress result = null;

    // Attempt to read an IP address
    final byte[] rawAddress = new byte[dataLength];
    int bytesRead = is.read(rawAddress);
    if (bytesRead == dataLength) {
      try {
        // The address is built from 4 or 16 bytes without a lookup; its length selects IPv4 or
        // IPv6.
        final InetAddress destinationIP = InetAddress.getByAddress(rawAddress);
        @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed"})
        DataInputStream dataIs = new DataInputStream(is);
        final int port = dataIs.readUnsignedShort();
        result = new InetSocketAddress(destinationIP, port);
      }
      catch (UnknownHostException e) {
        // This shouldn't happen...
        LOGGER.info("Invalid host address specified in SOCKS5 request : " + e.getMessage());
      }
    }

    return result;
  }
}
