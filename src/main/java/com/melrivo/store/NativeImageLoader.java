/*
 * Binds image views to product photos or video posters and loads bitmaps sized to how large each
 * view is on screen. `show` registers a `Target`. Layout, scroll and completion events call
 * `schedule`, which coalesces them into one `scanTargets` pass on the main looper. That pass
 * prunes dead targets, applies cached bitmaps and cancels jobs nobody still wants. It then submits
 * at most one `Job` per key to a worker pool. Workers read the disk cache, download with manual
 * redirects and decode, then post the result back to the main thread. There, only the job still
 * registered under its key may publish. Failures get a backoff, stale disk copies are shown while
 * being revalidated, and `close` cancels everything.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/** Adaptive product/video thumbnails with memory and disk caches. */
final class NativeImageLoader {
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Three photo workers; jobs only read their own fields and post results back to `main`.
   */
  private final ExecutorService pool = Executors.newFixedThreadPool(3);
  // Video posters load on their own worker, apart from photo downloads.
  private final ExecutorService videoPool = Executors.newSingleThreadExecutor();
  /**
   * `sizeOf` counts bitmap bytes, so the 18 MiB limit bounds memory rather than the entry count.
   */
  private final LruCache<String, Image> cache =
    new LruCache<String, Image>(18 * 1024 * 1024) {
      @Override protected int sizeOf(String key, Image image) {
        return image.bitmap.getAllocationByteCount();
      }
    };
  /**
   * Plain collections without locking; they are touched by scans and posted callbacks on the main
   * looper.
   */
  private final List<Target> targets = new ArrayList<>();
  /**
   * Keys carry an "image:" or "video:" prefix, so the same URL used as photo and poster keeps
   * separate jobs and cache entries.
   */
  private final Map<String, Job> jobs = new HashMap<>();
  private final Map<String, Failure> failures = new HashMap<>();
  /**
   * Keys whose shown photo should be reloaded even when the disk copy is fresh; their next job
   * gets `refresh` set.
   */
  private final Set<String> revalidate = new HashSet<>();
  private final VideoPosterLoader posters;
  private final PhotoDiskCache disk;
  private final View root;
  private final ViewTreeObserver observer;
  private final Rect visibleRect = new Rect();
  private final ViewTreeObserver.OnScrollChangedListener scrolling =
    () -> schedule(24);
  private final ViewTreeObserver.OnGlobalLayoutListener layout =
    () -> schedule(0);
  private final Runnable scan = this::scanTargets;
  /**
   * `Long.MAX_VALUE` means no scan is pending.
   */
  private long scheduledAt = Long.MAX_VALUE;
  /**
   * Volatile because worker threads read it in `check`.
   */
  private volatile boolean closed;

  NativeImageLoader(Activity activity) {
    root = activity.getWindow().getDecorView();
    posters = new VideoPosterLoader(activity.getApplicationContext());
    disk = new PhotoDiskCache(new File(activity.getCacheDir(), "product-photos-v1"));
    observer = root.getViewTreeObserver();
    observer.addOnScrollChangedListener(scrolling);
    observer.addOnGlobalLayoutListener(layout);
  }

