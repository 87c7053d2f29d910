/*
 * Empty final class with no fields, methods or constructors declared.
 */
package app.fragments;

public final class Marker {
}
