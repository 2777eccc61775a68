/*
 * Persists the gateway server's settings and profile manager to an XML file in a given directory
 * and restores them from it. When the file is missing, loading builds defaults, writes the DTD and
 * saves them. When the file exists, loading runs the upgrade step and then parses the file with
 * DTD validation into the server. Saving converts both objects through their DAO helpers, writes a
 * temporary file beside the target, reparses and re-indents it with a DOCTYPE naming the DTD, and
 * only then swaps it in. Failures are logged and reported as false rather than thrown.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.util.IOUtils;
import com.seltavio.dmzgateway.common.profile.ProfileManager;
import com.seltavio.dmzgateway.server.dao.DMZGatewayServerConfigDAO;
import com.seltavio.dmzgateway.server.dao.ProfileManagerDAO;
import com.seltavio.dmzgateway.server.upgrade.UpgradeManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ConfigurationManager {
  public static final String CONFIG_VERSION_NUMBER_KEY = "ConfigurationVersion";
  public static final double DMZ3_CONFIG_VERSION_NUMBER = 2.0;
  public static final double CURRENT_CONFIG_VERSION_NUMBER = 3.0;
  public static final String CONFIGURATION_FILENAME = "gwconfig.xml";
  public static final String CONFIGURATION_DTD_RESOURCE = "com/seltavio/dmzgateway/server/gwconfig.dtd";
  public static final String CONFIGURATION_DTD_FILENAME = "gwconfig.dtd";
  public static final String CONFIGURATION_FILE_ENCODING = "UTF-8";
  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

  private final File configurationDirectory;

  /**
   * Null is rejected up front because every file path built later is resolved against this
   * directory.
   */
  public ConfigurationManager(File pConfigurationDirectory) {
    if (pConfigurationDirectory == null) {
      throw new IllegalArgumentException("pConfigurationDirectory == null");
    }
    configurationDirectory = pConfigurationDirectory;
  }

  /**
   * Each save stamps CURRENT_CONFIG_VERSION_NUMBER over whatever version the loaded file carried.
   * A false result means either the temporary write or the replace failed.
   */
  public final boolean saveConfiguration(DMZGatewayServerIfc server) {
    LOGGER.debug("Saving configuration.");

    final File cfgFile = new File(configurationDirectory, CONFIGURATION_FILENAME);
    XMLConfiguration xmlConfig = new XMLConfiguration();
    xmlConfig.setEncoding(CONFIGURATION_FILE_ENCODING);
    xmlConfig.setFile(cfgFile);
    xmlConfig.setProperty(CONFIG_VERSION_NUMBER_KEY, CURRENT_CONFIG_VERSION_NUMBER);

    DMZGatewayServerConfigDAO.toConfiguration(xmlConfig, server.getConfiguration());
    ProfileManagerDAO.toConfiguration(xmlConfig, server.getProfileManager());

    return saveToFile(cfgFile, xmlConfig);
  }

  /**
   * Returns false at the first failing step. Configuration and profiles are set on the server one
   * after the other, so a failure while reading profiles leaves the server holding the newly
   * loaded configuration but its previous profile manager.
   */
  public final boolean loadConfiguration(DMZGatewayServerIfc server) {
    final File cfgFile = new File(configurationDirectory, CONFIGURATION_FILENAME);
    XMLConfiguration xmlConfig;

    if (cfgFile.exists()) {
      // check for config version number mismatch; if we have one, upgrade as necessary
      UpgradeManager upgradeManager = new UpgradeManager();

      // If the upgrade step reports failure, the file is not parsed at all.
      boolean upgraded = upgradeManager.handleUpgrade(this, configurationDirectory, cfgFile);
      if (!upgraded) {
        return false;
      }
    } else {
      // This path installs the defaults on the server and saves them, returning without reading
      // the file back.
      LOGGER.info("Creating default configuration.");
      
      DMZGatewayServerConfig config = new DMZGatewayServerConfig();
      config.loadDefaults();

      ProfileManager profileMgr = new ProfileManager();
      profileMgr.loadDefaults();

      server.setConfiguration(config);
      server.setProfileManager(profileMgr);

      // The DTD is written before the save because the saved file names it in its DOCTYPE, and
      // later validating loads need it there.
      if (!writeConfigurationDTD(false)) {
        return false;
      }

      return saveConfiguration(server);
    }

    xmlConfig = new XMLConfiguration();
    xmlConfig.setEncoding(CONFIGURATION_FILE_ENCODING);
    // With validation on, the file is checked against its DTD. With throw-on-missing on, absent
    // keys raise exceptions instead of yielding null, so a missing entry fails the load or the DAO
    // step below rather than producing partial values.
    xmlConfig.setValidating(true);
    xmlConfig.setThrowExceptionOnMissing(true);
    xmlConfig.setFile(cfgFile);
    try {
      xmlConfig.load();
    } catch (Exception e) {
      LOGGER.error("Failed to load configuration from file \"" + cfgFile.getAbsolutePath() + "\"", e);
      return false;
    }

    try {
      DMZGatewayServerConfig config = DMZGatewayServerConfigDAO.fromConfiguration(xmlConfig);
      LOGGER.debug("Loaded DMZGatewayServerConfig: " + config.toString());
      server.setConfiguration(config);
    } catch (Exception e) {
      LOGGER.error("Failed to load server configuration from file \"" + cfgFile.getAbsolutePath() + "\"", e);
      return false;
    }

    try {
      ProfileManager profileMgr = ProfileManagerDAO.fromConfiguration(xmlConfig);
      server.setProfileManager(profileMgr);
    } catch (Exception e) {
      LOGGER.error("Failed to load profile configuration from file \"" + cfgFile.getAbsolutePath() + "\"", e);
      return false;
    }

    return true;
  }

  /**
   * Formatting happens in a temporary file first, so a failure there returns false before the
   * existing file is touched; the swap itself is left to IOUtils.safeReplace.
   */
  public boolean saveToFile(File cfgFile, XMLConfiguration xmlConfig) {
    File tmpFile = saveToTempFile(cfgFile, xmlConfig);
    if (tmpFile == null) {
      return false;
    }

    if (IOUtils.safeReplace(cfgFile, tmpFile)) {
      LOGGER.info("Saved configuration to file \"" + cfgFile.getAbsolutePath() + "\"");
      return true;
    }

    return false;

  }

  /**
   * When pIsInstaller is true, both copies are rewritten from the bundled resource; when it is
   * false, only copies that don't exist yet are written. The first copy goes to the working
   * directory and the second to configurationDirectory.
   */
  public boolean writeConfigurationDTD(boolean pIsInstaller) {

    final File dtdFileLocal = new File(CONFIGURATION_DTD_FILENAME);  // in CWD

    if (pIsInstaller || (!dtdFileLocal.exists())) {

      try {
        IOUtils.createTextFileFromResource(CONFIGURATION_DTD_RESOURCE, dtdFileLocal);
      } catch (IOException e) {
        LOGGER.error("Failed to create configuration DTD file \"" + dtdFileLocal.getAbsolutePath() + "\"", e);
        return false;
      }
      LOGGER.info("Created DTD file \"" + dtdFileLocal.getAbsolutePath() + "\"");
    }

    final File dtdFileConfig = new File(configurationDirectory, CONFIGURATION_DTD_FILENAME);

    // The absolute-path comparison skips the second write when the working directory and the
    // configuration directory resolve to the same file.
    if (!dtdFileLocal.getAbsolutePath().equals(dtdFileConfig.getAbsolutePath()) &&   // don't write it out twice if CWD == configDir
            ((pIsInstaller) || (!dtdFileConfig.exists()))) {   // pIsInstaller or first time running in this config.

      try {
        IOUtils.createTextFileFromResource(CONFIGURATION_DTD_RESOURCE, dtdFileConfig);
      } catch (IOException e) {
        LOGGER.error("Failed to create configuration DTD file \"" + dtdFileConfig.getAbsolutePath() +
                "\"", e);
        return false;
      }
      LOGGER.info("Created DTD file \"" + dtdFileConfig.getAbsolutePath() + "\"");

    }
    return true;
  }


  private File saveToTempFile(File cfgFile, XMLConfiguration xmlConfig) {
    File tempFile = null;
    try {
      // The temporary file sits in the target's own directory; its name starts with the target's
      // name and, with a null suffix, ends in .tmp.
      tempFile = File.createTempFile(cfgFile.getName(), null, cfgFile.getParentFile());
    } catch (IOException e) {
      LOGGER.error("Failed to create temporary file.");
      return null;
    }

    // A partly written temporary file is deleted on failure; if the delete fails it is only
    // logged, and null is still returned.
    if (!saveAsFormattedXML(xmlConfig, tempFile)) {
      if (tempFile.exists()) {
        if (tempFile.delete() == false) {
          LOGGER.error("Failed to delete temporary file \"" + tempFile.getAbsolutePath() + "\"");
        }
      }

      return null;
    }

    return tempFile;
  }

  /**
   * XMLConfiguration writes the file first. Its text is then read back as UTF-8 and handed to the
   * string overload, which overwrites the same file with the indented form.
   */
  private boolean saveAsFormattedXML(XMLConfiguration xmlConfig, File file) {
    try {
      xmlConfig.save(file);
      xmlConfig = null;
    } catch (ConfigurationException e) {
      LOGGER.error("Failed to save new configuration to file \"" + file.getAbsolutePath() + "\"", e);
      return false;
    }

    String xml = null;
    try {
      xml = FileUtils.readFileToString(file, CONFIGURATION_FILE_ENCODING);
    } catch (IOException e) {
      LOGGER.error("Failed to read XML from file \"" + file.getAbsolutePath() + "\"", e);
      return false;
    }

    // re-parse the saved XML and write it back out indented
    return saveAsFormattedXML(xml, file);
  }


  private boolean saveAsFormattedXML(String xmlData, File file) {
    // Removing every CR and LF leaves no whitespace-only text between elements, so all indentation
    // in the output comes from the transformer; line breaks inside element text are removed as
    // well.
    xmlData = xmlData.replaceAll("\\n", "");
    xmlData = xmlData.replaceAll("\\r", "");

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    try {
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      LOGGER.error("Failed to create document builder.", e);
      return false;
    }

    InputSource inSource = new InputSource(new StringReader(xmlData));
    Document doc;
    try {
      doc = builder.parse(inSource);
    } catch (Exception e) {
      LOGGER.error("Failed to parse XML", e);
      return false;
    }

    DOMSource domSource = new DOMSource(doc);

    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = null;
    try {
      transformer = tf.newTransformer();
    } catch (TransformerConfigurationException e1) {
      LOGGER.error("Failed to create Transformer", e1);
      return false;
    }
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // This Apache-namespaced output property sets four spaces per nesting level.
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    // The DOCTYPE system id is the bare DTD filename, so a validating parser resolves it relative
    // to the XML file's own directory.
    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, ConfigurationManager.CONFIGURATION_DTD_FILENAME);


    Writer fWriter = null;
    try {
      fWriter = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(file),
              Charset.forName(ConfigurationManager.CONFIGURATION_FILE_ENCODING)));
      StreamResult streamRes = new StreamResult(fWriter);
      transformer.transform(domSource, streamRes);
    } catch (TransformerException e) {
      LOGGER.error("Failed to format XML", e);
      return false;
    } catch (IOException e) {
      LOGGER.error("Failed to output formatted XML", e);
      return false;
    } finally {
      try {
        if (fWriter != null) {
          fWriter.close();
        }
      } catch (IOException ignored) {
      }
    }

    return true;
  }
}
