package app.config;

/**
 * Build-time switches of the app.
 */
public class AppConfig {
    /** Whether online searches also ask for products the server has not verified yet. */
    public static Boolean notAccepted = true;
}
