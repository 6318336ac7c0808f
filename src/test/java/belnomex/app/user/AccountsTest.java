/*
 * Exercises registration, login, password change and message upload against an ApiServer. The
 * server is started at the app's configured base URL before each test and stopped after it. The
 * tests type into RegisterActivity and click, then poll, idling the main looper, until the
 * expected fragment, toast or finish shows up. register creates an account, returns the saved
 * token, and clears the mistako preferences, which leaves no one logged in for the steps that
 * follow.
 */
package belnomex.app.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import belnomex.app.DashboardActivity;
import belnomex.app.R;
import belnomex.app.RegisterActivity;
import belnomex.app.api.CheckApi;
import belnomex.app.api.SaveMessagesApi;
import belnomex.server.ApiServer;
import com.jalvadex.Preference.Preferences;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    static final String NO = "5550001111", BAD = "Wrong number or password", WRONG = "Wrong code";
    Application app = RuntimeEnvironment.getApplication();
    ApiServer srv;

    /**
     * Retries creating the server every 50 ms for up to a minute while its port is still bound,
     * and rethrows the BindException after that. A port not yet released therefore does not fail
     * the test at once.
     */
    @Before public void up() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (srv == null) {
            try { srv = new ApiServer(app.getString(R.string.api_base_url)); }
            catch (java.net.BindException e) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(50); }
        }
        srv.start();
    }
    @After public void down() { srv.stop(); }

    /**
     * Polls the condition for up to 30 seconds, idling the main looper between 5 ms sleeps, and
     * fails once the time is up.
     */
    void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Enters the number and presses next, then returns the same activity so calls can chain.
     */
    RegisterActivity next(RegisterActivity a, String no) {
        ((EditText) a.findViewById(R.id.no)).setText(no);
        a.findViewById(R.id.next).performClick();
        return a;
    }

    RegisterActivity open() { return Robolectric.buildActivity(RegisterActivity.class).setup().get(); }

    /**
     * Waits until the container holds a fragment of the given class and returns it.
     */
    Fragment screen(RegisterActivity a, Class<?> c) throws Exception {
        until(() -> c.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.cont)));
        return a.getSupportFragmentManager().findFragmentById(R.id.cont);
    }

    void set(Fragment f, int id, String s) { ((EditText) f.getView().findViewById(id)).setText(s); }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Saves with this password; the new toast's text, or null when the activity finished. */
    String save(Fragment f, String pass) throws Exception {
        // Counts toasts before the click, so only a toast raised by this save counts. The activity
        // finishing also ends the wait, and in that case null is returned.
        int n = ShadowToast.shownToastCount();
        set(f, R.id.pass, pass);
        f.getView().findViewById(R.id.save).performClick();
        until(() -> ShadowToast.shownToastCount() > n || f.getActivity().isFinishing());
        return ShadowToast.shownToastCount() > n ? toast() : null;
    }

    String register(String no, String pass) throws Exception {
        RegisterActivity a = next(open(), no);
        Fragment f = screen(a, RegisterFragment.class);
        set(f, R.id.name, "Ann");
        assertNull(save(f, pass));
        // Reads the token saved at registration, then clears the mistako preferences so no one
        // stays logged in.
        String token = new Preferences(app).get("token", "user");
        app.getSharedPreferences("mistako", 0).edit().clear().commit();
        return token;
    }

    Fragment changeScreen(RegisterActivity a) throws Exception {
        // The forgot link on the login screen opens the change screen. Waiting for the code_sent
        // toast makes sure a code has been texted before the tests read it from the server.
        screen(next(a, NO), LoginFragment.class).getView().findViewById(R.id.forgot).performClick();
        Fragment f = screen(a, ChangePasswordFragment.class);
        until(() -> app.getString(R.string.code_sent).equals(toast()));
        return f;
    }

    @Test public void newNumberRegistersAndOpensTheNotes() throws Exception {
        // The spaces around the number are trimmed: the logged-in and registered number is NO
        // itself.
        RegisterActivity a = next(open(), " " + NO + " ");
        Fragment f = screen(a, RegisterFragment.class);
        set(f, R.id.name, "Jos\u00e9 M\u00fcller");
        assertNull(save(f, "pw"));
        assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NO, User.getLoggedInUser(app).getNo());
        assertTrue(srv.isRegistered(NO));
        app.getSharedPreferences("mistako", 0).edit().clear().commit();
        // After the login is cleared, logging in again returns the non-ASCII name unchanged, so it
        // survived the round trip through the server.
        assertNull(save(screen(next(open(), NO), LoginFragment.class), "pw"));
        assertEquals("Jos\u00e9 M\u00fcller", new Preferences(app).get("name", "user"));
    }

    @Test public void knownNumberLogsInWithTheRightPasswordOnly() throws Exception {
        register(NO, "pw");
        RegisterActivity a = next(open(), NO);
        Fragment f = screen(a, LoginFragment.class);
        // A wrong password gives BAD and leaves no one logged in, and the same fragment then
        // accepts the right password.
        assertEquals(BAD, save(f, "nope"));
        assertNull(User.getLoggedInUser(app));
        assertNull(save(f, "pw"));
        assertEquals(NO, User.getLoggedInUser(app).getNo());
    }

    @Test public void forgottenPasswordIsChangedWithTheTextedCode() throws Exception {
        register(NO, "old");
        RegisterActivity a = open();
        Fragment f = changeScreen(a);
        set(f, R.id.code, srv.lastSmsTo(NO));
        assertEquals(app.getString(R.string.password_changed), save(f, "new"));
        until(() -> a.findViewById(R.id.next).isShown());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.cont));
        Fragment login = screen(next(a, NO), LoginFragment.class);
        assertEquals(BAD, save(login, "old"));
        assertNull(save(login, "new"));
    }

    @Test public void numberCheckRefusesEmptyAndShortNumbers() {
        RegisterActivity a = open();
        // The arrays are paired by index: a blank number gives the enter-number message and nine
        // digits give the more-than-ten-digits message. Neither case opens a dialog or hides next.
        String[] no = {"   ", "555123456"};
        int[] msg = {R.string.enter_device_contact, R.string.contact_more_than_10_digits};
        for (int i = 0; i < 2; i++) {
            next(a, no[i]);
            assertEquals(app.getString(msg[i]), toast());
            assertTrue(a.findViewById(R.id.next).isShown());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test public void savedMessagesGoToTheTokensAccount() throws Exception {
        saveMsgs(register(NO, "pw"), "B milk", "C Bob");
        assertEquals(List.of("B milk", "C Bob"), srv.savedMessages(NO));
        saveMsgs("unknown", "x");
        // An unknown token neither raises an error nor adds to the list stored for NO.
        assertEquals(List.of("B milk", "C Bob"), srv.savedMessages(NO));
    }

    void saveMsgs(String token, String... m) {
        SaveMessagesApi api = new SaveMessagesApi() {
            @Override protected void onError(Exception ex) { throw new AssertionError(ex); }
            @Override protected void onDone() {}
        };
        api.set(app, token, new ArrayList<>(List.of(m)));
        // run is called directly, so the upload runs on the test thread before the assertions that
        // follow.
        api.run();
    }

    @Test public void failedLookupIsShownAndNextComesBack() throws Exception {
        // With the server stopped, the lookup fails: a cant_connect toast shows, the latest dialog
        // is no longer showing, and next comes back.
        srv.stop();
        RegisterActivity a = next(open(), NO);
        until(() -> a.findViewById(R.id.next).isShown());
        assertEquals(app.getString(R.string.cant_connect), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        boolean[] failed = {false};
        new CheckApi() {
            @Override public void onRegistered() {}
            @Override public void onNotRegistered() {}
            @Override protected void onError(Exception ex) { failed[0] = true; }
            @Override protected void onDone() {}
        }.onResponseReceived(new java.io.ByteArrayInputStream("<html>".getBytes()));
        assertTrue(failed[0]);
    }

    @Test public void serverRefusalsAreShown() throws Exception {
        // The register screen is opened before the number gets registered, so saving from it meets
        // the server's already-registered refusal.
        Fragment fa = screen(next(open(), NO), RegisterFragment.class);
        register(NO, "pw");
        assertEquals("This number is already registered", save(fa, "x"));
        Fragment f = changeScreen(open());
        // A second code request follows the first. Both the earlier code and a wrong code then
        // give WRONG on the first change screen.
        String stale = srv.lastSmsTo(NO);
        changeScreen(open());
        for (String code : new String[] {stale, "x"}) {
            set(f, R.id.code, code);
            assertEquals(WRONG, save(f, "new"));
        }
        // No attempt changed the password, so the password new is still refused.
        assertEquals(BAD, save(screen(next(open(), NO), LoginFragment.class), "new"));
    }
}
