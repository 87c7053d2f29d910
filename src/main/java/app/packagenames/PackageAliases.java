/*
 * Holds fixed package name strings as mutable public static fields that other code reads by name.
 */
package app.packagenames;

public class PackageAliases {
    public static String googlePackageInstaller = "com.google.android.packageinstaller";
    public static String androidPackageInstaller = "com.android.packageinstaller";
    public static String lockerPackageInstaller = "com.galberia.applocker.Packageinstaller.PKG";
}
