/*
 * Builds calls to the app's server and to one public IP lookup service, each as a parameter map
 * handed to an HttpManager. The manager comes from the debug config when that supplies one,
 * otherwise it is a DefaultHttpManager bound to this client. Responses come back as raw strings or
 * are parsed into Bundles.
 */
package app.network;

import android.content.Context;
import android.os.Bundle;

import util.BundleParser;

import java.util.HashMap;

import config.AppConfig;
import config.DebugFlags;

import model.ServerResult;

public final class AppServerClient {

    public final Context context;
    public HttpManager client;

    public AppServerClient(Context context) {
        this.context = context;

        AppConfig config = DebugFlags.config;
        if (config != null) {
            this.client = config.getDefaultHttpManager(context);
        }

        // This check also covers a non-null config whose getDefaultHttpManager returns null, so
        // client is never left null after construction.
        if (this.client == null) {
            this.client = new DefaultHttpManager(this, context);
        }
    }

    public String getCloseDialogConfig() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", "close_dialog_config");
        return this.client.execute(map, false, "https://m.portal.example/mobile/server.php");
    }

    public Bundle checkUpdate() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", "check_update");
        // The raw response string is parsed into a Bundle; an empty string from a failed request
        // goes to the parser unchanged.
        return BundleParser.valueOf(this.client.execute(map, false, "https://m.portal.example/mobile/server.php"));
    }

    public Bundle getIpLocation() {
        // This public service gets a plain GET: request would add the device fields to its query.
        return BundleParser.valueOf(this.client.postHttps("https://ipinfo.io/json/", 15000, 60000,
                HttpManager.METHOD_GET, ""));
    }

    @Deprecated
    public ServerResult likeFacebook(String url, String userAgent) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mode", "facebook_like");
        if (url != null) {
            params.put("url", url);
        }
        params.put("user_agent", userAgent);
        // Unlike the other calls this one posts, and the parsed Bundle is further wrapped in a
        // ServerResult built with this client's context.
        return ServerResult.valueOf(context,
                BundleParser.valueOf(client.execute(params, true, "https://m.portal.example/mobile/server.php")));
    }

    public String getCalendarData(String userId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("get", "CALENDAR");
        map.put("userid", userId);
        // A null url makes request fall back to the manager's base URL, which for the default
        // manager built here is the fixed server endpoint.
        return this.client.execute(map, false, null);
    }
}
