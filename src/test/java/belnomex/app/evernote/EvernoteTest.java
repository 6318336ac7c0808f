/*
 * Drives the Evernote sign-in activity and SaveNoteService under Robolectric, using the note store
 * client that the session hands out. Before each test, that client's static notebook and note
 * lists are emptied. Helpers log a user in, open the activity, wait for it to finish, and then
 * read back notebooks named Belnomex and notes with an exact title through the same client.
 * Messages are put into the local DB first. The service is then started directly with an intent,
 * and the tests poll the store, idling the main looper, until the expected note content appears.
 */
package belnomex.app.evernote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import belnomex.app.R;
import belnomex.app.message.Message;
import belnomex.app.user.User;

@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {
    final Application ctx = RuntimeEnvironment.getApplication();

    interface Cond { boolean ok() throws Exception; }

    /**
     * Clears the static notebooks and notes lists on EvernoteNoteStoreClient by reflection, so
     * each test starts with an empty account. The lists are static, so they outlive a single test
     * instance, and the once-only notebook count that books() checks would otherwise carry over.
     */
    @Before
    public void emptyAccount() throws Exception {
        for (String f : new String[]{"notebooks", "notes"}) {
            Field x = EvernoteNoteStoreClient.class.getDeclaredField(f);
            x.setAccessible(true);
            ((List<?>) x.get(null)).clear();
        }
    }

    /**
     * Polls the condition for up to 10 seconds. Each round idles the main looper so posted
     * callbacks run, then parks about 5 ms. The assertion fails the test once the deadline passes
     * with the condition still false, and an exception thrown by the condition ends the wait at
     * once.
     */
    static void await(Cond c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
    }

    static void click(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String evsync() { return new Preferences(ctx).get("evsync"); }

    /**
     * Builds the activity and takes it through setup, which means create, start and resume. A null
     * note leaves out the SAVE_NOTE extra entirely.
     */
    ActivityController<EvernoteAuthActivity> open(String note) {
        Intent i = new Intent(ctx, EvernoteAuthActivity.class);
        if (note != null) i.putExtra(EvernoteAuthActivity.SAVE_NOTE, note);
        return Robolectric.buildActivity(EvernoteAuthActivity.class, i).setup();
    }

    /**
     * Logs a user in before opening the activity, waits until the activity finishes by itself,
     * then pauses it and returns it for inspection of started services.
     */
    EvernoteAuthActivity signIn(String note) throws Exception {
        new User("5551234567", "Ann", "t").setAsLoggedIn(ctx);
        ActivityController<EvernoteAuthActivity> c = open(note);
        await(c.get()::isFinishing);
        return c.pause().get();
    }

    EvernoteNoteStoreClient store() { return EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient(); }

    List<String> books() throws Exception {
        List<String> r = new ArrayList<>();
        // Only notebooks named exactly Belnomex count, so the size of this list shows how many
        // such notebooks sign-in created.
        for (Notebook b : store().listNotebooks()) if (b.getName().equals("Belnomex")) r.add(b.getGuid());
        return r;
    }

    /**
     * Searches the first Belnomex notebook for the title word, asking for up to 99 results from
     * offset 0. Notes whose title is not exactly equal are then dropped, since the search goes by
     * word. If no Belnomex notebook exists yet, get(0) throws instead of returning an empty list.
     */
    List<Note> notes(String title) throws Exception {
        NoteFilter f = new NoteFilter();
        f.setNotebookGuid(books().get(0));
        f.setWords("intitle:" + title);
        List<Note> r = store().findNotes(f, 0, 99).getNotes();
        r.removeIf(n -> !n.getTitle().equals(title));
        return r;
    }

    String content(String title, String has) throws Exception {
        // Waits until exactly one note has the title and its content holds the marker, so a save
        // that added a second note instead of replacing the first would time out.
        await(() -> notes(title).size() == 1 && notes(title).get(0).getContent().contains(has));
        return notes(title).get(0).getContent();
    }

    void add(String... texts) {
        DB db = new DB(ctx);
        for (String t : texts) {
            Message m = new Message();
            // A text ending in .mp3 is stored as an audio message with that file name and a null
            // second argument. Any other text becomes a plain text message.
            if (t.endsWith(".mp3")) m.setAudio(t, null); else m.setMessage(t);
            m.save(db);
        }
        db.close();
    }

    /**
     * Creates the service and delivers one start command with flags 0 and start id 1, matching a
     * single startService call.
     */
    void run(Intent i) { Robolectric.buildService(SaveNoteService.class, i).create().startCommand(0, 1); }

    void save(String note) { run(new Intent(ctx, SaveNoteService.class).putExtra("note", note)); }

    @Test
    public void signInMakesTheNotebookOnceSetsSyncAndQueuesTheNoteAndTheDump() throws Exception {
        // Runs sign-in twice and resets evsync each time. The final count of one notebook shows
        // that the second sign-in reuses the existing notebook.
        for (int i = 0; i < 2; i++) {
            new Preferences(ctx).set("evsync", null).commit();
            EvernoteAuthActivity a = signIn("B milk");
            assertEquals("true", evsync());
            // The first started service carries the pending note and no title extra. The second
            // carries the title All.
            Intent note = shadowOf(a).getNextStartedService(), all = shadowOf(a).getNextStartedService();
            assertEquals("B milk", note.getStringExtra("note"));
            assertFalse(note.hasExtra(SaveNoteService.NOTE_TITLE));
            assertEquals("All", all.getStringExtra(SaveNoteService.NOTE_TITLE));
        }
        assertEquals(1, books().size());
    }

    @Test
    public void failedSignInClearsSyncAndItsNoStoresFalse() {
        new Preferences(ctx).set("evsync", "true").commit();
        ActivityController<EvernoteAuthActivity> c = open(null);
        // Calls the login callback directly with a failure instead of going through a real login.
        c.get().onLoginFinished(false);
        c.pause();
        // After the failure, evsync is cleared to null. Only confirming the dialog writes false
        // and finishes the activity.
        assertNull(evsync());
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("false", evsync());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void nobodyLoggedInAsksTheNumberThenSignsIn() throws Exception {
        ActivityController<EvernoteAuthActivity> c = open(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText no = d.findViewById(R.id.no);
        // A blank number is refused: no user is logged in and the same dialog stays the latest, so
        // it is shown again before a valid number is tried.
        no.setText(" ");
        click(d);
        assertNull(User.getLoggedInUser(ctx));
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        d.show();
        no.setText("5551234567");
        click(d);
        assertEquals("5551234567", User.getLoggedInUser(ctx).getNo());
        // A valid number logs the user in and raises a second dialog, and confirming that dialog
        // starts sign-in.
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
        click(ShadowAlertDialog.getLatestAlertDialog());
        await(c.get()::isFinishing);
        c.pause();
        assertEquals("true", evsync());
        assertEquals(1, books().size());
    }

    @Test
    public void noteFillsItsCategoryNoteWithAudioAndSavingAgainReplacesIt() throws Exception {
        signIn(null);
        // Writes a three-byte file under external storage at the path the audio message below
        // names, so the saved note can carry one audio resource.
        File f = new File(Environment.getExternalStorageDirectory(), "belnomex.app/rec.mp3");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "abc".getBytes());
        // Bread has no B prefix, so it must stay out of the Buy note, while both B messages, the
        // text and the audio, go in.
        add("Bread", "B rec.mp3", "B milk");
        save("B milk");
        String s = content("Buy", "B milk<br></br>");
        assertTrue(s.contains("<en-media type=\"audio/mpeg\" hash=\"900150983cd24fb0d6963f7d28e17f72\"/>"));
        assertFalse(s.contains("Bread"));
        // Exactly one resource is attached, for the one audio message.
        assertEquals(1, notes("Buy").get(0).getResourcesSize());
        // Saving another B message must rewrite the same Buy note, because content() insists on a
        // single note with that title.
        add("B eggs");
        save("B eggs");
        content("Buy", "B eggs<br></br>");
    }

    @Test
    public void theDumpBecomesTheAllNote() throws Exception {
        add("B milk", "hello & bye");
        EvernoteAuthActivity a = signIn("hello & bye");
        // The first started service is the single note and is skipped. Only the second one, titled
        // All, is run.
        shadowOf(a).getNextStartedService();
        run(shadowOf(a).getNextStartedService());
        // The All note lists every message, with the ampersand escaped as &amp;.
        assertTrue(content("All", "hello &amp; bye<br></br>").contains("B milk<br></br>"));
    }

    @Test
    public void noteWithoutALetterFillsTheDashNoteWithAllSuch() throws Exception {
        signIn(null);
        // Messages without a letter-and-space prefix, here x<y and Bread, share the note titled -,
        // while B milk is kept out. The < character shows up escaped as &lt;.
        add("B milk", "Bread", "x<y");
        save("x<y");
        String s = content("-", "x&lt;y<br></br>");
        assertTrue(s.contains("Bread<br></br>"));
        assertFalse(s.contains("milk"));
    }

    @Test
    public void signedOutServiceAsksToSignInAgain() throws Exception {
        // Builds a fresh session singleton from a key and secret with no login. The service then
        // finds itself signed out and must start the sign-in activity with the note attached.
        new EvernoteSession.Builder(ctx).build("k", "s").asSingleton();
        save("B milk");
        // A one-element array lets the lambda keep the intent it pulled, since a lambda can only
        // capture effectively final locals.
        Intent[] i = new Intent[1];
        await(() -> (i[0] = shadowOf(ctx).getNextStartedActivity()) != null);
        assertEquals(EvernoteAuthActivity.class.getName(), i[0].getComponent().getClassName());
        assertEquals("B milk", i[0].getStringExtra(EvernoteAuthActivity.SAVE_NOTE));
    }
}
