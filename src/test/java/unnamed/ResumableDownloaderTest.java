/*
 * Tests ResumableDownloader against a local HttpServer whose reply each test chooses through
 * answer. The handler records each request's Range and If-Range headers before answering, so the
 * tests check both the saved file and what was asked for. savePart seeds the download file and its
 * .etag sibling with a 40000-byte prefix of BODY, which matches REST, to drive the resume, restart
 * and refusal paths. progress keeps each update as text for the assertions.
 */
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
    /**
     * Answers one request; the request number counts from 1 in arrival order.
     */
    interface Answer
    {
        void answer(HttpExchange exchange, int request) throws IOException;
    }

    static final byte[] BODY = new byte[100000];

    /** The Content-Range that resumes a saved part of 40000 bytes. */
    static final String REST = "bytes 40000-99999/100000";

    static {
        // A fixed seed keeps BODY the same on every run, so a saved prefix and a later ranged body
        // join into exactly BODY.
        new Random(1).nextBytes(BODY);
    }

    @TempDir
    File dir;

    File file;

    File etag;

    HttpServer server;

    URL url;

    /**
     * Volatile because the test thread sets it and the server's thread reads it.
     */
    volatile Answer answer;

    /** The Range and If-Range headers of each request, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    final List<String> progress = new ArrayList<>();

    /**
     * Read by the cancel signal on the downloader's side and set from a progress callback.
     */
    volatile boolean cancelled;

    @BeforeEach
    void start() throws IOException {
        this.file = new File(this.dir, "app.apk");
        this.etag = new File(this.dir, "app.apk.etag");
        // Port 0 lets the system pick a free port, and url is built from it afterwards.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            // getFirst gives null for an absent header, so a request with neither Range nor
            // If-Range is recorded as "null null".
            this.requests.add(exchange.getRequestHeaders().getFirst("Range") + " " + exchange.getRequestHeaders().getFirst("If-Range"));
            // size() is read after the add, so the first request is numbered 1.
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

    /** Sends BODY from the offset with the given headers; statuses other than 200 and 206 have no body. */
    static void send(HttpExchange exchange, int status, int from, String... headers) throws IOException {
        // The headers arguments alternate name and value.
        for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        if (status != 200 && status != 206) {
            // A length of -1 tells HttpExchange there is no body.
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // With from 40000 this sends the last 60000 bytes, which is what REST announces.
        exchange.sendResponseHeaders(status, BODY.length - from);
        exchange.getResponseBody().write(BODY, from, BODY.length - from);
    }

    void download(Answer answer) throws Exception {
        this.answer = answer;
        // Each update is kept as "state downloaded total".
        new ResumableDownloader(() -> this.cancelled, (state, downloaded, total) -> this.progress.add(state + " " + downloaded + " " + total))
            .downloadWithRetry(this.url, this.file);
    }

    void savePart(int length, String savedEtag) throws IOException {
        // copyOf with a shorter length yields BODY's first bytes, so the part is a true prefix.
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
        // With a known length the total is 100000 from the first update onward.
        assertEquals("downloading 0 100000", this.progress.get(0));
        assertEquals("downloading 100000 100000", this.progress.get(this.progress.size() - 1));
    }

    @Test
    void resumesTheSavedPart() throws Exception {
        savePart(40000, "\"v1\"");
        // Resuming is expected to send Range from the saved length and If-Range with the saved
        // ETag.
        download((exchange, request) -> send(exchange, 206, 40000, "Content-Range", REST));
        assertWhole();
        assertEquals(List.of("bytes=40000- \"v1\""), this.requests);
    }

    @Test
    void startsOverAfter416() throws Exception {
        savePart(40000, "\"v1\"");
        // The first request gets 416, so the second must be a full request with neither header.
        download((exchange, request) -> send(exchange, request == 1 ? 416 : 200, 0));
        assertWhole();
        assertEquals(List.of("bytes=40000- \"v1\"", "null null"), this.requests);
    }

    @Test
    void startsOverWhenTheServerFileChanged() throws Exception {
        savePart(40000, "\"v1\"");
        // Request 1 answers 206, but with ETag v2 against the saved v1; the part is expected to be
        // dropped, asked for again without Range, and v2 saved.
        download((exchange, request) -> send(exchange, request == 1 ? 206 : 200, request == 1 ? 40000 : 0, "ETag", "\"v2\"", "Content-Range", REST));
        assertWhole();
        assertEquals("null null", this.requests.get(1));
        assertEquals("\"v2\"", Files.readString(this.etag.toPath()));
    }

    @Test
    void replacesThePartOnA200AndDropsAWeakEtag() throws Exception {
        savePart(40000, "\"v1\"");
        // A 200 replaces the saved part, and the weak W/ ETag is expected not to be kept, so no
        // .etag file remains.
        download((exchange, request) -> send(exchange, 200, 0, "ETag", "W/\"v2\""));
        assertWhole();
        assertFalse(this.etag.exists());
    }

    @Test
    void deletesAPartOverTheCapBeforeTheFirstRequest() throws Exception {
        try (RandomAccessFile part = new RandomAccessFile(this.file, "rw")) {
            // setLength makes the part this long without writing its content.
            part.setLength(157286401L);
        }
        download((exchange, request) -> send(exchange, 200, 0));
        assertWhole();
        assertEquals(List.of("null null"), this.requests);
    }

    @Test
    void retriesPassingFailures() throws Exception {
        // Request 1 gets 503; a retrying update with nothing downloaded and total -1 is expected.
        download((exchange, request) -> send(exchange, request == 1 ? 503 : 200, 0));
        assertWhole();
        assertTrue(this.progress.contains("retrying 0 -1"));
    }

    @Test
    void keepsThePartAfterThreeFailedAttempts() throws Exception {
        savePart(40000, "\"v1\"");
        // Every request gets 503; after three the downloader is expected to give up with this
        // message and keep the 40000-byte part.
        IOException e = assertThrows(IOException.class, () -> download((exchange, request) -> send(exchange, 503, 0)));
        assertEquals("Connection interrupted. Tap Resume to continue from the saved part.", e.getMessage());
        assertEquals(3, this.requests.size());
        assertEquals(40000, this.file.length());
    }

    @Test
    void refusesBadAnswersAtOnce() throws Exception {
        // In order: a 404, a gzip encoding, a Content-Range that starts at 30000 although 40000
        // was asked for, REST with only 50000 body bytes instead of 60000, and a declared length
        // of 157286401.
        List<Answer> answers = List.of(
            (exchange, request) -> send(exchange, 404, 0),
            (exchange, request) -> send(exchange, 200, 0, "Content-Encoding", "gzip"),
            (exchange, request) -> send(exchange, 206, 40000, "Content-Range", "bytes 30000-99999/100000"),
            (exchange, request) -> send(exchange, 206, 50000, "Content-Range", REST),
            (exchange, request) -> exchange.sendResponseHeaders(200, 157286401L));
        for (Answer bad : answers) {
            this.requests.clear();
            savePart(40000, "\"v1\"");
            assertThrows(IllegalArgumentException.class, () -> download(bad));
            // Each refusal is expected after a single request, with no retry.
            assertEquals(1, this.requests.size());
        }
    }

    @Test
    void stopsWhenCancelledWhileReading() throws Exception {
        this.answer = (exchange, request) -> send(exchange, 200, 0);
        // The progress callback sets cancelled itself, so the first update stops the download.
        ResumableDownloader downloader = new ResumableDownloader(() -> this.cancelled, (state, downloaded, total) -> this.cancelled = true);
        assertThrows(DownloadCancelledException.class, () -> downloader.downloadWithRetry(this.url, this.file));
        // A cancel is expected not to be retried.
        assertEquals(1, this.requests.size());
    }
}
