package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.login.EvernoteLoginFragment;

/**
 * Stand-in for the Evernote Android SDK's session. The real one signs in through Evernote's OAuth
 * web flow and talks to Evernote's servers, neither of which can be had here: this one signs in at
 * once, and its note store keeps notebooks and notes in memory.
 */
public class EvernoteSession {

    public enum EvernoteService { PRODUCTION }

    private static EvernoteSession instance;

    private boolean loggedIn;
    private final EvernoteClientFactory clientFactory = new EvernoteClientFactory(this);

    private EvernoteSession() {
    }

    public static EvernoteSession getInstance() {
        return instance;
    }

    public EvernoteSession asSingleton() {
        instance = this;
        return this;
    }

    /**
     * Signs in and reports onLoginFinished(true) on the main thread to the activity, which must be
     * an EvernoteLoginFragment.ResultCallback.
     */
    public void authenticate(final Activity activity) {
        loggedIn = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((EvernoteLoginFragment.ResultCallback) activity).onLoginFinished(true);
            }
        });
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public EvernoteClientFactory getEvernoteClientFactory() {
        return clientFactory;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setEvernoteService(EvernoteService service) {
            return this;
        }

        public Builder setSupportAppLinkedNotebooks(boolean support) {
            return this;
        }

        public EvernoteSession build(String consumerKey, String consumerSecret) {
            return new EvernoteSession();
        }
    }
}
