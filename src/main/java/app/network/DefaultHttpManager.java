/*
 * Concrete HttpManager that adds no extra parameters and picks its base URL by mode. Modes 0 and 1
 * return the stored string, and any other mode returns the fixed server endpoint.
 */
package app.network;

import android.content.Context;

import java.util.HashMap;

public final class DefaultHttpManager extends HttpManager {

    public final int mode;
    /**
     * Holds a URL string in modes 0 and 1 but the owning client in mode 2, so it is only cast to
     * String for the string modes.
     */
    public final Object value;

    public DefaultHttpManager(AppServerClient client, Context context) {
        super(context);
        this.mode = 2;
        this.value = client;
    }

    public DefaultHttpManager(Context context, String baseUrl, int mode) {
        super(context);
        this.mode = mode;
        this.value = baseUrl;
    }

    @Override
    public final HashMap getExtraParams() {
        return null;
    }

    @Override
    public final String getBaseUrl() {
        switch (mode) {
            case 0:
                return (String) value;

            case 1:
                return (String) value;

            default:
                return "https://m.portal.example/mobile/server.php";
        }
    }
}
