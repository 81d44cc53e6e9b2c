/*
 * Runs a ResumableDownloader from the command line and prints each progress update, while a daemon
 * thread waits for a line on standard input to cancel. The cancel signal reads a shared
 * AtomicBoolean, which that thread sets before it disconnects the downloader's current connection.
 */
package unnamed;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads args[0] into args[1]; pressing Enter cancels.
 */
public final class DownloadExample
{
    public static void main(String[] args) throws Exception {
        AtomicBoolean cancelled = new AtomicBoolean();
        ResumableDownloader downloader = new ResumableDownloader(cancelled::get,
            (state, downloaded, total) -> System.out.println(state + " " + downloaded + " / " + total));
        // The flag is set before the disconnect, so the signal already reads true when the
        // connection is cut.
        Thread enter = new Thread(() -> {
            // End of input is no cancel.
            if (new Scanner(System.in).hasNextLine()) {
                cancelled.set(true);
                // Read once into a local, so the null check and the disconnect use the same
                // connection.
                HttpURLConnection connection = downloader.activeConnection;
                if (connection != null) connection.disconnect();
            }
        });
        enter.setDaemon(true);
        enter.start();
        try {
            downloader.downloadWithRetry(new URL(args[0]), new File(args[1]));
            System.out.println("Done: " + args[1]);
        } catch (Exception e) {
            System.out.println("Failed: " + e.getMessage());
            System.exit(1);
        }
        // The thread waiting for Enter would keep exec:java waiting.
        System.exit(0);
    }
}
