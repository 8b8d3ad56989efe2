/*
 * Stand-in for the cloud upload service (a remote service, not served by any registry): the raw-body POST that
 * com.iqiyi.upload.util.UploadHelper sends to /common_upload, answered as ResponseParser reads it
 * ({"code":"A00000","data":{"share_url":..,"file_id":..}}); the stored file is then served at its share URL.
 * On 127.0.0.1 at a free port; point the app at it with the system property "qiju.upload.host" = host().
 */
package stubs.upload;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UploadServer implements AutoCloseable {

    private final HttpServer http;
    private final AtomicLong ids = new AtomicLong(1);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String refuseCode;

    public UploadServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/common_upload", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String answer;
            String code = refuseCode;
            if (code != null) {
                answer = "{\"code\":\"" + code + "\",\"data\":\"\"}";
            } else {
                String query = ex.getRequestURI().getRawQuery();
                String type = query != null && query.contains("file_type=") ? query.replaceAll(".*file_type=([^&]*).*", "$1") : "bin";
                String id = ids.getAndIncrement() + "." + type;
                files.put(id, body);
                answer = "{\"code\":\"A00000\",\"data\":{\"share_url\":\"" + url() + "/files/" + id + "\",\"file_id\":\"" + id + "\"}}";
            }
            send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/files/", ex -> {
            byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
            send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
        });
        http.start();
    }

    public String host() {
        return http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public String url() {
        return "http://" + host();
    }

    /** The bytes stored under a share URL this server gave out, or null. */
    public byte[] file(String shareUrl) {
        return files.get(shareUrl.substring(shareUrl.lastIndexOf('/') + 1));
    }

    /** Answers the next uploads with this error code (null: store them again). */
    public void refuseWith(String code) {
        refuseCode = code;
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
