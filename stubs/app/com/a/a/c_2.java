/*
 * One shared loader, made on the first b() call, runs every request on two background threads and
 * posts the result to the main looper, so a bitmap shows only once that looper runs.
 */
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.a.a.g.e;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the image loader, which is not served: b(context) gives the loader, a(url) a
 * request, a(options) applies request options, a(imageView) fetches the URL off the main thread
 * and sets the bitmap on the view; a() cancels the loads still pending.
 */
public class c_2 {
    private static c_2 loader;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final LinkedBlockingQueue<Future<?>> pending = new LinkedBlockingQueue<Future<?>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized c_2 b(Context context) {
        if (loader == null) {
            loader = new c_2();
        }
        return loader;
    }

    public Request a(String url) {
        return new Request(url);
    }

    public void a() {
        Future<?> load;
        while ((load = pending.poll()) != null) {
            load.cancel(true);
        }
    }

    public class Request {
        private final String url;
        private e options = new e();

        Request(String url) {
            this.url = url;
        }

        public Request a(e options) {
            this.options = options;
            return this;
        }

        public void a(final ImageView view) {
            if (options.placeholder != 0) {
                view.setImageResource(options.placeholder);
            }
            pending.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                    }
                    final Bitmap loaded = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loaded != null) {
                                view.setImageBitmap(loaded);
                            } else if (!options.keepOnError) {
                                view.setImageDrawable(null);
                            }
                        }
                    });
                }
            }));
        }
    }
}
