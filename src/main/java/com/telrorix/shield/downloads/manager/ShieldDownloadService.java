package com.telrorix.shield.downloads.manager;

import android.app.Notification;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

/**
 * The download service (declared in the manifest): keeps the shared download manager running in
 * the background while the app is open. It shows no notification, so it never runs in the foreground.
 */
public class ShieldDownloadService extends DownloadService {

    public ShieldDownloadService() {
        // With no notification id, media3 never moves the service to the foreground.
        super(FOREGROUND_NOTIFICATION_ID_NONE);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return DlmWrapper.getInstance(this).manager;
    }

    @Override
    protected Scheduler getScheduler() {
        // No scheduler, so the system does not restart downloads after the app stops.
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // Never reached while the id is FOREGROUND_NOTIFICATION_ID_NONE.
        throw new UnsupportedOperationException("no foreground notification");
    }
}
