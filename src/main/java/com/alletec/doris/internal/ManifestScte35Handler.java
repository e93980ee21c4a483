package com.alletec.doris.internal;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.EventStream;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Scte35Signal;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SCTE-35 ad markers from the manifest on each timeline change, when enabled, and sends
 * each new one as MANIFEST_SCTE35_SIGNAL_CHANGED: HLS {@code #EXT-X-CUE-OUT}/{@code #EXT-X-CUE-IN}
 * and {@code #EXT-X-DATERANGE} with SCTE35-OUT/IN, and DASH SCTE-35 event streams.
 */
public class ManifestScte35Handler {

    private static final Pattern DURATION = Pattern.compile("(?:DURATION=|CUE-OUT:)([\\d.]+)");
    private static final Pattern ID = Pattern.compile("ID=\"([^\"]*)\"");
    private static final Pattern START_DATE = Pattern.compile("START-DATE=\"([^\"]*)\"");

    private final boolean enabled;
    private final Timeline.Window window = new Timeline.Window();
    private final Set<String> sentSignals = new HashSet<>();
    private DorisPlayerOutput output = ExoDoris.DUMMY_PLAYER_OUTPUT;

    public ManifestScte35Handler(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDorisPlayerOutput(@Nullable DorisPlayerOutput output) {
        this.output = output != null ? output : ExoDoris.DUMMY_PLAYER_OUTPUT;
    }

    public void onTimelineChanged(Timeline timeline) {
        if (!enabled || timeline.isEmpty()) return;
        timeline.getWindow(timeline.getLastWindowIndex(false), window);
        if (window.manifest instanceof HlsManifest) {
            readHls(((HlsManifest) window.manifest).mediaPlaylist);
        } else if (window.manifest instanceof DashManifest) {
            readDash((DashManifest) window.manifest, Util.usToMs(window.positionInFirstPeriodUs));
        }
    }

    private void readHls(HlsMediaPlaylist playlist) {
        long positionUs = 0;
        long sequence = playlist.mediaSequence;
        for (String tag : playlist.tags) {
            if (tag.startsWith("#EXTINF")) {
                int index = (int) (sequence - playlist.mediaSequence);
                positionUs = index < playlist.segments.size() ? playlist.segments.get(index).relativeStartTimeUs
                        + playlist.segments.get(index).durationUs : positionUs;
                sequence++;
            } else if (tag.startsWith("#EXT-X-CUE-OUT") && !tag.startsWith("#EXT-X-CUE-OUT-CONT") || tag.startsWith("#EXT-X-CUE-IN")) {
                boolean out = tag.startsWith("#EXT-X-CUE-OUT");
                send("hls" + sequence + out, new Scte35Signal(null, out, Util.usToMs(positionUs), duration(tag), tag));
            } else if (tag.startsWith("#EXT-X-DATERANGE") && (tag.contains("SCTE35-OUT") || tag.contains("SCTE35-IN"))) {
                String id = find(ID, tag);
                String start = find(START_DATE, tag);
                long positionMs = start != null && playlist.hasProgramDateTime
                        ? Util.usToMs(Util.parseXsDateTime(start) * 1000 - playlist.startTimeUs) : Util.usToMs(positionUs);
                boolean out = tag.contains("SCTE35-OUT");
                send("daterange" + id + out, new Scte35Signal(id, out, positionMs, duration(tag), tag));
            }
        }
    }

    private void readDash(DashManifest manifest, long windowOffsetMs) {
        long firstPeriodStartMs = manifest.getPeriod(0).startMs;
        for (int p = 0; p < manifest.getPeriodCount(); p++) {
            Period period = manifest.getPeriod(p);
            for (EventStream stream : period.eventStreams) {
                if (!stream.schemeIdUri.startsWith("urn:scte:scte35")) continue;
                for (int i = 0; i < stream.events.length; i++) {
                    long positionMs = period.startMs - firstPeriodStartMs + Util.usToMs(stream.presentationTimesUs[i]) - windowOffsetMs;
                    String data = stream.events[i].messageData == null ? null : new String(stream.events[i].messageData);
                    send("dash" + period.id + stream.events[i].id, new Scte35Signal(String.valueOf(stream.events[i].id), true,
                            positionMs, stream.events[i].durationMs, data));
                }
            }
        }
    }

    private void send(String key, Scte35Signal signal) {
        if (!sentSignals.add(key)) return;
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.MANIFEST_SCTE35_SIGNAL_CHANGED);
        event.details.scte35Signal = signal;
        output.onPlayerEvent(event);
    }

    private static long duration(String tag) {
        String seconds = find(DURATION, tag);
        return seconds == null ? C.TIME_UNSET : (long) (Double.parseDouble(seconds) * 1000);
    }

    @Nullable
    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
