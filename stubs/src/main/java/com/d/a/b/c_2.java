/*
 * Stand-in for the Universal Image Loader's DisplayImageOptions (obfuscated as com.d.a.b.c_2,
 * builder c_2.a_2): the images shown while loading, for an empty URI and on failure, and whether
 * loaded images are cached.
 */
package com.d.a.b;

public class c_2 {
    final int loadingRes;
    final int emptyRes;
    final int failRes;
    /**
     * These are stored but never read, since this loader caches nothing; the library caches by
     * these flags.
     */
    final boolean cacheInMemory;
    final boolean cacheOnDisk;

    c_2(a_2 b) {
        loadingRes = b.loadingRes;
        emptyRes = b.emptyRes;
        failRes = b.failRes;
        cacheInMemory = b.cacheInMemory;
        cacheOnDisk = b.cacheOnDisk;
    }

    public static class a_2 {
        int loadingRes;
        int emptyRes;
        int failRes;
        boolean cacheInMemory;
        boolean cacheOnDisk;

        /** The image shown while loading. */
        public a_2 a(int res) {
            loadingRes = res;
            return this;
        }

        /** The image shown for an empty URI. */
        public a_2 b(int res) {
            emptyRes = res;
            return this;
        }

        /** The image shown when loading fails. */
        public a_2 c(int res) {
            failRes = res;
            return this;
        }

        /** Cache in memory. */
        public a_2 a(boolean on) {
            cacheInMemory = on;
            return this;
        }

        /** Cache on disk. */
        public a_2 b(boolean on) {
            cacheOnDisk = on;
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }
}
