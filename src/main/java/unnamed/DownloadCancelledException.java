package unnamed;

import java.io.IOException;

/**
 * An IOException, so it passes through methods that declare only IOException; the retry loop
 * checks the signal again and rethrows it.
 */
public final class DownloadCancelledException extends IOException
{
    public DownloadCancelledException() {
        super("Download cancelled");
    }
}
