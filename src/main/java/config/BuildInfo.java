package config;

/**
 * The app's version, as the server knows it.
 */
public class BuildInfo {
    public static final String version = "1.0";
}
