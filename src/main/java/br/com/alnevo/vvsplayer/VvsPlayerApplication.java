/*
 * Keeps process-wide player state in static fields and lazily builds one shared ExoPlayer download
 * stack. Init stores the Context and FragmentManager and sets up Sentry error reporting. Nearly
 * every builder and getter reads that static Context, so Init or setContext must run first.
 * getDownloadManager and getDownloadTracker both go through initDownloadManager, which creates a
 * database provider and a SimpleCache under the app's files directory. It then moves legacy action
 * files into the download index and builds the DownloadManager and tracker once. Playback reads
 * from the same cache through buildDataSourceFactory and falls back to OkHttp when content is not
 * cached.
 */
package br.com.alnevo.vvsplayer;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadTracker;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import io.sentry.core.Sentry;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class VvsPlayerApplication {

    private static final String TAG = "DemoApplication";
    /**
     * Public and mutable; buildHttpDataSourceFactory reads it at call time, so a change only
     * affects factories built afterwards, and with a non-null context it becomes the prefix handed
     * to Util.getUserAgent.
     */
    public static String userAgentName = "vvsplayer-sample-company";

    private static VvsPlayerApplication instance;
    private static FragmentManager supportFragmentManager;
    /**
     * Shared by every builder here; it stays null until Init or setContext runs, and
     * getDownloadDirectory would then throw a NullPointerException on
     * context.getApplicationContext().
     */
    private static Context context;
    private DownloadManager downloadManager;
    private ExoDownloadTracker downloadTracker;
    private DownloadNotificationHelper downloadNotificationHelper;
    private Cache downloadCache;
    private File downloadDirectory;
    private DatabaseProvider databaseProvider;

    private VvsPlayerApplication() {
    }

    /**
     * Creates the instance on the first call; later calls return that same object, so the lazily
     * built cache and managers are reused.
     */
    public static VvsPlayerApplication getInstance() {
        if (instance == null) instance = new VvsPlayerApplication();
        return instance;
    }

    /**
     * The context is stored before Sentry setup so the package-name tag can read it; a failing
     * Sentry.init is only printed, and the setTag calls still run afterwards.
     */
    public static void Init(Context context, FragmentManager fragmentManager) {
        VvsPlayerApplication.context = context;
        supportFragmentManager = fragmentManager;
        try {
            Sentry.init(options -> {
                options.setEnvironment("release");
                options.setDebug(false);
                options.setDsn("https://SENTRY_PUBLIC_KEY@SENTRY_ORG.ingest.sentry.io/SENTRY_PROJECT_ID");
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These tags carry fixed version values and are attached to every later Sentry event from
        // this process.
        Sentry.setTag("VVSPLAYER-VERSION_CODE", String.valueOf(20));
        Sentry.setTag("VVSPLAYER-VERSION_NAME", "1.8.0");
        Sentry.setTag("VVSPLAYER-CONTEXT", context.getPackageName());
    }

    public static void setContext(Context context) {
        VvsPlayerApplication.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static FragmentManager getSupportFragmentManager() {
        return supportFragmentManager;
    }

    /**
     * DefaultDataSourceFactory lets non-HTTP URIs such as local files be read alongside the OkHttp
     * source, and the cache wrapper serves downloaded data from disk first; the first call also
     * creates the download cache.
     */
    public DataSource.Factory buildDataSourceFactory() {
        DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(getContext(), buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    /**
     * Util.getUserAgent expands the base name with app and platform details; without a context the
     * bare base name is sent.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        String userAgent = userAgentName;
        if (context != null) {
            userAgent = Util.getUserAgent(context, userAgent);
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .eventListener(new EventListener() {
                    // The listener only logs connection protocol and failures; it does not retry
                    // or change the request.
                    @Override
                    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                                           Protocol protocol) {
                        Log.d(TAG, "okhttp connected protocol=" + protocol);
                    }

                    @Override
                    public void callFailed(Call call, IOException ioe) {
                        Log.e(TAG, "okhttp callFailed " + ioe);
                    }
                })
                .build();
        // A null CacheControl means this factory adds no Cache-Control header of its own.
        return new OkHttpDataSourceFactory(client, userAgent, (CacheControl) null);
    }

    /**
     * Chooses the mode from two flags: extensions on and preferred gives PREFER, on but not
     * preferred gives ON, otherwise OFF; since useExtensionRenderers returns false, the result
     * here is always OFF.
     */
    public RenderersFactory buildRenderersFactory(boolean preferExtensionRenderers) {
        @DefaultRenderersFactory.ExtensionRendererMode
        int extensionRendererMode =
                useExtensionRenderers()
                        ? (preferExtensionRenderers
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        return new DefaultRenderersFactory(context).setExtensionRendererMode(extensionRendererMode);
    }

    /**
     * Built once on the channel ID that ExoDownloadService also passes to its superclass, so
     * progress and finished notifications share one channel.
     */
    public DownloadNotificationHelper getDownloadNotificationHelper() {
        if (downloadNotificationHelper == null) {
            downloadNotificationHelper = new DownloadNotificationHelper(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        }
        return downloadNotificationHelper;
    }

    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public ExoDownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    /**
     * Synchronized because both playback and initDownloadManager reach it; ExoPlayer rejects a
     * second SimpleCache on the same folder, so this must stay the only place that creates it.
     * NoOpCacheEvictor never evicts, so downloaded data stays until it is removed.
     */
    protected synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache =
                    new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    /**
     * Order matters: the index is built and the legacy action files are merged into it before
     * DownloadManager reads that index. Entries from "actions" keep their queued state, while
     * those from "tracked_actions" are marked completed. The null check means all of this happens
     * once.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            upgradeActionFile(
                    DOWNLOAD_ACTION_FILE, downloadIndex, false);
            upgradeActionFile(
                    DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, true);
            downloadManager =
                    new DownloadManager(
                            getContext(),
                            getDatabaseProvider(),
                            getDownloadCache(),
                            buildDataSourceFactory(),
                            // Runs download tasks directly on the calling thread
                            Runnable::run
                    );
            downloadTracker =
                    new ExoDownloadTracker(context, buildDataSourceFactory(), downloadManager);
        }
    }

    /**
     * upgradeAndDelete converts the legacy file into index entries and deletes it; with
     * deleteOnFailure true an unreadable file is also removed, and any IOException is only logged,
     * so startup continues.
     */
    private void upgradeActionFile(
            String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {
        try {
            ActionFileUpgradeUtil.upgradeAndDelete(
                    new File(getDownloadDirectory(), fileName),
                    /* downloadIdProvider= */ null,
                    downloadIndex,
                    /* deleteOnFailure= */ true,
                    addNewDownloadsAsCompleted);
        } catch (IOException e) {
            com.google.android.exoplayer2.util.Log.e(TAG, "Failed to upgrade action file: " + fileName, e);
        }
    }

    /**
     * Not synchronized itself, but both callers, getDownloadCache and initDownloadManager, hold
     * the instance lock when they reach it.
     */
    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(getContext());
        }
        return databaseProvider;
    }

    /**
     * Prefers app-specific external storage, which returns null when unavailable, then internal
     * storage; the choice is cached so the cache folder stays the same for the process.
     */
    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory = context.getApplicationContext().getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getApplicationContext().getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * Read-only: FileDataSource reads cached files, and a null sink means playback never writes to
     * the cache. FLAG_IGNORE_CACHE_ON_ERROR makes a failed cache read fall back to the upstream
     * source.
     */
    protected static CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DataSource.Factory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSource.Factory(),
/* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }

    public boolean useExtensionRenderers() {
        return false;
    }


    // Download stuff
    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel";
    /**
     * Legacy action file names, resolved against the download directory during the upgrade in
     * initDownloadManager.
     */
    private static final String DOWNLOAD_ACTION_FILE = "actions";
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
    /**
     * Subfolder of the download directory that holds the SimpleCache data.
     */
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
}
