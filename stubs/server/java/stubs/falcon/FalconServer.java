/*
 * Stand-in for the web-view plug-in's update and statistics servers (remote services that cannot be
 * had), on 127.0.0.1 at a free port: the update check (POST /chipmunk-update-service) offers the
 * package this server holds when the asking version is older, with its size and SHA-256 checksum;
 * the package downloads from /runtime.apk (with Range); install statistics (POST /falcon_webview,
 * gzip JSON) are kept. Point the app at it with the system property "falcon.server" = url().
 */
package stubs.falcon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class FalconServer implements AutoCloseable {
    private final HttpServer http;
    private volatile byte[] pkg = new byte[0];
    private volatile int versionCode;
    private volatile String announcedChecksum;
    private final List<JSONObject> stats = new CopyOnWriteArrayList<>();
    private final List<JSONObject> checks = new CopyOnWriteArrayList<>();

    public FalconServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/chipmunk-update-service", this::check);
        http.createContext("/runtime.apk", this::download);
        http.createContext("/falcon_webview", this::stat);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The package offered as version versionCode; its announced checksum is the real one unless given. */
    public void offer(byte[] pkg, int versionCode, String announcedChecksum) throws Exception {
        this.pkg = pkg;
        this.versionCode = versionCode;
        this.announcedChecksum = announcedChecksum != null ? announcedChecksum : sha256(pkg);
    }

    /** The install statistics received, as JSON. */
    public List<JSONObject> stats() {
        return stats;
    }

    /** The update checks received, as JSON. */
    public List<JSONObject> checks() {
        return checks;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void check(HttpExchange ex) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(read(ex.getRequestBody()), "UTF-8"));
            checks.add(request);
            int asking = request.getJSONObject("pkg_info").optInt("versionCode");
            JSONObject reply;
            if (pkg.length == 0 || asking >= versionCode) {
                reply = new JSONObject().put("code", 1).put("msg", "no update");
            } else {
                reply = new JSONObject().put("code", 0).put("type", "normal").put("pkgInfo", new JSONObject()
                        .put("packageName", "com.iqiyi.falcon.webview").put("versionCode", versionCode)
                        .put("versionName", versionCode + ".0").put("installerURL", url() + "/runtime.apk")
                        .put("fileSize", pkg.length).put("checksum", announcedChecksum).put("releaseNote", "")
                        .put("signatures", new JSONArray()));
            }
            send(ex, 200, reply.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            send(ex, 400, new byte[0]);
        }
    }

    private void download(HttpExchange ex) throws IOException {
        byte[] body = pkg;
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of the Range header is read. An end such as "bytes=0-99" is ignored,
            // and the rest of the package from that byte is sent. A server that follows HTTP range
            // requests would send only bytes 0 to 99.
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : Integer.parseInt(start);
        }
        if (from >= body.length && body.length > 0) {
            send(ex, 416, new byte[0]);
            return;
        }
        byte[] part = new byte[body.length - from];
        System.arraycopy(body, from, part, 0, part.length);
        if (from > 0) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        send(ex, from > 0 ? 206 : 200, part);
    }

    private void stat(HttpExchange ex) throws IOException {
        try {
            byte[] raw = read(ex.getRequestBody());
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            byte[] json = "gzip".equals(enc) ? read(new GZIPInputStream(new java.io.ByteArrayInputStream(raw))) : raw;
            stats.add(new JSONObject(new String(json, "UTF-8")));
            send(ex, 200, new byte[0]);
        } catch (Exception e) {
            send(ex, 400, new byte[0]);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
