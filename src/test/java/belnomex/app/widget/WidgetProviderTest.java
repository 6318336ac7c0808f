/*
 * Creates one widget through the shadow AppWidgetManager and checks what it shows before and after
 * data and Evernote sign-in. The empty widget reads No notes in All and hides the ev icon. After
 * two messages are saved and the sign-in activity has finished and been paused, the refreshed view
 * shows the newest message with the icon visible. Tapping the text then starts RegisterActivity.
 */
package belnomex.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvadex.DB.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import belnomex.app.R;
import belnomex.app.RegisterActivity;
import belnomex.app.evernote.EvernoteAuthActivity;
import belnomex.app.message.Message;
import belnomex.app.user.User;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void note(String t) {
        Message m = new Message();
        m.setMessage(t);
        DB db = new DB(app);
        m.save(db);
        db.close();
    }

    @Test
    public void showsNewestNoteThenEvernoteIconAfterSync() throws Exception {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
        // Creates one widget with the widget layout and keeps its id. getViewFor later returns the
        // view as last updated.
        int id = w.createWidgets(WidgetProvider.class, R.layout.widget, 1)[0];
        View v = w.getViewFor(id);
        assertEquals("No notes in All", ((TextView) v.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.ev).getVisibility());

        note("A first");
        // B milk is saved last, so it is the newest note and the one the widget must show.
        note("B milk");
        new User("5551234567", "Ann", "t").setAsLoggedIn(app);
        ActivityController<EvernoteAuthActivity> c = Robolectric.buildActivity(EvernoteAuthActivity.class).setup();
        // Idles the main looper every 10 ms for up to 10 seconds until sign-in finishes. There is
        // no assertion here, so a sign-in that never finishes only shows up in the checks below.
        for (long end = System.currentTimeMillis() + 10000; !c.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        // One more idle lets anything posted during the pause run before the view is read again.
        shadowOf(Looper.getMainLooper()).idle();

        v = w.getViewFor(id);
        assertEquals("B milk", ((TextView) v.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ev).getVisibility());
        v.findViewById(R.id.text).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
