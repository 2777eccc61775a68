package com.seltavio.dmzgateway.server;

/**
 * Registry of live brokers, keyed by the long id that registerBroker returns. That id is what
 * deregisterBroker and brokerFromId take.
 */
public interface ConnectionBrokerManager {


  /**
   * Registers a new broker with the broker manager.
   * <p/>
   * Implementations may have methods like {@link
   * com.seltavio.dmzgateway.server.ActiveModeConnectionBroker#initiateConnection() ActiveModeConnectionBroker#initiateConnection()},
   * which are designed to take some action once the broker is registered.
   *
   * @param broker broker to register
   * @return unique identifier for the broker
   */
  public long registerBroker(ConnectionBroker broker);

  /**
   * Removes the broker with the specified broker identifier from the registry.
   *
   * @param brokerId unique identifier for the broker that should be removed from the registry
   */
  public void deregisterBroker(long brokerId);

  /**
   * Signals all brokers to shut down.
   */
  public void stopAllBrokers();

  /**
   * Fetches the broker with the specified identifier from the registry and returns it.
   *
   * @param brokerId unique broker identifier
   * @return broker represented by the broker identifier
   */
  public ConnectionBroker brokerFromId(long brokerId);
}
