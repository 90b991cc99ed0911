/*
 * Handles the sample's form submission: one shared progress dialog, and a POST whose host may be
 * swapped for HttpUtil.serverBase. postForm opens the connection and writes the body. The caller
 * then passes that connection to readStream, which reads the reply as UTF-8 and disconnects.
 */
package com.cytalin.liveness.sample.helper;

import android.app.Activity;
import android.app.ProgressDialog;

import com.jalsafen.utils.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Form posting and the waiting dialog of the liveness sample. */
public class HttpHelper {
    /**
     * Static, so only one dialog exists app-wide, and it keeps its Activity reachable until it is
     * dismissed.
     */
    private static ProgressDialog dialog;

    public static void showProgressDialog(Activity activity) {
        // Dismissing first keeps a second show from leaving an older dialog open with no
        // reference.
        dismissProgressDialog();
        dialog = ProgressDialog.show(activity, null, "正在提交…", true, false);
    }

    public static void dismissProgressDialog() {
        if (dialog != null) {
            try {
                // dismiss can throw when the Activity's window is already gone; the reference is
                // cleared either way.
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    /**
     * Posts the fields url-encoded. Like every request of the app, the address goes to the server
     * that HttpUtil.serverBase names when it is set.
     */
    public static HttpURLConnection postForm(Map<String, String> params, String url) throws Exception {
        String base = HttpUtil.serverBase;
        if (base != null) {
            URI u = new URI(url);
            url = base + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            // Keys and values are encoded as UTF-8 with spaces as '+'; a null value becomes an
            // empty field.
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Output and method must be set before getOutputStream, which starts the request.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return conn;
    }

    public static String readStream(HttpURLConnection conn) throws Exception {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        conn.disconnect();
        return bos.toString("UTF-8");
    }
}
