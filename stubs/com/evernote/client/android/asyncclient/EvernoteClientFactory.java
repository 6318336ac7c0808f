package com.evernote.client.android.asyncclient;

import com.evernote.client.android.EvernoteSession;

/**
 * Stand-in for the Evernote Android SDK's client factory: hands out the session's note store.
 */
public class EvernoteClientFactory {

    private final EvernoteNoteStoreClient noteStoreClient;

    public EvernoteClientFactory(EvernoteSession session) {
        noteStoreClient = new EvernoteNoteStoreClient(session);
    }

    public EvernoteNoteStoreClient getNoteStoreClient() {
        return noteStoreClient;
    }
}
