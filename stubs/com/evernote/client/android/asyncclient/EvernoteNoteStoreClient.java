package com.evernote.client.android.asyncclient;

import android.os.Handler;
import android.os.Looper;

import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Evernote Android SDK's note store client. Evernote's servers can't be had
 * here, so the account's notebooks and notes are kept in memory, shared by every session as the
 * service keeps them, with guids. Every call is refused until the session has signed in.
 */
public class EvernoteNoteStoreClient {

    private static final List<Notebook> notebooks = new ArrayList<>();
    private static final List<Note> notes = new ArrayList<>();
    private static int updateCount;

    private final EvernoteSession session;

    EvernoteNoteStoreClient(EvernoteSession session) {
        this.session = session;
    }

    private void checkSignedIn() throws EDAMUserException {
        if (!session.isLoggedIn()) {
            throw new EDAMUserException(EDAMErrorCode.AUTH_EXPIRED);
        }
    }

    public List<Notebook> listNotebooks() throws EDAMUserException {
        checkSignedIn();
        synchronized (notebooks) {
            List<Notebook> list = new ArrayList<>();
            for (Notebook notebook : notebooks) {
                list.add(notebook.deepCopy());
            }
            return list;
        }
    }

    /** Answers the callback on the main thread. */
    public void listNotebooksAsync(final EvernoteCallback<List<Notebook>> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The call runs on the calling thread before anything is posted, unlike the SDK, which
            // runs it on a background executor.
            final List<Notebook> list = listNotebooks();
            main.post(() -> callback.onSuccess(list));
        } catch (final Exception e) {
            main.post(() -> callback.onException(e));
        }
    }

    /** A notebook's name is unique in the account, whatever its case. */
    public Notebook createNotebook(Notebook notebook) throws EDAMUserException {
        checkSignedIn();
        synchronized (notebooks) {
            for (Notebook existing : notebooks) {
                if (existing.getName().equalsIgnoreCase(notebook.getName())) {
                    EDAMUserException conflict = new EDAMUserException(EDAMErrorCode.DATA_CONFLICT);
                    conflict.setParameter("Notebook.name");
                    throw conflict;
                }
            }
            Notebook created = notebook.deepCopy();
            created.setGuid(UUID.randomUUID().toString());
            created.setUpdateSequenceNum(++updateCount);
            notebooks.add(created);
            return created.deepCopy();
        }
    }

    /** Notes of the filter's notebook whose title holds the words after "intitle:". */
    public NoteList findNotes(NoteFilter filter, int offset, int maxNotes) throws EDAMUserException {
        checkSignedIn();
        String words = filter.getWords();
        // Only a leading intitle: is read, and the rest is matched, ignoring case, as one
        // substring of the title; other search words match every note, unlike Evernote's search
        // grammar.
        String inTitle = words != null && words.startsWith("intitle:")
                ? words.substring("intitle:".length()).toLowerCase() : "";
        List<Note> found = new ArrayList<>();
        synchronized (notebooks) {
            for (Note note : notes) {
                if ((filter.getNotebookGuid() == null || filter.getNotebookGuid().equals(note.getNotebookGuid()))
                        && note.getTitle().toLowerCase().contains(inTitle)) {
                    found.add(note.deepCopy());
                }
            }
        }
        NoteList list = new NoteList();
        list.setStartIndex(offset);
        list.setTotalNotes(found.size());
        list.setNotes(new ArrayList<>(found.subList(Math.min(offset, found.size()),
                Math.min(offset + maxNotes, found.size()))));
        return list;
    }

    public Note createNote(Note note) throws EDAMUserException, EDAMNotFoundException {
        checkSignedIn();
        synchronized (notebooks) {
            // A note with no notebook guid is refused here, unlike Evernote, which puts it in the
            // default notebook.
            if (findNotebook(note.getNotebookGuid()) == null) {
                throw notFound("Note.notebookGuid", note.getNotebookGuid());
            }
            Note created = note.deepCopy();
            created.setGuid(UUID.randomUUID().toString());
            created.setUpdateSequenceNum(++updateCount);
            notes.add(created);
            return created.deepCopy();
        }
    }

    public Note updateNote(Note note) throws EDAMUserException, EDAMNotFoundException {
        checkSignedIn();
        synchronized (notebooks) {
            int index = indexOfNote(note.getGuid());
            Note updated = note.deepCopy();
            updated.setUpdateSequenceNum(++updateCount);
            notes.set(index, updated);
            return updated.deepCopy();
        }
    }

    /** Returns the account's update count after the deletion. */
    public int deleteNote(String guid) throws EDAMUserException, EDAMNotFoundException {
        checkSignedIn();
        synchronized (notebooks) {
            // The note is removed outright, unlike Evernote, which moves a deleted note to the
            // trash.
            notes.remove(indexOfNote(guid));
            return ++updateCount;
        }
    }

    private Notebook findNotebook(String guid) {
        for (Notebook notebook : notebooks) {
            if (notebook.getGuid().equals(guid)) {
                return notebook;
            }
        }
        return null;
    }

    private int indexOfNote(String guid) throws EDAMNotFoundException {
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getGuid().equals(guid)) {
                return i;
            }
        }
        throw notFound("Note.guid", guid);
    }

    private static EDAMNotFoundException notFound(String identifier, String key) {
        EDAMNotFoundException e = new EDAMNotFoundException();
        e.setIdentifier(identifier);
        e.setKey(key);
        return e;
    }
}
