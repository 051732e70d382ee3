/*
 * Builds one form-encoded POST: create reads the base address, path sets the endpoint, each param
 * appends a pair, and execute sends the form and reads the whole reply. execute blocks until the
 * reply or a timeout, so Android code runs it from background work, as RegisterFragment does in
 * doInBackground.
 */
package com.lormebex.sdk.net.api;

import android.content.Context;
import android.util.Log;

import com.lormebex.sdk.device.ResourceHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A POST to the game's server: the params form-encoded, sent to the base address in the
 * "server_url" string resource plus the path.
 */
public class ApiRequest {

    private final String baseUrl;
    private String path = "";
    private final StringBuilder form = new StringBuilder();

    private ApiRequest(Context context) {
        baseUrl = ResourceHelper.getString(context, "server_url");
    }

    public static ApiRequest create(Context context) {
        return new ApiRequest(context);
    }

    public ApiRequest path(String path) {
        this.path = path;
        return this;
    }

    public ApiRequest param(String name, Object value) {
        try {
            // The separator goes only between pairs, so the first pair has no leading &.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Returns the server's answer, or null when the request fails.
     */
    public ApiResponse execute() {
        HttpURLConnection connection = null;
        try {
            // The path is appended as given, so it carries its own leading slash.
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 15 s to connect and 15 s between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here for an HTTP error status, which ends in the null
            // return.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new ApiResponse(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.w("ApiRequest", path + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
