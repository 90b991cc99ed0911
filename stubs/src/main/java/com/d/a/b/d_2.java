/*
 * Stand-in for the Universal Image Loader's ImageLoader (obfuscated as com.d.a.b.d_2): shows an
 * image from a URI in an ImageView. A local file is decoded; an http(s) image is fetched through
 * the app's HttpUtil (so it honours HttpUtil.serverBase) on the loader's threads. The options'
 * images show while loading, for an empty URI and on failure.
 */
package com.d.a.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.jalsafen.utils.http.HttpUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();
    private e_2 config;
    private ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static d_2 a() {
        return INSTANCE;
    }

    /** Initialises the loader. */
    public synchronized void a(e_2 configuration) {
        config = configuration;
        pool = Executors.newFixedThreadPool(Math.max(1, configuration.threads));
    }

    /** Shows the image at uri in view. */
    public void a(final String uri, final ImageView view) {
        // Without init, the load runs on the calling thread, whereas the library throws
        // IllegalStateException.
        final c_2 o = config == null ? null : config.options;
        if (uri == null || uri.length() == 0) {
            if (o != null && o.emptyRes != 0) {
                view.setImageResource(o.emptyRes);
            }
            return;
        }
        if (o != null && o.loadingRes != 0) {
            view.setImageResource(o.loadingRes);
        }
        Runnable load = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    if (uri.startsWith("http://") || uri.startsWith("https://")) {
                        bitmap = BitmapFactory.decodeStream(HttpUtil.doGet(null, "Android", uri));
                    } else {
                        bitmap = BitmapFactory.decodeFile(uri.startsWith("file://") ? uri.substring(7) : uri);
                    }
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            view.setImageBitmap(result);
                        } else if (o != null && o.failRes != 0) {
                            view.setImageResource(o.failRes);
                        }
                    }
                });
            }
        };
        if (pool != null) {
            pool.execute(load);
        } else {
            load.run();
        }
    }
}
