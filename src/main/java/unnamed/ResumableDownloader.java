/*
 * Downloads a URL into a file, resuming from the bytes already on disk with a Range request and
 * keeping the server's ETag in a sibling ".etag" file so that a resume only continues the same
 * content. downloadWithRetry is the entry point: it removes an oversized leftover and then calls
 * downloadResumable up to three times, pausing after each IOException, while an
 * IllegalArgumentException propagates at once. downloadResumable checks the status, encoding,
 * Content-Range and length, streams the body into the file and reports each stage to the progress
 * listener. The cancel signal is polled before and during each step, and the open connection is
 * published in activeConnection while a request runs.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

public final class ResumableDownloader
{
    public final CancelSignal cancelSignal;

    public final DownloadProgress progressListener;

    /**
     * Set to each request's connection before it is used, and cleared in the finally only if it
     * still holds that same connection, so the recursive restart never clears a newer one;
     * volatile so reads from other threads see the latest value.
     */
    public volatile HttpURLConnection activeConnection;

    public final Function1<URL, HttpURLConnection> connectionOpener;

    public ResumableDownloader(CancelSignal cancelSignal, DownloadProgress progressListener) {
        this.connectionOpener = new UrlConnectionOpener();
        this.cancelSignal = cancelSignal;
        this.progressListener = progressListener;
    }

    /**
     * Polled between blocking steps; the exception unwinds through the try/finally in
     * downloadResumable, so the connection is still disconnected.
     */
    public final void checkCancelled() throws DownloadCancelledException {
        if (this.cancelSignal.invoke()) {
            throw new DownloadCancelledException();
        }
    }

    /**
     * Partial data stays on disk after a final failure, so calling this again continues from
     * file.length().
     */
    public final void downloadWithRetry(URL url, File file) throws IOException, InterruptedException {
        File etag = new File(file.getPath() + ".etag");
        // A leftover larger than the cap could never pass the 206 total check, so it and its ETag
        // are dropped and the download starts fresh.
        if (file.length() > 157286400L) {
            file.delete();
            etag.delete();
        }
        // Only IOException is retried. The pauses are 1 s after the first failure and 2 s after
        // the second, and the third failure (attempt 2) is wrapped and rethrown.
        for (int attempt = 0; attempt < 3; ++attempt) {
            this.checkCancelled();
            try {
                this.downloadResumable(url, file, etag, false);
                return;
            } catch (IOException e) {
                this.checkCancelled();
                if (attempt == 2) throw new IOException("Connection interrupted. Tap Resume to continue from the saved part.", e);
                // Reports the bytes already saved, with -1 as the total because it is unknown
                // here.
                this.progressListener.update("retrying", file.length(), -1L);
                int wait = (attempt + 1) * 10;
                // Sleeping in 100 ms slices lets a cancel be seen within about 0.1 s instead of
                // after the whole pause.
                for (int w = 0; w < wait; ++w) {
                    this.checkCancelled();
                    Thread.sleep(100L);
                }
            }
        }
    }

    /**
     * restarted is true only on the recursive call made after a 416, so the saved part is
     * discarded and refetched at most once per call.
     */
    public final void downloadResumable(URL url, File file, File etag, boolean restarted) throws IOException {
        this.checkCancelled();
        // For a missing file this is 0, so no Range header is sent and the request is a plain full
        // download.
        long existing = file.length();
        HttpURLConnection c = this.connectionOpener.invoke(url);
        this.activeConnection = c;
        try {
            // Redirects are not followed, so a 3xx status falls through to the "unavailable"
            // IllegalArgumentException below.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // Identity encoding keeps the offsets in Range and Content-Range aligned with the
            // bytes written to disk.
            c.setRequestProperty("Accept-Encoding", "identity");
            if (existing > 0L) {
                c.setRequestProperty("Range", "bytes=" + existing + "-");
                String savedEtag = etag.exists() ? TextUtils.take(512, FileTextIO.readText(etag)) : "";
                // Only resume conditionally when the saved ETag is a quoted single-line value
                if (StringChecks.startsWith(savedEtag, "\"", false) && !TextUtils.contains(savedEtag, '\n') && !TextUtils.contains(savedEtag, '\r')) {
                    // With If-Range, a changed file yields a full 200 body instead of a range;
                    // that path leaves appendMode false, so the stream truncates the old part.
                    c.setRequestProperty("If-Range", savedEtag);
                }
            }

            int status = c.getResponseCode();
            this.checkCancelled();
            // The saved part is not satisfiable: discard it and start over once
            if (status == 416 && existing > 0L && !restarted) {
                file.delete();
                etag.delete();
                c.disconnect();
                this.downloadResumable(url, file, etag, true);
                return;
            }
            // Statuses 5xx, 408 and 429 count as temporary and become an IOException so
            // downloadWithRetry retries them; any other status except 200 and 206 is final.
            if (status < 500 && status != 408 && status != 429) {
                if (status != 200 && status != 206) throw new IllegalArgumentException("Update download is unavailable. Check again later.");
                if (c.getContentEncoding() != null && !TextUtils.isBlank(c.getContentEncoding()) && !StringChecks.isEqual(c.getContentEncoding(), "identity")) {
                    throw new IllegalArgumentException("Unexpected download encoding");
                }
                boolean partial = status == 206;
                long startAt = 0L;
                long expectedSize;
                boolean appendMode = partial;
                if (partial) {
                    Pattern pattern = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
                    String headerField = c.getHeaderField("Content-Range");
                    if (headerField == null) headerField = "";
                    Matcher matcher = pattern.matcher(headerField);
                    RangeMatch rangeMatch = matcher.matches() ? new RangeMatch(matcher, headerField) : null;
                    if (rangeMatch == null) throw new IllegalArgumentException("Invalid download range. Try again later.");
                    String startText = rangeMatch.groups().get(1);
                    String endText = rangeMatch.groups().get(2);
                    String totalText = rangeMatch.groups().get(3);
                    long total = Long.parseLong(totalText);
                    // Example: with 1000 bytes saved, "bytes 1000-4999/5000" passes because the
                    // start equals existing, the end is total-1 and the total is within the cap; a
                    // Content-Length, if present, must then be 4000.
                    if (Long.parseLong(startText) != existing || Long.parseLong(endText) != total - 1L || total <= existing || total > 157286400L) {
                        throw new IllegalArgumentException("Invalid download range. Try again later.");
                    }
                    if (c.getContentLengthLong() >= 0L && c.getContentLengthLong() != total - existing) {
                        throw new IllegalArgumentException("Invalid download length");
                    }
                    String savedEtag = etag.exists() ? FileTextIO.readText(etag) : "";
                    String serverEtag = c.getHeaderField("ETag");
                    if (serverEtag == null) serverEtag = "";
                    // This compares the whole saved text, unlike the 512-character prefix sent in
                    // If-Range. Deleting both files before the IOException makes the next attempt
                    // start from zero.
                    if (savedEtag.length() > 0 && serverEtag.length() > 0 && !savedEtag.equals(serverEtag)) {
                        file.delete();
                        etag.delete();
                        throw new IOException("The server file changed. Restarting safely.");
                    }
                    startAt = existing;
                    expectedSize = total;
                } else {
                    // This is -1 when the server sends no length; the later checks then rely only
                    // on the cap and on a non-empty body.
                    expectedSize = c.getContentLengthLong();
                    if (expectedSize > 157286400L) {
                        throw new IllegalArgumentException("Update exceeds the download size limit");
                    }
                }

                String responseEtag = c.getHeaderField("ETag");
                if (responseEtag == null) responseEtag = "";
                // Only a quoted ETag of at most 512 characters is kept; otherwise the old one is
                // removed so a later resume sends no If-Range. It is written before the body, so a
                // part left by an interrupted read already has a matching ETag.
                if (StringChecks.startsWith(responseEtag, "\"", false) && responseEtag.length() <= 512) {
                    FileTextIO.writeText(etag, responseEtag);
                } else {
                    etag.delete();
                }

                long downloaded = startAt;
                try (FileOutputStream output = new FileOutputStream(file, appendMode)) {
                    this.progressListener.update("downloading", downloaded, expectedSize);
                    // Caps the whole body transfer at 600 seconds, checked between reads, apart
                    // from the 15 s per-read timeout.
                    long deadline = System.nanoTime() + 600000000000L;
                    try (InputStream input = c.getInputStream()) {
                        byte[] buffer = new byte[32768];
                        long lastProgressTime = 0L;
                        while (true) {
                            this.checkCancelled();
                            if (System.nanoTime() > deadline) throw new IOException("Download timed out");
                            int read = input.read(buffer);
                            if (read == -1) break;
                            downloaded += read;
                            // Checked before writing, so the file never grows past the cap or the
                            // announced size.
                            if (downloaded > 157286400L || expectedSize >= 0L && downloaded > expectedSize) {
                                throw new IllegalArgumentException("Update exceeds expected size");
                            }
                            output.write(buffer, 0, read);
                            // Limits progress reports to about one every 250 ms.
                            if (System.nanoTime() - lastProgressTime > 250000000L) {
                                this.progressListener.update("downloading", downloaded, expectedSize);
                                lastProgressTime = System.nanoTime();
                            }
                        }
                        output.getFD().sync();
                    }
                    // An empty or short body fails with IOException, which leaves the part on disk
                    // for the retry to resume.
                    if (downloaded == 0L || expectedSize >= 0L && downloaded != expectedSize) {
                        throw new IOException("Update download is incomplete");
                    }
                    // When the size is unknown, the final report uses the byte count as the total,
                    // so the listener sees completion.
                    this.progressListener.update("downloading", downloaded, expectedSize < 0L ? downloaded : expectedSize);
                }
            } else {
                throw new IOException("Update server temporarily unavailable");
            }
        } finally {
            // Runs on success, failure and cancellation alike.
            c.disconnect();
            if (this.activeConnection == c) {
                this.activeConnection = null;
            }
        }
    }
}
