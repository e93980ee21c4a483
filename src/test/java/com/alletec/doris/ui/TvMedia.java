/*
 * Builds test media as byte arrays in memory and serves each file through TestMedia.serve, which
 * returns its URL. box, ints and cat put MP4 boxes together as a four-byte size, a four-character
 * type and a body. mp4 and each live segment are built twice: the first pass only measures the
 * header boxes, so the second pass can write the absolute offset at which sample data begins.
 */
package com.alletec.doris.ui;

import com.alletec.doris.ext.TestMedia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Media made here and served from 127.0.0.1: silent 8 kHz mono PCM as an MP4 with one
 * audio track per language, as a live HLS stream of fragmented MP4, plus WebVTT and BIF files.
 */
final class TvMedia {

    /**
     * Samples are 16-bit mono, as stsz and mdat show, so one second of audio takes 16000 bytes.
     */
    static final int RATE = 8000;

    /**
     * The name becomes a path under the local server, with a slash added in front.
     */
    static String serve(String name, byte[] body) throws IOException {
        return TestMedia.serve("/" + name, body);
    }

    static byte[] vtt(String text) {
        // One cue that covers the first 30 s.
        return ascii("WEBVTT\n\n00:00.000 --> 00:30.000\n" + text + "\n");
    }

    /** A BIF file with one image every 10 s; image i is i + 1 pixels wide. */
    static byte[] bif(int count) throws IOException {
        int[] timestamps = new int[count];
        byte[][] images = new byte[count][];
        for (int i = 0; i < count; i++) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // A 1-pixel-high black PNG whose width identifies the image.
            ImageIO.write(new BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_RGB), "png", image);
            timestamps[i] = i;
            images[i] = image.toByteArray();
        }
        return TestMedia.bif(10000, timestamps, images);
    }

    /** An MP4 with one silent PCM track per language. */
    static byte[] mp4(int seconds, String... languages) {
        int samples = RATE * seconds;
        byte[] moov = null;
        // Pass 0 builds moov with offset 0 only to learn its length; pass 1 sets offset to where
        // mdat data begins, which is the ftyp length, the moov length and the 8-byte mdat header.
        for (int pass = 0, offset = 0; pass < 2; pass++, offset = FTYP.length + moov.length + 8) {
            byte[][] children = new byte[languages.length + 1][];
            children[0] = box("mvhd", ints(100, 12, 1000, 16, seconds * 1000));
            for (int i = 0; i < languages.length; i++) {
                // Each track has one chunk holding all of its samples: every sample has duration 1
                // and size 2, and stco points at that chunk.
                children[i + 1] = trak(i + 1, seconds * 1000, languages[i], box("stts", ints(16, 4, 1, 8, samples, 12, 1)),
                        box("stsc", ints(20, 4, 1, 8, 1, 12, samples, 16, 1)), box("stsz", ints(12, 4, 2, 8, samples)),
                        box("stco", ints(12, 4, 1, 8, offset + i * samples * 2)));
            }
            moov = box("moov", children);
        }
        // An all-zero mdat is silence for every track; with two languages and 30 s it is 960000
        // bytes.
        return cat(FTYP, moov, box("mdat", new byte[samples * 2 * languages.length]));
    }

    /** A live HLS playlist of segments of 6 s, its fragmented MP4 segments served beside it. */
    static String liveHls(int segments) throws IOException {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        // The init segment's sample tables are empty, and mvex/trex add track 1 for fragments, so
        // all samples come from the moof boxes.
        serve("init.mp4", cat(FTYP, box("moov", box("mvhd", ints(100, 12, 1000)), trak(1, 0, "und", box("stts", ints(8)),
                box("stsc", ints(8)), box("stsz", ints(12)), box("stco", ints(8))), box("mvex", box("trex", ints(24, 4, 1, 8, 1))))));
        for (int i = 0; i < segments; i++) {
            int chunks = 60;
            byte[] moof = null;
            // As in mp4, the first pass measures moof, and the trun data offset becomes
            // moof.length + 8, which points just past the mdat header.
            for (int pass = 0, offset = 0; pass < 2; pass++, offset = moof.length + 8) {
                moof = box("moof", box("mfhd", ints(8, 4, i + 1)), box("traf", box("tfhd", ints(16, 0, 0x020018, 4, 1, 8, 800, 12, 1600)),
                        box("tfdt", ints(8, 4, i * RATE * 6)), box("trun", ints(12, 0, 1, 4, chunks, 8, offset))));
            }
            // 60 chunks of 1600 bytes each give a 96000-byte mdat of zeros per segment.
            serve("s" + i + ".mp4", cat(moof, box("mdat", new byte[chunks * 1600])));
            // The playlist has no end tag, so it is read as live.
            playlist.append("#EXTINF:6.0,\ns").append(i).append(".mp4\n");
        }
        return serve("live.m3u8", ascii(playlist.toString()));
    }

    /**
     * Shared by mp4 and the live init segment.
     */
    private static final byte[] FTYP = box("ftyp", ascii("isom"), new byte[4], ascii("isom"));

    private static byte[] trak(int id, int durationMs, String language, byte[]... tables) {
        int code = 0;
        // Each letter becomes its value minus 0x60 in five bits: "eng" gives 5 << 10 | 14 << 5 | 7
        // = 5575.
        for (char c : language.toCharArray()) code = code << 5 | (c - 0x60);
        byte[] stsd = box("stsd", ints(8, 4, 1), box("sowt", ints(28, 4, 1, 16, 1 << 16 | 16, 24, RATE << 16)));
        // mdhd uses RATE as its timescale, so the duration is durationMs * 8: 30000 ms gives
        // 240000. The language code goes in the upper 16 bits of the int at offset 20.
        return box("trak", box("tkhd", ints(84, 0, 7, 12, id, 20, durationMs)), box("mdia",
                box("mdhd", ints(24, 12, RATE, 16, durationMs * (RATE / 1000), 20, code << 16)),
                box("hdlr", ints(25, 8, 0x736f756e)), box("minf", box("stbl", cat(stsd, cat(tables))))));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        // The size field counts the 8-byte header as well as the body.
        return cat(ByteBuffer.allocate(4).putInt(8 + body.length).array(), ascii(type), body);
    }

    /** A zeroed box body of the given size with big-endian ints at the given offsets. */
    private static byte[] ints(int size, int... offsetsAndValues) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // For example, ints(12, 4, 2, 8, n) gives 12 zero bytes with 2 written at byte 4 and n at
        // byte 8.
        for (int i = 0; i < offsetsAndValues.length; i += 2) buffer.putInt(offsetsAndValues[i], offsetsAndValues[i + 1]);
        return buffer.array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
