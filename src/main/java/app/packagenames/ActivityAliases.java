/*
 * Holds one fixed activity name string as a mutable public static field.
 */
package app.packagenames;

public class ActivityAliases {
    public static String recentsActivityPackage = "com.galberia.applocker.RecentsActivity.PKG";
}
