package unnamed;

/**
 * Handed in by the caller. State is "downloading" or "retrying"; total is -1 while unknown.
 */
public interface DownloadProgress
{
    void update(String state, long downloaded, long total);
}
