package com.dralero.c;

/**
 * The reader API's callback as some screens name it: the same as com.dralero.callback.b.
 */
public abstract class b extends com.dralero.callback.b {
}
