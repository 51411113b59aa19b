package nstream.adapter.jms;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import nstream.adapter.common.provision.AbstractProvision;

import swim.util.Log;

/**
 * Supplies the Context used by ConnectionFactoryProvision and by agents configured with
 * jndiProvisionName.
 */
public class JndiProvision extends AbstractProvision<Context> {
  /**
   * With no property info, provides an empty {@link InitialContext}
   * If the property {@code file} is present on the agent's properties, it is
   * interpreted as the path of a file containing properties to feed into the
   * constructed InitialContext
   * @param log initialized and ready for use relative to the running Swim Service
   * @param properties from server config file. The only current option is {@code file},
   *                   as referenced above
   * @throws RuntimeException if construction of InitialContext fails
   */
  @Override
  public void loadValue(Log log, Properties properties) {
    try {
      // The file is loaded as java.util.Properties and passed as the InitialContext environment,
      // e.g. java.naming.factory.initial.
      if (properties.containsKey("file")) {
        Properties jndiProperties = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(properties.getProperty("file"))) {
          jndiProperties.load(fileInputStream);
        }
        value = new InitialContext(jndiProperties);
      } else {
        // Without a file, InitialContext takes its environment from system properties and
        // jndi.properties resources.
        value = new InitialContext();
      }
    } catch (NamingException namingException) {
      log.error("Did not load JndiProvision due to error initializing Context");
      throw new RuntimeException("Failed to initialize context instance", namingException);
    } catch (IOException ioException) {
      log.error("Did not load JndiProvision due to error reading JNDI properties file");
      throw new RuntimeException("Failed to initialize context instance", ioException);
    }
  }

  /**
   * Only the reference is dropped; the Context is not closed here.
   */
  @Override
  public void unloadValue(Log log) {
    this.value = null;
  }
}
