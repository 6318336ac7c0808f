package com.evernote.client.android.login;

/**
 * Stand-in for the Evernote Android SDK's login screen; only its callback is used.
 */
public class EvernoteLoginFragment {

    public interface ResultCallback {
        void onLoginFinished(boolean successful);
    }
}
