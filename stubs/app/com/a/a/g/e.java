package com.a.a.g;

/**
 * Stand-in for the image loader's request options (see com.a.a.c_2): a(resId) is the placeholder
 * shown while the image loads, g() keeps that placeholder when the load fails.
 */
public class e {
    public int placeholder;
    public boolean keepOnError;

    public e a(int resId) {
        placeholder = resId;
        return this;
    }

    public e g() {
        keepOnError = true;
        return this;
    }
}
