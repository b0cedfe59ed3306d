package com.tallarex.ssknife.ad.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * GETs the URL and returns the body of a 2xx answer, or "" on any failure.
     */
    public static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.debug("fetch failed " + url + ": " + e);
            return "";
        }
    }

    /**
     * Requests a report URL and waits for its answer.
     */
    public static void requestUrl(String url) {
        fetch(url);
    }

    /**
     * Requests a tracking URL on its own thread, so the caller never waits.
     */
    public static void ping(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url);
            }
        }).start();
    }
}
