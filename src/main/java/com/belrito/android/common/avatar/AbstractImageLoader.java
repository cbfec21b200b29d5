/*
 * Shows images in ImageViews without blocking the UI thread, with an LRU cache in front. A cached
 * bitmap is set at once; otherwise a request is pushed onto a stack and an initials placeholder is
 * drawn. One background worker then pops requests newest first, calls the subclass's fetchBitmap,
 * caches non-null results and posts them to the main looper. The stack's monitor guards both the
 * requests and the worker's life: the worker clears loaderThread and exits when the stack is
 * empty, and the next enqueue starts a new thread.
 */
package com.belrito.android.common.avatar;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.belrito.android.support.Logger2;

import java.util.Stack;

import org.belrito.common.application.ClientCommonApplication;

public abstract class AbstractImageLoader {
    /**
     * The cache gets a sixteenth of the heap limit in KB, so a 256 MB heap gives 262144 KB and a
     * 16384 KB cache.
     */
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemoryKb / 16;
    private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(this.cacheSize) {
        @Override
        protected final int sizeOf(final String key, final Bitmap bitmap) {
            // Weighs entries in KB at 4 bytes per pixel to match that budget; a 100x100 bitmap
            // counts 40000 / 1024 = 39, rounded down.
            return (bitmap.getHeight() * bitmap.getWidth() * 4) / 1024;
        }
    };
    private RequestQueue requestQueue = new RequestQueue();
    private LoadWorker loadWorker = new LoadWorker();
    private Thread loaderThread = new Thread(loadWorker, "imageLoaderThread");

    /** Same as display. */
    public final void displayAvatar(final String key, final ImageView view, final String displayName) {
        display(key, view, displayName);
    }

    /** Same as display: the avatar for key, with the initials of displayName until it is loaded. */
    public final void loadAvatar(final String key, final ImageView view, final String displayName) {
        display(key, view, displayName);
    }

    /** Same as display: the image for key, with the initials of displayName until it is loaded. */
    public final void loadImage(final String key, final ImageView view, final String displayName) {
        display(key, view, displayName);
    }

    public final void display(final String key, final ImageView view, final String displayName) {
        startLoad(key, view, displayName, false, false);
    }

    public final void displayLarge(final String key, final ImageView view, final String displayName) {
        startLoad(key, view, displayName, true, false);
    }

    public final void displayAlternate(final String key, final ImageView view, final String displayName) {
        startLoad(key, view, displayName, false, true);
    }

    /**
     * The worker shows the loaded bitmap only if the view's tag equals key, so callers must set
     * that tag first.
     */
    private void startLoad(final String key, final ImageView view, final String displayName, final boolean isLarge, final boolean isAlternate) {
        Logger2.e("Avatar", "Avatar search for key: " + key);
        if (bitmapCache.get(key) != null) {
            view.setImageBitmap(bitmapCache.get(key));
        } else {
            enqueue(key, view);
            if (isLarge) {
                AvatarUtils.setLargeAvatar(view, displayName);
            } else if (isAlternate) {
                AvatarUtils.setAlternateAvatar(view, displayName);
            } else {
                AvatarUtils.setAvatar(view, displayName);
            }
        }
    }

    public final void evict(final String key) {
        bitmapCache.remove(key);
    }

    private void enqueue(final String key, final ImageView view) {
        final LoadRequest request = new LoadRequest(key, view);
        // Requests are equal when they share a view, so an older pending key for a reused view is
        // dropped and only its latest key loads.
        requestQueue.removeRequest(request);
        synchronized (requestQueue.requests) {
            requestQueue.requests.push(request);
            requestQueue.requests.notifyAll();
            // The worker sets loaderThread to null under this same lock before it exits, so a
            // request pushed here always has a thread to take it.
            if (loaderThread == null || loaderThread.getState() == Thread.State.TERMINATED) {
                loaderThread = new Thread(loadWorker, "imageLoaderThread");
                loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
            }
            if (loaderThread.getState() == Thread.State.NEW) {
                loaderThread.start();
            }
        }
    }

    /**
     * Runs on the loader thread; a null result caches nothing and leaves the placeholder, so a
     * later display tries again.
     */
    protected abstract Bitmap fetchBitmap(final String key);

    private final class LoadWorker implements Runnable {

        @Override
        public final void run() {
            // Views may only be changed on the UI thread, so results go through a handler on the
            // main looper.
            final Handler handler = new Handler(ClientCommonApplication.getInstance().getMainLooper());
            while (true) {
                LoadRequest request;
                synchronized (requestQueue.requests) {
                    if (requestQueue.requests.isEmpty()) {
                        loaderThread = null;
                        return;
                    }
                    request = requestQueue.requests.pop();
                }
                // Fetched outside the lock so that enqueue is not blocked during a slow load.
                final Bitmap bitmap = fetchBitmap(request.key);
                if (bitmap != null) {
                    bitmapCache.put(request.key, bitmap);
                }
                Object tag = request.view.getTag();
                // The view may have been reused for another key in the meantime; posting only on a
                // matching tag keeps a stale image off it.
                if (tag != null && ((String) tag).equals(request.key)) {
                    handler.post(new BitmapDisplayer(bitmap, request.view));
                }
            }
        }
    }

    private static final class LoadRequest {
        public String key;
        public ImageView view;

        LoadRequest(final String key, final ImageView view) {
            this.key = key;
            this.view = view;
        }

        @Override
        public final boolean equals(final Object compared) {
            return compared != null && compared instanceof LoadRequest && view == ((LoadRequest) compared).view;
        }

        @Override
        public final int hashCode() {
            return (view != null) ? view.hashCode() : super.hashCode();
        }
    }

    private static final class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView view;

        public BitmapDisplayer(final Bitmap bitmap, final ImageView view) {
            this.bitmap = bitmap;
            this.view = view;
        }

        @Override
        public final void run() {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    private static final class RequestQueue {
        private Stack<LoadRequest> requests;

        private RequestQueue() {
            requests = new Stack<>();
        }

        public final void removeRequest(final LoadRequest request) {
            while (requests.contains(request)) {
                requests.remove(request);
            }
        }
    }
}
