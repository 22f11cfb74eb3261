package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the platform's server. Its address is the system property lcp.server, which defaults
 * to the platform's own host.
 */
public class ConnectionHelper {
    private static final String DEFAULT_SERVER_URL = "https://www.ebookarchive.example/";

    /**
     * Why the last call failed; "" until a call fails.
     */
    public String lastError = "";

    /**
     * The server's address, ending in "/".
     */
    public static String getServerUrl() {
        return System.getProperty("lcp.server", DEFAULT_SERVER_URL);
    }

    /**
     * Sends the params, URL-encoded, to webaccess/url on the server, by POST or by GET, and
     * returns the response body; null on failure, with lastError saying why.
     */
    public String connectToServer(String url, HashMap<String, String> params, boolean post) {
        lastError = "";
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        String address = getServerUrl() + "webaccess/" + url;
        if (!post && query.length() > 0) {
            address += "?" + query;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                lastError = "Server error: " + code + " " + connection.getResponseMessage();
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            lastError = "Failed to connect to the server: " + e.getLocalizedMessage();
            return null;
        }
    }
}
