package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class ResumableDownloaderTest
{
    interface Answer
    {
        void answer(HttpExchange exchange, int request) throws IOException;
    }

    static final byte[] BODY = new byte[100000];

    static {
        new Random(1).nextBytes(BODY);
    }

    @TempDir
    File dir;

    File file;

    File etag;

    HttpServer server;

    URL url;

    volatile Answer answer;

    /** The Range and If-Range headers of each request, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    final List<String> progress = new ArrayList<>();

    volatile boolean cancelled;

    @BeforeEach
    void start() throws IOException {
        this.file = new File(this.dir, "app.apk");
        this.etag = new File(this.dir, "app.apk.etag");
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requests.add(exchange.getRequestHeaders().getFirst("Range") + " " + exchange.getRequestHeaders().getFirst("If-Range"));
            this.answer.answer(exchange, this.requests.size());
            exchange.close();
        });
        this.server.start();
        this.url = new URL("http://127.0.0.1:" + this.server.getAddress().getPort() + "/app.apk");
    }

    @AfterEach
    void stop() {
        this.server.stop(0);
    }

    /** Sends BODY from the offset, with a Content-Range to its end on a 206; other statuses have no body. */
    static void send(HttpExchange exchange, int status, int from, String... headers) throws IOException {
        for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        if (status == 206) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
        if (status != 200 && status != 206) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, BODY.length - from);
        exchange.getResponseBody().write(BODY, from, BODY.length - from);
    }

    /** A 206 that claims the range but sends length bytes of BODY from the offset. */
    static Answer partial(String range, int from, int length) {
        return (exchange, request) -> {
            exchange.getResponseHeaders().add("Content-Range", range);
            exchange.sendResponseHeaders(206, length);
            exchange.getResponseBody().write(BODY, from, length);
        };
    }

    void download(Answer answer) throws Exception {
        this.answer = answer;
        new ResumableDownloader(() -> this.cancelled, (state, downloaded, total) -> this.progress.add(state + " " + downloaded + " " + total))
            .downloadWithRetry(this.url, this.file);
    }

    void savePart(int length, String savedEtag) throws IOException {
        Files.write(this.file.toPath(), Arrays.copyOf(BODY, length));
        Files.writeString(this.etag.toPath(), savedEtag);
    }

    void assertWhole() throws IOException {
        assertArrayEquals(BODY, Files.readAllBytes(this.file.toPath()));
    }

    @Test
    void downloadsAFreshFile() throws Exception {
        download((exchange, request) -> send(exchange, 200, 0, "ETag", "\"v1\""));
        assertWhole();
        assertEquals("\"v1\"", Files.readString(this.etag.toPath()));
        assertEquals("downloading 0 100000", this.progress.get(0));
        assertEquals("downloading 100000 100000", this.progress.get(this.progress.size() - 1));
    }
}
