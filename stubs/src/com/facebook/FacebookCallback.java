// Stand-in for the real Facebook SDK, kept in stubs/: only what the app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
