/*
 * Sends one JSON request per call as a UTF-8 POST and reads the whole reply as UTF-8 text. Every
 * failure, whether a non-200 code or an IOException, is logged to ShareClientNew.log and turned
 * into "333", which callers compare against.
 */
package com.alnora.gsjyg.forshare;

import com.alnora.gsjyg.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ShareClientNew {

    /**
     * POSTs strJson to strUrl and returns the reply's body, or "333" when the request fails.
     */
    public static String CallHttpPost(String strUrl, String strJson) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(strUrl).openConnection();
            // Waits up to 10 s to connect and up to 20 s on each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(strJson.getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyApp.saveLog("CallHttpPost " + strUrl + " code=" + conn.getResponseCode(), "ShareClientNew.log");
                return "333";
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            MyApp.saveLog("CallHttpPost " + strUrl + " " + e, "ShareClientNew.log");
            return "333";
        } finally {
            if (conn != null) {
                // Runs on every path, including the early "333" returns.
                conn.disconnect();
            }
        }
    }
}
