package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Thumbnails from a BIF file (base index frames): a header with the image count and the
 * milliseconds per timestamp unit, an index of (timestamp, offset) pairs from byte 64, then the
 * JPEG images. The file is downloaded in the background when the reader is made.
 */
public class BIFReader implements PreviewProvider {

    private static final String TAG = "BIFReader";
    /**
     * Files that do not start with these 8 bytes are rejected.
     */
    private static final byte[] MAGIC = {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a};
    private static final int INDEX_OFFSET = 64;

    @Nullable
    private volatile byte[] data;
    private long[] timesMs;
    private int[] offsets;

    public BIFReader(String url) {
        Thread thread = new Thread(() -> load(url), TAG);
        // Daemon, so a download still running does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void load(String url) {
        try (InputStream in = new URL(url).openStream()) {
            parse(Util.toByteArray(in));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't read BIF " + url, e);
        }
    }

    private void parse(byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (!Arrays.equals(Arrays.copyOf(bytes, MAGIC.length), MAGIC)) throw new IOException("Not a BIF file");
        int count = buffer.getInt(12);
        // A separation of 0 means 1000 ms. Both values are read unsigned. Example: timestamp 5
        // with separation 1000 gives 5000 ms.
        long separationMs = buffer.getInt(16) == 0 ? 1000 : buffer.getInt(16) & 0xffffffffL;
        long[] times = new long[count];
        // count + 1 offsets: the entry after the last image marks where that image ends, so image
        // i spans offsets[i] to offsets[i + 1].
        int[] offs = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            // Each index entry is 8 bytes, a timestamp then an offset. Entry 3 is at byte 88.
            if (i < count) times[i] = (buffer.getInt(INDEX_OFFSET + 8 * i) & 0xffffffffL) * separationMs;
            offs[i] = buffer.getInt(INDEX_OFFSET + 8 * i + 4);
        }
        timesMs = times;
        offsets = offs;
        data = bytes;
    }

    /**
     * The last image at or before the position.
     */
    @Nullable
    @Override
    public Bitmap getImage(long timeMs) {
        byte[] bytes = data;
        if (bytes == null || timesMs.length == 0) return null;
        int i = Arrays.binarySearch(timesMs, timeMs);
        // A miss returns -(insertion point) - 1, so -i - 2 is the entry before it, clamped to 0
        // before the first image. Example: times [0, 5000, 10000] and 7000 give -3, so index 1.
        i = i >= 0 ? i : Math.max(0, -i - 2);
        return BitmapFactory.decodeByteArray(bytes, offsets[i], offsets[i + 1] - offsets[i]);
    }

    @Override
    public void close() {
        data = null;
    }
}
