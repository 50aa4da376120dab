/*
 * Runnable that, when run, asks FcmManager, bound to the script bridge's context, to unregister
 * from FCM.
 */
package app.webbridge;

import com.ha.webkit.HaJavaScript;

import util.FcmManager;

public final class UnregisterFcmRunnable implements Runnable {
    public final HaJavaScript script;

    public UnregisterFcmRunnable(HaJavaScript script) {
        this.script = script;
    }

    @Override
    public void run() {
        FcmManager.with(this.script.context).unregister();
    }
}
