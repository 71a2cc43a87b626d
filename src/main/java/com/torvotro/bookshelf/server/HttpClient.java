package com.torvotro.bookshelf.server;

import android.content.Context;
import android.os.Build;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain JSON-over-HTTP(S) calls to the bookstore API, shared by Server and a few other callers.
 * Built on HttpURLConnection, so HTTPS requests use the default SSLSocketFactory that Server
 * installs (NoSSLv3Factory). Every request sends Accept/Content-type application/json and this
 * app's User-Agent; the token, when given, goes in the X-AUTH-TOKEN header.
 * Error replies (HTTP 4xx/5xx) are read like any other reply, so callers see the server's
 * {@code success}/{@code error} fields.
 */
public class HttpClient {

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * The API base (ends with "/"), from the string resource server_uri, or server_uri_staging
     * when the staging server was chosen on the sign-in screen.
     */
    public static String getServerURI() {
        Context context = BookshelfApp.getAppContext();
        if (!AppSettings.getInstance().isProductionServerSelected()) {
            return context.getString(R.string.server_uri_staging);
        }
        return context.getString(R.string.server_uri);
    }

    public static String userAgentString() {
        return "Bookshelf/" + BookshelfApp.getBookshelfAppVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String SendHttpGET(String url, String token) throws Exception {
        return send("GET", url, null, token);
    }

    /**
     * GET for the discovery channels; the same request as SendHttpGET.
     */
    public static String SendHttpGETForDiscover(String url, String token) throws Exception {
        return send("GET", url, null, token);
    }

    public static JSONObject SendHttpPost(String url, JSONObject body, String token) throws Exception {
        return new JSONObject(send("POST", url, body, token));
    }

    public static JSONObject sendHttpPut(String url, JSONObject body, String token) throws Exception {
        return new JSONObject(send("PUT", url, body, token));
    }

    public static JSONObject sendHttpDelete(String url, String token) throws Exception {
        return new JSONObject(send("DELETE", url, null, token));
    }

    public static JSONObject sendHttpDelete(String url, JSONObject body, String token) throws Exception {
        return new JSONObject(send("DELETE", url, body, token));
    }

    private static String send(String method, String url, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty("User-Agent", userAgentString());
            if (token != null) {
                connection.setRequestProperty("X-AUTH-TOKEN", token);
            }
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new Exception("HTTP " + status + " from " + url);
            }
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
