package org.evnobex.choirmaster.preview;

/** Fixed release identity of the application. */
public final class AppConfig {
    /** Human-readable version name. */
    public static final String VERSION_NAME = "0.4.20";

    /**
     * Server origin used for update checks and downloads.
     */
    public static final String ORIGIN = "https://choir.example";
}
