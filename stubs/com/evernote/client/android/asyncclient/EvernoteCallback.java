package com.evernote.client.android.asyncclient;

/**
 * Stand-in for the Evernote Android SDK's callback of an asynchronous call.
 */
public interface EvernoteCallback<T> {

    void onSuccess(T result);

    void onException(Exception exception);
}
