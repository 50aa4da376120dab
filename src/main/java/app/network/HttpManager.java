/*
 * Sends form-encoded HTTP or HTTPS requests. A parameter map is topped up with extra and device
 * fields, encoded into a query string, then appended to the URL for GET or written as the body for
 * other methods. Subclasses supply the base URL and extra parameters, while the static send
 * helpers wrap a DefaultHttpManager around a caller's URL. Errors are caught and printed, so
 * callers get an empty or null string rather than an exception.
 */
package app.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import util.DebugLog;
import util.StringUtil;
import util.AppHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class HttpManager {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    public final Context context;

    public HttpManager(Context context) {
        this.context = context;
    }

    /**
     * Used by request when it is given an empty url, and logged by buildQuery on every call.
     */
    public abstract String getBaseUrl();

    /**
     * May return null, in which case request adds nothing; entries whose key or value is null are
     * skipped.
     */
    public abstract HashMap getExtraParams();

    /**
     * Splits on '&' and the first '='. Pairs with no value are dropped, so "a=1=2&b" gives only
     * a=1=2. Keys and values are decoded here, as buildQuery encodes them again.
     */
    public static String send(Context context, String query, boolean post, String url) {
        // Mode 0 makes getBaseUrl return url, so the null url passed to request below resolves to
        // it.
        HttpManager manager = new DefaultHttpManager(context, url, 0);
        String method = post ? METHOD_POST : METHOD_GET;

        if (TextUtils.isEmpty(query)) {
            // With no query, the request carries only the device and app fields that request adds.
            return manager.request(new HashMap<>(), method, null);
        }

        HashMap<String, Object> map = new HashMap<>();
        for (String s : query.split("&")) {
            String[] pair = s.split("=", 2);
            if (pair.length >= 2) {
                map.put(Uri.decode(pair[0]), Uri.decode(pair[1]));
            }
        }

        return manager.request(map, method, null);
    }

    public static String send(Context context, HashMap<String, Object> params, boolean post,
            String url) {
        // Mode 1 returns the given url from getBaseUrl just as mode 0 does, and execute passes a
        // null url so that base URL is used.
        return new DefaultHttpManager(context, url, 1).execute(params, post, null);
    }

    /**
     * Joins entries in HashMap iteration order, so parameter order is not fixed. An ArrayList
     * value expands into repeated pairs: key tags with [a, b] gives tags[]=a&tags[]=b. Any other
     * value is sent through its toString.
     */
    public final String buildQuery(HashMap<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String prefix;
            if (first) {
                prefix = "";
                first = false;
            } else {
                prefix = "&";
            }

            try {
                if (entry.getValue() instanceof ArrayList) {
                    ArrayList<String> parts = new ArrayList<>();
                    for (String e : (ArrayList<String>) entry.getValue()) {
                        String part = URLEncoder.encode(entry.getKey(), "UTF-8") + "[]=" + URLEncoder
                                .encode(e, "UTF-8");
                        parts.add(part);
                    }

                    sb.append(prefix + StringUtil.join("&", parts.toArray(new String[0])));
                } else {
                    sb.append(prefix + URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                            + URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Logs getBaseUrl rather than any url that request was given, followed by the full query
        // with the device fields included.
        DebugLog.d(getBaseUrl());
        DebugLog.d(sb.toString());
        return sb.toString();
    }

    /**
     * Fills in missing parameters without overwriting the caller's values: extra parameters first,
     * then device and app fields, each added only when its key is absent or mapped to null. A
     * non-null map passed in is changed in place, so callers see these fields afterwards.
     */
    public final String request(HashMap<String, Object> map, String method, String url) {
        String requestUrl = url;
        if (TextUtils.isEmpty(url)) {
            // An empty or null url falls back to the subclass's base URL.
            requestUrl = getBaseUrl();
        }

        if (map == null) {
            map = new HashMap<>();
        }

        HashMap<String, Object> extraParams = getExtraParams();
        if (extraParams != null) {
            for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    // Extra parameters never override ones the caller set.
                    if (map.get(entry.getKey()) == null) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        // Device Info
        if (map.get("device_name") == null) {
            map.put("device_name", AppHelper.getDeviceName());
        }

        if (map.get("android_version") == null) {
            map.put("android_version", "" + Build.VERSION.SDK_INT);
        }

        // Fields that need a Context are skipped entirely when context is null, which leaves only
        // device_name and android_version added.
        if (this.context != null) {
            if (map.get("app") == null) {
                map.put("app", context.getPackageName());
            }

            // Device ID
            if (map.get("device_id") == null) {
                map.put("device_id", AppHelper.getUniqueId(context));
            }

            // App version
            if (map.get("app_version") == null) {
                map.put("app_version", AppHelper.getAppVersion(context) + "");
            }

            // App version name
            if (map.get("app_version_name") == null) {
                map.put("app_version_name", AppHelper.getAppVersionName(context));
            }

            // IMEI
            if (map.get("imei") == null && AppHelper.getIMEI(context) != null) {
                // getIMEI is called once for the null test and again for the value, and the value
                // is passed through AppHelper.encrypt before it is sent.
                map.put("imei", AppHelper.encrypt(AppHelper.getIMEI(context)));
            }

            // Mac address
            if (map.get("mac_address") == null && AppHelper.getMACAddress(context) != null) {
                map.put("mac_address", AppHelper.encrypt(AppHelper.getMACAddress(context)));
            }

            // Class
            if (map.get("class") == null) {
                // Records the simple class name of whichever Context built this manager, so the
                // value differs between, say, an Activity and the application context.
                map.put("class", context.getClass().getSimpleName());
            }

            // App store
            if (map.get("store") == null) {
                map.put("store", AppHelper.getAppStore(context));
            }

            // AD ID
            String adId = AppHelper.getGoogleAdId(context);
            if (!TextUtils.isEmpty(adId) && map.get("adid") == null) {
                map.put("adid", AppHelper.encrypt(adId));
            }
        }

        if (TextUtils.isEmpty(method)) {
            // An empty or null method is treated as GET.
            method = METHOD_GET;
        }

        try {
            String result = "";
            String query = buildQuery(map);
            URL target;
            // For GET the query travels in the URL, and requestUrl is replaced so the transport
            // opens the full address. Other methods keep the bare URL and send the query as the
            // body.
            if (method.equals(METHOD_GET)) {
                String u = requestUrl + '?' + query;
                target = new URL(u);
                requestUrl = u;
            } else {
                target = new URL(requestUrl);
            }

            // This sets a process-wide system property on each request, not a setting on this one
            // connection.
            System.setProperty("https.protocols", "TLSv1.2");

            if (target.getProtocol().toLowerCase().equals("https")) {
                result = postHttps(requestUrl, 15000, 60000, method, query);
            } else {
                result = postHttp(requestUrl, 15000, 60000, method, query);
            }

            // Can be null when the transport method caught an IOException.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building the URL or calling the transport threw, for example on a
        // malformed base URL.
        return "";
    }

    public final String execute(HashMap<String, Object> map, boolean post, String url) {
        // Maps the boolean to POST or GET and leaves everything else to request.
        return request(map, post ? METHOD_POST : METHOD_GET, url);
    }

    // Via HTTP Protocol
    public String postHttp(String url, int connectionTimeout, int readTimeout,
            String requestMethod, String query) {

        // Returns the body only for status 200. Any other status gives an empty string, and a
        // malformed URL or IOException gives null.
        URL urlObj;
        String response = "";
        StringBuilder responseSb = new StringBuilder();

        try {
            urlObj = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Sends a fixed desktop browser user agent instead of the platform default.
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like "
                            + "Gecko) Chrome/70.0.3538.77 Safari/537.36");
            conn.setRequestMethod(requestMethod);
            conn.setDoInput(true);

            // Only non-GET methods write the query, as a UTF-8 body; a GET relies on the query
            // already being part of url.
            if (!requestMethod.equals(METHOD_GET)) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }

            response = "";

            if (conn.getResponseCode() == 200) {
                BufferedReader brd = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String line;

                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line. The reader uses the platform default charset.
                while ((line = brd.readLine()) != null) {
                    responseSb.append(line);
                }
                brd.close();
                response = responseSb.toString();
            }

            conn.disconnect();
            return response;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    // Via HTTPS Protocol
    public String postHttps(String url, int connectionTimeout, int readTimeout,
            String requestMethod, String query) {

        URL urlObj;
        String response = "";
        StringBuilder responseSb = new StringBuilder();

        try {
            urlObj = new URL(url);
            HttpsURLConnection
                    conn = (HttpsURLConnection) urlObj.openConnection();

            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like "
                            + "Gecko) Chrome/70.0.3538.77 Safari/537.36");
            conn.setRequestMethod(requestMethod);
            conn.setDoInput(true);

            // As in postHttp, the body is written only for methods other than GET.
            if (!requestMethod.equals(METHOD_GET)) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }

            response = "";

            // A non-200 status leaves response as an empty string, and the error stream is not
            // read.
            if (conn.getResponseCode() == 200) {
                BufferedReader brd = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String line;

                while ((line = brd.readLine()) != null) {
                    responseSb.append(line);
                }
                brd.close();
                response = responseSb.toString();
            }

            conn.disconnect();
            return response;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
