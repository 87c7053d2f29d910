/*
 * Holds one static method that does nothing when called.
 */
package app.util;

public final class Placeholders {

  public static void noOp() {}
}
