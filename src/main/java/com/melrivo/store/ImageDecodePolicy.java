/*
 * Chooses bitmap decode sizes and retry timing. Requested edges snap to a few size buckets up to
 * 1200 px, and the power-of-two sample keeps decoded images near the target without exceeding 1200
 * px.
 */
package com.melrivo.store;

final class ImageDecodePolicy {
    static final int MAX_EDGE = 1200;

    private ImageDecodePolicy() {}

    /**
     * For example, a 500x300 view gives 640. A zero or negative size gives 0.
     */
    static int targetEdge(int width, int height) {
        int requested = Math.max(width, height);
        if (requested <= 0) return 0;
        int[] sizes = {192, 384, 640, 960, MAX_EDGE};
        for (int size : sizes) if (requested <= size) return size;
        return MAX_EDGE;
    }

    /**
     * For a 4000x3000 source and target 640, the first loop reaches sample 4 (1000 px). Doubling
     * to 8 would give 500, which is below 640, so 4 is returned.
     */
    static int sampleSize(int sourceWidth, int sourceHeight, int target) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || target <= 0) {
            throw new IllegalArgumentException("Invalid image dimensions");
        }
        int longEdge = Math.max(sourceWidth, sourceHeight);
        int minimal = Math.min(MAX_EDGE, target);
        int sample = 1;
        while (((long) longEdge + sample - 1L) / sample > MAX_EDGE) sample *= 2;
        while (sample <= (1 << 29) && (longEdge + sample * 2L - 1L) / (sample * 2L) >= minimal) sample *= 2;
        return sample;
    }

    /**
     * One failure or fewer gives 3 s and three failures give 12 s. Six or more reach the 60 s cap.
     */
    static long retryDelay(int previousFailures) {
        int power = Math.min(5, Math.max(0, previousFailures - 1));
        return Math.min(60_000L, 3_000L << power);
    }
}
