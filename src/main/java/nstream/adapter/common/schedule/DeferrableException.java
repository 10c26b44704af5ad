/*
 * A checked failure that IngestorMetricsAgent logs and then rethrows unchecked.
 */
package nstream.adapter.common.schedule;

public class DeferrableException extends Exception {

  public DeferrableException(String message, Throwable cause) {
    super(message, cause);
  }
}