  /**
   * Static so the cache can be cleared without a loader. The directory name must match the
   * constructor's, and only ".img" files are deleted.
   */
  static void clearDiskCache(Context context) {
    File dir = new File(context.getCacheDir(), "product-photos-v1");
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isFile() && file.getName().endsWith(".img")) file.delete();
    }
  }

  void show(String source, ImageView view) {
    show(source, view, false, null);
  }

  void showVideo(String source, ImageView view) {
    showVideo(source, view, null);
  }

  void showVideo(String source, ImageView view, Runnable onLoaded) {
    show(source, view, true, onLoaded);
  }

  /**
   * Clearing the drawable and tag first means an older target for this view no longer matches
   * `getTag()`. The next scan therefore drops it and stops applying its images here.
   */
  private void show(String source, ImageView view, boolean video, Runnable onLoaded) {
    String url = MediaPolicy.resolve(source);
    view.setImageDrawable(null);
    view.setTag(null);
    if (url == null || closed) return;
    Target target = new Target(view, (video ? "video:" : "image:") + url, url, video, onLoaded);
    view.setTag(target);
    targets.add(target);
    schedule(0);
  }

  // Coalesce layout and scroll events into one scan, keeping the earliest due time.
  private void schedule(long delayMs) {
    if (closed) return;
    long due = SystemClock.uptimeMillis() + delayMs;
    if (due >= scheduledAt) return;
    scheduledAt = due;
    main.removeCallbacks(scan);
    main.postDelayed(scan, delayMs);
  }

  private void scanTargets() {
    // Reset first so the retry `schedule` call at the end of this pass can post again.
    scheduledAt = Long.MAX_VALUE;
    if (closed) return;
    long now = SystemClock.uptimeMillis();
    Set<String> wanted = new HashSet<>();
    Map<String, Target> acceptedTargets = new LinkedHashMap<>();
    Map<String, Integer> acceptedEdges = new HashMap<>();
    long nextRetryMs = Long.MAX_VALUE;
    for (Iterator<Target> it = targets.iterator(); it.hasNext();) {
      Target target = it.next();
      ImageView view = target.view.get();
      // `attached` lets a target bound before its view is attached survive until first attachment;
      // after that, detaching removes it.
      if (view == null || view.getTag() != target || target.attached && !view.isAttachedToWindow()) {
        it.remove();
        continue;
      }
      target.attached |= view.isAttachedToWindow();
      if (!view.isShown() || !view.isAttachedToWindow()
        || !view.getGlobalVisibleRect(visibleRect)) {
        // Off-screen views release their bitmap and reset `appliedEdge`, so they are reloaded when
        // visible again.
        if (target.appliedEdge > 0) {
          view.setImageDrawable(null);
          target.appliedEdge = 0;
        }
        continue;
      }
      // Posters always want 1200. For photos, an edge of 0 from the policy means skip this view.
      int want = target.video ? 1200
        : ImageDecodePolicy.targetEdge(view.getWidth(), view.getHeight());
      boolean cacheRevalidation = revalidate.contains(target.key);
      if (want == 0 || target.appliedEdge >= want && !cacheRevalidation) continue;
      Image current = cache.get(target.key);
      if (current != null) {
        // A smaller cached image is shown at once as a placeholder, and a larger one is still
        // requested below.
        apply(target, view, current);
        if (current.edge >= want && !cacheRevalidation) continue;
      }
      Failure failure = failures.get(target.key);
      if (failure != null && failure.retryAt > now) {
        // Keep the soonest backoff expiry so a scan is rescheduled for it.
        nextRetryMs = Math.min(nextRetryMs, failure.retryAt - now);
        continue;
      }
      wanted.add(target.key);
      acceptedTargets.put(target.key, target);
      // Several views sharing a key merge into one job using the largest wanted edge.
      acceptedEdges.put(target.key,
        Math.max(acceptedEdges.getOrDefault(target.key, 0), want));
    }
    for (Iterator<Map.Entry<String, Job>> it =
        jobs.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, Job> entry = it.next();
      // Jobs for keys no view wants any more (scrolled away, rebound or failing) are cancelled.
      if (!wanted.contains(entry.getKey())) {
        entry.getValue().cancel();
        it.remove();
      }
    }
    for (Map.Entry<String, Target> entry : acceptedTargets.entrySet()) {
      Job existing = jobs.get(entry.getKey());
      int edge = acceptedEdges.get(entry.getKey());
      if (existing != null) {
        // `edge` is volatile, so a running job that has not decoded yet picks up the larger size.
        existing.edge = Math.max(existing.edge, edge);
      } else {
        Job job = new Job(entry.getValue(), edge, revalidate.contains(entry.getKey()));
        jobs.put(job.key, job);
        try {
          job.future = (job.video ? videoPool : pool).submit(() -> load(job));
        } catch (RejectedExecutionException ignored) {
          // Submission fails after `close` shuts the pools; the job is unregistered so no entry
          // lingers.
          jobs.remove(job.key);
        }
      }
    }
    if (nextRetryMs != Long.MAX_VALUE) schedule(nextRetryMs);
  }

  /**
   * Applies only when the image is larger than what is shown or the view is empty, and runs
   * `onLoaded` on each application.
   */
  private void apply(Target target, ImageView view, Image image) {
    if (image.edge <= target.appliedEdge && view.getDrawable() != null) return;
    view.setImageBitmap(image.bitmap);
    target.appliedEdge = image.edge;
    if (target.onLoaded != null) target.onLoaded.run();
  }

  /**
   * Runs on a worker. Any exception leaves `image` null, so the main-thread callback records a
   * failure with an incremented attempt count.
   */
  private void load(Job job) {
    Image image = null;
    try {
      check(job);
      if (job.video) {
        Bitmap frame = posters.load(job.url);
        if (frame != null) image = new Image(frame, 1200);
      } else {
        image = loadPhoto(job);
      }
    } catch (Exception ignored) {
      // A failed load is recorded as a failure below.
    }
    Image finalImage = image;
    main.post(() -> {
      // Only the job still registered for this key may publish its result.
      if (closed || job.cancelled || jobs.get(job.key) != job) return;
      jobs.remove(job.key);
      if (finalImage != null) {
        cache.put(job.key, finalImage);
        failures.remove(job.key);
        revalidate.remove(job.key);
        // Zeroing `appliedEdge` makes the next scan's `apply` replace the bitmap even when the
        // edge is unchanged, as after revalidation.
        for (Target target : targets) if (target.key.equals(job.key)) target.appliedEdge = 0;
      } else {
        Failure previous = failures.get(job.key);
        failures.put(job.key,
          new Failure(previous == null ? 1 : previous.attempts + 1));
      }
      schedule(0);
    });
  }

  /**
   * A fresh disk copy returns immediately unless a refresh was requested. A stale one is published
   * to the memory cache and marked for revalidation while the download runs. A copy that fails to
   * decode is discarded.
   */
  private Image loadPhoto(Job job) throws Exception {
    File cached = disk.find(job.url, System.currentTimeMillis());
    Image image = null;
    if (cached != null) {
      image = decode(cached, job.edge);
      if (image != null) {
        if (!job.refresh && disk.fresh(cached, System.currentTimeMillis())) return image;
        Image stale = image;
        main.post(() -> {
          if (closed || job.cancelled || jobs.get(job.key) != job) return;
          cache.put(job.key, stale);
          revalidate.add(job.key);
          schedule(0);
        });
      } else {
        disk.discard(job.url);
      }
    }
    File temp = null;
    try {
      try {
        temp = disk.temporary();
      } catch (IOException unavailable) {
        // Without a temporary file, fall back to the stale image or a download into memory.
        return image == null ? loadMemory(job) : image;
      }
      download(job, temp);
      check(job);
      Image downloaded = decode(temp, job.edge);
      if (downloaded != null) {
        check(job);
        try {
          disk.commit(job.url, temp, System.currentTimeMillis());
        } catch (IOException ignored) {
          // The decoded image is still usable without a disk copy.
        }
      }
      return downloaded;
    } catch (CacheWriteException cacheError) {
      // Disk-cache failure degrades to the in-memory path.
      check(job);
      return image != null ? image : loadMemory(job);
    } catch (IOException networkError) {
      check(job);
      // Network errors fail the job only when no stale image exists to fall back on.
      if (image == null) throw networkError;
      return image;
    } finally {
      if (temp != null) temp.delete();
    }
  }

  /**
   * The first pass reads only the bounds to pick `inSampleSize` and rejects non-images. The
   * `Image` records the requested edge, not the decoded size.
   */
  private Image decode(File file, int edge) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize =
      ImageDecodePolicy.sampleSize(bounds.outWidth, bounds.outHeight, edge);
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    return bitmap == null ? null : new Image(bitmap, edge);
  }

  /**
   * Same two-pass decode as `decode`, but over bytes held in memory when no disk file is
   * available.
   */
  private Image loadMemory(Job job) throws Exception {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      download(job, out);
      check(job);
      byte[] bytes = out.toByteArray();
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      int edge = job.edge;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = ImageDecodePolicy.sampleSize(bounds.outWidth, bounds.outHeight, edge);
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      return bitmap == null ? null : new Image(bitmap, edge);
    }
  }

  private static final class CacheWriteException extends IOException {
    CacheWriteException(IOException cause) {
      super("Photo cache unavailable", cause);
    }
  }

  /**
   * Errors opening, writing or closing the file become `CacheWriteException`. Network read errors
   * pass through as plain `IOException`.
   */
  private void download(Job job, File file) throws Exception {
    FileOutputStream fileOutput;
    try {
      fileOutput = new FileOutputStream(file);
    } catch (IOException failure) {
      throw new CacheWriteException(failure);
    }
    try (OutputStream out = new FilterOutputStream(fileOutput) {
      @Override public void write(byte[] buffer, int offset, int length) throws IOException {
        try { out.write(buffer, offset, length); }
        catch (IOException failure) { throw new CacheWriteException(failure); }
      }
      @Override public void close() throws IOException {
        try { out.close(); }
        catch (IOException failure) { throw new CacheWriteException(failure); }
      }
    }) {
      download(job, out);
    }
  }

  /**
   * Follows at most four hops by hand so each `Location` is resolved against the current URL and
   * re-vetted by `MediaPolicy.resolve`. A fifth redirect ends in "Redirect limit".
   */
  private void download(Job job, OutputStream out) throws Exception {
    String url = job.url;
    for (int hop = 0; hop < 4; hop++) {
      check(job);
      HttpURLConnection connection = TrustedConnection.open(new URL(url));
      // Published so `Job.cancel` on the main thread can disconnect and unblock a pending read.
      job.connection = connection;
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(12_000);
      connection.setInstanceFollowRedirects(false);
      try {
        check(job);
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          String location = connection.getHeaderField("Location");
          url = location == null ? null
            : MediaPolicy.resolve(new URL(new URL(url), location).toString());
          if (url == null) throw new IOException("Unsafe redirect");
          continue;
        }
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
        // The header check rejects early. The running count below also covers a missing (−1) or
        // understated length.
        if (connection.getContentLengthLong() > PhotoDiskCache.MAX_IMAGE_BYTES) {
          throw new IOException("Image too large");
        }
        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[8192];
          long total = 0;
          for (int read; (read = input.read(buffer)) != -1;) {
            check(job);
            total += read;
            if (total > PhotoDiskCache.MAX_IMAGE_BYTES) throw new IOException("Image too large");
            out.write(buffer, 0, read);
          }
        }
        return;
      } finally {
        connection.disconnect();
        job.connection = null;
      }
    }
    throw new IOException("Redirect limit");
  }

  /**
   * Cancellation is thrown as an `IOException`, so it unwinds through the same paths as a failed
   * download.
   */
  private void check(Job job) throws IOException {
    if (closed || job.cancelled || Thread.currentThread().isInterrupted()) {
      throw new IOException("Image cancelled");
    }
  }

  // Clears failures and marks shown photos for revalidation.
  void retryFailed() {
    failures.clear();
    for (Target target : targets) {
      // Posters are excluded; only photos already on screen are reloaded.
      if (!target.video && target.appliedEdge > 0) revalidate.add(target.key);
    }
    schedule(0);
  }

  void close() {
    // Set first so worker `check` calls and posted results stop.
    closed = true;
    main.removeCallbacksAndMessages(null);
    // The original observer may be dead after a layout change, so the root's current one is tried.
    ViewTreeObserver liveObserver = observer.isAlive() ? observer : root.getViewTreeObserver();
    if (liveObserver.isAlive()) {
      liveObserver.removeOnScrollChangedListener(scrolling);
      liveObserver.removeOnGlobalLayoutListener(layout);
    }
    for (Job job : jobs.values()) job.cancel();
    jobs.clear();
    targets.clear();
    posters.close();
    // `shutdownNow` interrupts workers, which `check` turns into cancellation.
    pool.shutdownNow();
    videoPool.shutdownNow();
    cache.evictAll();
  }

  /**
   * Holds its view weakly so the loader never keeps views alive. `appliedEdge` 0 means the loader
   * shows nothing in the view.
   */
  private static final class Target {
    final WeakReference<ImageView> view;
    final String key, url;
    final boolean video;
    final Runnable onLoaded;
    int appliedEdge;
    boolean attached;

    Target(ImageView view, String key, String url, boolean video,
           Runnable onLoaded) {
      this.view = new WeakReference<>(view);
      this.key = key;
      this.url = url;
      this.video = video;
      this.onLoaded = onLoaded;
    }
  }
  private static final class Image {
    final Bitmap bitmap;
    final int edge;

    Image(Bitmap bitmap, int edge) {
      this.bitmap = bitmap;
      this.edge = edge;
    }
  }

  /**
   * `retryAt` is fixed at construction from the attempt count via `ImageDecodePolicy.retryDelay`.
   */
  private static final class Failure {
    final int attempts;
    final long retryAt;

    Failure(int attempts) {
      this.attempts = attempts;
      retryAt = SystemClock.uptimeMillis() + ImageDecodePolicy.retryDelay(attempts);
    }
  }

  /**
   * The volatile fields are written on the main thread and read by the worker.
   */
  private static final class Job {
    final String key, url;
    final boolean video, refresh;
    volatile int edge;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;
    Future<?> future;

    Job(Target target, int edge, boolean refresh) {
      key = target.key;
      url = target.url;
      video = target.video;
      this.edge = edge;
      this.refresh = refresh;
    }

    /**
     * Disconnecting breaks blocking network I/O, and `cancel(true)` interrupts the worker thread.
     */
    void cancel() {
      cancelled = true;
      HttpURLConnection activeConnection = connection;
      if (activeConnection != null) activeConnection.disconnect();
      Future<?> activeFuture = future;
      if (activeFuture != null) activeFuture.cancel(true);
    }
  }
}
