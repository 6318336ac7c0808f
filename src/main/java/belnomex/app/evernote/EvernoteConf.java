package belnomex.app.evernote;

import com.evernote.client.android.EvernoteSession;

public class EvernoteConf {

    /**
     * Evernote service
     */
    public static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

    /**
     * CONSUMER KEY
     */
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    /**
     * CONSUMER SECRET
     */
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * Name of the notebook we are going to create in User's account
     */
    public static final String NotebookName = "Belnomex";
}
