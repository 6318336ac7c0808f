/*
 * Feeds hand-built SMS PDUs to SmsReceiver and reads the resulting notes back from the DB. The
 * tests check which senders count, how texts join existing notes, and when the note save services
 * start. sms puts every part into one received intent. notes lists the stored texts with the
 * newest note first.
 */
package belnomex.app.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import belnomex.app.evernote.SaveNoteService;
import belnomex.app.message.Message;
import belnomex.app.user.User;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    static final String ME = "15551234567";
    final Application ctx = RuntimeEnvironment.getApplication();

    /** An SMS-DELIVER PDU: no SMSC, international sender, GSM 7-bit text. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Phone digits are packed two per byte with each pair swapped, and an odd-length number is
        // padded with F. For the 11-digit ME this gives 12 digits, and the first byte is parsed
        // from 51.
        String d = from.length() % 2 == 0 ? from : from + "F";
        o.writeBytes(new byte[]{0, 4, (byte) from.length(), (byte) 0x91});
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.writeBytes(new byte[]{0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()});
        // Packs each char as a 7-bit value, back to back: acc gathers the bits, and every full low
        // byte is written as soon as 8 bits are ready. For "ab", 'a' leaves 7 bits pending and 'b'
        // brings the total to 14, so one byte is written. The remaining 6 bits go out in the final
        // write, giving two bytes. Char values are used as they are, so the text should hold only
        // values below 128.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) o.write(acc);
        }
        if (bits > 0) o.write(acc);
        return o.toByteArray();
    }

    /** One text, whose parts arrive together. */
    void sms(String from, String... texts) {
        Object[] p = new Object[texts.length];
        for (int i = 0; i < p.length; i++) p[i] = pdu(from, texts[i]);
        // All parts go into one intent's pdus array in 3gpp format, so the receiver gets them as
        // one multi-part text.
        new SmsReceiver().onReceive(ctx, new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", p).putExtra("format", "3gpp"));
    }

    List<String> notes() {
        DB db = new DB(ctx);
        List<String> r = new ArrayList<>();
        for (Message m : Message.getAll(db)) r.add(m.getMessage());
        db.close();
        return r;
    }

    void login() { new User("5551234567", "Ann", "t").setAsLoggedIn(ctx); }

    @Test
    public void textsFromTheUsersNumberBecomeNotes() {
        sms(ME, "B milk");
        // Before anyone logs in, texts are not stored.
        assertEquals(List.of(), notes());
        login();
        new Preferences(ctx).set("evsync", "false").commit();
        for (String t : new String[]{"B milk", "hello", "B eggs", "world"}) sms(ME, t);
        sms("19998887777", "B spam");
        // A later B text extends the B note with the prefix dropped and its first letter
        // capitalised, and plain texts extend the plain note the same way. The text from another
        // number is ignored.
        assertEquals(List.of("hello\nWorld", "B milk\nEggs"), notes());
        // With evsync set to false, no service is started.
        assertNull(shadowOf(ctx).getNextStartedService());
        new Preferences(ctx).set("evsync", "true").commit();
        sms(ME, "B tea", " and cake");
        // The two parts join into one appended line. With evsync set to true, the receiver starts
        // the note save first and then the All save.
        Intent note = shadowOf(ctx).getNextStartedService(), all = shadowOf(ctx).getNextStartedService();
        assertEquals("B milk\nEggs\nTea and cake", note.getStringExtra("note"));
        assertEquals("All", all.getStringExtra(SaveNoteService.NOTE_TITLE));
    }

    @Test
    public void prefixRulesAtTheirEdges() {
        login();
        for (String t : new String[]{"x", "B milk", "b eggs", "B ", "y", "B tea", "", "z"}) sms(ME, t);
        // Lowercase b is not a prefix, so b eggs joins the x note. B with nothing after it still
        // opens its own note, which takes Tea. An empty text starts a new plain note, which z then
        // extends.
        assertEquals(List.of("\nZ", "B \nTea", "B milk", "x\nB eggs\nY"), notes());
    }
}
