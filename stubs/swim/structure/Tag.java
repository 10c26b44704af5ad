// Stand-in for the agent server's swim.structure.Tag.
package swim.structure;

public @interface Tag {

  String value();
}
