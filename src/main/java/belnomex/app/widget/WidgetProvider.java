/*
 * Redraws each widget id it is given from a single read of the notes database and of the sync
 * preference, so every instance shows the same text and icon state. The database is read and
 * closed before any view is built.
 */
package belnomex.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;

import java.util.ArrayList;

import belnomex.app.R;
import belnomex.app.RegisterActivity;
import belnomex.app.message.Message;

/**
 * Home-screen widget: the newest note, the Evernote icon while sync is on, and a tap opens the app.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DB db = new DB(context);
        ArrayList<Message> all = Message.getAll(db);
        db.close();

        // Shows the first note that Message.getAll returns; with no notes it shows the no_messages
        // text filled in with the All label.
        String newest = all.isEmpty() ? context.getString(R.string.no_messages, context.getString(R.string.all))
                : all.get(0).getMessage();
        // Only the exact value "true" shows the icon; null or "false" hides it.
        boolean sync = "true".equals(new Preferences(context).get(Preferences.EVERNOTE_SYNC));
        // One PendingIntent serves all ids, and request code 0 with FLAG_UPDATE_CURRENT reuses it
        // on each update. It opens RegisterActivity, which forwards a logged-in user to the notes.
        // Android 12 and later require a mutability flag.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, RegisterActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setTextViewText(R.id.text, newest);
            views.setViewVisibility(R.id.ev, sync ? View.VISIBLE : View.GONE);
            // Only the text view is tappable; the Evernote icon has no click action.
            views.setOnClickPendingIntent(R.id.text, open);
            appWidgetManager.updateAppWidget(id, views);
        }
    }
}
