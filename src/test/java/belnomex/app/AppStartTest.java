/*
 * Starts RegisterActivity under Robolectric the way the launcher does, and checks which screen
 * results. With nobody logged in, the number field and next button must be on screen. With a user
 * stored beforehand, the activity must start DashboardActivity and finish itself.
 */
package belnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belnomex.app.user.User;
import belnomex.server.ApiServer;

/** The launcher as Android starts it; the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheNumberScreen() throws Exception {
        // A local ApiServer listens on the same base URL the app reads, so any request made while
        // the screen starts reaches it. The finally block stops it even when an assertion fails.
        ApiServer server = new ApiServer(RuntimeEnvironment.getApplication().getString(R.string.api_base_url));
        server.start();
        try {
            // setup drives the activity through create, start, resume and making it visible, so
            // isShown reflects a real on-screen layout.
            RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            View no = activity.findViewById(R.id.no);
            View next = activity.findViewById(R.id.next);
            assertTrue(no instanceof EditText && no.isShown());
            assertTrue(next.isShown());
            System.out.println("Screen open: " + activity.getClass().getSimpleName() + " (" + activity.getTitle()
                    + "), number field \"" + ((EditText) no).getHint() + "\", button \"" + ((android.widget.Button) next).getText()
                    + "\"; API stand-in on " + activity.getString(R.string.api_base_url));
        } finally {
            server.stop();
        }
    }

    @Test
    public void loggedInUserGoesStraightToTheNotes() {
        // The user is stored before the activity is built, so the check made while the activity
        // starts finds it.
        new User("5551234567", "Ann", "t").setAsLoggedIn(RuntimeEnvironment.getApplication());
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The activity must also be finishing, so the number screen does not stay behind the
        // notes.
        assertTrue(activity.isFinishing());
    }
}
