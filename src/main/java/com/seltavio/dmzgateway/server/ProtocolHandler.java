package com.seltavio.dmzgateway.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implemented by all protocol handlers.
 */
public interface ProtocolHandler< T > {
   /**
    * Return type used by instances of this interface. Indicates type of work the
    * protocol handler did with the data it received.
    */
   enum Result {
      /**
       * Indicates that the data received was enough for this handler to say the
       * data was formatted according to this handler's protocol. Further
       * indicates that processing has completed, as appropriate.
       */
      PROTOCOL_MATCH,

      /**
       * Indicates that the data received was <strong>NOT</strong> enough for
       * this handler to say the data was formatted according to this handler's
       * protocol.
       */
      PROTOCOL_NO_MATCH,

      /**
       * Indicates that the data received was <strong>NOT</strong> enough for
       * this handler to say the data was formatted according to this handler's
       * protocol, but that it <strong>might</strong> be fully formatted if more
       * data were sent.
       */
      NEED_ADDITIONAL_DATA
   };

   /**
    * Retrieves the minimum length of data which is required for this handler be
    * able to how the data is formatted to the protocol or not.
    * <p>
    * Classes implementing this interface must return the <strong>minimum</strong> 
    * number of data bytes needed to determine if the protocol handled by this handler can be reliably
    * differentiated from other handlers or protocols implemented by the application.  This value should be used to
    * determine the minimum number of bytes determined when the server connects to an incoming client which the server
    * needs to get so the various protocol handlers can determine if the protocol they handle matches the one sent by
    * the remote client.
    * <p>
    * A value of <code>-1</code> can be used to indicate the minimum value is
    * unknown or infinitely unbounded.
    * 
    * @return The minimum data length in bytes required by this handler.
    */
   int minimumDataLength();

   /**
    * Called when data is available for processing.
    * <p>
    * Instances of this type <strong>parse</strong> the protocol it is written for and do <strong>NOT</strong> deal with
    * any of the i/o overhead. 
    * <p>
    * If the data contained in <code>in</code> is incomplete, or is not sufficient to accurately 
    * determine if this object can process the packets sent, instances of this interface should return
    * <code>NEED_ADDITIONAL_DATA</code>.
    * <p>
    * If the data read from <code>in</code> indicates that the protocol
    * represented by this handler is <strong>not</strong> represented by the
    * data contained in the <code>InputStream</code>, then this method should return
    * <code>PROTOCOL_NO_MATCH</code>.  If the data contained in <code>in</code>
    * indicates that the protocol represented by this handler is represented by
    * the data, then this method should return <code>PROTOCOL_MATCH</code>.  
    * 
    * @param key The object whose data this is.
    * @param in The packet / data received
    * @return The result.
    * @throws IOException Thrown in the event the <code>InputStream</code>
    *            <code>in</code> throws one.
    */
   Result process( T key, InputStream in )
         throws IOException;
}
