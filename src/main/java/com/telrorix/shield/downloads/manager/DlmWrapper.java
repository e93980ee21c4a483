package com.telrorix.shield.downloads.manager;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.io.File;

/**
 * Holds the one download cache on the device and media3's download manager that fills it; offline
 * playback reads the same cache.
 */
public class DlmWrapper {

    private static DlmWrapper instance;

    public final Cache cache;
    /** HTTP for the server and the media; its request properties carry the session's headers. */
    public final DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
    public final DownloadManager manager;

    private DlmWrapper(Context context) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never drops downloaded media, so only removing a download frees space.
        // SimpleCache locks its folder, so only one instance may use it; hence the singleton.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        // Runnable::run does the download work on the thread that asks for it, with no pool of its
        // own.
        manager = new DownloadManager(context, database, cache, http, Runnable::run);
    }

    public static synchronized DlmWrapper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity alive.
            instance = new DlmWrapper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads downloaded media from the cache only; the listener sees those reads.
     */
    public DataSource.Factory buildDataSourceFactory(TransferListener transferListener) {
        // No upstream is set, so data missing from the cache fails instead of being fetched.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory().setListener(transferListener));
    }
}
