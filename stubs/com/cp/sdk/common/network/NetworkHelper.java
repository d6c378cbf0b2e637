// Stand-in for the cp network SDK (com.cp.sdk.common.network): HTTP POST over HttpURLConnection, run on the calling
// thread (callers post from JavaThreadPool). A 2xx reply goes to HttpResponse's success callbacks (text and bytes),
// anything else to fail(HTTP status, body), and an I/O error to fail(0, message).
package com.cp.sdk.common.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NetworkHelper {

    public static class NetworkTimeOut {
        public int connectionTimeout = 15000;
        public int readTimout = 15000;
    }

    public void jsonPost(String url, byte[] body, ArrayList<KVPair<String>> headers, NetworkTimeOut timeOut, HttpResponse response) {
        rawPost(url, headers, body, response, timeOut);
    }

    public void rawPost(String url, ArrayList<KVPair<String>> headers, byte[] body, HttpResponse response, NetworkTimeOut timeOut) {
        HttpURLConnection conn = null;
        int code;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeOut.connectionTimeout);
            conn.setReadTimeout(timeOut.readTimout);
            for (KVPair<String> header : headers) {
                conn.setRequestProperty(header.key, header.value);
            }
            byte[] data = body == null ? new byte[0] : body;
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) reply.write(buf, 0, n);
                in.close();
            }
        } catch (Exception e) {
            response.fail(0, e.toString());
            return;
        } finally {
            if (conn != null) conn.disconnect();
        }
        if (code >= 200 && code < 300) {
            response.success(reply.toByteArray());
        } else {
            response.fail(code, new String(reply.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
