/*
 * Runnable that hands the captured appId to AppHelper.runApp together with the script bridge's
 * context when it runs.
 */
package app.webbridge;

import com.ha.webkit.HaJavaScript;

import util.AppHelper;

public final class RunAppRunnable implements Runnable {
    public final HaJavaScript script;
    public final String appId;

    public RunAppRunnable(HaJavaScript script, String appId) {
        this.script = script;
        this.appId = appId;
    }

    @Override
    public void run() {
        AppHelper.runApp(this.script.context, this.appId);
    }
}
