/*
 * Builds one multipart/form-data POST by hand. Each entry of params becomes a text part, each path
 * becomes a file part named "file" streamed from disk, and a closing boundary ends the body.
 * Nothing touches the network until doStart runs, since the constructor only stores its arguments.
 * doStart writes the whole body before asking for the response code, and reads the reply only on
 * 200, parsing it as JSON. Any exception along the way is printed and turns into false, and the
 * connection is released in the finally block either way.
 */
package ixvilor.movil.muestreo2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the params and the files to url as one multipart/form-data POST.
 */
public class HttpFileUploader {

    String urlString;
    Map<String, String> params;
    String[] paths;
    /**
     * Made from the clock when the instance is created. The same value goes into the Content-Type
     * header and every part delimiter, and the two must match for the server to split the body
     * into parts.
     */
    String boundary = "----MUESTREO" + System.currentTimeMillis();

    public HttpFileUploader(String url, Map<String, String> params, String[] paths) {
        this.urlString = url;
        this.params = params;
        this.paths = paths;
    }

    /**
     * Returns true only when the server answers 200 with success 1.
     */
    public boolean doStart() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            for (String key : params.keySet()) {
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                // Values are written as UTF-8 bytes, while headers and names go through
                // writeBytes, which keeps only the low byte of each char.
                dos.write(params.get(key).getBytes("UTF-8"));
                dos.writeBytes("\r\n");
            }
            for (String path : paths) {
                File file = new File(path);
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                // try-with-resources closes each file even if reading fails midway. A missing file
                // throws here, and the whole upload then returns false.
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        dos.write(buffer, 0, n);
                    }
                }
                dos.writeBytes("\r\n");
            }
            // The two trailing dashes mark the last boundary, which ends the multipart body.
            dos.writeBytes("--" + boundary + "--\r\n");
            dos.flush();
            dos.close();
            // getResponseCode sends the request and waits for the status. Any status other than
            // 200 gives false without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            // optInt reads a missing or non-numeric success as 0, which gives false. A body that
            // is not a JSON object throws and ends in the catch.
            return new JSONObject(body.toString("UTF-8")).optInt("success") == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                // Runs on success, on false and on exceptions alike, so each call releases its own
                // connection.
                conn.disconnect();
            }
        }
    }
}
