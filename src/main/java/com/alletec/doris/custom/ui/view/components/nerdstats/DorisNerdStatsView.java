/*
 * Renders playback statistics as one block of text in a single TextView. init inflates the stats
 * layout and finds that text view. Each updateStats call then rebuilds the whole text from a
 * PlaybackStats object, using formatBits and formatBytes to scale raw counts into readable units.
 * updateStats must run only after init, because it writes to the text view that init assigns.
 */
package com.alletec.doris.custom.ui.view.components.nerdstats;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Format;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

import java.text.DateFormat;
import java.util.Date;

public class DorisNerdStatsView extends BaseView {

    public TextView statsTextView;

    public DorisNerdStatsView(ViewGroup playerView, MainViewModel viewModel) {
        super(playerView, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_nerdstats, this);
        statsTextView = findViewById(R.id.text_view_stats);
    }

    /**
     * Each call replaces the earlier text. Dates use the device's default locale and date-time
     * format.
     */
    public void updateStats(PlaybackStats stats) {
        // Playback time is divided by 1000 with integer division, so 1999 shows as 1 s. The
        // download speed gets "ps" appended to the unit from formatBits, so 2500000 becomes 2.50
        // Mbps.
        StringBuilder builder = new StringBuilder()
                .append("Uri: ").append(stats.getUri())
                .append("\nLoad time: ").append(DateFormat.getDateTimeInstance().format(new Date(stats.getLoadedTimeMs())))
                .append("\nDownload speed: ").append(formatBits(stats.getBitrateEstimate())).append("ps")
                .append(" | Data downloaded: ").append(formatBytes(stats.getTotalBytes()))
                .append(" | Playback time: ").append(stats.getPlaybackTime() / 1000).append(" s")
                .append("\nVideo dropped: ");

        Format videoFormat = stats.getVideoFormat();
        builder.append(stats.getVideoDroppedFrames());
        // Without a video format, this line shows only the dropped-frame count. The video bitrate
        // is divided by 1024 with integer division.
        if (videoFormat != null) {
            builder.append(" | Type: ").append(videoFormat.sampleMimeType)
                    .append(" | Id: ").append(videoFormat.id)
                    .append(" | Bitrate: ").append(videoFormat.bitrate / 1024).append(" kbps");
        }
        builder.append("\nAudio dropped: ");

        Format audioFormat = stats.getAudioFormat();
        builder.append(stats.getAudioDroppedFrames());
        // The audio line works the same way: a missing format leaves just the dropped-frame count.
        if (audioFormat != null) {
            builder.append(" | Type: ").append(audioFormat.sampleMimeType)
                    .append(" | Id: ").append(audioFormat.id)
                    .append(" | Sample rate: ").append(audioFormat.sampleRate).append(" Hz")
                    .append(" | Channel: ").append(audioFormat.channelCount);
        }

        // Buffered duration is truncated to whole seconds. Both sizes print as [width, height].
        builder.append("\nTotal buffered duration: ").append(stats.getTotalBufferedDurationMs() / 1000).append(" s")
                .append("\nPlayer size: ").append(String.format("[%d, %d]", stats.getSurfaceWidth(), stats.getSurfaceHeight()))
                .append(" | Video size: ").append(String.format("[%d, %d]", stats.getVideoWidth(), stats.getVideoHeight()))
                .append("\nLast event time: ").append(DateFormat.getDateTimeInstance().format(new Date(stats.getLastEventTimeMs())))
                .append("\nStream session ID: ").append(stats.getStreamSessionId())
                .append("\n");

        statsTextView.setText(builder.toString());
    }

    /**
     * Scales in decimal steps of 1000, and each threshold is strict. Exactly 1000 prints as "1000
     * b", while 1001 prints as "1.00 Kb". %.2f follows the default locale, so the decimal
     * separator can be a comma.
     */
    private String formatBits(long bits) {
        String result;
        if (bits > 1000000000) {
            result = String.format("%.2f Gb", bits / 1000f / 1000f / 1000f);
        } else if (bits > 1000000) {
            result = String.format("%.2f Mb", bits / 1000f / 1000f);
        } else if (bits > 1000) {
            result = String.format("%.2f Kb", bits / 1000f);
        } else {
            result = String.format("%d b", bits);
        }
        return result;
    }

    /**
     * Applies the same scaling to byte counts with uppercase units, so 1500000 gives 1.50 MB.
     */
    private String formatBytes(long bytes) {
        String result;
        if (bytes > 1000000000) {
            result = String.format("%.2f GB", bytes / 1000f / 1000f / 1000f);
        } else if (bytes > 1000000) {
            result = String.format("%.2f MB", bytes / 1000f / 1000f);
        } else if (bytes > 1000) {
            result = String.format("%.2f KB", bytes / 1000f);
        } else {
            result = String.format("%d B", bytes);
        }
        return result;
    }
}
