package nstream.adapter.common.provision;

import java.util.Properties;

import swim.util.Log;

/**
 * A value shared by name between agents, loaded from properties.
 */
public abstract class AbstractProvision<V> {

  protected V value;

  public V value() {
    return value;
  }

  public void load(Log log, Properties properties) {
    loadValue(log, properties);
  }

  public void unload(Log log) {
    unloadValue(log);
  }

  /**
   * By default the value is the properties themselves.
   */
  @SuppressWarnings("unchecked")
  protected void loadValue(Log log, Properties properties) {
    value = (V) properties;
  }

  protected void unloadValue(Log log) {
  }
}
