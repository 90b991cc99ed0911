/*
 * Stand-in for the Universal Image Loader's QueueProcessingType (obfuscated as com.d.a.b.a.g):
 * the order in which queued image loads run.
 */
package com.d.a.b.a;

public enum g {
    FIFO, LIFO
}
