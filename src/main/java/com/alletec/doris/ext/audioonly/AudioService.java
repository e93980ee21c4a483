/*
 * Keeps at most one player per service instance. It goes to the foreground with a low-importance
 * ongoing notification as soon as it is created, hands its player out through the binder and
 * releases it when destroyed. A static flag, set in onCreate and cleared in onDestroy, tells
 * callers whether an instance exists.
 */
package com.alletec.doris.ext.audioonly;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.R;

/**
 * Foreground service that owns the player of audio-only sources, so that playback goes on while
 * the app is in the background. Clients bind to it and play through {@link #getPlayerInstance()}.
 */
public class AudioService extends Service {

    private static final String CHANNEL_ID = "doris_audio";
    private static final int NOTIFICATION_ID = 0xA0D10;
    /**
     * Volatile so callers on any thread see what the lifecycle callbacks write.
     */
    private static volatile boolean running;

    private final IBinder binder = new AudioServiceBinder();
    @Nullable
    private DorisPlayer player;

    public static boolean isServiceRunning(Context context) {
        // The context is unused; the answer comes only from the static flag.
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The channel must exist before startForeground posts the notification to it; creating it
        // again with the same id adds no second channel.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.doris_audio_channel)).build());
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.doris_audio_playing))
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it, so clients must start or bind
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The reference is cleared after release, so a later getPlayerInstance builds a new player
        // instead of returning a released one.
        if (player != null) player.release();
        player = null;
        running = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * The service's player, made on first use and kept until the service ends.
     */
    public DorisPlayer getPlayerInstance() {
        if (player == null) player = new ExoDorisBuilder(this).build();
        return player;
    }

    public class AudioServiceBinder extends Binder {

        public AudioService getService() {
            return AudioService.this;
        }
    }
}
