package com.seltavio.dmzgateway.server;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the various DMZ Gateway server product ids.
 */
public enum ProductId {
   /**
    * The product id has not been set.
    */
   UNKNOWN( 0 ),

   /**
    * Standard EFT Server product id.
    */
   EFT_SERVER( 1 ),

   /**
    * Enterprise EFT Server product id.
    */
   EFT_SERVER_ENTERPRISE( 2 ),

   /**
    * Mail Express product id.
    */
   MAIL_EXPRESS( 3 ),

   /**
    * BAM SSP product id.
    */
   BAM_SSP( 4 );

   /**
    * Used for logging messages.
    */
   private static final Logger LOG = LoggerFactory.getLogger( ProductId.class );

   /**
    * Static instance of this class's resource bundle.
    */
   private static ResourceBundle resourceBundle = ResourceBundle.getBundle( "com.seltavio.dmzgateway.server.ProductId" );

   /**
    * Contains the value associated with this instance.
    */
   private final long productId;

   /**
    * Creates a new instance with the value specified.
    *
    * @param productId The value associated with this instance.
    */
   private ProductId( final long productId ) {
      this.productId = productId;
   }

   /**
    * Retrieves the value associated with this instance.
    *
    * @return The value.
    */
   public long getProductId() {
      return productId;
   }

   /**
    * Retrieves the <code>ProductId</code> instance that is associated with the <code>productId</code>
    * parameter that is provided.
    * <p>
    * If the value does not exist in this class, <code>UNKNOWN</code> is returned.
    *
    * @param productId The value used to search for.
    * @return The instance, if it exists. Otherwise, <code>UNKNOWN</code> is returned.
    */
   public static ProductId getProductId( final long productId ) {
      // Scans the constants in declaration order and returns the first match, so ids must stay
      // unique. For example, 3 gives MAIL_EXPRESS, while 9 is logged at error level and gives
      // UNKNOWN. An id of 0 also gives UNKNOWN, but without logging.
      ProductId pid = UNKNOWN;
      for ( ProductId p : values() ) {
         if ( p.getProductId() == productId ) {
            return p;
         }
      }
      LOG.error( "Unrecognized product id: " + productId );
      return pid;
   }

   /**
    * Used to retrieve the localized <code>String</code> that describes this
    * <code>ProductId</code>.
    * 
    * @return The display name, looked up by the constant's name.
    */
   public String toDisplayString() {
      // The bundle key is the constant's name, such as "EFT_SERVER". Renaming a constant needs the
      // same rename in the bundle, otherwise MissingResourceException is thrown.
      return resourceBundle.getString( name() );
   }
}
