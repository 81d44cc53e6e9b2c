package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.jvm.functions.Function1;

/**
 * Opens the URL's HttpURLConnection; ResumableDownloader sets it up and connects.
 */
public final class UrlConnectionOpener implements Function1<URL, HttpURLConnection>
{
    @Override
    public final HttpURLConnection invoke(URL url) {
        try {
            return (HttpURLConnection)url.openConnection();
        } catch (IOException e) {
            // Function1 declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
