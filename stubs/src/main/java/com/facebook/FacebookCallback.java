// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (Facebook Login is not available here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
