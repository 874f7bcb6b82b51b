/*
 * Downloads an APK into the app's external files directory on a thread that the constructor
 * starts, so creating an instance begins the transfer at once. Progress, completion and failure
 * reach the listener through a main-thread handler. Completion is reported as onProgress(100)
 * after the file is closed, and then the installer opens if autoInstall is set. cancel stops the
 * copy loop before its next read; the partial file is then deleted and no callback fires.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    public interface DownloadListener {
        void onProgress(int progress);

        void onFailed();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final File file;
    private final DownloadListener listener;
    private final boolean autoInstall;
    /**
     * volatile because cancel writes this from the caller's thread while the download thread reads
     * it; downloaded crosses threads the other way.
     */
    private volatile boolean cancelled;
    private volatile boolean downloaded;

    public Downloader(Context context, String title, String url, DownloadListener listener, boolean autoInstall) {
        this.context = context;
        // The name comes from the title, so a later download with the same title overwrites the
        // earlier file.
        this.file = new File(context.getExternalFilesDir(null), title + ".apk");
        this.listener = listener;
        this.autoInstall = autoInstall;
        new Thread(() -> download(url)).start();
    }

    private void download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Gives -1 when the server sends no length, and the percentage then stays 0 until
            // completion.
            long total = conn.getContentLengthLong();
            long done = 0;
            int shown = 0;
            try (var in = conn.getInputStream(); var out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, 40,000 of 100,000 bytes gives 40. The product is computed as a
                    // long, so large files do not overflow int.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Posts only when the whole percent rises and stays below 100, so 100 is
                    // reported just once, from the completion step.
                    if (percent > shown && percent < 100) main.post(() -> listener.onProgress(percent));
                    shown = percent;
                }
            }
            // A cancel during or right after the loop removes the partial file without telling the
            // listener.
            if (cancelled) {
                file.delete();
                return;
            }
            downloaded = true;
            main.post(() -> {
                listener.onProgress(100);
                if (autoInstall) install();
            });
        } catch (IOException e) {
            file.delete();
            // A cancel that ends in an exception also stays silent.
            if (!cancelled) main.post(listener::onFailed);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
