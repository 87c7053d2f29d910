/*
 * Holds one view id, set in a static block, so callers read it at runtime.
 */
package app.resources2;

public final class ResourceIds {
    // generated view id
    public static final int resourceId;

    static {
        resourceId = 2131362414;
    }
}
