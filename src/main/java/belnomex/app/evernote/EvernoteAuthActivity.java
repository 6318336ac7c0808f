/*
 * Connects the app to an Evernote account. After authorization it makes sure a notebook with the
 * configured name exists, turns Evernote sync on in preferences, and can push a pending note and
 * every stored message. `onCreate` builds the singleton session; if nobody is logged in, it first
 * asks for a number, stores a User built from it, shows an explanation dialog and only then
 * authenticates. The login result arrives in `onLoginFinished`, which lists notebooks
 * asynchronously, creates the notebook on a background thread when it is missing, and returns to
 * the UI thread to save state and finish. Preference changes are committed in `onPause`, which
 * also refreshes the home-screen widgets.
 */
package belnomex.app.evernote;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.type.Notebook;
import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;

import java.util.ArrayList;
import java.util.List;

import belnomex.app.BaseActivity;
import belnomex.app.R;
import belnomex.app.message.Message;
import belnomex.app.user.User;
import belnomex.app.widget.WidgetProvider;

public class EvernoteAuthActivity extends BaseActivity implements EvernoteLoginFragment.ResultCallback {

    private EvernoteSession eSess;
    private AlertDialog numberDialog;
    private Preferences pref;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ev_auth);
        getSupportActionBar().hide();
        // Extras are null when the activity is started without any; `note` then stays null, and
        // only a non-null note triggers saving after authorization.
        Bundle extra = getIntent().getExtras();

        // Some note to be saved
        if (extra != null && extra.containsKey(SAVE_NOTE)) {
            note = extra.getString(SAVE_NOTE);
        }

        // `pref` is shared by the dialogs and callbacks below; its changes are persisted only by
        // `commit`, which is called in `onPause` and in the "no" choice of `dontWannaSync`.
        pref = new Preferences(this);

        // Evernote session
        eSess = new EvernoteSession.Builder(this).setEvernoteService(EvernoteConf.EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(true).build(EvernoteConf.CONSUMER_KEY, EvernoteConf.CONSUMER_SECRET)
                .asSingleton();

        // Starting OAuth with Evernote server; with nobody logged in, the number is asked first
        if (User.getLoggedInUser(this) == null) {
            askForContactNo();
        } else {
            eSess.authenticate(this);
        }

    }

    private void askForContactNo() {
        // Keeps a second number dialog from stacking on top of one that is already visible.
        if (numberDialog != null && numberDialog.isShowing()) {
            return;
        }

        View v = LayoutInflater.from(this).inflate(R.layout.enter_no, null);
        final EditText no = (EditText) v.findViewById(R.id.no);

        numberDialog = new AlertDialog.Builder(this).setView(v).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Input is trimmed; empty or blank input neither stores a user nor moves on to the
                // explanation dialog.
                if (!no.getText().toString().trim().equals("")) {
                    // The user is stored as logged in before authentication starts, so a later
                    // start of this activity skips the number dialog and authenticates directly.
                    new User(no.getText().toString().trim(), "Dummy", "None").setAsLoggedIn(getApplicationContext());

                    whyEvernote();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling ends the activity before any authentication, leaving preferences
                // untouched.
                finish();
            }
        }).create();

        numberDialog.show();
    }

    /**
     * Displays a usual thing while syncing to evernote
     */
    private void whyEvernote() {
        View v = LayoutInflater.from(this).inflate(R.layout.einfo, null);
        new AlertDialog.Builder(this).setView(v).setTitle(R.string.sync_to_evernote).setIcon(R.drawable.ev_icon_small).setPositiveButton(R.string.fine, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // `authenticate` opens the Evernote login flow, and its outcome comes back through
                // `onLoginFinished`.
                eSess.authenticate(EvernoteAuthActivity.this);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();

    }

    /**
     * Called when the Evernote login has finished
     */
    @Override
    public void onLoginFinished(boolean loggedIn) {

        // The OAuth process was successful
        if (loggedIn) {

            // Getting evernote client
            final EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory()
                    .getNoteStoreClient();

            // Getting note book list
            noteStoreClient.listNotebooksAsync(new EvernoteCallback<List<Notebook>>() {

                /**
                 * Invoked when a action success
                 *
                 * @param result list of Notebook
                 */
                @Override
                public void onSuccess(List<Notebook> result) {
                    // The names are collected first so that the existence check below is a single
                    // `contains` call.
                    List<String> nbBooks = new ArrayList<>(result.size());

                    for (Notebook nb : result) {
                        nbBooks.add(nb.getName());
                    }



                    /**
                     * Now checking whether "Jotlue" notebook exists or not
                     * If not create a new one with this name
                     */
                    // This is an exact, case-sensitive name match. A notebook whose name differs
                    // only in case counts as missing, and a new one is created.
                    if (!nbBooks.contains(EvernoteConf.NotebookName)) {
                        // Create Notebook on separate thread
                        new Thread() {
                            public void run() {
                                // Runs off the main thread because `createNotebook` on the client
                                // is a blocking network call; exceptions are caught inside
                                // `createNotebook`, so this thread always goes on to the UI step
                                // below.
                                createNotebook(noteStoreClient);
                                // Alert usre about authorized thing
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Setting the preference, showing the toast and finishing
                                        // touch the UI and activity state, so they are posted to
                                        // the main thread.
                                        pref.set(Preferences.EVERNOTE_SYNC, "true");
                                        Toast.makeText(getApplicationContext(), R.string.ev_authorized, Toast.LENGTH_SHORT).show();

                                        // If he was oging to save a note
                                        if (note != null) {
                                            // The pending note and all stored messages are handed
                                            // to the service before the result is set and the
                                            // activity finishes.
                                            saveNote();
                                        }

                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        }.start();

                    } else {
                        // The list already contains the exact name, so the loop only finds that
                        // notebook; `break` stops after the first match, so the UI step is posted
                        // just once.
                        new Thread() {
                            public void run() {
                                // Iterate and find the guid
                                for (Notebook nb : result) {
                                    if (nb.getName().equals(EvernoteConf.NotebookName)) {
                                        // Alert user about sth
                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                Toast.makeText(getApplicationContext(), R.string.ev_authorized, Toast.LENGTH_SHORT).show();
                                                pref.set(Preferences.EVERNOTE_SYNC, "true");

                                                setResult(Activity.RESULT_OK);
                                                // In this branch the result is set before the note
                                                // is saved, but both still happen before `finish`.
                                                if (note != null) {
                                                    saveNote();
                                                }
                                                finish();

                                            }
                                        });
                                        break;
                                    }
                                }

                            }
                        }.start();
                    }
                }

                /**
                 * Invoked if some error occured
                 *
                 * @param e The exception
                 */
                @Override
                public void onException(Exception e) {
                    // Listing notebooks failed after login: the sync preference is set to null,
                    // the user is told, and the activity ends.
                    pref.set(Preferences.EVERNOTE_SYNC, null);
                    Toast.makeText(getApplicationContext(), R.string.ev_not_authorized, Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        } else {
            // Authorization was refused or failed: the sync preference is set to null, and the
            // user then chooses between turning sync off and deciding later.
            pref.set(Preferences.EVERNOTE_SYNC, null);
            Toast.makeText(this, R.string.ev_not_authorized, Toast.LENGTH_SHORT).show();

            // For some reasons user unable to access Evernote account
            dontWannaSync();
        }
    }

    /**
     * Creates a new notebook (Belnomex)
     *
     * @param ns Evernote note store client
     */
    private void createNotebook(EvernoteNoteStoreClient ns) {
        // Only the name is set; every other notebook field keeps its default.
        Notebook nb = new Notebook();
        nb.setName(EvernoteConf.NotebookName);
        try {
            ns.createNotebook(nb);
        } catch (Exception e) {
        }
    }

    /**
     * Updates home screen widget
     */
    private void updateWidget() {
        // The broadcast carries `ACTION_APPWIDGET_UPDATE` and the ids of every placed
        // `WidgetProvider` instance, so the provider redraws all of them; with no widget placed,
        // the id array is empty.
        Intent refresh = new Intent(this, WidgetProvider.class);
        refresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(refresh);
    }

    /**
     * Start a service to save the note to Evernote server
     */
    private void saveNote() {
        // The pending note is sent as its own service start, then `saveAllNotes` starts the
        // service a second time with every stored message.
        Intent svc = new Intent(this, SaveNoteService.class);
        svc.putExtra(SaveNoteService.NOTE, note);
        startService(svc);

        // saving all other notes
        saveAllNotes();
    }

    /**
     * Pushes all messages to Evernote
     */
    private void saveAllNotes() {
        DB db = new DB(this);
        List<Message> all = Message.getAll(db);
        // Each message is followed by a newline, so messages "a" and "b" give "a\nb\n"; an empty
        // database gives an empty string, which is still sent.
        String allMessages = "";
        for (Message msg : all) {
            allMessages = allMessages + msg.getMessage() + "\n";
        }
        Intent svc = new Intent(this, SaveNoteService.class);
        svc.putExtra(SaveNoteService.NOTE_TITLE, getString(R.string.all));
        svc.putExtra(SaveNoteService.NOTE, allMessages);
        startService(svc);
        // The database is closed only after the messages have been read and the service started
        // with their text.
        db.close();
    }

    /**
     * Displays alert dialog if user is reluctant to EvernoteWarnings
     */
    private void dontWannaSync() {
        new AlertDialog.Builder(this).setMessage(R.string.ev_confirm_sync).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "false" records an explicit opt-out and is committed at once, since `finish`
                // follows; "later" leaves the value that was set to null in `onLoginFinished`.
                pref.set(Preferences.EVERNOTE_SYNC, "false");
                pref.commit();
                finish();
            }
        }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    /**
     * When the activity pauses, it commits all uncommitted changes on preferences
     */
    @Override
    public void onPause() {
        super.onPause();
        // Persists preference changes made by the callbacks, which do not commit themselves, then
        // refreshes the widgets.
        pref.commit();
        updateWidget();
    }

    /**
     * `SAVE_NOTE` is the extra key under which callers pass the text to save; `onCreate` copies it
     * into `note`, which `saveNote` sends to the service.
     */
    public static final String SAVE_NOTE = "note_to_be_saved";
    private String note;

}
