// Stand-in for the agent server's swim.structure.Kind.
package swim.structure;

public @interface Kind {
}
