/*
 * Produces a poster bitmap for a video URL. load first tries a JPEG on disk named by the SHA-256
 * of the URL. Otherwise it streams byte ranges through a VideoRangeReader into
 * MediaMetadataRetriever, takes a frame near the start, saves it and prunes the cache. The
 * volatile closed flag and the concurrent set of active readers let close run on another thread:
 * it aborts in-flight downloads. load checks the flag between steps and returns null rather than
 * caching work finished after shutdown.
 */
package com.melrivo.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class VideoPosterLoader {
    private static final long MAX_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    private static final long MAX_DISK_BYTES = 24L * 1024L * 1024L;
    private static final int MAX_FILES = 64;
    private final File directory;

    private final Set<VideoRangeReader> active = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    VideoPosterLoader(Context context) {
        directory = new File(context.getCacheDir(), "video-posters-v1");
    }

    Bitmap load(String videoUrl) throws Exception {
        if (closed) return null;
        File file = new File(directory, key(videoUrl) + ".jpg");
        Bitmap cached = read(file);
        if (cached != null) return cached;
        if (closed) return null;

        // The reader is registered before closed is checked again. A concurrent close therefore
        // either finds it in active and closes it, or sets the flag in time for this check.
        VideoRangeReader reader = new VideoRangeReader(videoUrl);
        active.add(reader);
        if (closed) {
            reader.close();
            active.remove(reader);
            return null;
        }
        MediaDataSource source = new MediaDataSource() {
            @Override public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return reader.read(position, buffer, offset, size);
            }
            @Override public long getSize() throws IOException { return reader.size(); }
            @Override public void close() { reader.close(); }
        };
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(source);
            try {
                frame = frame(retriever, 0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException ignored) {
            }
            // A missing or nearly black first frame falls back to the frame at one second.
            if (!closed && (frame == null || almostBlack(frame))) {
                Bitmap fallback = null;
                try {
                    fallback = frame(retriever, 1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST);
                } catch (RuntimeException ignored) {
                }
                if (fallback != null) {
                    if (frame != null && frame != fallback) frame.recycle();
                    frame = fallback;
                }
            }
        } finally {
            // Cleanup runs even when setDataSource throws. Removal from active sits in an inner
            // finally, so it still happens if source.close fails. source.close closes the reader a
            // second time, which only sets a flag and disconnects again.
            reader.close();
            try { retriever.release(); } catch (Exception ignored) {}
            try { source.close(); } finally { active.remove(reader); }
        }
        if (closed) {
            if (frame != null) frame.recycle();
            return null;
        }
        if (frame != null) save(file, frame);
        return frame;
    }

    /**
     * From API 27 the platform scales the frame to fit 720x960. Older releases decode at full
     * size, so dimensions are checked first: missing or unparsable metadata, or more than
     * 8,294,400 pixels, gives null. Example: a 1920x1080 frame gets scale min(0.375, 0.889) =
     * 0.375 and becomes 720x405. Frames already within bounds are returned unscaled.
     */
    private static Bitmap frame(MediaMetadataRetriever retriever, long timeUs, int option) {
        if (Build.VERSION.SDK_INT >= 27) {
            return retriever.getScaledFrameAtTime(timeUs, option, 720, 960);
        }
        int width = positive(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = positive(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        if (width == 0 || height == 0 || (long) width * height > 8_294_400L) return null;
        Bitmap frame = retriever.getFrameAtTime(timeUs, option);
        if (frame == null) return null;
        float scale = Math.min(1f, Math.min(720f / frame.getWidth(), 960f / frame.getHeight()));
        if (scale >= 1f) return frame;
        Bitmap scaled = Bitmap.createScaledBitmap(frame,
                Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
        if (scaled != frame) frame.recycle();
        return scaled;
    }

    private static int positive(String value) {
        try { return Math.max(0, Integer.parseInt(value)); } catch (Exception ignored) { return 0; }
    }

    /**
     * Samples an evenly spaced 8x8 grid that includes the corners. A sample is dark when red,
     * green and blue are each below 20; alpha is ignored. The image counts as black when at most 3
     * of the 64 samples are brighter.
     */
    private static boolean almostBlack(Bitmap image) {
        int dark = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int pixel = image.getPixel((image.getWidth() - 1) * x / 7,
                        (image.getHeight() - 1) * y / 7);
                if (((pixel >> 16) & 255) < 20 && ((pixel >> 8) & 255) < 20
                        && (pixel & 255) < 20) ++dark;
            }
        }
        return dark >= 61;
    }

    /**
     * Deletes and ignores entries that are over 2 MiB, older than MAX_AGE_MILLIS, outside 1..960
     * on either side, or that fail to decode. The bounds-only pass avoids allocating pixels for a
     * file that will be rejected.
     */
    private Bitmap read(File file) {
        if (!file.isFile()) return null;
        if (file.length() > 2 * 1024 * 1024
                || System.currentTimeMillis() - file.lastModified() > MAX_AGE_MILLIS) {
            file.delete();
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 960 || bounds.outHeight > 960) {
            file.delete();
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) file.delete();
        return bitmap;
    }

    private void save(File file, Bitmap bitmap) {
        File temporary = null;
        try {
            if (closed || (!directory.isDirectory() && !directory.mkdirs())) return;
            // Writing to a temporary file in the same directory and then renaming means read never
            // sees a half-written poster under the final name. The finally deletes the temporary
            // file on every failure path; after a successful rename that file no longer exists.
            temporary = File.createTempFile("poster-", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)) return;
            }
            if (closed || temporary.length() > 2 * 1024 * 1024 || !temporary.renameTo(file)) return;
            prune();
        } catch (IOException ignored) {
        } finally {
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    /**
     * Sorts files oldest first and deletes until the total is at most 24 MiB, the count at most 64
     * and the current file not expired. Later files are newer, so stopping at the first file kept
     * is enough. A failed delete leaves the totals unchanged, and the loop moves on to newer
     * files.
     */
    private void prune() {
        File[] files = directory.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int count = files.length;
        long bytes = 0;
        for (File file : files) bytes += file.length();
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (bytes <= MAX_DISK_BYTES && count <= MAX_FILES
                    && now - file.lastModified() <= MAX_AGE_MILLIS) break;
            long length = file.length();
            if (file.delete()) {
                bytes -= length;
                --count;
            }
        }
    }

    /**
     * Masking with 15 after the shift removes the sign extension of negative bytes, giving 64
     * lowercase hex digits.
     */
    private static String key(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder(64);
        for (byte b : hash) text.append(Character.forDigit((b >> 4) & 15, 16))
                .append(Character.forDigit(b & 15, 16));
        return text.toString();
    }

    void close() {
        // Closing the readers unblocks downloads in other threads. A reader added after this loop
        // is caught by load's recheck of closed.
        closed = true;
        for (VideoRangeReader reader : active) reader.close();
    }
}
