/*
 * Checks that Messages keeps an ordered list of strings that allows duplicates and survives new
 * instances over the same context.
 */
package belnomex.app.sms;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void saveRemoveFirstAndClearPersist() {
        Context c = RuntimeEnvironment.getApplication();
        Messages m = new Messages(c);
        m.save("a");
        m.save("b");
        m.save("a");
        m = new Messages(c);
        assertEquals(List.of("a", "b", "a"), m.getAll());
        // remove drops only the first matching entry, so a, b, a becomes b, a.
        m.remove("a");
        assertEquals(List.of("b", "a"), new Messages(c).getAll());
        // After clear, the store is empty but still accepts new saves.
        m.clear();
        m = new Messages(c);
        assertEquals(List.of(), m.getAll());
        m.save("x");
        assertEquals(List.of("x"), new Messages(c).getAll());
    }
}
