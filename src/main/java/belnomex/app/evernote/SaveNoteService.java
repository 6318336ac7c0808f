/*
 * Copies the app's stored messages into Evernote notes inside one app notebook, on worker threads
 * started from onStartCommand. A plain save builds one note per leading letter (the message's
 * first character, when the second is a space), with a "-" note for the rest; a save-all builds a
 * single note titled with the R.string.all text. Each save finds or creates the notebook, deletes
 * same-titled notes, rebuilds the content from the database and creates the note. Saves and the
 * database close all synchronize on db, and each worker posts stopSelf with its own start id to
 * the main-thread handler.
 */
package belnomex.app.evernote;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.jalvadex.DB.DB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belnomex.app.R;
import belnomex.app.message.InitialMap;
import belnomex.app.message.Message;

public class SaveNoteService extends Service {

    public static final String ACTION_DELETE = "com.belnomex.evernote.delete";
    public static final String ACTION_SAVE_ALL_NOTES = "com.belnomex.evernote.save.all.notes";
    public static final String NOTE_TITLE = "com.belnomex.evernote.note.title";
    public static final String NOTE_FILE = "com.belnomex.evernote.note.file";
    public static final String NOTE = "note";

    /**
     * Shared by every worker thread and also used as the lock that serializes saves with the close
     * in onDestroy.
     */
    private DB db;

    private EvernoteSession evernoteSession;

    /**
     * Created with the service instance, which Android does on the main thread, so toasts,
     * stopSelf and the reauthorize launch posted here run on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Turns a single leading character into the title of that letter's note in saveLetterNote.
     */
    private InitialMap initialMap;

