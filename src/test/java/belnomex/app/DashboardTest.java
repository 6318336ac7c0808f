/*
 * Robolectric tests drive DashboardActivity end to end. They store notes straight through DB, open
 * the activity as a logged-in user, and press rows, buttons and dialogs the way a user would. Each
 * list row is built fresh from its adapter and flattened to a string of its texts, which the tests
 * compare with expected lists. Because each test asserts on queued started activities and
 * services, open consumes the permission request that onCreate always makes. After every test the
 * controller is torn down, so the activity closes its database.
 */
package belnomex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import belnomex.app.evernote.EvernoteAuthActivity;
import belnomex.app.evernote.SaveNoteService;
import belnomex.app.message.Message;
import belnomex.app.user.User;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> c;
    private DashboardActivity a;

    @After
    public void end() {
        // c stays null in tests that never open the activity; pause, stop and destroy run
        // onDestroy, which closes the activity's DB.
        if (c != null) c.pause().stop().destroy();
    }

    /**
     * Each helper opens and closes its own DB, so a note written here is stored before the
     * activity reads it.
     */
    private void keep(Message m) {
        DB db = new DB(app);
        m.save(db);
        db.close();
    }

    private void note(String t) {
        Message m = new Message();
        m.setMessage(t);
        keep(m);
    }

    /**
     * Stores an audio note for file under letter, then creates an empty file of that name under
     * external storage in a folder named after the package. Unless playable is set, the media
     * player shadow has no info for that path, which is the case audioErrorPaths uses to reach the
     * error toast.
     */
    private File audio(String file, String letter, boolean playable) throws Exception {
        Message m = new Message();
        m.setAudio(file, letter);
        keep(m);
        File f = new File(new File(Environment.getExternalStorageDirectory(), app.getPackageName()), file);
        f.getParentFile().mkdirs();
        f.createNewFile();
        if (playable) play(f);
        return f;
    }

    private void play(File f) {
        // Registers the path with a 60000 ms duration and no preparation delay, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Gives the stored text of each note in the order Message.getAll returns, including the letter
     * prefix and audio file name.
     */
    private List<String> db() {
        DB db = new DB(app);
        List<String> r = new ArrayList<>();
        for (Message m : Message.getAll(db)) r.add(m.getMessage());
        db.close();
        return r;
    }

    /**
     * Calling end first lets a test open twice; renamedCategoryShowsInListHeadersAndAfterRestart
     * does this to check a rename survives a new activity. The assertion also takes the permission
     * request off the queue, so later getNextStartedActivity calls see only what the test itself
     * causes.
     */
    private void open() {
        end();
        new User("5551234567", "Ann", "t").setAsLoggedIn(app);
        c = Robolectric.buildActivity(DashboardActivity.class).setup();
        a = c.get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
    }

    private void idle() {
        // Runs every task posted to the main looper, such as runOnUiThread work and deferred list
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passing null as the recycled view makes the adapter inflate a new row, so the result
     * reflects its current state rather than an old on-screen view.
     */
    private View row(int list, int i) {
        ListView l = a.findViewById(list);
        return l.getAdapter().getView(i, null, l);
    }

    private static String text(View v) {
        // Date views are skipped so rows do not depend on the clock; every other TextView adds its
        // text and "|", giving for example "B|(BUY)|" for a header row.
        if (v instanceof TextView) return v.getId() == R.id.date ? "" : ((TextView) v).getText() + "|";
        String s = "";
        // Children are visited in layout order; views that are neither text nor groups add
        // nothing.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private List<String> rows() {
        List<String> r = new ArrayList<>();
        // Covers every adapter position, header and placeholder rows included.
        for (int i = 0; i < ((ListView) a.findViewById(R.id.list)).getCount(); i++) r.add(text(row(R.id.list, i)));
        return r;
    }

    private void choose(int pos) {
        ((ListView) a.findViewById(R.id.categories)).performItemClick(null, pos, pos);
    }

    /** Selects row i if its button is not shown, then taps the button. */
    private void press(int i, int button) {
        // A row's buttons are found in a freshly built view, so the lookup is repeated after the
        // selecting click.
        View b = row(R.id.list, i).findViewById(button);
        if (b == null) {
            ((ListView) a.findViewById(R.id.list)).performItemClick(null, i, i);
            b = row(R.id.list, i).findViewById(button);
        }
        b.performClick();
        // Idling lets the work posted by the button, such as a dialog or toast, run before the
        // test checks for it.
        idle();
    }

    /** Types t into the open edit dialog and saves; gives the text it showed. */
    private String save(String t) {
        // The note editor and the category rename both use the edit_note layout, so one helper
        // serves both dialogs.
        Dialog d = ShadowDialog.getLatestDialog();
        EditText e = d.findViewById(R.id.text);
        String old = e.getText().toString();
        e.setText(t);
        d.findViewById(R.id.save).performClick();
        return old;
    }

    /**
     * Sharing goes through a chooser, and the share intent itself is its EXTRA_INTENT.
     */
    private Intent shared() {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        return i.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private int icon(int i) {
        // Gives the drawable resource of the play button, which tells play from pause.
        return shadowOf(((ImageView) row(R.id.list, i).findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
    }

    /** Lays selected row i out at the list's width: each button shows, and its word fits on one line. */
    private void fits(int i, int... buttons) {
        View r = row(R.id.list, i);
        // Width is exact at the list's width; passing 0 as the height spec means unspecified, so
        // the row takes the height it needs.
        r.measure(View.MeasureSpec.makeMeasureSpec(a.findViewById(R.id.list).getWidth(), View.MeasureSpec.EXACTLY), 0);
        r.layout(0, 0, r.getMeasuredWidth(), r.getMeasuredHeight());
        for (int id : buttons) {
            // A button is either a TextView itself or sits in a cell whose second child is its
            // label.
            View b = r.findViewById(id), cell = b instanceof TextView ? b : (View) b.getParent();
            TextView t = b instanceof TextView ? (TextView) b : (TextView) ((ViewGroup) cell).getChildAt(1);
            assertTrue(cell.getWidth() > 0 && cell.getRight() <= ((View) cell.getParent()).getWidth());
            assertEquals(1, t.getLineCount());
            // The first line's width must fit inside the label after padding, so no word is
            // clipped.
            assertTrue(t.getLayout().getLineWidth(0) <= t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight());
        }
    }

    @Test
    public void listsAllNotesUnderOrderedHeaders() {
        open();
        // With no notes the list shows a single placeholder row naming the All category.
        assertEquals(List.of("No notes in All|"), rows());
        note("B milk");
        note("hello");
        note("A call Bob");
        note("B bread");
        // The notes were written after the list was built; pause then resume makes it read them
        // again.
        c.pause().resume();
        // Expected order: notes without a category under a "-" header first, then one header per
        // letter with its label in capitals, notes sorted within it, and the letter prefix dropped
        // with the first letter capitalised.
        assertEquals(List.of("-||", "Hello|", "A|(APPOINTMENT)|", "Call Bob|", "B|(BUY)|", "Bread|", "Milk|"), rows());
    }

    @Test
    public void categoryListsOnlyItsNotes() {
        note("B milk");
        note("C call Ann");
        open();
        // 27 rows: All plus the letters A to Z.
        assertEquals(27, ((ListView) a.findViewById(R.id.categories)).getCount());
        assertEquals("All|", text(row(R.id.categories, 0)));
        // Position 2 is B, since position p stands for the letter 'A' + p - 1; a filtered list
        // shows no header.
        choose(2);
        assertEquals(List.of("Milk|"), rows());
        View b = row(R.id.categories, 2);
        ImageView icon = b.findViewById(R.id.icon);
        assertEquals("Buy|", text(b));
        assertTrue(icon.isSelected());
        assertEquals(R.drawable.buy_statefull, shadowOf(icon.getDrawable()).getCreatedFromResId());
        choose(0);
        // Back on All: the B header, Milk, the C header and Call Ann make 4 rows.
        assertEquals(4, rows().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copyAndShareTheSelectedNote() {
        note("Hello there");
        open();
        ((ListView) a.findViewById(R.id.list)).performItemClick(null, 1, 1);
        fits(1, R.id.edit, R.id.share, R.id.copy, R.id.delete);
        press(1, R.id.copy);
        ClipboardManager cb = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals("Hello there", cb.getPrimaryClip().getItemAt(0).getText().toString());
        press(1, R.id.share);
        assertEquals("Hello there", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void editSavesTextKeepsPrefixAndSyncs() {
        note("B milk");
        open();
        press(1, R.id.edit);
        // The editor shows the text without its "B " prefix and saving puts the prefix back, so
        // "eggs" is stored as "B eggs". With sync never set, the Evernote sign-in screen opens
        // with the edited note.
        assertEquals("milk", save("eggs"));
        assertEquals(List.of("B eggs"), db());
        assertEquals("Eggs|", rows().get(1));
        assertEquals("B eggs", shadowOf(a).getNextStartedActivity().getStringExtra(EvernoteAuthActivity.SAVE_NOTE));
        press(1, R.id.edit);
        // A blank save stores nothing and starts nothing.
        save("  ");
        assertEquals(List.of("B eggs"), db());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void deleteAsksThenRemovesNoteAndFile() throws Exception {
        File f = audio("rec.mp3", "B", true);
        open();
        press(1, R.id.delete);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 1 note?", shadowOf(d).getMessage().toString());
        // Cancelling keeps the note and its file; confirming removes both, leaving only the
        // placeholder row.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(f.exists());
        press(1, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows().size());
        assertTrue(db().isEmpty());
        assertFalse(f.exists());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void audioNotePlaysPausesSharesAndIsNamed() throws Exception {
        File f = audio("rec.mp3", "B", true);
        open();
        // Each press toggles the icon, first to pause and then back to play.
        press(1, R.id.play);
        assertEquals(R.drawable.ic_action_pause, icon(1));
        press(1, R.id.play);
        assertEquals(R.drawable.ic_action_play, icon(1));
        press(1, R.id.share);
        // An audio note is shared as a file Uri in EXTRA_STREAM, not as text.
        assertEquals(Uri.fromFile(f), shared().getParcelableExtra(Intent.EXTRA_STREAM));
        // An audio row has edit, share and delete but no copy button.
        fits(1, R.id.edit, R.id.share, R.id.delete);
        ((ListView) a.findViewById(R.id.list)).performItemClick(null, 1, 1);
        assertEquals("rec.mp3", row(R.id.list, 1).findViewById(R.id.seek).getTag());
        press(1, R.id.edit);
        save("Groceries");
        // The edited label is stored after the file name: "B rec.mp3 Groceries".
        assertEquals(List.of("B rec.mp3 Groceries"), db());
        assertEquals("Groceries", ((TextView) row(R.id.list, 1).findViewById(R.id.name)).getText().toString().trim());
    }

    @Test
    public void renamedCategoryShowsInListHeadersAndAfterRestart() {
        note("B milk");
        open();
        ListView cats = a.findViewById(R.id.categories);
        // A long press on All returns false and opens no dialog.
        assertFalse(cats.getOnItemLongClickListener().onItemLongClick(cats, null, 0, 0));
        cats.getOnItemLongClickListener().onItemLongClick(cats, null, 2, 2);
        // The rename dialog starts with B's default label, "Buy"; afterwards the header shows
        // "(SHOP)", and a second open still shows Shop because the new label is stored in
        // preferences.
        assertEquals("Buy", save("Shop"));
        assertEquals("Shop|", text(row(R.id.categories, 2)));
        assertEquals("B|(SHOP)|", rows().get(0));
        open();
        assertEquals("Shop|", text(row(R.id.categories, 2)));
    }

    @Test
    public void saveToEvernoteSendsWhenOnAndNothingWhenDeclined() {
        open();
        // With sync "true" two services start in order, the note first and then the save-all
        // action; with "false" no service or activity starts.
        new Preferences(app).set(Preferences.EVERNOTE_SYNC, "true").commit();
        a.saveToEvernote("B milk");
        Intent one = shadowOf(app).getNextStartedService(), all = shadowOf(app).getNextStartedService();
        assertEquals(SaveNoteService.class.getName(), one.getComponent().getClassName());
        assertEquals("B milk", one.getStringExtra(SaveNoteService.NOTE));
        assertEquals(SaveNoteService.ACTION_SAVE_ALL_NOTES, all.getAction());
        new Preferences(app).set(Preferences.EVERNOTE_SYNC, "false").commit();
        a.saveToEvernote("B milk");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void onlyCapitalLetterAndSpaceIsACategory() {
        // "b ok" has a lowercase letter and "K" has no space after it, so both stay under the "-"
        // header; editing "K" stores the typed text with no prefix.
        note("b ok");
        note("K");
        note("B milk");
        open();
        assertEquals(List.of("-||", "K|", "B ok|", "B|(BUY)|", "Milk|"), rows());
        press(1, R.id.edit);
        save("Kettle");
        assertTrue(db().contains("Kettle"));
    }

    @Test
    public void audioErrorPaths() throws Exception {
        // Neither file has media info yet, and gone.mp3's file is deleted; the test then finds
        // a.mp3 at row 2 and gone.mp3 at row 1.
        File f = audio("a.mp3", null, false);
        audio("gone.mp3", null, false).delete();
        open();
        press(2, R.id.play);
        // Playing a.mp3 without media info shows an error toast; once its info is added, the
        // adapter's player takes its path.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        play(f);
        press(2, R.id.play);
        MessagesFragment.MessageAdapter ad = (MessagesFragment.MessageAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter();
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), shadowOf(ad.mediaPlayer).getDataSource());
        press(1, R.id.share);
        // Sharing the note whose file is gone starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        press(2, R.id.edit);
        save("Ideas for the garden");
        press(2, R.id.edit);
        save("Seed order");
        // A second edit replaces the label rather than adding to it.
        assertTrue(db().contains("a.mp3 Seed order"));
        end();
        // Clearing c stops the @After teardown from destroying the activity a second time.
        c = null;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // After the activity is destroyed and a minute of looper time has passed, the adapter's
        // player is null.
        assertNull(ad.mediaPlayer);
    }
}
