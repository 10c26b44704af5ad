// Stand-in for the agent server's swim.codec.Debug.
package swim.codec;

public interface Debug {

  <T> Output<T> debug(Output<T> output);
}
