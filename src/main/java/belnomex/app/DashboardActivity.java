package belnomex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;

import belnomex.app.evernote.EvernoteAuthActivity;
import belnomex.app.evernote.SaveNoteService;
import belnomex.app.message.InitialMap;

/**
 * The notes of the logged-in user beside the categories: All, then A to Z. Choosing a category
 * filters the notes; a long press on a letter renames it.
 */
public class DashboardActivity extends BaseActivity {

    private DB db;
    private MessagesFragment messagesFragment;
    private InitialMap initialMap;
    private BaseAdapter categories;
    private int category = 0;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.dashboard);

        // texts become notes, and audio notes are read, once the user allows it (Android 6 and later)
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        db = new DB(this);
        initialMap = new InitialMap(this);

        messagesFragment = new MessagesFragment();
        messagesFragment.setDB(db);
        getSupportFragmentManager().beginTransaction().replace(R.id.cont, messagesFragment).commit();

        // 0 is All, 1 to 26 are the letters A to Z
        categories = new BaseAdapter() {
            @Override
            public int getCount() {
                return 27;
            }

            @Override
            public Object getItem(int position) {
                return initialMap.forPos(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) v = LayoutInflater.from(DashboardActivity.this).inflate(R.layout.category_row, parent, false);

                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                icon.setImageResource(initialMap.iconForPos(position));
                icon.setSelected(position == category);
                ((TextView) v.findViewById(R.id.name)).setText(initialMap.forPos(position));
                return v;
            }
        };

        ListView list = (ListView) findViewById(R.id.categories);
        list.setAdapter(categories);

        list.setOnItemClickListener((parent, view, position, id) -> {
            category = position;
            messagesFragment.setStart(position == 0 ? null : (char) ('A' + position - 1) + " ");
            messagesFragment.update();
            categories.notifyDataSetChanged();
        });

        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position == 0) return false;
            renameCategory(position);
            return true;
        });
    }

    /**
     * Asks for the new label of a letter and saves it with InitialMap.updateForLetter.
     */
    private void renameCategory(final int position) {
        View v = LayoutInflater.from(this).inflate(R.layout.edit_note, null);
        final EditText label = (EditText) v.findViewById(R.id.text);
        label.setText(initialMap.forPos(position));

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();

        v.findViewById(R.id.save).setOnClickListener(view -> {
            if (!label.getText().toString().trim().equals("")) {
                initialMap.updateForLetter((char) ('A' + position - 1) + "", label.getText().toString().trim());
                // updateForLetter only writes the preference; a new map reads it
                initialMap = new InitialMap(this);
                categories.notifyDataSetChanged();
                messagesFragment.update();
            }
            dialog.dismiss();
        });
        v.findViewById(R.id.cancel).setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Sends an edited note to Evernote while sync is on ("true"), first the note and then all
     * notes; asks for Evernote while sync is not set yet; does nothing once it was declined.
     */
    public void saveToEvernote(String note) {
        String sync = new Preferences(this).get(Preferences.EVERNOTE_SYNC);

        if ("true".equals(sync)) {
            startService(new Intent(this, SaveNoteService.class).putExtra(SaveNoteService.NOTE, note));
            startService(new Intent(this, SaveNoteService.class).setAction(SaveNoteService.ACTION_SAVE_ALL_NOTES));
        } else if (sync == null) {
            startActivity(new Intent(this, EvernoteAuthActivity.class).putExtra(EvernoteAuthActivity.SAVE_NOTE, note));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
}
