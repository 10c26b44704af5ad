// Stand-in for the agent server's swim.codec.Format.
package swim.codec;

public final class Format {

  private Format() {

  }

  public static String debug(Object object) {
    return object instanceof Debug ? ((Debug) object).debug(new Output<String>()).bind() : String.valueOf(object);
  }
}
