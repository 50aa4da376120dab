/*
 * Robolectric tests for AppServerClient and HttpManager against PortalServer, which is launched
 * once before any test runs. DebugFlags.config is a static hook. When a test sets it, it supplies
 * the HttpManager every new AppServerClient uses, and a null result falls back to
 * DefaultHttpManager. The hook is reset after each test so a replaced manager never reaches the
 * next one. The installed versionCode is rewritten through the package manager shadow to steer the
 * server's update answer. The last test exercises ApiCompat and TrustAllHostnameVerifier over a
 * real TLS socket.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;

import app.compat.ApiCompat;
import app.compat.TrustAllHostnameVerifier;

import config.DebugFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import model.ServerResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AppServerClientTest {
    /**
     * Endpoint given to HttpManager.send directly, and as the base URL of the manager built in the
     * ip lookup test.
     */
    static final String SERVER = "https://m.portal.example/mobile/server.php";

    final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the first test, and every test relies on the server already answering.
        PortalServer.launch();
    }

    @After
    public void clearConfig() {
        // The field is static, so without this reset a test's manager factory would stay installed
        // for the tests that run after it in the same JVM.
        DebugFlags.config = null;
    }

    void setVersionCode(int versionCode) {
        // The update answer echoes this value as app_version, so rewriting the mutable package
        // info changes what the next AppServerClient reports.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = versionCode;
    }

    @Test
    public void closeDialogConfigComesFromTheServer() throws Exception {
        JSONObject config = new JSONObject(new AppServerClient(context).getCloseDialogConfig());
        assertTrue(config.getBoolean("show"));
        assertEquals("앱을 종료하시겠습니까?", config.getString("message"));
    }

    @Test
    public void checkUpdateComparesTheAppVersion() {
        setVersionCode(1);
        Bundle old = new AppServerClient(context).checkUpdate();
        assertEquals(1, old.getInt("app_version"));
        assertTrue(old.getBoolean("update"));

        // Version 1 is below the server's latest version, so update was true. Version 3 equals
        // latest_version, so update turns false.
        setVersionCode(3);
        Bundle current = new AppServerClient(context).checkUpdate();
        assertEquals(3, current.getInt("latest_version"));
        assertFalse(current.getBoolean("update"));
    }

    @Test
    public void ipLocationIsTheCallersAddressAndGetsNoDeviceFields() {
        // A one-element array lets the anonymous manager store the request from inside its
        // override.
        String[] sent = new String[1];
        // The replacement manager points at SERVER and adds no extra parameters. It records the
        // url and query, then passes the call on to the real postHttps.
        DebugFlags.config = c -> new HttpManager(c) {
            public String getBaseUrl() { return SERVER; }
            public HashMap getExtraParams() { return null; }
            @Override
            public String postHttps(String url, int connectionTimeout, int readTimeout, String requestMethod, String query) {
                sent[0] = url + " " + query;
                return super.postHttps(url, connectionTimeout, readTimeout, requestMethod, query);
            }
        };
        assertEquals("127.0.0.1", new AppServerClient(context).getIpLocation().getString("ip"));
        // The query doubles as the failure message, so a failing run shows what was sent. The ip
        // lookup must not carry the device_id field.
        assertFalse(sent[0], sent[0].contains("device_id"));
    }

    @Test
    public void likeFacebookNeedsAUrl() {
        ServerResult liked = new AppServerClient(context).likeFacebook("https://m.portal.example/post/1", "agent");
        assertTrue(liked.success);
        // A null url gives success false with the message url is missing, rather than an
        // exception.
        ServerResult missing = new AppServerClient(context).likeFacebook(null, "agent");
        assertFalse(missing.success);
        assertEquals("url is missing", missing.message);
    }

    @Test
    public void calendarGoesToTheManagersBaseUrl() throws Exception {
        JSONArray entries = new JSONArray(new AppServerClient(context).getCalendarData("user1"));
        assertEquals(2, entries.length());
        assertEquals("2026-12-24", entries.getJSONObject(0).getString("date"));
        // An unknown user yields the literal text [] rather than null or an empty string.
        assertEquals("[]", new AppServerClient(context).getCalendarData("nobody"));
    }

    @Test
    public void callersConfigChoosesTheManager() throws Exception {
        HttpManager manager = new DefaultHttpManager(context, "https://ipinfo.io/json/", 0);
        DebugFlags.config = c -> manager;
        AppServerClient client = new AppServerClient(context);
        // The factory's manager is used as the same instance, not wrapped or rebuilt.
        assertSame(manager, client.client);
        // The calendar request goes to this manager's own base URL, so the answer is an ip lookup
        // object instead of the calendar array. The destination follows the manager, not the
        // request.
        assertEquals("127.0.0.1", new JSONObject(client.getCalendarData("user1")).getString("ip"));

        // A factory that returns null falls back to DefaultHttpManager instead of leaving client
        // null.
        DebugFlags.config = c -> null;
        assertTrue(new AppServerClient(context).client instanceof DefaultHttpManager);
    }

    @Test
    public void sendInBothForms() throws Exception {
        setVersionCode(1);
        // send takes either a ready-made query string or a parameter map. Both forms are checked,
        // one with false as the flag and one with true.
        Bundle update = util.BundleParser.valueOf(HttpManager.send(context, "mode=check_update", false, SERVER));
        assertTrue(update.getBoolean("update"));

        HashMap<String, Object> params = new HashMap<>();
        params.put("mode", "facebook_like");
        params.put("url", "https://m.portal.example/post/2");
        assertEquals("success", new JSONObject(HttpManager.send(context, params, true, SERVER)).getString("result"));
    }

    @Test
    public void requestKeepsTheCallersFieldsAndListsRepeatTheKey() throws Exception {
        setVersionCode(1);
        HashMap<String, Object> params = new HashMap<>();
        params.put("mode", "check_update");
        params.put("app_version", "3");
        params.put("device_name", "mine");
        // The caller's app_version of 3 wins over the installed versionCode 1, so the server
        // answers with 3.
        Bundle answer = util.BundleParser.valueOf(HttpManager.send(context, params, false, SERVER));
        assertEquals(3, answer.getInt("app_version"));
        // The caller's map is left as it was: device_name keeps the caller's value after send.
        assertEquals("mine", params.get("device_name"));

        HashMap<String, Object> list = new HashMap<>();
        list.put("ids", new ArrayList<>(Arrays.asList("a b", "c")));
        // A list value repeats key[] for each element and form-encodes every item, so a space
        // becomes +. For example, ids [a b, c] gives ids[]=a+b&ids[]=c.
        assertEquals("ids[]=a+b&ids[]=c", new DefaultHttpManager(context, SERVER, 0).buildQuery(list));
    }

    @Test
    public void nonOkAnswerIsEmptyAndFailedConnectionIsNull() {
        // A request the server rejects gives an empty string, but a connection that cannot be made
        // (port 1) gives null. Callers must tell the two apart.
        assertEquals("", HttpManager.send(context, "mode=unknown", false, SERVER));
        assertNull(HttpManager.send(context, "mode=check_update", false, "https://m.portal.example:1/mobile/server.php"));
        // Empty text parses to null, so feeding a rejected reply into BundleParser yields a null
        // Bundle.
        assertNull(util.BundleParser.valueOf(""));
    }

    @Test
    public void compatibilityHelpers() throws Exception {
        // Only checks that a PerformancePoint is created for 1920 by 1080 at 30 frames.
        assertNotNull(ApiCompat.createPerformancePoint(1920, 1080, 30));
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        ApiCompat.setCapturePolicy(builder, AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        // The capture policy set through ApiCompat must survive into the built AudioAttributes.
        assertEquals(AudioAttributes.ALLOW_CAPTURE_BY_NONE, builder.build().getAllowedCapturePolicy());

        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("m.portal.example", 443);
        // The handshake completes first so that getSession below returns the live peer session.
        socket.startHandshake();
        // A socket from the platform's default factory is rejected by enableSessionTickets with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ApiCompat.enableSessionTickets(socket));
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        // Installs a process-wide default verifier that accepts only the session's peer host. The
        // two asserts then show TrustAllHostnameVerifier answering as that default does: it
        // accepts the handshake host and refuses another.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals(session.getPeerHost()));
        try {
            assertTrue(TrustAllHostnameVerifier.INSTANCE.verify(null, "m.portal.example", socket.getSession()));
            assertFalse(TrustAllHostnameVerifier.INSTANCE.verify(null, "ipinfo.io", socket.getSession()));
        } finally {
            // The default verifier is static state, so it is restored, and the socket closed, even
            // when an assert fails.
            HttpsURLConnection.setDefaultHostnameVerifier(platform);
            socket.close();
        }
    }
}
