/*
 * Stand-in for the xUtils library, which no package registry here serves: only the members that
 * this module calls. It does the real work over HTTP: image().bind fetches and decodes an image and
 * sets it on the view; http().get saves a response body to the request's save path. Views and
 * callbacks are touched on the main thread.
 */
package org.xutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public final class x {

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static Image image() {
        return new Image();
    }

    public static Http http() {
        return new Http();
    }

    public static final class Image {
        /**
         * Unlike xUtils, which keeps loaded images in memory and disk caches, each bind here
         * fetches the address again; a failed fetch only prints its stack trace and a failed
         * decode is ignored, so the view keeps what it showed before.
         */
        public void bind(final ImageView view, final String url) {
            new Thread(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        post(() -> view.setImageBitmap(bitmap));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Unlike xUtils, whose http().get returns a Callback.Cancelable, get here returns nothing, so
     * a started download cannot be cancelled and onCancelled is never called.
     */
    public static final class Http {
        /** Downloads to "<save path>.tmp" and renames it when the body is whole. */
        public void get(final RequestParams params, final Callback.ProgressCallback<File> callback) {
            post(callback::onWaiting);
            new Thread(() -> {
                final File file = new File(params.getSaveFilePath());
                File part = new File(file.getPath() + ".tmp");
                try {
                    post(callback::onStarted);
                    HttpURLConnection connection = (HttpURLConnection) new URL(params.getUri()).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + params.getUri());
                    }
                    final long total = connection.getContentLengthLong();
                    file.getParentFile().mkdirs();
                    long current = 0;
                    long lastPost = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            current += n;
                            if (System.currentTimeMillis() - lastPost >= 100) {
                                lastPost = System.currentTimeMillis();
                                final long loaded = current;
                                post(() -> callback.onLoading(total, loaded, true));
                            }
                        }
                    }
                    final long loaded = current;
                    post(() -> callback.onLoading(total, loaded, true));
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot save " + file);
                    }
                    post(() -> callback.onSuccess(file));
                } catch (final Exception e) {
                    part.delete();
                    post(() -> callback.onError(e, false));
                }
                post(callback::onFinished);
            }).start();
        }
    }
}
