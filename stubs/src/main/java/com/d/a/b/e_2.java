/*
 * Stand-in for the Universal Image Loader's ImageLoaderConfiguration (obfuscated as
 * com.d.a.b.e_2, builder e_2.a_2): default display options, thread pool size, file naming and
 * queue order.
 */
package com.d.a.b;

import android.content.Context;

import com.d.a.b.a.g;

public class e_2 {
    final Context context;
    final c_2 options;
    final int threads;
    final com.d.a.a.a.b.c fileNames;
    final g order;

    e_2(a_2 b) {
        context = b.context;
        options = b.options;
        threads = b.threads;
        fileNames = b.fileNames;
        order = b.order;
    }

    public static class a_2 {
        final Context context;
        c_2 options;
        int threads = 3;
        boolean singleSize;
        /**
         * The library defaults to a hash-code file name generator, not MD5, and the loader here
         * reads none of fileNames, order or singleSize.
         */
        com.d.a.a.a.b.c fileNames = new com.d.a.a.a.b.c();
        g order = g.FIFO;

        public a_2(Context context) {
            this.context = context;
        }

        /** Default display options. */
        public a_2 a(c_2 o) {
            options = o;
            return this;
        }

        /** Size of the thread pool. */
        public a_2 a(int n) {
            threads = n;
            return this;
        }

        /** Keep one size of each image in memory. */
        public a_2 a() {
            singleSize = true;
            return this;
        }

        /** How cached files are named. */
        public a_2 a(com.d.a.a.a.b.c names) {
            fileNames = names;
            return this;
        }

        /** Order of the queued loads. */
        public a_2 a(g o) {
            order = o;
            return this;
        }

        public e_2 b() {
            return new e_2(this);
        }
    }
}
