package com.seltavio.common.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utility methods for application shared implementations.
 * 
 */
public final class ApplicationUtils {

  /** The "real" (e.g. static) logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationUtils.class);

  /**
   * Hidden constructor.
   */
  private ApplicationUtils() {
  } // ApplicationUtils(...)

  /**
   * Initializes the version number.
   *
   * @param defaultVersion Default version number.
   * @param versionFilePath Path to the version file.
   * @param logger Logger to write messages to.
   * @return Application version.
   */
  public static String initializeVersionNumber(final String defaultVersion, final String versionFilePath,
                                               final Logger logger) {

    // The default is returned whenever the file is missing, cannot be read, is empty or has a
    // blank first line.
    String versionNumber = defaultVersion;
    File file = new File(versionFilePath);

    if (file.exists()) {
      // read the version from the file
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(file));
        // Only the first line is used, and the rest of the file is ignored. Surrounding whitespace
        // is trimmed, so "  1.2.3 " gives "1.2.3".
        String line = reader.readLine();
        if (line == null) {
          logger.error("Missing version number in version file \"" + file.getPath() + "\"");
        }
        else {
          line = line.trim();
          if (line.length() <= 0) {
            logger.error("Invalid version number in version file \"" + file.getPath() + "\"");
          }
          else {
            // all good
            versionNumber = line;
          } // if
        } // if
      }
      catch (IOException e) {
        // Read errors are logged and the default is kept; no exception reaches the caller.
        logger.error("Encountered error reading version file \"" + file.getPath() + "\"", e);
      } finally {
        // The reader is closed on every path. A failure to close is ignored because the result is
        // already decided.
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            // ignore
          }
        }
      } // catch
    }
    else {
      // Logged at error level even though the default version is then used.
      logger.error("Failed to locate version number file \"" + file.getPath() +
              "\". Using default version \"" + versionNumber + "\"");
    } // if

    return versionNumber;

  } // initializeVersionNumber(...)

  /**
   * Writes System properties to the debug log.
   */
  public static void dumpSystemProperties() {
    LOGGER.debug("=== System Properties Start ===");
    dumpProperties(System.getProperties());
    LOGGER.debug("=== System Properties End ===");
  } // dumpSystemProperties(...)

  /**
   * Writes properties to the debug log.
   *
   * @param properties Properties to write.
   */
  public static void dumpProperties(final Properties properties) {

    // Names are sorted so the log lists them in a stable order. Each name is cast to String below.
    ArrayList propertyNameList = Collections.list(properties.propertyNames());
    Collections.sort(propertyNameList);

    for (int i = 0; i < propertyNameList.size(); i++) {
      String name = (String) propertyNameList.get(i);
      // Written at debug level only, so nothing appears unless debug logging is enabled for this
      // class.
      LOGGER.debug(name + "=" + properties.getProperty(name));
    }

  } // dumpProperties(...)

} // class ApplicationUtils
