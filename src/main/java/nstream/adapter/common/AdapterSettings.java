package nstream.adapter.common;

import swim.codec.Debug;

/**
 * Settings of an adapter agent, written out by debug.
 */
public interface AdapterSettings extends Debug {
}
