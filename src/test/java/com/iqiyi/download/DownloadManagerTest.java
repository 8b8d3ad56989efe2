/*
 * Tests the download manager against an HTTP server on a loopback socket that serves a fixed
 * random body and records the start of each Range request. setUp clears the static instance of the
 * manager, store and network monitor by reflection, fakes a Wi-Fi network, starts the server
 * thread and registers a listener: onDownloadSuccess pushes the task state into states,
 * onDownloadFailed pushes the result code into results. The resume test steers the server through
 * breakFirst and the networkLost latch, and switches the faked network to pause and then resume
 * the task.
 */
package com.iqiyi.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 200 KiB is 204800 bytes, so half of it is 102400 bytes.
     */
    private final byte[] body = new byte[200 * 1024];
    /**
     * Written by the server thread and read by the test thread, hence a concurrent list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * ArrayBlockingQueue.add throws IllegalStateException once 10 codes (20 states below) are
     * queued and not taken.
     */
    private final BlockingQueue<Integer> results = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<Integer> states = new ArrayBlockingQueue<>(20);
    /**
     * Counted down by the test after the pause is seen; the server keeps the half-sent connection
     * open until then, or 20 s at most.
     */
    private final CountDownLatch networkLost = new CountDownLatch(1);
    private volatile boolean breakFirst;
    private ServerSocket server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Each class must keep a static field named instance, or setUp fails with
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[] {DownloadManager.class, DownloadStore.class, NetworkMonitor.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // A fixed seed gives the same body, and so the same digest, on every run.
        new Random(7).nextBytes(body);
        context = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Port 0 takes any free port; download() builds its URL from the one chosen.
        server = new ServerSocket(0);
        Thread t = new Thread(this::serve);
        // A daemon thread; tearDown closes the socket, accept throws, and the empty catch ends the
        // loop.
        t.setDaemon(true);
        t.start();
        DownloadManager.getInstance(context).addListener(new DownloadListener2() {
            @Override public void onDownloadSuccess(DownloadTask task) { states.add(task.getState()); }
            @Override public void onDownloadFailed(DownloadTask task, int code, String extra) { results.add(code); }
            @Override public void onDownloadProgress(DownloadTask task, long progress, long total) { }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Serves the body with Range support; the first request breaks off after half of it, once the network is lost. */
    private void serve() {
        try {
            while (true) {
                Socket s = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                int from = 0;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("range: bytes=")) {
                        // The prefix is 13 characters, so "Range: bytes=102400-" gives from =
                        // 102400; with no Range header from stays 0.
                        from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                    }
                }
                ranges.add("bytes=" + from + "-");
                OutputStream out = s.getOutputStream();
                // Always a 206 with the remaining length, e.g. 204800 - 102400 = 102400 bytes for
                // the resumed request.
                out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (body.length - from)
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (breakFirst && ranges.size() == 1) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    networkLost.await(20, TimeUnit.SECONDS);
                    // A zero linger makes close() reset the connection instead of ending it
                    // normally, so the client sees a broken read.
                    s.setSoLinger(true, 0);
                } else {
                    out.write(body, from, body.length - from);
                }
                s.close();
            }
        } catch (Exception ignored) {
        }
    }

    private DownloadTask download(String sha256) {
        DownloadInfo info = new DownloadInfo();
        info.url = "http://127.0.0.1:" + server.getLocalPort() + "/runtime.apk";
        info.md5 = sha256;
        info.expectedSize = body.length;
        info.resumable = true;
        return DownloadManager.getInstance(context).obtainTask(info);
    }

    /** Whether the broken first connection is still being read. */
    private static boolean downloading() {
        // Looks for a frame whose method name contains doDownload in the stack of any live thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getMethodName().contains("doDownload")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The state and I/O threads of the download tasks alive now. */
    private static long taskThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("falcon_d")).count();
    }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters.
     */
    private static String hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void downloadResumesAfterABreakAndVerifies() throws Exception {
        breakFirst = true;
        long threads = taskThreads();
        DownloadTask task = download(hex(body));
        File temp = null;
        // Polls up to 200 × 50 ms = 10 s until the temp file (the task file path plus "._tmp")
        // holds half the body; if it never appears, temp stays null and the next line throws.
        for (int i = 0; i < 200 && (temp == null || temp.length() < body.length / 2); i++) {
            Thread.sleep(50);
            temp = task.getFile() == null ? null : new File(task.getFile().getPath() + "._tmp");
        }
        assertEquals(body.length / 2, temp.length());

        // The network is lost half way: the task pauses; when the connection breaks and the
        // network comes back, it resumes where the file ends.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        NetworkMonitor.getInstance(context).refreshNetworkType();
        // Drains states until one equals 4; a 20 s poll timeout gives null, which ends the loop
        // and fails assertNotNull.
        Integer state = states.poll(20, TimeUnit.SECONDS);
        while (state != null && state != 4) {
            state = states.poll(20, TimeUnit.SECONDS);
        }
        assertNotNull(state);
        networkLost.countDown();
        // Waits up to 10 s for the reset connection to be given up before Wi-Fi returns.
        for (int i = 0; i < 200 && downloading(); i++) {
            Thread.sleep(50);
        }
        setNetwork(ConnectivityManager.TYPE_WIFI);
        NetworkMonitor.getInstance(context).refreshNetworkType();

        assertEquals(Integer.valueOf(0), results.poll(20, TimeUnit.SECONDS));
        // Exactly two requests: the first from 0, the resume from 102400.
        assertEquals(Arrays.asList("bytes=0-", "bytes=" + body.length / 2 + "-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(task.getFile().toPath()));
        // Allows up to 5 s for the count to fall back to the one taken before the download.
        for (int i = 0; i < 100 && taskThreads() > threads; i++) {
            Thread.sleep(50);
        }
        assertTrue(taskThreads() <= threads);   // the finished task's threads are gone
    }

    @Test
    public void wrongChecksumEndsInFailure() throws Exception {
        // A digest of one byte does not match the body, and the test expects code -3.
        download(hex(new byte[] {1}));
        assertEquals(Integer.valueOf(-3), results.poll(20, TimeUnit.SECONDS));
    }
}
