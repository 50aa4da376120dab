/*
 * Static slot that holds the caller's AppConfig for library code to read.
 */
package config;

/**
 * config is null unless the caller sets one.
 */
public final class DebugFlags {
    public static AppConfig config;
}
