// Stand-in for the host app's native-module annotation, known only by its minified name; it holds the one member the module sets.
package j6;

public @interface a_2 {
    String name();
}
