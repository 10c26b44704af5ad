/*
 * A checked failure to turn content into a value, such as an unknown molder.
 */
package nstream.adapter.common.ingress;

public class AssemblyException extends Exception {

  public AssemblyException(String message) {
    super(message);
  }
}
