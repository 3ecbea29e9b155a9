/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * through local broadcasts that copy the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the request, and downloadFile resolves the destination,
 * holds a Wi-Fi lock and hands the copy to UrlDownloader with a ProgressTracker. Cancel intents
 * are handled in onStartCommand on the main thread, which sets the shared cancelled flag on the
 * service and the current tracker. The tracker returns that flag from each progress callback, and
 * onHandleIntent turns it into CANCELLED once the copy returns.
 */
package net.mivorio.dev628627.app944299;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloads in a service on a
 * separate handler thread.
 */
public class FileDownloader extends IntentService {

    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent arrives; every broadcast goes through it, so they reach
     * only receivers in this app's process.
     */
    LocalBroadcastManager broadcastManager;
    ProgressTracker progressTracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
        // busy rather than waiting in the queue behind the download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev628627.app944299.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("net.mivorio.dev628627.app944299.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean timestamped = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A null uri cancels whatever is running; otherwise it must name the current
                // download. With a current timestamp of 500, a cancel stamped 400 is ignored,
                // while one stamped 600 or 0 applies.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timestamped)) {
                    cancelled = true;
                    if (progressTracker != null) progressTracker.cancelled = true;
                    // The one CANCELLED broadcast comes from onHandleIntent when the download returns.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents did their work in onStartCommand already.
        if ("net.mivorio.dev628627.app944299.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // These fields are volatile because onStartCommand reads them on the main thread while
        // this worker thread writes them. A cancel applies to the download it met, not to later ones.
        cancelled = false;
        fromUri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev628627.app944299.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.ACCEPT_HEADER");
        ArrayList<String> blacklist = intent.getStringArrayListExtra("net.mivorio.dev628627.app944299.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, blacklist, overwrite, intent);
        // cancelled is tested first, so a stopped copy reports CANCELLED even when a file came
        // back; a null result means an ERROR was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            broadcastDownloaded(fromUri, result, intent);
        }
    }

    /**
     * The request's extras are copied so receivers can match the reply, then TO_PATH is replaced
     * by the resolved absolute path, which differs from the request when it named a directory.
     */
    private void broadcastDownloaded(String fromUri, File result, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.TO_PATH", result.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
        Collection<String> mimeBlacklist, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File destination = new File(toPath);
        // A directory target gets a file name guessed from the URL alone, since no content
        // disposition or MIME type is passed.
        if (destination.isDirectory()) {
            String suggestedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (suggestedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destination = new File(destination, suggestedFileName);
        }
        // An existing file is returned untouched, so onHandleIntent still sends DOWNLOADED
        // although nothing was fetched and no DOWNLOADING or PROGRESS went out.
        if (!overwrite && destination.exists()) {
            return destination;
        }
        WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // Without reference counting, the single release in finally frees the lock; the
                // isHeld check skips release when acquire threw.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // DOWNLOADING goes out before the copy starts, so receivers learn the final path
            // early.
            String absolutePath = destination.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(intent);
            // A fresh tracker is made for each download; onStartCommand and onDestroy reach it
            // through this field to cancel it, and a cancel that came before it is carried over.
            progressTracker = new ProgressTracker(fromUri, new Intent(sourceIntent));
            progressTracker.cancelled = cancelled;
            // Blocks this worker thread for the whole transfer; an IOException becomes an ERROR
            // broadcast and a null result.
            UrlDownloader.copyUrlToFile(fromUri, destination, acceptHeader, mimeBlacklist, progressTracker);
            return destination;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Setting the tracker's flag makes its next onProgress call return true for a copy still
        // running.
        cancelled = true;
        if (progressTracker != null) progressTracker.cancelled = true;
        super.onDestroy();
    }

    /**
     * Listener handed to UrlDownloader: it keeps the total size, supplies a chunk size and
     * forwards each progress report as a PROGRESS broadcast.
     */
    private final class ProgressTracker implements UrlDownloader.ProgressListener {

        private long totalBytes;
        private String uri;
        private Intent sourceIntent;
        boolean cancelled;

        ProgressTracker(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB. A 100 MiB file gives 5,242,880 bytes;
            // a 10 MiB file gives 524,288, so 2,097,152 is used; a total of 0, as before
            // setTotalBytes, also gives 2,097,152.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once cancelled, no further PROGRESS is broadcast.
            if (!cancelled) broadcastProgress(uri, bytesDownloaded, totalBytes, sourceIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    /**
     * totalBytes stays 0 in these broadcasts if setTotalBytes was never called.
     */
    private void broadcastProgress(String uri, long bytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
