/*
 * Android service that keeps an in-memory audio cache map for one current cache file, starts
 * downloads into it, and persists, reloads or merges it through separate saver, loader and updater
 * services. Commands arrive through onStartCommand or bound calls. Results come back as local
 * broadcasts, which four inner receivers handle: they update item status and re-broadcast them as
 * AudioCache events. A static registry maps file names to maps so that maps can be handed between
 * components by name. An activeDownloads counter keeps the service in the foreground while
 * downloads run, and when it reaches zero the map is saved if it changed since the last confirmed
 * save.
 */
package net.mivorio.dev628627.app944299;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public methods through the ServiceBinder returned by onBind; started
 * clients send AudioCache.action intents, which onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements ServiceHelper
{
    /**
     * Local broadcast channel used both to receive worker results and to publish this service's
     * own events; it is set in onCreate, so no broadcast helper may run before that.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. downloadFile raises it, and each
     * finish, cancel or error that the receivers count lowers it, clamped at zero. Example: two
     * downloads give 2; the first completion gives 1 and the notification stays; the second gives
     * 0, which saves the map if changed and leaves the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file a save is running for, or empty. startSaver refuses a second save of the
     * same name, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the file a plain load is running for, or empty. loadFile refuses the same name while
     * it is set, and loader cancels or failures count only when they match it.
     */
    private String loadingFileName;
    /**
     * Name of the cache file the current map belongs to; empty until a file is selected. Downloads
     * are tagged with it, and downloader broadcasts carrying the same tag count as part of the
     * current group.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends. The saver receiver starts that load and clears this
     * field, and loadFile also clears it when it starts a load of the same name.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock milliseconds of the last confirmed save, taken when the SAVED reply arrives;
     * hasChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Milliseconds of the last status change, load or merge. A value later than lastSaveTime marks
     * the map as unsaved.
     */
    private long lastChangeTime;

    /**
     * Process-wide registry of maps by file name, shared by all instances of this class.
     * registerMap creates it lazily, so it is null until the first registration; it is a
     * ConcurrentHashMap.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional extra receiver of status changes; statusListener calls it after broadcasting, when
     * it is non-null.
     */
    private StatusListener listener;
    /**
     * Turns the outcome of a map's delete into a DELETED broadcast or an error broadcast naming
     * the path. It is passed to every map this service creates and attached to every map it adopts
     * from the registry.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String fromUrl, String toPath, boolean completed)
        {
            if (completed)
            {
                broadcastDeleted(fromUrl, toPath);
            }
            else
            {
                // getString fills the path into the unable_to_delete_file text, and the URI goes
                // into the FILE extra.
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map for currentFileName. Field initializers run in source order, so mapListener above is
     * already set here; statusListener is declared below, so onCreate and setCurrentFile attach it
     * instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime, which is what later makes hasChanges true and lets
     * saveIfChanged write the map, then re-broadcasts the change as STATUS_CHANGE.
     */
    private ServiceHelper.StatusListener statusListener = new ServiceHelper.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.State status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);

            if (listener != null)
            {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Publishes map under filename, or removes the entry when map is null. An empty or null name
     * is ignored, so the registry never gets an empty key, and a later registration under the same
     * name replaces the earlier map.
     */
    static public void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    static public AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Writes the current map under currentFileName only when hasChanges is true. startSaver also
     * does nothing for an empty name or while a save for that name is running.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Handles saver replies, and only a reply for savingFileName counts. SAVED, CANCELLED and
     * ERROR each clear savingFileName so the next save can start, then start any pending load.
     * Only SAVED moves lastSaveTime, so after a cancel or an error hasChanges stays true and the
     * next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");

                // savingFileName holds only the newest save, so a reply for an earlier save under
                // another name is dropped and does not move lastSaveTime.
                if (filename != null && filename.equals(savingFileName))
                {
                    // The stamp is taken on completion, so any change stamped before this moment,
                    // including one made while the save ran, no longer counts for hasChanges.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // A load held back until the save ended starts only now; loadFile clears
                        // pendingFileName as well when it starts, so clearing it again below
                        // changes nothing.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");

                // A failed save sends the generic ERROR broadcast with an empty FILE extra,
                // without naming the file.
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. MERGE_AND_DELETE marks loads started by mergeFile: their map is
     * folded into the current group and the source file is deleted. Plain loads are accepted only
     * for currentFileName and failures only for loadingFileName, so replies for a file that is no
     * longer current are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // mergeFile sets this flag on its load request; plain loads from loadFile do
                    // not set it.
                    if (intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.MERGE_AND_DELETE", false))
                    {
                        boolean merged = false;

                    // A registered map for another file is merged into the current one and its file removed
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            // The loaded content is looked up in the static registry by file name.
                            // When nothing is registered there, nothing is merged, the file is
                            // kept and no LOADED broadcast follows.
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null)
                            {
                                // The adopted map takes over this service's listeners, so its
                                // status changes and deletes are reported like those of the map it
                                // replaces.
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                            // Merge new content in map with what was cached
                                if (map != cacheMap && cacheMap != null)
                                {
                                    // The old current map is passed to merge on the loaded map,
                                    // and the loaded map is the object kept as current afterwards.
                                    map.merge(cacheMap);
                                }

                            // Now we can consider this the current
                                cacheMap = map;
                                // Registering it under currentFileName means the next save writes
                                // the merged content to the current file; with no current file,
                                // registerMap ignores the empty name.
                                registerMap(currentFileName, cacheMap);
                                merged = true;

                            // Delete the merged file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; deletion runs in the background through
                                // FileDeleter, and its result is ignored.
                                String path = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public final void doCallback(boolean success)
                                        {
                                        // Don't care if the file isn't there or removal fails
                                        }
                                    });

                                    deleter.execute(path);
                                }

                                // Recording the name makes isNotFound true for it, so mergeFile
                                // will not start another merge of this file.
                                markNotFound(AudioCacheService.this, filename);
                            }

                            if (merged && filename != null && filename.length() > 0 && cacheMaps != null)
                            {
                            // The file is merged into the current map, so its own entry can go
                                cacheMaps.remove(filename);
                            }
                        }

                        if (merged)
                        {
                            // The change stamp makes hasChanges true, so the next saveIfChanged
                            // writes the merged map. A merge that found no registered map changes
                            // nothing and sends nothing.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load that finishes for a file that is no longer current is ignored,
                        // and its map stays in the registry.
                        if (filename.equals(currentFileName))
                        {
                            // If the loaded map is registered, setCurrentFile adopts it and passes
                            // the previous map to its merge. If nothing is registered, it installs
                            // a new empty map. The loadFile call it then makes starts nothing,
                            // because loadingFileName still holds this name until it is cleared
                            // below.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }

                            // A finished load counts as a change, so the adopted map, including
                            // anything merged in from the prior map, is written again by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");

                // mergeFile does not set loadingFileName, so a cancelled merge load is reported
                // only when the same name is also the plain load in progress.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
            // With MERGE_AND_DELETE the missing file is only remembered as not found
                String fileName = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.MERGE_AND_DELETE", false);

                if (merging)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.MERGE_AND_DELETE", false);

                // Errors during a merge are dropped without marking the file as not found, so a
                // later mergeFile can try it again.
                if (!merging && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records finished downloads in another cache file.
     * Only keys still in queuedUrls lower activeDownloads, so a download is counted down once, by
     * whichever receiver removes it from the set first. A key that the downloader receiver already
     * removed only produces a DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String key,
                    path;

            if ("net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Updater replies name the item by KEY, the download URI, and give the stored file
                // in PATH.
                key = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    path = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.PATH");

                    if (intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", false))
                    {
                        // The PendingIntent given to downloadFile is sent here for downloads
                        // handed on to another cache file; if it was cancelled, the exception is
                        // ignored.
                        PendingIntent pending = intent.getParcelableExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT");

                        if (pending != null)
                        {
                            try
                            {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }

                    // A key is still queued here when it was queued for a file that stopped being
                    // current before the download ended, and the current map does not hold it. In
                    // that case the downloader receiver skipped its first block and left the key
                    // in the set.
                    if (isQueued(key))
                    {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                        {
                            // The set is dropped once it is empty; addQueued recreates it and
                            // isQueued treats null as empty.
                            queuedUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // Clamping at zero keeps an extra completion from driving the count
                        // negative; reaching zero saves a changed map and removes the foreground
                        // notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // Only a key that was counted in and is still queued lowers the counter, so a
                    // cancel for a key that was never queued leaves it alone.
                    if (isQueued(key))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isQueued(key))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A URI is handled when the download was tagged with
     * currentFileName or the current map already holds it; other broadcasts are ignored, except
     * that a finished download tagged with another file is passed to the updater. Each finish,
     * cancel or error for a counted download lowers activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean partOfCurrent;
            String taggedFileName = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.AUDIO_CACHE_FILENAME");

            // The tag given at download time is compared with the file that is current now, so
            // downloads started before a selectFile switch no longer match. A missing tag never
            // matches.
            partOfCurrent = (taggedFileName != null && taggedFileName.equals(currentFileName));

            if ("net.mivorio.dev628627.app944299.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                // Only interested in downloads that are part of our current cache group or previously cached items
                    if (partOfCurrent || cacheMap.contains(uri))
                    {
                        String path = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.TO_PATH");

                        // Setting DOWNLOADING goes through statusListener and stamps
                        // lastChangeTime. Since queuedUrls is a set, adding a URI that
                        // downloadFile already queued leaves it unchanged.
                        cacheMap.setStatus(uri, CacheItem.State.DOWNLOADING);
                        addQueued(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            if ("net.mivorio.dev628627.app944299.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (partOfCurrent || cacheMap.contains(uri))
                    {
                        String path = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.TO_PATH");

                        // The status change below stamps lastChangeTime, so once the count reaches
                        // zero the map with this item marked cached is saved.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.State.DOWNLOADED);

                        if (intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", false))
                        {
                            PendingIntent pending = intent.getParcelableExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT");

                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Captured before the URI leaves queuedUrls, because isQueued would answer
                        // false after the removal below.
                        boolean active = partOfCurrent || isQueued(uri);

                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Downloads tagged with the current file lower the count even when not
                        // queued, as do queued downloads tagged with an older file.
                        if (active)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with a different, non-empty file is recorded in that
                    // file's cache by the updater service. All of the original extras go along,
                    // with AUDIO_CACHE_FILENAME, KEY and PATH set for the updater. This also runs
                    // when the block above handled the URI because the current map holds it.
                    if (!partOfCurrent)
                    {
                        String path = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.TO_PATH");

                        if (taggedFileName != null && !taggedFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent service = new Intent("net.mivorio.dev628627.app944299.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                service.putExtras(intent.getExtras());
                            }

                            service.putExtra("net.mivorio.dev628627.app944299.extra.AUDIO_CACHE_FILENAME", taggedFileName);
                            service.putExtra("net.mivorio.dev628627.app944299.extra.KEY", uri);
                            service.putExtra("net.mivorio.dev628627.app944299.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }

            if ("net.mivorio.dev628627.app944299.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                // Only interested in downloads that are part of our current cache group or previously cached items
                    if (partOfCurrent || cacheMap.contains(uri))
                    {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("net.mivorio.dev628627.app944299.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("net.mivorio.dev628627.app944299.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.TO_PATH");
                        // The notification text is the part after the last slash, or after the
                        // last backslash if there is no slash. For example,
                        // /cache/audio/track7.mp3 gives track7.mp3; a path with neither separator
                        // is shown whole, and a null path gives empty text.
                        String text = "";

                        if (path != null)
                        {
                            text = path;
                            int posn = text.lastIndexOf('/');
                            if (posn < 0)
                            {
                                posn = text.lastIndexOf('\\');
                            }
                            if (posn >= 0)
                            {
                                text = text.substring(posn + 1);
                            }
                        }

                        // The builder is shared and the id matches the one passed to
                        // startForeground, so this updates the foreground notification in place.
                        // The casts narrow the byte counts to int.
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.mivorio.dev628627.app944299.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (partOfCurrent || cacheMap.contains(uri))
                    {
                        // CANCELLED is set on the item whenever it is handled, but the count is
                        // lowered only for a download tagged with the current file or still
                        // queued.
                        cacheMap.setStatus(uri, CacheItem.State.CANCELLED);

                        if (partOfCurrent || isQueued(uri))
                        {
                            if (queuedUrls != null)
                            {
                                queuedUrls.remove(uri);
                                if (queuedUrls.isEmpty())
                                {
                                    queuedUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("net.mivorio.dev628627.app944299.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (partOfCurrent || cacheMap.contains(uri))
                    {
                        cacheMap.setStatus(uri, CacheItem.State.ERROR);

                        // A message from the downloader is forwarded in the FILE extra; without
                        // one, the generic ERROR with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if (partOfCurrent || isQueued(uri))
                        {
                            if (queuedUrls != null)
                            {
                                queuedUrls.remove(uri);

                                if (queuedUrls.isEmpty())
                                {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, through which clients reach
     * the public methods.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel that getNotificationBuilder uses, makes sure a map exists
     * with statusListener attached, and registers the four receivers. The null checks keep each
     * receiver from being registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; on earlier versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The receivers call cacheMap without null checks, so a map must exist before they are
        // registered; a map equal to AudioCacheMap.EMPTY is replaced as well.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev628627.app944299.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Save tracking starts out empty so that no earlier save name is matched by the
                // new receiver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first, so no late reply touches the map being released. savingFileName is
     * cleared before saveIfChanged so a save left running cannot block this final one, and the
     * SAVED reply to it is not handled here. Listeners are detached because the map can stay
     * reachable through the static registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With no map, the setters do nothing, getItem returns an empty item and getPath returns
        // an empty string.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. The intent and its action must be non-null, since both are
     * dereferenced. START_NOT_STICKY asks the system not to recreate the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("net.mivorio.dev628627.app944299.AudioCache.action.START"))
        {
        // Do nothing, just get started
        }
        else if (action.equals("net.mivorio.dev628627.app944299.AudioCache.action.SAVE_CACHE"))
        {
        // Save with the given file name, or the current one if none given
            String sourceName = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");

            // With neither a given name nor a current file, sourceName stays null or empty and
            // startSaver does nothing.
            if (sourceName == null || sourceName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    sourceName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // confirmed save; without it, the map is written regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanges())
            {
                save(sourceName);
            }
        }
        else if (action.equals("net.mivorio.dev628627.app944299.AudioCache.action.LOAD_CACHE"))
        {
        // Load the cache from storage, the current file if none given
            String filename = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            // loadFile ignores an empty name and a load already running for the same name.
            loadFile(filename);
        }
        else if (action.equals("net.mivorio.dev628627.app944299.AudioCache.action.SET_ITEM"))
        {
        // Nothing to do
        }
        else if (action.equals("net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT");

            // downloadFile passes AUTOPLAY and the PendingIntent to the downloader. The receivers
            // send that PendingIntent when a DOWNLOADED or updater SAVED broadcast carries
            // AUTOPLAY true back with it.
            downloadFile(fromUri, overwrite, autoPlay, pendingIntent);
        }
        else if (action.equals("net.mivorio.dev628627.app944299.AudioCache.action.DELETE"))
        {
        // This intent will delete a file and issue a broadcast
            String fromUri = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Makes filename current. If a map is registered for it, that map is adopted, and the old map
     * is passed to its merge when mergePrior is set. Otherwise a new empty map is registered and a
     * load of the file is requested. Example: switching to b with nothing registered for b makes
     * an empty map current at once, and it is filled only when the LOADED broadcast arrives.
     */
    private void setCurrentFile(String filename, boolean mergePrior)
    {
        AudioCacheMap map = getCacheMap(filename);
        boolean load = map == null;

        if (load)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

        // Merge new content in map with what was cached
            if (mergePrior && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }

        // Now we can consider this the current
            cacheMap = map;
        }

        currentFileName = filename;

        if (load)
        {
            loadFile(filename);
        }
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Records, in the app's private preferences, that this file name is gone; apply writes in the
     * background, and isNotFound reads the same notfound_ key.
     */
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Delegates to the current map; calls made while no map exists, such as after onDestroy, are
     * dropped.
     */
    final public void setProgress(String key, int percent)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Status changes go through the map's statusListener, which stamps lastChangeTime and
     * broadcasts STATUS_CHANGE.
     */
    final public void setStatus(String key, CacheItem.State status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Same as setStatus: nothing happens while no map exists.
     */
    final public void setCached(String key, boolean cached)
    {
        if (cacheMap != null)
        {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Saves under the given name even when nothing changed; startSaver registers the current map
     * under that name first.
     */
    private void save(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Built once and reused, so each progress update edits the same notification. It uses the
     * audio_cache channel created in onCreate, and setOnlyAlertOnce keeps updates after the first
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each event below goes out on the local broadcast manager with CATEGORY_DEFAULT, so only
     * receivers in this process can get it.
     */
    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is set to an empty string rather than left out.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message travels in the FILE extra, the key that holds the URI in the two-argument form
     * below.
     */
    final void broadcastErrorMessage(String message)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE carries the URI and ERROR_MESSAGE carries the text.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status must be non-null, since its enum name is what goes into the STATUS extra.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.State status)
    {
        Intent intent = new Intent();
        String statusStr = status.name();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.STATUS", statusStr);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader unless the name is empty or that same load is already running.
     * loadingFileName is set before startService so that a second request for the name is refused,
     * and clearing pendingFileName keeps the saver receiver from starting the load again.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("net.mivorio.dev628627.app944299.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Starts a save when the name and map are usable and no save for that name is running. The
     * intent carries only the name, so the map is first registered under it and can be found
     * through getCacheMap. A save under a different name can start while one runs, and
     * savingFileName then tracks only the newest.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerMap(filename, map);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true; a save
     * confirmed at 6000 ms then gives false. Equal stamps count as no change.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * URLs whose downloads were requested and have not yet finished, been cancelled or failed; the
     * field is null rather than an empty set.
     */
    private Set<String> queuedUrls;
    private void addQueued(String url)
    {
        if (queuedUrls == null)
        {
            queuedUrls = new ArraySet<>();
        }

        queuedUrls.add(url);
    }

    /**
     * Answers false for a null set or a null URL.
     */
    final boolean isQueued(String url)
    {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * Plain download with no overwrite and no autoplay; the return value is that of downloadFile.
     */
    public final boolean queueDownload(String url)
    {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, already cached with its file present, or handed
     * to the downloader. Returns false when there is no map, the URL is empty or caching is
     * disabled. The counter and foreground state go up first, and each path that starts no
     * download lowers them again.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent)
    {
        if (isQueued(url))
        {
        // Already being downloaded
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();

        // The counter rises before any early return below, which lower it again; a queued download
        // is lowered by the downloader and updater receivers.
        activeDownloads++;
        // Runs for every request that is not already queued, even one that ends below without a
        // download; it posts the shared notification with empty text.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0)
        {
            // overwrite only skips this check; a cached entry whose file has gone falls through to
            // a fresh download.
            if (!overwrite && cacheMap.isCached(url))
            {
            // Item is already cached
                String path = cacheMap.getPath(url);

                if (new File(path).exists())
                {
                    cacheMap.setStatus(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, path);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When caching is disabled, the method returns false.
            if (Config.canCache())
            {
                // QUEUED goes through statusListener, so it also stamps lastChangeTime.
                cacheMap.setStatus(url, CacheItem.State.QUEUED);

            // Make sure cache folder exists
                File cacheDir = new File(cacheMap.getFolderPath());
                cacheDir.mkdirs();

                // The path is stored in the map before the downloader starts, so getPath answers
                // for the item while it downloads.
                String path = cacheMap.createPath(url);
                cacheMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", url);
                intent.putExtra("net.mivorio.dev628627.app944299.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("net.mivorio.dev628627.app944299.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY", autoPlay);
                // The tag lets the receivers tell, when the result returns, whether it still
                // belongs to the file that is current then.
                intent.putExtra("net.mivorio.dev628627.app944299.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.mivorio.dev628627.app944299.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null)
                {
                    intent.putExtra("net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // bypasses the cached check above.
                intent.putExtra("net.mivorio.dev628627.app944299.extra.OVERWRITE", false);

            // HTML responses are not accepted as audio
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev628627.app944299.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URL is queued after startService; the DOWNLOADING handler adds it again,
                // which leaves the set unchanged.
                addQueued(url);
                return true;
            }
        }

        // Reached when no download was started; this undoes the increment made above.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Asks the downloader to cancel only an item that is QUEUED or DOWNLOADING. The counter and
     * status change later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url)
    {
        if (cacheMap != null && url != null && url.length() > 0)
        {
            CacheItem.State status = cacheMap.getStatus(url);

            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING)
            {
            // Tell downloader to cancel our job
                Intent intent = new Intent("net.mivorio.dev628627.app944299.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", url);
                intent.putExtra("net.mivorio.dev628627.app944299.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev628627.app944299.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("net.mivorio.dev628627.app944299.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev628627.app944299.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a load flagged MERGE_AND_DELETE, whose result the loader receiver folds into the
     * current map before deleting the file. Files marked not found and the current file are
     * skipped, and filename must be non-null. loadingFileName is not set, so a merge neither
     * blocks nor replaces a plain load.
     */
    public final void mergeFile(String filename)
    {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.FILENAME", filename);
            intent.putExtra("net.mivorio.dev628627.app944299.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * False for an empty name or when nothing was recorded; true once markNotFound has stored the
     * key.
     */
    static private boolean isNotFound(Context context, String filename)
    {
        boolean result = false;

        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Switches the current file, and filename must be non-null. Selecting the current file again
     * does nothing. With no current file yet, the map gathered so far is passed to the chosen
     * file's merge. Otherwise the current map is saved under its old name and the new file becomes
     * current without a merge, so the two files' items stay apart.
     */
    public final void selectFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFileName))
                {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    setCurrentFile(filename, true);
                    return;
                }

                // startSaver registers only when it accepts the save, so registering here keeps
                // the old file's map reachable by name even when the save is refused as a
                // duplicate.
                registerMap(currentFileName, cacheMap);
                save(currentFileName);
            }

            setCurrentFile(filename, false);
        }
    }

    /**
     * Returns true when the URI is cached and its entry is handled; returns false when there is no
     * map, the URI is empty, caching is disabled or the URI is not cached. An existing file is
     * deleted in the background, and the entry is reset only if that succeeds; on failure an error
     * naming the path is broadcast. A cached entry with an empty path returns true and changes
     * nothing.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0 && Config.canCache())
        {
            if (cacheMap.isCached(uri))
            {
                final String path = cacheMap.getPath(uri);

                if (path != null && path.length() > 0)
                {
                    File dest = new File(path);

                    if (dest.exists())
                    {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public final void doCallback(boolean success)
                            {
                                if (success)
                                {
                                    // The entry stays in the map, now marked not cached and READY.
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.State.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleter.execute(path);
                        return true;
                    }

                // The file is already gone, so only the entry is reset
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.State.READY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() when no map exists, so this branch gives an item object rather
     * than null.
     */
    final public CacheItem getItem(String key)
    {
        CacheItem item;

        if (cacheMap != null)
        {
            item = cacheMap.getItem(key);
        }
        else
        {
            item = CacheItem.empty();
        }

        return item;
    }

    final public boolean hasItem(String key)
    {
        return cacheMap != null && cacheMap.contains(key);
    }

    final public boolean isCached(String key)
    {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Returns an empty string when no map exists.
     */
    final public String getPath(String key)
    {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }
}
