package nstream.adapter.jms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

import nstream.adapter.common.provision.AbstractProvision;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.util.Log;

/**
 * Provides a {@link ConnectionFactory}, either looked up via JNDI or instantiated from an
 * implementation specified by class name supplied in configuration
 */
public class ConnectionFactoryProvision extends AbstractProvision<ConnectionFactory> {

  /**
   * Loads {@link ConnectionFactory} value according to provided {@code properties}, where intended
   * configuration fields are as listed
   *
   * @param log initialized and ready for use relative to the running Swim Service
   * @param properties from server config file. Options are:
   *  jndiProvisionName   [Optional] the instance name of the JndiProvision via which to look up
   *                      Connection Factory
   *  jndiName            [Optional] the name to perform JNDI lookup for Connection Factory.
   *                      Defaults to "ConnectionFactory"
   *  connectionFactoryClass   [Required if jndiProvisionName is absent] the name of a
   *                                      ConnectionFactory implementation class
   *                                      ala "org.apache.qpid.jms.JmsConnectionFactory"
   *  {any other arg}     [Optional] a setting to apply to the instantiated Connection Factory
   *                      via its matching setter. Only String, int, long and boolean
   *                      setter types are supported
   *
   * @throws RuntimeException if configuration is invalid or the Connection Factory cannot be created
   */
  @SuppressWarnings({"checkstyle:FinalLocalVariable", "UnnecessaryLocalVariable"})
  @Override
  public void loadValue(Log log, Properties properties) {
    // A JNDI provision name takes precedence. connectionFactoryClass and every setter property are
    // then ignored.
    if (properties.containsKey("jndiProvisionName")) {
      value = loadFromJndi(log, properties);
      return;
    }

    Class<? extends ConnectionFactory> clazz;
    try {
      // Class resolution failures are rewrapped so the log names connectionFactoryClass rather
      // than a bare reflection error.
      clazz = loadConnectionFactoryClass(properties);
    } catch (RuntimeException e) {
      log.error("Did not load ConnectionFactoryProvision due to invalid connectionFactoryClass");
      throw new RuntimeException("Failed to process connectionFactoryClass", e);
    }

    ConnectionFactory target;
    try {
      target = initConnectionFactory(clazz);
      loadConnectionFactory(target, clazz, properties, log);
    } catch (RuntimeException e) {
      log.error("Did not load ConnectionFactoryProvision due to error initializing "
              + "connectionFactoryClass instance");
      throw new RuntimeException("Failed to initialize connectionFactoryClass instance", e);
    }

    // value is assigned only after construction and every setter succeed, so a failed load never
    // exposes a partly configured factory.
    value = target;
  }

  /**
   * The named provision's value is cast to Context. jndiName defaults to "ConnectionFactory".
   */
  private ConnectionFactory loadFromJndi(Log log, Properties properties) {
    try {
      String jndiProvision = properties.getProperty("jndiProvisionName");
      Context context = (Context) ProvisionLoader.getProvision(jndiProvision).value();
      String connectionFactoryJndiName = properties.containsKey("jndiName")
              ? properties.getProperty("jndiName")
              : "ConnectionFactory";
      // A bound object of another type raises ClassCastException, which this method does not
      // catch.
      return (ConnectionFactory) context.lookup(connectionFactoryJndiName);
    } catch (NamingException e) {
      log.error("Did not load ConnectionFactoryProvision due to JNDI naming error");
      throw new RuntimeException("Failed to initialize connectionFactoryClass instance", e);
    }
  }

  /**
   * Class.forName resolves through this class's loader, so the implementation must be visible from
   * this module.
   */
  private Class<? extends ConnectionFactory> loadConnectionFactoryClass(Properties properties) {
    String className = properties.getProperty("connectionFactoryClass");
    if (className == null) {
      throw new IllegalArgumentException("connectionFactoryClass property not specified");
    }
    try {
      return (Class<? extends ConnectionFactory>) Class.forName(className);
    } catch (ClassNotFoundException | ClassCastException classNotFoundException) {
      throw new IllegalArgumentException("connectionFactoryClass not found: "
              + className, classNotFoundException);
    }
  }

  /**
   * Any reflective failure is reported as a missing no-arg constructor, including an exception
   * thrown by the constructor itself.
   */
  private ConnectionFactory initConnectionFactory(Class<? extends ConnectionFactory> clazz) {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException
            | InstantiationException exception) {
      throw new IllegalArgumentException(clazz.getName()
              + " does not have a no-arg constructor", exception);
    }
  }

  private void loadConnectionFactory(ConnectionFactory target,
                                     Class<? extends ConnectionFactory> clazz,
                                     Properties properties, Log log) {
    try {
      for (String propertyName : properties.stringPropertyNames()) {
        if ("connectionFactoryClass".equals(propertyName)) {
          continue;
        }
        Method method = findPropertySetterMethod(clazz, propertyName);
        if (method == null) {
          log.warn("Setter method not found on ConnectionFactory for property: " + propertyName);
          continue;
        }
        // A NumberFormatException from parsing is an IllegalArgumentException, so it is caught and
        // rewrapped below.
        loadProperty(target, method, properties.getProperty(propertyName));
      }
    } catch (IllegalAccessException | InvocationTargetException
              | IllegalArgumentException | UnsupportedOperationException exception) {
      throw new IllegalArgumentException("ConnectionFactoryProvision failed setting properties"
              + " for class: " + clazz.getName(), exception);
    }
  }

  /**
   * Only the first character is upper-cased, so remoteURI maps to setRemoteURI. The first public
   * single-argument method with that name wins. getMethods returns methods in no specified order,
   * so with overloads the choice is not fixed.
   */
  private Method findPropertySetterMethod(Class<? extends ConnectionFactory> clazz,
                                          String propertyName) {
    String setterName = "set" + Character.toUpperCase(propertyName.charAt(0))
            + propertyName.substring(1);
    Method[] methods = clazz.getMethods();
    for (Method method : methods) {
      if (setterName.equals(method.getName()) && method.getParameterTypes().length == 1) {
        return method;
      }
    }
    return null;
  }

  /**
   * Only the exact primitive types are matched, so Integer or Boolean parameters are unsupported.
   * parseBoolean never fails: anything but case-insensitive "true" becomes false.
   */
  private void loadProperty(ConnectionFactory target, Method setter, String value)
            throws IllegalAccessException, InvocationTargetException {
    Class<?> type = setter.getParameterTypes()[0];
    if (type == String.class) {
      setter.invoke(target, value);
    } else if (type == int.class) {
      setter.invoke(target, Integer.parseInt(value));
    } else if (type == long.class) {
      setter.invoke(target, Long.parseLong(value));
    } else if (type == boolean.class) {
      setter.invoke(target, Boolean.parseBoolean(value));
    } else {
      throw new UnsupportedOperationException("Unsupported property type: " + type.getName());
    }
  }

  /**
   * ConnectionFactory has no close method, so unloading only drops the reference.
   */
  @Override
  public void unloadValue(Log log) {
    this.value = null;
  }
}
