/*
 * Wraps three platform calls as static helpers: building a video performance point from width,
 * height and frame rate, setting the allowed capture policy on an audio attributes builder, and
 * switching on TLS session tickets for a socket.
 */
package app.compat;

import android.media.AudioAttributes;
import android.media.MediaCodecInfo;
import android.net.ssl.SSLSockets;

import javax.net.ssl.SSLSocket;

public abstract class ApiCompat {

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(
            int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void setCapturePolicy(AudioAttributes.Builder builder, int capturePolicy) {
        builder.setAllowedCapturePolicy(capturePolicy);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // The flag is fixed to true, so this helper can only enable tickets, never disable them.
        SSLSockets.setUseSessionTickets(socket, true);
    }
}
