/*
 * Runnable that, when run, asks FcmManager, bound to the script bridge's context, to register for
 * FCM.
 */
package app.webbridge;

import com.ha.webkit.HaJavaScript;

import util.FcmManager;

public final class RegisterFcmRunnable implements Runnable {
    public final HaJavaScript script;

    public RegisterFcmRunnable(HaJavaScript script) {
        this.script = script;
    }

    @Override
    public void run() {
        FcmManager.with(this.script.context).registerFCM();
    }
}
