package nstream.adapter.common.ingress;

import java.nio.charset.StandardCharsets;

import swim.json.Json;
import swim.structure.Value;

public interface ValueAssembler<T> {

  Value assemble(T content) throws AssemblyException;

  /**
   * Null when no molder is set. The molder "json" parses the bytes as JSON text and "string"
   * wraps them as a string; any other molder throws.
   */
  static ValueAssembler<byte[]> create(Value molder) throws AssemblyException {
    if (molder == null) {
      return null;
    }
    switch (molder.stringValue()) {
      case "json":
        return content -> Json.parse(new String(content, StandardCharsets.UTF_8));
      case "string":
        return content -> Value.fromObject(new String(content, StandardCharsets.UTF_8));
      default:
        throw new AssemblyException("Unknown value molder " + molder);
    }
  }
}
