/*
 * Runs as an AsyncTask. doInBackground works through each TaskParams in turn, downloads its URL
 * into folder/fileName with up to retries extra attempts, and collects the saved paths and the
 * last failure for each URL in one TaskResult. Progress goes through the static DownloadProgress,
 * whose percent is published and delivered to the listener on the main thread, as the final result
 * is. Cancelling stops both the read loop and the retry loop. AsyncTask then calls onCancelled
 * instead of onPostExecute, so the listener gets no result.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import download.DownloadProgress;

/**
 * Downloads puzzle pictures over HTTP on a worker thread into a folder, reporting progress and,
 * on the main thread, the saved files and the errors by URL.
 */
public class ThumbnailTask extends AsyncTask<ThumbnailTask.TaskParams, ThumbnailTask.TaskProgress, ThumbnailTask.TaskResult> {

    private final int timeoutSeconds;
    private final int retries;
    private final boolean reportProgress;
    private final TaskListener listener;

    /**
     * @param requestManager the caller's Glide; the download itself goes through HttpURLConnection
     * @param timeoutSeconds connect and read timeout
     * @param retries        attempts after the first failed one
     * @param reportProgress publish progress while reading
     */
    public ThumbnailTask(RequestManager requestManager, int timeoutSeconds, int retries, boolean reportProgress, TaskListener listener) {
        this.timeoutSeconds = timeoutSeconds;
        this.retries = retries;
        this.reportProgress = reportProgress;
        this.listener = listener;
    }

    @Override
    protected TaskResult doInBackground(TaskParams... params) {
        TaskResult result = new TaskResult();
        for (TaskParams p : params) {
            File target = new File(p.folder, p.fileName);
            // attempt runs from 0 to retries inclusive, so retries 2 gives at most three tries.
            // The loop also stops once the task is cancelled.
            for (int attempt = 0; attempt <= retries && !isCancelled(); attempt++) {
                try {
                    download(p.url, target);
                    result.images.add(target.getAbsolutePath());
                    // A success drops any earlier failure recorded for this URL, so errors keeps
                    // only URLs whose last attempt failed.
                    result.errors.remove(p.url);
                    break;
                } catch (Exception e) {
                    result.errors.put(p.url, e);
                }
            }
        }
        return result;
    }

    /**
     * Writes to a .tmp file first, so a broken download never leaves a picture that looks saved.
     */
    private void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are set in milliseconds. For example, timeoutSeconds 15 gives 15000 for
        // connecting and 15000 for each read.
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 fails the attempt with an IOException, which
            // doInBackground records before retrying.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + url);

            // getContentLengthLong gives -1 when the server sends no length, and the value goes to
            // DownloadProgress unchanged.
            long total = connection.getContentLengthLong();
            File tmp = new File(target.getPath() + ".tmp");
            // Creates the target folder and any missing parents. When the folder already exists,
            // mkdirs just returns false.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (reportProgress) {
                        // update must come before getPercent, since the percent is read from the
                        // shared state that the update just set.
                        DownloadProgress.update(read, total);
                        publishProgress(new TaskProgress(DownloadProgress.getPercent()));
                    }
                }
            }
            // A cancel during the read, or a failed rename, turns the attempt into an IOException,
            // so the picture appears at target only after renameTo succeeds.
            if (isCancelled() || !tmp.renameTo(target))
                throw new IOException("not saved: " + target);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(TaskProgress... values) {
        if (listener != null)
            listener.onTaskProgress(values[0]);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        if (listener != null)
            listener.onTaskFinished(result);
    }

    public static class TaskParams {
        final String url;
        final String folder;
        final String fileName;

        public TaskParams(Context context, String url, String folder, String fileName) {
            this.url = url;
            this.folder = folder;
            this.fileName = fileName;
        }
    }

    public static class TaskProgress {
        public final int percent;

        TaskProgress(int percent) {
            this.percent = percent;
        }
    }

    public static class TaskResult {
        /** Paths of the saved pictures. */
        public final List<String> images = new ArrayList<>();
        /** Failures by URL. */
        public final Map<String, Exception> errors = new HashMap<>();
    }

    public interface TaskListener {
        void onTaskProgress(TaskProgress progress);

        void onTaskFinished(TaskResult result);
    }
}
