/*
 * Runs ExoPlayer's foreground download service over the DownloadManager shared through
 * VvsPlayerApplication. It shows a progress notification while downloads run and a separate
 * notification when each one completes or fails. When the base service asks for its manager, a
 * TerminalStateNotificationHelper listener is attached. It forwards completion, failure and
 * removal to the static IPlayerDownloadEvents listener, if one is set, and records Sentry
 * breadcrumbs. No platform scheduler is supplied, so the service does not arrange a restart
 * through the system job scheduler.
 */
package br.com.alnevo.vvsplayer.exoplayer;

import android.app.Notification;
import android.content.Context;

import br.com.alnevo.vvsplayer.IPlayerDownloadEvents;
import br.com.alnevo.vvsplayer.R;
import br.com.alnevo.vvsplayer.VvsPlayerApplication;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;

import io.sentry.core.Breadcrumb;
import io.sentry.core.Sentry;

import java.util.List;

public class ExoDownloadService extends DownloadService {
    /**
     * The helper copies this reference when getDownloadManager builds it, so a listener assigned
     * later does not reach a helper that already exists.
     */
    public static IPlayerDownloadEvents PlayerDownloadEventsListener;

    private static final int JOB_ID = 1;
    /**
     * The progress notification uses ID 1, and finished notifications start at 2, so they never
     * replace it.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * The channel ID matches the one used by VvsPlayerApplication's notification helper; a
     * description resource of 0 means the channel gets no description.
     */
    public ExoDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                VvsPlayerApplication.DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                R.string.exo_download_notification_channel_name,
    /* channelDescriptionResourceId= */ 0);
    }

    /**
     * Called by the base DownloadService to get its manager; the listener attached here starts its
     * notification IDs at 2.
     */
    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = VvsPlayerApplication.getInstance().getDownloadManager();
        DownloadNotificationHelper downloadNotificationHelper =
                VvsPlayerApplication.getInstance().getDownloadNotificationHelper();
        downloadManager.addListener(
                new TerminalStateNotificationHelper(
                        this, downloadNotificationHelper,2, PlayerDownloadEventsListener));
        return downloadManager;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        return null;
    }

    /**
     * Builds the text from the list size, so three downloads give "3 in progress" and an empty
     * list gives plain "in progress"; it uses the static application context, which Init must have
     * set.
     */
    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        DownloadNotificationHelper downloadNotificationHelper =
                VvsPlayerApplication.getInstance().getDownloadNotificationHelper();
        String in_progress = "in progress";
        if (downloads.size() > 0) {
            in_progress = downloads.size() + " in progress";
        }
        return downloadNotificationHelper.buildProgressNotification(
                VvsPlayerApplication.getContext(),
                R.drawable.ic_download,
         /* contentIntent= */ null,
                in_progress,
                downloads);
    }

    /**
     * Creates and displays notifications for downloads when they complete or fail.
     *
     * <p>This helper will outlive the lifespan of a single instance of {@link ExoDownloadService}. It
     * is static to avoid leaking the first {@link ExoDownloadService} instance.
     */
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

        /**
         * Holds the application context rather than the service, so the listener does not keep a
         * service instance alive.
         */
        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        /**
         * Increases after each finished notification, so each completion or failure gets its own
         * notification: the first uses 2, the next 3.
         */
        private int nextNotificationId;

        IPlayerDownloadEvents PlayerDownloadEvents = null;

        public TerminalStateNotificationHelper(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId, IPlayerDownloadEvents PlayerDownloadEvents) {
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;

            this.PlayerDownloadEvents = PlayerDownloadEvents;
        }

        /**
         * Removal only forwards the request ID; no notification is shown for it.
         */
        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            if(this.PlayerDownloadEvents != null) {
                this.PlayerDownloadEvents.onDownloadRemoved(download.request.id);
            }
        }

        /**
         * Only COMPLETED and FAILED produce a notification; every other state returns early, so no
         * ID is used up for it. Completion only adds a breadcrumb, while failure also sends a
         * Sentry event.
         */
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            if (download.state == Download.STATE_COMPLETED) {
                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                VvsPlayerApplication.getContext(),
                                R.drawable.ic_download_done,
                /* contentIntent= */ null,
                        "");

                if(this.PlayerDownloadEvents != null) {
                    this.PlayerDownloadEvents.onDownloadCompleted(download.request.id);
                }

                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setMessage("LOG:WiserPlayerFragment.ExoDownloadService.onDownloadChanged.STATE_COMPLETED");
                breadcrumb.setData("download.request.id", download.request.id);
                // The MIME type may be null, so it is recorded only when present.
                if(download.request.mimeType != null) {
                    breadcrumb.setData("download.request.mimeType", download.request.mimeType);
                }
                breadcrumb.setData("download.request.uri", download.request.uri);
                breadcrumb.setData("download.getPercentDownloaded", download.getPercentDownloaded());
                breadcrumb.setData("download.contentLength", download.contentLength);
                Sentry.addBreadcrumb(breadcrumb);
            } else if (download.state == Download.STATE_FAILED) {
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                VvsPlayerApplication.getContext(),
                                R.drawable.ic_download_done,
                /* contentIntent= */ null,
                        "");
                if(this.PlayerDownloadEvents != null) {
                    // Passes the library's failure reason code together with a fixed message text.
                    this.PlayerDownloadEvents.onDownloadFailure(download.request.id, download.failureReason, "Falha durante o download");
                }

                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setMessage("LOG:WiserPlayerFragment.ExoDownloadService.onDownloadChanged.STATE_FAILED");
                breadcrumb.setData("download.request.id", download.request.id);
                if(download.request.mimeType != null) {
                    breadcrumb.setData("download.request.mimeType", download.request.mimeType);
                }

                breadcrumb.setData("download.request.uri", download.request.uri);
                breadcrumb.setData("download.failureReason", download.failureReason);
                breadcrumb.setData("download.getPercentDownloaded", download.getPercentDownloaded());
                breadcrumb.setData("download.contentLength", download.contentLength);
                Sentry.addBreadcrumb(breadcrumb);
                // Sends a Sentry event, and the breadcrumb added just above is carried with it.
                Sentry.captureException(new Exception("LOG:WiserPlayerFragment.ExoDownloadService.onDownloadChanged.STATE_FAILED"));
            } else {
                return;
            }
            // The ID is read before it is increased, so the next terminal notification gets a
            // fresh one.
            NotificationUtil.setNotification(
                    context, nextNotificationId++, notification);
        }
    }


}
