package nstream.adapter.common.provision;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import swim.util.Log;

/**
 * Keeps the loaded provisions by name.
 */
public final class ProvisionLoader {

  private static final Map<String, AbstractProvision<?>> PROVISIONS = new ConcurrentHashMap<>();

  private ProvisionLoader() {

  }

  /**
   * Loads the provision of class className, or one whose value is its properties when className
   * is null, and keeps it under name.
   */
  public static void load(Log log, String name, String className, Properties properties)
      throws ReflectiveOperationException {
    AbstractProvision<?> provision = className == null ? new AbstractProvision<Properties>() { }
        : (AbstractProvision<?>) Class.forName(className).getDeclaredConstructor().newInstance();
    provision.load(log, properties);
    PROVISIONS.put(name, provision);
  }

  public static AbstractProvision<?> getProvision(String name) {
    AbstractProvision<?> provision = PROVISIONS.get(name);
    if (provision == null) {
      throw new IllegalArgumentException("No provision named " + name);
    }
    return provision;
  }

  public static void unloadAll(Log log) {
    PROVISIONS.values().forEach(provision -> provision.unload(log));
    PROVISIONS.clear();
  }
}
