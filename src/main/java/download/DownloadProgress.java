package download;

/**
 * Progress of the download in flight, in bytes; a total of 0 means unknown.
 */
public class DownloadProgress {

    /**
     * One shared state, so only one download is tracked at a time.
     */
    private static long bytesRead = 0;
    private static long totalBytes = 0;

    public static synchronized void update(long read, long total) {
        bytesRead = read;
        totalBytes = total;
    }

    /**
     * 0 to 100, or 0 while the total is unknown.
     */
    public static synchronized int getPercent() {
        // The multiply is done in long. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
        return totalBytes > 0 ? (int) (bytesRead * 100 / totalBytes) : 0;
    }

    public static synchronized void reset() {
        bytesRead = 0;
        totalBytes = 0;
    }
}
