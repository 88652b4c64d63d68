/*
 * Generic callback: one method receives a T value, the other signals completion.
 */
package com.elralor.ads;

interface Callback<T> {
    public abstract void onValue(T value);
    public abstract void onDone();
}
