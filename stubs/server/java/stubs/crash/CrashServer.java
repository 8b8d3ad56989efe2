/*
 * Stand-in for the crash collection server (a remote service, not served by any registry): the multipart POST that
 * com.iqiyi.openqiju.manager.CrashReportUploader sends to /crash/reporter/post (text fields plus the crash file under
 * upload_file_android_java or upload_file_android_native). Each report is kept as its fields, the file's content under
 * its field name. On 127.0.0.1 at a free port; point the app at it with the system property "qiju.crash.url" = url().
 */
package stubs.crash;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashServer implements AutoCloseable {

    private final HttpServer http;
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    public CrashServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/crash/reporter/post", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int status = 400;
            if ("POST".equals(ex.getRequestMethod()) && type != null && type.contains("boundary=")) {
                String boundary = "--" + type.replaceAll(".*boundary=\"?([^;\"]*)\"?.*", "$1");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                Map<String, String> fields = new HashMap<>();
                for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                    int end = part.indexOf("\r\n\r\n");
                    int name = part.indexOf("name=\"");
                    if (end > 0 && name > 0 && name < end) {
                        String value = part.substring(end + 4, part.lastIndexOf("\r\n"));
                        fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                                new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    }
                }
                reports.add(fields);
                status = 200;
            }
            byte[] answer = (status == 200 ? "{\"code\":\"A00000\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/crash/reporter/post";
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
