/*
 * Keeps downloaded photos as files in one directory, each named by a hash of its remote path. A
 * download is written to a file from temporary(), then commit() renames it into place, stamps it
 * with the given time and prunes the directory. find() returns a cached file only while its size
 * and age still pass the checks, and deletes it otherwise. The public lookup and write methods
 * synchronize on the instance, so a prune never overlaps a lookup or commit from another thread.
 */
package com.melrivo.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

final class PhotoDiskCache {
    static final long FRESH_MILLIS = 6L * 60L * 60L * 1000L;
    static final long MAX_IMAGE_BYTES = 12L * 1024L * 1024L;
    private static final long MAX_AGE = 7L * 24L * 60L * 60L * 1000L;

    private final File directory;
    private final long maxBytes;
    private final int maxFiles;
    private final long maxAge;

    PhotoDiskCache(File directory) {
        this(directory, 64L * 1024L * 1024L, 192, MAX_AGE);
    }

    PhotoDiskCache(File directory, long maxBytes, int maxFiles, long maxAge) {
        this.directory = directory;
        this.maxBytes = maxBytes;
        this.maxFiles = maxFiles;
        this.maxAge = maxAge;
    }

    synchronized File find(String remotePath, long now) {
        File file = new File(directory, key(remotePath) + ".img");
        if (!file.isFile()) return null;
        long age = now - file.lastModified();
        // Empty, oversized, expired and future-dated files are deleted. A stamp up to one minute
        // ahead of now is tolerated, to allow for clock skew.
        if (file.length() <= 0L || file.length() > MAX_IMAGE_BYTES || age > maxAge || age < -60_000L) {
            file.delete();
            return null;
        }
        return file;
    }

    synchronized File temporary() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Photo cache unavailable");
        return File.createTempFile("photo-", ".part", directory);
    }

    synchronized void commit(String remotePath, File temporary, long now) throws IOException {
        if (temporary.length() <= 0L || temporary.length() > MAX_IMAGE_BYTES) throw new IOException("Invalid photo size");
        File target = new File(directory, key(remotePath) + ".img");
        if (!temporary.renameTo(target)) throw new IOException("Photo cache write failed");
        // Stamping with now makes both expiry and fresh() count from the commit, not from when the
        // download started.
        target.setLastModified(now);
        prune(now);
    }

    synchronized void discard(String remotePath) {
        new File(directory, key(remotePath) + ".img").delete();
    }

    /**
     * True within six hours of the stamp, well inside the default seven-day expiry, so a file can
     * still be served while it is stale.
     */
    boolean fresh(File file, long now) { return now - file.lastModified() <= FRESH_MILLIS; }

    private void prune(long now) {
        File[] files = directory.listFiles();
        if (files == null) return;
        // Sorting oldest first makes the second loop delete the oldest images until both limits
        // hold; with the defaults, 200 images lose the 8 oldest. Part files older than an hour,
        // left by abandoned downloads, are removed in the first loop.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0L;
        int count = 0;
        for (File file : files) {
            if (file.getName().endsWith(".img")) { total += file.length(); count += 1; }
            else if (file.getName().endsWith(".part") && now - file.lastModified() > 60L * 60L * 1000L) file.delete();
        }
        for (File file : files) {
            if (file.getName().endsWith(".img") && (total > maxBytes || count > maxFiles || now - file.lastModified() > maxAge)) {
                long length = file.length();
                // Totals drop only when the delete succeeds, so a file that cannot be removed
                // still counts, and newer files are deleted in its place.
                if (file.delete()) { total -= length; count -= 1; }
            }
        }
    }

    private static String key(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(bytes.length * 2);
            // Hex-encodes the 32-byte digest into 64 lowercase characters, high nibble first.
            // Masking with 15 drops the sign bits that widening the byte to int carries in, so
            // 0xAB becomes "ab".
            for (byte byteValue : bytes) key.append(Character.forDigit((byteValue >>> 4) & 15, 16)).append(Character.forDigit(byteValue & 15, 16));
            return key.toString();
        } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
}
