package com.seltavio.dmzgateway.server;

/**
 * Connection brokers manage the physical connections between the server and client.
 * <p/>
 * The client-exposed API is comprised of simply an accessor method that returns the unique broker ID and the
 * termination method {@link #stop()}
 */
public interface ConnectionBroker {
  /**
   * Accessor for the long identifier for this broker.
   *
   * @return unique broker identifier
   */
  public long brokerId();

  /**
   * Called when this session is finished and needs to be terminated.
   */
  public void stop();
}
