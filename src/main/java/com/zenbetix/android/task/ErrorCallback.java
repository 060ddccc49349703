/*
 * Callback pair for reporting a failure either as an Exception or as an integer error code.
 */
package com.zenbetix.android.task;

public interface ErrorCallback {
    void onFailure(Exception e);

    void onError3(int errorCode);
}
