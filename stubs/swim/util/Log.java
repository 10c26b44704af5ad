// Stand-in for the agent server's swim.util.Log: info and error go to standard error.
package swim.util;

public interface Log {

  default void trace(Object message) {
  }

  default void info(Object message) {
    System.err.println(message);
  }

  default void error(Object message) {
    System.err.println("error: " + message);
  }
}
