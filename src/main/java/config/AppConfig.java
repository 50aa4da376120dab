/*
 * Interface the library's user implements to supply the HttpManager for a given context.
 */
package config;

import android.content.Context;

import app.network.HttpManager;

/**
 * Handed in by the library's caller through DebugFlags.config; it chooses the HttpManager of
 * AppServerClient.
 */
public interface AppConfig {
    HttpManager getDefaultHttpManager(Context context);
}
