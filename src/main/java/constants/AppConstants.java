package constants;

public class AppConstants {
    // The app's own package: its own lock screen is never handed to the fingerprint prompt.
    public static final String PACKAGE_NAME = "com.galberia.applocker";
}
