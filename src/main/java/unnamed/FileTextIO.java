package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file UTF-8 text, for the .etag file beside the download.
 */
public final class FileTextIO
{
    private FileTextIO() {
    }

    public static String readText(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    public static void writeText(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
    }
}
