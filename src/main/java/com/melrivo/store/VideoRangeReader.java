/*
 * Gives MediaMetadataRetriever random access to a remote video by fetching 128 KiB aligned chunks
 * with HTTP Range requests and keeping them in memory. The first response fixes the total length
 * and a validator. Later requests send that validator as If-Range and must echo it, so a file that
 * changes mid-read fails instead of mixing versions. Budgets of 6 MiB, 64 requests and a 20-second
 * deadline from construction bound the work. size and read are synchronized but close is not, so
 * another thread can cancel by disconnecting the active connection.
 */
package com.melrivo.store;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VideoRangeReader implements Closeable {
    static final int CHUNK_BYTES = 128 * 1024;
    static final int MAX_BYTES = 6 * 1024 * 1024;
    private static final int MAX_REQUESTS = 64;
    private static final long TIMEOUT_NANOS = 20_000_000_000L;
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    interface Connections { HttpURLConnection open(URL url) throws IOException; }

    private String url;
    private final Connections connections;
    private final long deadline = System.nanoTime() + TIMEOUT_NANOS;
    private final Map<Long, byte[]> chunks = new LinkedHashMap<>();
    private long length = -1;
    private int downloaded;
    private int requests;
    private volatile boolean closed;
    private volatile HttpURLConnection active;
    private String validator;
    private String validatorHeader;

    VideoRangeReader(String videoUrl) throws IOException { this(videoUrl, TrustedConnection::open); }
    /**
     * Throws before any network use when MediaPolicy.resolve rejects the URL. url stays mutable
     * because a redirect replaces it for all later chunks.
     */
    VideoRangeReader(String videoUrl, Connections connections) throws IOException {
        url = MediaPolicy.resolve(videoUrl);
        if (url == null) throw new IOException("Unsafe video URL");
        this.connections = connections;
    }

    synchronized long size() throws IOException { checkOpen(); if (length < 0) chunk(0); return length; }

    /**
     * Returns -1 at or past the end; otherwise it returns at most the rest of one chunk, which may
     * be fewer bytes than requested. Example: position 300,000 lies 37,856 bytes into the chunk at
     * 262,144. A short last chunk that does not reach the position raises Incomplete video range.
     */
    synchronized int read(long position, byte[] buffer, int offset, int limit) throws IOException {
        if (position < 0 || offset < 0 || limit < 0 || offset > buffer.length - limit)
            throw new IndexOutOfBoundsException();
        checkOpen();
        if (limit == 0) return 0;
        if (length >= 0 && position >= length) return -1;
        if (length < 0) chunk(0);
        if (position >= length) return -1;

        long start = position - position % CHUNK_BYTES;
        byte[] source = chunk(start);
        int inside = (int) (position - start);
        int copied = Math.min(limit, source.length - inside);
        if (copied <= 0) throw new IOException("Incomplete video range");
        System.arraycopy(source, inside, buffer, offset, copied);
        return copied;
    }

    /**
     * Each call may make up to four attempts, and every attempt, redirects included, counts toward
     * the 64-request budget. The final throw is reached only when all four attempts were
     * redirects. end is inclusive and clipped once length is known: with length 200,000, the chunk
     * at 131,072 asks for bytes 131,072-199,999.
     */
    private byte[] chunk(long start) throws IOException {
        byte[] cached = chunks.get(start);
        if (cached != null) return cached;
        if (downloaded >= MAX_BYTES) throw new IOException("Thumbnail byte budget exceeded");
        long end = start + CHUNK_BYTES - 1;
        if (length >= 0) end = Math.min(end, length - 1);
        for (int attempt = 0; attempt < 4; attempt++) {
            checkOpen();
            if (++requests > MAX_REQUESTS) throw new IOException("Thumbnail request budget exceeded");
            HttpURLConnection connection = connections.open(new URL(url));
            // Published before the next checkOpen, so a concurrent close either disconnects this
            // connection or is seen by that check.
            active = connection;
            try {
            checkOpen();
            // Redirects are followed by hand so that each Location, resolved against the current
            // URL, passes MediaPolicy.resolve again.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(remainingMillis());
            connection.setReadTimeout(remainingMillis());
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            if (validator != null) connection.setRequestProperty("If-Range", validator);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location");
                String redirected = location == null ? null
                        : MediaPolicy.resolve(new URL(new URL(url), location).toString());
                if (redirected == null) throw new IOException("Unsafe video redirect");
                url = redirected;
                continue;
            }
            // Only 206 is accepted. A 200 full body, which servers also send when If-Range no
            // longer matches, is rejected rather than read whole.
            if (code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("Video ranges unavailable");
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                throw new IOException("Encoded video range");
            long[] parts = parseRange(connection.getHeaderField("Content-Range"), start, end);
            if (length >= 0 && length != parts[2]) throw new IOException("Video changed during thumbnail");
            if (validator != null && !validator.equals(connection.getHeaderField(validatorHeader)))
                throw new IOException("Video changed during thumbnail");
            // Weak ETags are not valid If-Range validators, hence the Last-Modified fallback. If
            // neither header exists, validator stays null and the echo checks are skipped.
            if (length < 0) {
                // A strong ETag is preferred; otherwise Last-Modified guards later ranges.
                String tag = connection.getHeaderField("ETag");
                if (tag != null && !tag.startsWith("W/")) { validator = tag; validatorHeader = "ETag"; }
                else { validator = connection.getHeaderField("Last-Modified"); validatorHeader = "Last-Modified"; }
                length = parts[2];
            }
            long responseEnd = parts[1];
            int responseLength = (int) (responseEnd - parts[0] + 1);
            if (responseEnd != Math.min(end, length - 1)) throw new IOException("Short video range");
            // Checked before allocating, so a response that would push the total past 6 MiB is
            // refused without being read.
            if (responseLength > MAX_BYTES - downloaded)
                throw new IOException("Thumbnail byte budget exceeded");
            byte[] bytes = new byte[responseLength];
            try (InputStream input = connection.getInputStream()) {
                int offset = 0;
                while (offset < bytes.length) {
                    checkOpen();
                    connection.setReadTimeout(remainingMillis());
                    // Reads 8 KiB at a time so cancellation and the shrinking deadline are
                    // rechecked between pieces.
                    int read = input.read(bytes, offset, Math.min(8192, bytes.length - offset));
                    if (read < 0) throw new IOException("Truncated video range");
                    if (read == 0) continue;
                    offset += read;
                    downloaded += read;
                }
            }
            checkOpen();
            chunks.put(start, bytes);
            return bytes;
            } finally {
                connection.disconnect();
                if (active == connection) active = null;
            }
        }
        throw new IOException("Video redirect limit");
    }

    /**
     * Requires exactly "bytes start-end/total", with start equal to the request, end between start
     * and the requested end, and total past end. A missing header, * for the total, or digits that
     * overflow long all raise IOException.
     */
    static long[] parseRange(String value, long expectedStart, long maximumEnd) throws IOException {
        Matcher matcher = RANGE.matcher(value == null ? "" : value);
        if (!matcher.matches()) throw new IOException("Missing video range size");
        try {
            long start = Long.parseLong(matcher.group(1));
            long end = Long.parseLong(matcher.group(2));
            long total = Long.parseLong(matcher.group(3));
            if (start != expectedStart || end < start || end > maximumEnd || total <= end)
                throw new IOException("Invalid video range");
            return new long[]{start, end, total};
        } catch (NumberFormatException e) { throw new IOException("Invalid video range", e); }
    }

    /**
     * Clamps each timeout to 1..5000 ms: 12 s left gives 5000, and under 1 ms gives 1, because a
     * timeout of zero means wait forever.
     */
    private int remainingMillis() throws IOException {
        checkOpen();
        return (int) Math.min(5000, Math.max(1, (deadline - System.nanoTime()) / 1_000_000));
    }

    private void checkOpen() throws IOException {
        if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Thumbnail cancelled");
        if (System.nanoTime() >= deadline) throw new IOException("Thumbnail timeout");
    }

    /**
     * Not synchronized, so it can run while a read holds the lock; disconnecting unblocks a
     * pending network read.
     */
    @Override public void close() {
        closed = true;
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }
}