    @Override
    public void onCreate() {
        super.onCreate();
        evernoteSession = EvernoteSession.getInstance();
        initialMap = new InitialMap(this);
        db = new DB(this);

        if(evernoteSession == null) {
            // Build session. Remember to replace the key and secret with the ones provided by Evernote
            evernoteSession = new EvernoteSession.Builder(this)
                    .setEvernoteService(EvernoteConf.EVERNOTE_SERVICE)
                    .setSupportAppLinkedNotebooks(true)
                    .build(EvernoteConf.CONSUMER_KEY, EvernoteConf.CONSUMER_SECRET).asSingleton();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is skipped; with START_NOT_STICKY the system does not restart the service
        // just to redeliver one.
        if(intent != null) {
            final String note = intent.getStringExtra(NOTE);
            final String noteFile = intent.getStringExtra(NOTE_FILE);

            if(evernoteSession == null) {
                Toast.makeText(SaveNoteService.this, R.string.ev_sess_fail,
                        Toast.LENGTH_SHORT).show();
            }
            else {

                if (note != null) {

                    // Note-store calls are blocking network calls, so each job runs on its own
                    // thread and captures its own startId.
                    new Thread() {
                        @Override
                        public void run() {
                            // the dump of all notes comes titled: it becomes the "All" note
                            if(intent.hasExtra(NOTE_TITLE)) {
                                saveAllNotes(startId);
                            } else if(intent.getAction() == null) {
                                saveNote(note, noteFile, intent, startId);
                            }
                        }
                    }.start();
                } else {
                    if (intent.getAction().equals(ACTION_SAVE_ALL_NOTES)) {
                        new Thread() {
                            @Override
                            public void run() {
                                saveAllNotes(startId);
                            }
                        }.start();
                    }
                }
            }
        }

        // A killed service is not restarted; pending saves are lost rather than retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Get the Belnomex notebook, creating it if it does not exist yet.
     * Returns null if it could not be created.
     */
    private Notebook getNotebook(EvernoteNoteStoreClient noteStoreClient, String note, int startId) {

        // A failed listing is swallowed, leaves notebooks null and falls through to creating the
        // notebook.
        List<Notebook> notebooks = null;
        try {
            notebooks = noteStoreClient.listNotebooks();
        } catch (Exception ex) {
        }

        Notebook belnomexNotebook = null;

        if (notebooks != null) {
            for (Notebook notebook : notebooks) {
                // Matches by exact name; the first notebook with EvernoteConf.NotebookName wins.
                if (notebook.getName().equals(EvernoteConf.NotebookName)) {
                    belnomexNotebook = notebook;
                    break;
                }
            }
        }

        // otherwise it creates the new notebook
        if (belnomexNotebook == null) {
            // createNotebook returns null on failure after posting its own error toast,
            // reauthorization and stopSelf, so callers only need a null check.
            belnomexNotebook = createNotebook(noteStoreClient, note, startId);
        }

        return belnomexNotebook;
    }

    // Each job stops the service with its own start id, so a job that ends first does not stop
    // the service, and close the database, under a job that is still running.
    private void saveNote(String note, String noteFile, Intent intent, int startId) {

        // gets the note client
        EvernoteClientFactory factory = evernoteSession.getEvernoteClientFactory();
        EvernoteNoteStoreClient noteStoreClient = factory.getNoteStoreClient();

        Notebook belnomexNotebook = getNotebook(noteStoreClient, note, startId);

        if(belnomexNotebook != null) {
            saveLetterNote(noteStoreClient, note, belnomexNotebook.getGuid(), startId);
        }

        // Posted even when the notebook was null, so the start id is stopped on every path.
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
    }

    private void saveAllNotes(int startId) {

        String allNotesTitle = getString(R.string.all);

        EvernoteClientFactory factory = evernoteSession.getEvernoteClientFactory();
        EvernoteNoteStoreClient noteStoreClient = factory.getNoteStoreClient();


        // Holding db through the whole save keeps onDestroy from closing the database while
        // messages are read, and keeps two saves from deleting and recreating the same notes at
        // once.
        synchronized (db) {

            Notebook belnomexNotebook = getNotebook(noteStoreClient, allNotesTitle, startId);

            if (belnomexNotebook == null) {
                // createNotebook has already reported the failure and stops the service
                return;
            }

            Note note = findOrCreateNote(noteStoreClient, allNotesTitle, belnomexNotebook.getGuid());


            // Content is ENML: the SDK prefix, then each text message HTML-escaped and followed by
            // a line break, then one media tag per audio file, then the suffix.
            String noteContent = EvernoteUtil.NOTE_PREFIX;


            ArrayList<Message> messages = Message.getAll(db);

            for(Message message : messages) {

                if(!message.isAudio()) {
                    noteContent = noteContent + TextUtils.htmlEncode(message.getMessage()) + "<br></br>";
                }
            }

            // Clears any existing attachments so audio is not attached twice.
            if(note.getResources() != null) {
                note.getResources().clear();
            }

            for(Message message : messages) {

                if(message.isAudio()) {
                    try {
                        // An unreadable audio file is logged and skipped; the note is still saved
                        // without that clip.
                        noteContent += addResource(note, message.getAudioFile());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            try {
                note.setContent(noteContent + EvernoteUtil.NOTE_SUFFIX);
                // A note returned by findOrCreateNote has no guid until the server assigns one,
                // which routes it to createNote.
                if(note.getGuid() == null) {
                    noteStoreClient.createNote(note);
                } else {
                    noteStoreClient.updateNote(note);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
                handler.post(() -> {
                    Toast.makeText(getApplicationContext(), R.string.ev_note_create_err, Toast.LENGTH_SHORT).show();
                    // On failure this stop is posted, then the stop after the block is posted
                    // again with the same id.
                    stopSelf(startId);
                });
            }
        }

        handler.post(() -> stopSelf(startId));
    }

    private String addResource(Note note, String fileName) throws IOException {
        // Audio files are read from a folder named after the package under external storage, for
        // example <external>/<package>/clip.mp3.
        File file = new File(Environment.getExternalStorageDirectory(), getPackageName() + "/" + fileName);

        FileData data;
        // The stream is consumed only to compute the MD5 hash; FileData keeps that hash and the
        // File, and try-with-resources closes the stream before the upload.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            data = new FileData(EvernoteUtil.hash(inputStream), file);
        }

        Resource resource = new Resource();
        resource.setMime("audio/mpeg");
        resource.setData(data);

        ResourceAttributes resourceAttributes = new ResourceAttributes();
        resourceAttributes.setFileName(fileName);
        resource.setAttributes(resourceAttributes);

        // Here, we've got a note and a resource for that note
        note.addToResources(resource);
        // The returned en-media tag points at the resource by its hash, which is how the
        // attachment appears in the note body.
        return EvernoteUtil.createEnMediaTag(resource);
    }

    private Note findOrCreateNote(EvernoteNoteStoreClient client, String title, String
        notebookGuid) {

        // Remove older notes

        NoteFilter filter = new NoteFilter();
        filter.setNotebookGuid(notebookGuid);
        // An intitle search can also match longer titles, so each hit is checked for an exact
        // title match before deletion.
        filter.setWords("intitle:" + title);

        try {
            // Looks only at the first 26 matches (offset 0); later duplicates survive.
            NoteList noteList = client.findNotes(filter, 0, 26);

            for(Note old : noteList.getNotes()) {
                if(old.getTitle().equals(title)) {
                    client.deleteNote(old.getGuid());
                }
            }
        } catch (Exception e) {

        }

        // A new local note with no guid is always returned, and the caller uploads it.
        Note note = new Note();
        note.setTitle(title);
        note.setCreated(System.currentTimeMillis());
        note.setUpdated(System.currentTimeMillis());
        note.setNotebookGuid(notebookGuid);

        return note;

    }

    private void saveLetterNote(EvernoteNoteStoreClient noteStoreClient, String text, String
            notebookGuid, int startId) {

        String title;

        String firstChar = "";
        // A leading letter needs a space right after it: "a hello" gives "a" and the title
        // initialMap.forLetter("a"); "hello" and the one-character "x" both give "-", used as the
        // title itself.
        if(text.length() >= 2) {
            if(text.charAt(1) == ' ') {
                firstChar = firstChar + text.charAt(0);
            } else {
                firstChar = "-";
            }
        } else {
            firstChar = "-";
        }

        if(!firstChar.equals("-")) {
            title = initialMap.forLetter(firstChar);
        } else {
            title = firstChar;
        }


        synchronized (db) {

            Note note = findOrCreateNote(noteStoreClient, title, notebookGuid);


            String noteContent = EvernoteUtil.NOTE_PREFIX;


            // a letter's note holds the notes that start "X ", the "-" note those without a letter
            boolean none = firstChar.equals("-");
            // For "-" the whole message list is fetched and every message whose second character
            // is a space is dropped; for example "b note" goes to the "b" note and "note" stays
            // here.
            ArrayList<Message> messages = Message.getStartingWith(db, none ? "" : firstChar + " ");
            if (none) messages.removeIf(m -> m.getMessage().length() >= 2 && m.getMessage().charAt(1) == ' ');

            for(Message message : messages) {

                if(!message.isAudio()) {
                    noteContent = noteContent + TextUtils.htmlEncode(message.getMessage()) + "<br></br>";
                }
            }

            if(note.getResources() != null) {
                note.getResources().clear();
            }

            for(Message message : messages) {

                if(message.isAudio()) {
                    try {
                        // Audio files that fail to attach are dropped without any log or toast.
                        noteContent += addResource(note, message.getAudioFile());
                    } catch (Exception ex) {
                    }
                }
            }

            try {
                note.setContent(noteContent + EvernoteUtil.NOTE_SUFFIX);
                if(note.getGuid() == null) {
                    noteStoreClient.createNote(note);
                } else {
                    noteStoreClient.updateNote(note);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
                handler.post(() -> {
                    Toast.makeText(getApplicationContext(), R.string.ev_note_create_err, Toast.LENGTH_SHORT).show();
                    stopSelf(startId);
                });
            }
        }

        handler.post(() -> stopSelf(startId));
    }

    private Notebook createNotebook(EvernoteNoteStoreClient noteStoreClient, final String note, int startId) {
        Notebook notebook = new Notebook();
        notebook.setName(EvernoteConf.NotebookName);

        Notebook createdNotebook = null;

        try {
            // A failure here is treated as an authorization problem: the posted runnable shows a
            // toast, opens the sign-in screen carrying the pending note text, and stops this start
            // id.
            createdNotebook = noteStoreClient.createNotebook(notebook);
        } catch (Exception ex) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.ev_notebook_create_err, Toast.LENGTH_SHORT).show();
                    reauthorize(note);
                    stopSelf(startId);
                }
            });
        }

        return createdNotebook;
    }

    private void reauthorize(String note) {

        Intent intent = new Intent(this.getApplicationContext(), EvernoteAuthActivity.class);
        intent.putExtra(EvernoteAuthActivity.SAVE_NOTE, note);

        // Needed because the activity is started from a service context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.startActivity(intent);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The close runs off the main thread because it must wait for the db lock while a save may
        // still hold it.
        new Thread() {
            @Override
            public void run() {
                synchronized (db) {
                    db.close();
                }
            }
        }.start();
    }
}
