/*
 * Loads WebVTT thumbnail tracks on one daemon thread and serves whole or cropped images by time.
 * start walks the track URIs in order; each track's cues are parsed, their images fetched through
 * the data source factory and cached per image URL for that run, and one Cue per entry is appended
 * to a copy-on-write list. getImage scans that list without locking and returns the first cue
 * whose range holds the time. close stops parsing at the next cue and empties the list.
 */
package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.text.webvtt.WebvttParserUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thumbnails from WebVTT thumbnail tracks: each cue names an image, or a region of a sprite image
 * with {@code #xywh=x,y,w,h}. Tracks and images are loaded in the background after
 * {@link #start(List)}.
 */
public class VttThumbnailExtractor implements PreviewProvider {

    private static final String TAG = "VttThumbnailExtractor";

    private final DataSource.Factory dataSourceFactory;
    /**
     * Copy-on-write so getImage can iterate while the loader thread appends.
     */
    private final List<Cue> cues = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the loader thread sees close.
     */
    private volatile boolean closed;

    public VttThumbnailExtractor(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public void start(List<Uri> trackUris) {
        Thread thread = new Thread(() -> {
            // Shared by all tracks of this start call, so a sprite used by many cues or tracks is
            // downloaded once.
            Map<String, Bitmap> images = new HashMap<>();
            for (Uri uri : trackUris) {
                try {
                    load(uri, images);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Can't read thumbnails " + uri, e);
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void load(Uri trackUri, Map<String, Bitmap> images) throws IOException {
        String[] lines = new String(read(trackUri), "UTF-8").split("\\r?\\n");
        // Stops before the last line, since a timing line needs the following line as its image;
        // also stops once closed.
        for (int i = 0; i < lines.length - 1 && !closed; i++) {
            int arrow = lines[i].indexOf("-->");
            // Lines without --> (header, cue ids, blanks) are skipped.
            if (arrow < 0) continue;
            // Timestamps parse in microseconds and are cut to milliseconds, e.g. 00:00:05.000
            // gives 5000.
            long startMs = WebvttParserUtil.parseTimestampUs(lines[i].substring(0, arrow).trim()) / 1000;
            // Cue settings after the end time are dropped by taking the first whitespace-separated
            // token.
            long endMs = WebvttParserUtil.parseTimestampUs(lines[i].substring(arrow + 3).trim().split("\\s")[0]) / 1000;
            // The image reference is the next line, resolved against the track URI; ++i moves the
            // loop past it.
            String target = UriUtil.resolve(trackUri.toString(), lines[++i].trim());
            int hash = target.indexOf("#xywh=");
            // The fragment is removed, so every tile of one sprite shares a cache entry.
            String imageUrl = hash < 0 ? target : target.substring(0, hash);
            Bitmap image = images.get(imageUrl);
            if (image == null) {
                byte[] bytes = read(Uri.parse(imageUrl));
                image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                images.put(imageUrl, image);
            }
            // E.g. #xywh=160,0,160,90 crops a 160 by 90 tile whose left edge is at x 160.
            String[] xywh = hash < 0 ? null : target.substring(hash + 6).split(",");
            cues.add(new Cue(startMs, endMs, xywh == null ? image : Bitmap.createBitmap(image,
                    Integer.parseInt(xywh[0]), Integer.parseInt(xywh[1]), Integer.parseInt(xywh[2]), Integer.parseInt(xywh[3]))));
        }
    }

    private byte[] read(Uri uri) throws IOException {
        // A new data source for each read, closed in the finally block even when open or read
        // fails.
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            return DataSourceUtil.readToEnd(dataSource);
        } finally {
            DataSourceUtil.closeQuietly(dataSource);
        }
    }

    @Nullable
    @Override
    public Bitmap getImage(long timeMs) {
        for (Cue cue : cues) {
            // Start inclusive, end exclusive; with overlapping cues the earliest added wins, and a
            // gap gives null.
            if (timeMs >= cue.startMs && timeMs < cue.endMs) return cue.image;
        }
        return null;
    }

    @Override
    public void close() {
        // Set before clearing so the loader's loop exits at its next cue.
        closed = true;
        cues.clear();
    }

    private static final class Cue {
        final long startMs;
        final long endMs;
        final Bitmap image;

        Cue(long startMs, long endMs, Bitmap image) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.image = image;
        }
    }
}
