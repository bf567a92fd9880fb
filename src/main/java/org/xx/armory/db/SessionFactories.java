/*
 * Maps provider names to callables that build SessionFactory implementations by reflection. The
 * map is filled once during class initialization: each entry loads a class from the impl
 * subpackage and captures its public no-argument constructor. createFactory normalizes the
 * requested name and looks it up. It then calls the stored callable, so every request yields a new
 * instance.
 */
package org.xx.armory.db;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;

/**
 * A static factory-of-factories class.
 *
 */
public final class SessionFactories
{
  private static final Logger                             LOGGER    = LoggerFactory.getLogger(SessionFactories.class);
  /**
   * Declared after LOGGER on purpose: static fields initialize in textual order, and
   * registerFactory may log a warning, so swapping them would leave LOGGER null here.
   */
  private static final Map<String, Callable<SessionFactory>> factories = initializeFactoryFactories();

  private SessionFactories() {
    throw new UnsupportedOperationException();
  }

  private static Map<String, Callable<SessionFactory>> initializeFactoryFactories() {
    final String packageName = SessionFactories.class.getPackage().getName();
    Map<String, Callable<SessionFactory>> ret = new HashMap<>();

    ret.put("derby", registerFactory(packageName + ".impl.DerbySessionFactory"));
    ret.put("oracle", registerFactory(packageName + ".impl.OracleSessionFactory"));

    return ret;
  }

  private static Callable<SessionFactory> registerFactory(String factoryName) {
    factoryName = Validators.notBlank(factoryName, "factoryName").trim();

    try {
      Class<? extends SessionFactory> clazz = Class.forName(factoryName).asSubclass(SessionFactory.class);

      Constructor<? extends SessionFactory> constructor = clazz.getConstructor();
      constructor.setAccessible(true);

      // Each call constructs a fresh factory; checked constructor exceptions propagate through
      // Callable and are wrapped by createFactory.
      return () -> constructor.newInstance();
    } catch (ReflectiveOperationException | ClassCastException ex) {
      LOGGER.warn("cannot register factory {}, {}", factoryName, SysUtils.dumpException(ex));
      // The null is stored in the map, so createFactory later reports this provider as unknown.
      return null;
    }
  }

  /**
   * Get a factory with specified provider name.
   *
   * @param providerName  the name of the provider.
   * @return the factory with which you can create an instance with specified provider.
   */
  public static SessionFactory createFactory(String providerName) {
    // Lookup keys are lowercase, so " Oracle " becomes "oracle" and matches the registered entry.
    providerName = Validators.notBlank(providerName, "providerName").trim().toLowerCase();

    Callable<SessionFactory> factoryFactory = factories.get(providerName);
    if (factoryFactory != null) {
      try {
        return factoryFactory.call();
      } catch (Exception ex) {
        throw new IllegalStateException("cannot create session factory: " + providerName, ex);
      }
    }
    throw new IllegalArgumentException("unknown provider: " + providerName);
  }
}
