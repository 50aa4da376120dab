/*
 * Reduces a parsed server response Bundle to a success flag and a message.
 */
package model;

import android.content.Context;
import android.os.Bundle;

/**
 * The server's answer to a request: whether it succeeded, and its message. No answer is a failure.
 */
public final class ServerResult {
    public final boolean success;
    public final String message;

    public ServerResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static ServerResult valueOf(Context context, Bundle bundle) {
        if (bundle == null) {
            return new ServerResult(false, "서버에서 응답이 없습니다.");
        }
        // Only a result of exactly "success" counts; "Success", "ok" or a missing key all give
        // false, and message may be null.
        return new ServerResult("success".equals(bundle.getString("result")), bundle.getString("message"));
    }
}
