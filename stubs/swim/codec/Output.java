// Stand-in for the agent server's swim.codec.Output: collects the text written to it.
package swim.codec;

public class Output<T> {

  private final StringBuilder text = new StringBuilder();

  public Output<T> write(int codePoint) {
    text.appendCodePoint(codePoint);
    return this;
  }

  public Output<T> write(String string) {
    text.append(string);
    return this;
  }

  public Output<T> debug(Object object) {
    return write(object instanceof String ? "\"" + object + "\"" : String.valueOf(object));
  }

  @SuppressWarnings("unchecked")
  public T bind() {
    return (T) text.toString();
  }
}
