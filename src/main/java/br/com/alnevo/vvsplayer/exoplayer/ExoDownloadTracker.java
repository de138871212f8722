package br.com.alnevo.vvsplayer.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import br.com.alnevo.vvsplayer.MediaDownloadedRepository;
import br.com.alnevo.vvsplayer.models.MediaDownloadedModel;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * Keeps the downloads of the manager's index by URI, loaded when built and kept current as a
 * listener, and starts or removes a URI's download through ExoDownloadService.
 */
public class ExoDownloadTracker {

    private static final String TAG = "ExoDownloadTracker";

    private final Context context;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    /**
     * The helpers come from MediaDownloadedRepository.getDownloadHelper, which builds its own data
     * source factory, so the one given here is not kept.
     */
    public ExoDownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        this.context = context.getApplicationContext();
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, @Nullable Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to query downloads", e);
        }
    }

    /** The stored request of the URI's download; null when there is none or it failed. */
    @Nullable
    public DownloadRequest getDownloadRequest(Uri uri) {
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED ? download.request : null;
    }

    /**
     * Removes the URI's download when it has one; otherwise prepares a helper and, once prepared,
     * sends the download with the URI string as its id and {"extraData": extraData} as its data.
     * No fragment manager is needed to start a download, so it may be null.
     */
    public void toggleDownload(@Nullable FragmentManager fragmentManager, String title, Uri uri,
                               String extension, RenderersFactory renderersFactory, String extraData) {
        Download download = downloads.get(uri);
        if (download != null) {
            DownloadService.sendRemoveDownload(context, ExoDownloadService.class, download.request.id, false);
            return;
        }
        byte[] data;
        try {
            data = Util.getUtf8Bytes(new JSONObject().put(MediaDownloadedModel.KEY_EXTRA_DATA, extraData).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        DownloadHelper downloadHelper = MediaDownloadedRepository.getDownloadHelper(uri);
        downloadHelper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                DownloadRequest request = helper.getDownloadRequest(uri.toString(), data);
                DownloadService.sendAddDownload(context, ExoDownloadService.class, request, false);
                helper.release();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                Log.e(TAG, "Failed to start download of " + title, e);
                helper.release();
            }
        });
    }
}
