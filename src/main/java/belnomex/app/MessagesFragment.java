/*
 * Shows saved messages from a DB in a ListView, either all of them grouped under letter headers or
 * only those starting with a prefix, and lets a selected row be copied, shared, edited, deleted or
 * played. The db is set only through setDB, and every reload (update and onResume) passes it and
 * the current prefix to showMessages. showMessages builds either Header and message rows for
 * AllMessageAdapter or a plain MessageAdapter list, and falls back to a one-line placeholder
 * adapter when nothing is found. MessageAdapter keeps the selection as position strings, turns
 * row-button taps into actions, and owns one MediaPlayer whose progress a background thread pushes
 * into the playing row's SeekBar.
 */
package belnomex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.jalvadex.DB.DB;
import com.jalvadex.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import belnomex.app.message.InitialMap;
import belnomex.app.message.Message;

public class MessagesFragment extends Fragment {

    private static final int Remove = 1;
    private static final int Copy   = 2;

    private ListView listView;
    /**
     * Prefix that filters the messages; null selects the grouped view of all messages.
     */
    private String start;
    private DB db;

    private MessageAdapter adapter;
    private ActionMode actionMode;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.msgs_frag, null);
        listView = (ListView) v.findViewById(R.id.list);

        // A tap makes the tapped row the only selected one, or clears the selection if that row
        // was already selected; for example, tapping row 3 while row 1 is selected leaves just "3"
        // selected.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            try {

                // adapter is null while the placeholder list is shown, so taps on it do nothing.
                if (adapter == null) return;

                    if (adapter.getSelectedPositions().contains("" + i))
                        adapter.clearSelection();
                    else {
                        adapter.clearSelection();
                        adapter.toggleState(i);
                    }

                    adapter.notifyDataSetChanged();

            } catch (Exception e) {

                // On failure, the text of every row is attached to the crash report before the
                // exception is logged, so the report shows what the list held.
                int c = adapter.getCount();

                ArrayList<String> list = new ArrayList<>();

                for (int j = 0; j < c; j++) {
                    list.add(adapter.getItem(j).toString());
                }

                Crashlytics.setString("notes", list.toString());
                Crashlytics.logException(e);

            }

        });

        return v;
    }

    /**
     * Takes effect on the next update or onResume, which both reload with this value.
     */
    public void setStart(String start) {
        this.start = start;
    }

    public String getStart() {
        return start;
    }

    public void setDB(DB db) {
        this.db = db;
    }

    public void update() {
        showMessages(start);
    }

    /**
     * Loads either all messages or those starting with start, then picks the grouped adapter, the
     * filtered adapter or the placeholder.
     */
    private void showMessages(String start) {

        ArrayList<Message> messages;

        if (start == null)
            messages = Message.getAll(db);
        else messages = Message.getStartingWith(db, start);

        // Cleared first so that, when nothing is found, the item click listener sees no adapter
        // and ignores taps.
        adapter = null;

        if (messages != null && !messages.isEmpty()) {

            if (start == null)
                showAllMessages(messages);
            else {
                // Copied into an Object list because the adapters hold headers and messages alike.
                ArrayList<Object> temp = new ArrayList<>();

                for (Message message : messages) {
                    temp.add(message);
                }

                adapter = new MessageAdapter(getActivity(), temp, start);
                listView.setAdapter(adapter);
            }

        } else {

            // The placeholder text names the prefix, or the "all" string when no prefix is set.
            if (start == null) start = getString(R.string.all);

            listView.setAdapter(new ArrayAdapter<>(
                    getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1,
                    new String[]{getString(R.string.no_messages, start)}
            ));
        }
    }


    /**
     * Groups messages by leading letter and flattens them into header-then-messages order. For
     * example, "B two", "A one" and "note" give the keys A, B and a blank key, and after sorting
     * the list becomes blank header, "note", A header, "A one", B header, "B two"; messages keep
     * their loaded order within each group.
     */
    private void showAllMessages(ArrayList<Message> messages) {

        Header header;

        HashMap<Header, ArrayList<Message>> hashMap = new HashMap<>();

        for (Message message : messages) {

            // messages of the form "X text" are grouped under the letter X
            if (message.getMessage().length() > 2 &&
                    message.getMessage().charAt(1) == ' ' &&
                    (message.getMessage().charAt(0) >= 'A' && message.getMessage().charAt(0) <= 'Z')
                    ) {
                header = new Header(message.getMessage().charAt(0) + "");
            } else {
               header = new Header("");
            }

            // Header equality and hash use only its text, so every message with the same letter
            // lands in one list.
            if (hashMap.containsKey(header)) {
                hashMap.get(header).add(message);
            } else {
                ArrayList<Message> temp = new ArrayList<>();
                temp.add(message);
                hashMap.put(header, temp);
            }
        }

        // Sorting goes through Header.compareTo, which puts the blank group first.
        Header[] headers = hashMap.keySet().toArray(new Header[]{});

        Arrays.sort(headers);

        ArrayList<Object> allMessages = new ArrayList<>();

        for (Header h : headers) {
            allMessages.add(h);
            allMessages.addAll(hashMap.get(h));
        }

        adapter = new AllMessageAdapter(getActivity(), allMessages);
        listView.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads each time the fragment becomes visible, so changes made elsewhere show up.
        showMessages(start);
    }

    /**
     * Group key for the grouped view; empty text is stored as a single space, so the text always
     * has a first character for compareTo and the divider.
     */
    private class Header implements Comparable<Header> {
        private String text;

        Header(String text) {
            this.text = text.length() > 0? text.toUpperCase() : " ";
        }

        @Override
        public boolean equals(Object o) {
            return ((Header)o).text.equals(text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        /**
         * Compares only first characters in ascending order, so the space of the blank group sorts
         * before A to Z.
         */
        @Override
        public int compareTo(@NonNull Header header) {

            char h = header.text.charAt(0);
            char t = text.charAt(0);

            if (h == t) return 0;

            if (h > t) return -1;

            return 1;
        }

        @Override
        public String toString() {
            return "Header: " + text;
        }
    }

    /**
     * Interleaves Header rows with message rows; headers use view type 0, and every message row is
     * handled by the base adapter.
     */
    private class AllMessageAdapter extends MessageAdapter {

        private InitialMap initialMap;

        public AllMessageAdapter(Context context, List<Object> objects) {
            super(context, objects, null);

            // Supplies the label shown beside each header letter.
            initialMap = new InitialMap(context);
        }

        @Override
        public int getItemViewType(int position) {

            Object item = getItem(position);

            // The Header check must come before super, which casts every item to Message.
            if (item instanceof Header) return 0;

            return super.getItemViewType(position);
        }

        /**
         * Headers are skipped so they never enter the selection through setState.
         */
        @Override
        protected void setState(int position, boolean enabled) {
            if (getItemViewType(position) > 0)
                super.setState(position, enabled);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) > 0) return super.getView(position, convertView, parent);

            // Header rows use the divider layout; a recycled view here is always a divider, since
            // it shares view type 0.
            if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(R.layout.all_msg_divider, null);

            TextView letter = (TextView) convertView.findViewById(R.id.letter);
            TextView category = (TextView) convertView.findViewById(R.id.text);

            Header header = (Header) getItem(position);

            // The blank group shows "-" and no label; a letter group shows the letter and its
            // uppercased label in parentheses.
            if (header.text.trim().length() == 0) {
                letter.setText("-");
                category.setText("");
            } else {
                letter.setText(header.text.trim());
                category.setText("(" + initialMap.forLetter(header.text).toUpperCase() + ")");
            }

            return convertView;
        }
    }

    /**
     * Adapter for message rows and click handler for every row button. Buttons carry their row
     * position as a String tag, except play, which carries the audio file name.
     */
    class MessageAdapter extends ArrayAdapter<Object> implements View.OnClickListener {

        /**
         * Types 1, 2, 4 and 5, with the subclass's 0, all lie below the 6 returned by
         * getViewTypeCount, as ListView requires.
         */
        private static final int NORMAL_MESSAGE = 1;
        private static final int AUDIO_MESSAGE = 2;
        private static final int NORMAL_MESSAGE_SELECTED = 4;
        private static final int AUDIO_MESSAGE_SELECTED = 5;

        /**
         * Formats the date on two lines: 12-hour time with AM/PM, then day, full month name and
         * year.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a\ndd MMMM, yyyy");
        /**
         * Prefix of the filtered view; null in the grouped view, where the trimmed message is
         * shown instead.
         */
        private String start = null;

        /**
         * Selected rows as decimal strings such as "3", always added, looked up and removed in
         * that same form.
         */
        private ArrayList<String> selectedPositions = new ArrayList<>();
        /**
         * Playback state shared by the UI thread, the player callbacks and the progress thread:
         * playing is the active file name (null when idle), prepared turns true once the player
         * can start, progress is a 0 to 100 percentage and seekBar is the playing row's bar, bound
         * in setAudioMessageView.
         */
        MediaPlayer mediaPlayer;
        private boolean prepared;
        private String playing;
        int progress = 0;
        SeekBar seekBar;

        public MessageAdapter(Context context,
                              List<Object> objects,
                              String start) {
            super(context, -1, -1, objects);
            this.start = start;
        }

        /**
         * Adds a position only when absent and removes it only when present, so no position is
         * stored twice.
         */
        protected void setState(int position, boolean enabled) {
            if (selectedPositions.contains(""+ position))
                if (enabled) {
                    // already selected
                } else {
                    selectedPositions.remove("" + position);
                }
            else {
                if (enabled) {
                    selectedPositions.add("" + position);
                }
                else {
                   // not selected
                }
            }
        }


        protected void toggleState(int position) {
            if (selectedPositions.contains(""+ position))
               selectedPositions.remove("" + position);
            else   selectedPositions.add("" + position);
        }

        private void clearSelection() {
            selectedPositions.clear();
        }

        /**
         * Turns each stored position back into its Message; each position must still be within the
         * adapter's range.
         */
        private ArrayList<Message> getSelected() {
            ArrayList<Message> res = new ArrayList<>();

            for (String position : selectedPositions) {
                res.add((Message) getItem(Integer.parseInt(position)));
            }

            return res;
        }

        private ArrayList<String> getSelectedPositions() {
            return selectedPositions;
        }

        @Override
        public void onClick(View view) {

            // Any open action mode ends before the button's action runs.
            if (actionMode != null) actionMode.finish();

            switch (view.getId()) {

                case R.id.copy:
                    // The tag is the row position set in getView.
                    Message message = (Message) getItem(Integer.parseInt("" + view.getTag()));
                    Utils.copyToClipboard(getActivity(), message.getMessage());
                    Toast.makeText(getActivity(), getString(R.string.notes_copied), Toast.LENGTH_SHORT).show();
                    break;

                case R.id.share:

                    message = (Message) getItem(Integer.parseInt(""+view.getTag()));

                    // Audio notes share their file instead of text.
                    if (message.isAudio()) {
                        shareAudio(message.getAudioFile());
                        break;
                    }

                    String sms      = getString(R.string.sms);
                    String email    = getString(R.string.email_other);
                    String whatsapp;

                    try {
                        PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                                "com.whatsapp",
                                PackageManager.GET_META_DATA);

                        if (info != null) {
                            sms      = getString(R.string.sms);
                            email    = getString(R.string.email_other);
                            whatsapp = getString(R.string.whatsapp);
                        }

                    } catch (Exception e) {}

                    // Text notes go out as plain text through the system chooser.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message.getMessage());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.please_select)));

                    // Clearing the selection and refreshing returns the row to its unselected
                    // layout.
                    clearSelection();
                    notifyDataSetChanged();

                    break;

                case R.id.edit:
                    // Final so the dialog's save listener can use the row and its note.
                    final int i = Integer.parseInt("" + view.getTag());

                    final Message note = (Message) getItem(i);

                    View v = LayoutInflater.from(getContext()).inflate(R.layout.edit_note, null);
                    final EditText forNote = (EditText) v.findViewById(R.id.text);

                    // Audio notes with a name edit the name; any other note edits its trimmed
                    // text.
                    if (note.isAudio() && note.hasAudioName())
                        forNote.setText(note.getAudioName());
                    else forNote.setText(note.getTrimmedMessage());

                    // Puts the cursor at the end of the text.
                    forNote.setSelection(forNote.getText().length());

                    final View cancel = v.findViewById(R.id.cancel);
                    final View save = v.findViewById(R.id.save);

                    final Dialog editDialog = new AlertDialog.Builder(getContext())
                            .setView(v)
                            .create();


                    save.setOnClickListener(v1 -> {

                        // Blank input saves nothing, but the dialog still closes.
                        if (!forNote.getText().toString().trim().equals("")) {
                            if (note.isAudio())
                                note.setAudioName(forNote.getText().toString().trim());
                            else
                            note.setMessage(forNote.getText().toString().trim());
                            // Stored in db, then the text goes to the hosting activity, which must
                            // be a DashboardActivity for this cast to work.
                            note.save(db);
                            ((DashboardActivity) getActivity()).saveToEvernote(note.getMessage());
                        }

                        editDialog.dismiss();
                        notifyDataSetChanged();

                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editDialog.dismiss();
                        }
                    });

                    editDialog.show();

                    // The selection clears as soon as the dialog opens, not when it closes.
                    clearSelection();
                    notifyDataSetChanged();

                    break;

                case R.id.delete:
                    // Deletion waits for confirmation; the count in the prompt is "1" since one
                    // row is acted on.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.del_note_confirm, "1"))
                            .setPositiveButton(R.string.yes, (dialog, which) -> {

                                // The position is read from the tag when Yes is tapped; the
                                // message is also removed from the adapter so the list shrinks
                                // without a reload.
                                Message msg = (Message) getItem(Integer.parseInt("" + view.getTag()));
                                msg.delete(db, getContext());
                                remove(msg);
                                clearSelection();

                                notifyDataSetChanged();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;

                case R.id.play:
                    // Here the tag is the audio file name, not a position.
                    playAudio(view.getTag().toString());
                    break;

            }
        }

        /**
         * Audio files live in a folder named after the app's package in external storage; a
         * missing file shares nothing, otherwise it is sent as an audio/mp3 stream Uri.
         */
        private void shareAudio(final String fileName) {
            File dir = new File(Environment.getExternalStorageDirectory(), getContext().getPackageName());
            File file = new File(dir, fileName);

            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/mp3");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_sound)));


            }
        }

        /**
         * Starts, pauses or resumes the named audio from the same folder that shareAudio uses;
         * nothing happens when the file is absent.
         */
        private void playAudio(final String fileName) {

            File dir = new File(Environment.getExternalStorageDirectory(), getContext().getPackageName());
            File file = new File(dir, fileName);

            if (file.exists()) {
                try {

                    // While a file is active, a tap toggles it: playing pauses, and paused and
                    // prepared resumes. Only the active row has a play listener then, so the tap
                    // is for that file.
                    if (this.playing != null) {
                        if (mediaPlayer.isPlaying())
                            mediaPlayer.pause();
                        else if (prepared)
                            mediaPlayer.start();

                        notifyDataSetChanged();

                        return;
                    }

                    // Set before preparing, so a second tap while preparing goes to the
                    // pause/resume branch, which starts nothing until the file is prepared.
                    playing = fileName;
                    prepared = false;

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(file.getAbsolutePath());

                    // When playback finishes, all playback state is reset. This also stops the
                    // progress thread, which loops while mediaPlayer is non-null. The player is
                    // released under the lock that the thread reads it under.
                    mediaPlayer.setOnCompletionListener(player -> {
                        playing = null;
                        synchronized (MessageAdapter.this) {
                            mediaPlayer = null;
                            player.release();
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        seekBar = null;
                        progress = 0;

                        // The adapter's activity, which stays set after the screen is left.
                        ((Activity) getContext()).runOnUiThread(() -> notifyDataSetChanged());
                    });

                    // Once prepared, playback starts and one progress thread is made for this
                    // player.
                    mediaPlayer.setOnPreparedListener(player -> {

                        prepared = true;
                        player.start();

                        // updates the progress once a second while playing
                        Thread t = new Thread() {
                            @Override
                            public void run() {

                                while (mediaPlayer != null) {

                                    // A percentage of the duration. For example, 15000 ms of 60000
                                    // ms gives 25. The player may be cleared once it finishes.
                                    synchronized (MessageAdapter.this) {
                                        if (mediaPlayer != null)
                                            progress = (mediaPlayer.getCurrentPosition() * 100) / mediaPlayer.getDuration();
                                    }

                                    // No seek bar is bound yet, so the list is refreshed; getView
                                    // for the playing row then binds it. The bar is read once,
                                    // because the completion listener may clear the field.
                                    SeekBar bar = seekBar;
                                    if (bar == null) {
                                        ((Activity) getContext()).runOnUiThread(() -> notifyDataSetChanged());
                                    } else {
                                        synchronized (bar) {
                                            // Updates the bar only if it still belongs to this
                                            // file, since rows and their bars are recycled.
                                            if (bar.getTag().toString().equals(fileName))
                                                ((Activity) getContext()).runOnUiThread(() -> bar.setProgress(progress));
                                        }
                                    }

                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {

                                    }
                                }

                            }
                        };

                        t.start();
                    });

                    // Prepares on a background thread; the prepared listener then starts playback.
                    mediaPlayer.prepareAsync();

                } catch (Exception e) {
                    // A setup failure shows the exception text and clears playing, so the next tap
                    // starts a new player.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    this.playing = null;
                }
            }
        }

        /**
         * Picks one of four types from whether the message is audio and whether its position is
         * selected, so selected rows get their own recycled layouts.
         */
        @Override
        public int getItemViewType(int position) {

            Message message = (Message) getItem(position);

            if (message.isAudio()) {

                if (selectedPositions.contains(""+position))
                    return AUDIO_MESSAGE_SELECTED;
                else return AUDIO_MESSAGE;
            } else {

                if (selectedPositions.contains(""+position))
                    return NORMAL_MESSAGE_SELECTED;
                else return NORMAL_MESSAGE;
            }
        }

        /**
         * Must stay above the largest type number, which is 5.
         */
        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public View getView(int position, View v, ViewGroup container) {
            int type = getItemViewType(position);

            // ListView hands back only views of the same type, so a layout is inflated only when
            // none is given.
            if (v == null) {
                switch (type) {
                    case NORMAL_MESSAGE:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.msg_row, null);
                        break;
                    case NORMAL_MESSAGE_SELECTED:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.msg_row_selected, null);
                        break;
                    case AUDIO_MESSAGE:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.audio_note_row, null);
                        break;
                    case AUDIO_MESSAGE_SELECTED:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.audio_note_row_selected, null);
                        break;
                    default:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.msg_row, null);
                }
            }

            TextView date = (TextView) v.findViewById(R.id.date);
            Message m = (Message) getItem(position);

            switch (type) {
                case NORMAL_MESSAGE_SELECTED:
                case NORMAL_MESSAGE:

                    View edit = v.findViewById(R.id.edit);

                    TextView msg = (TextView) v.findViewById(R.id.msg);

                    // In the filtered view the first start.length() - 1 characters are dropped;
                    // for example, a 3-character prefix cuts 2 characters, and the rest is trimmed
                    // below.
                    String message = start == null ? m.getTrimmedMessage() :
                            m.getMessage().substring(start.length() - 1);


                    message = message.trim();

                    // Capitalizes the first letter, so "buy milk" shows as "Buy milk"; empty text
                    // is left as it is.
                    if (message.length() >= 1)
                    message = message.substring(0, 1).toUpperCase() + message.substring(1);

                    // A selected row hides its text and wires edit, share, copy and delete with
                    // the position tag.
                    if (selectedPositions.contains(""+position)) {

                        date.setSelected(true);
                        msg.setSelected(true);
                        msg.setText("");

                        View share = v.findViewById(R.id.share);

                        edit.setOnClickListener(this);
                        edit.setTag("" + position);

                        share.setOnClickListener(this);
                        share.setTag("" + position);

                        View copy = v.findViewById(R.id.copy);
                        copy.setTag("" + position);
                        copy.setOnClickListener(this);

                        View delete = v.findViewById(R.id.delete);
                        delete.setTag("" + position);
                        delete.setOnClickListener(this);

                    } else {
                        date.setSelected(false);
                        msg.setSelected(false);
                        msg.setText(message);
                    }
                    break;
                case AUDIO_MESSAGE_SELECTED:
                case AUDIO_MESSAGE:
                    setAudioMessageView(m, v, position, type);

                    break;
            }

            // A date that fails to format leaves the date field unchanged.
            try {
                date.setText(sdf.format(m.getDate()));
            } catch (Exception e) {

            }
            return v;
        }

        /**
         * Selected rows only get their action buttons; name, seek bar and play button are set only
         * for unselected audio rows.
         */
        private void setAudioMessageView(Message m, View v, int position, int type) {
            ImageView share = (ImageView) v.findViewById(R.id.share);
            ImageView play = (ImageView) v.findViewById(R.id.play);
            SeekBar seekBar = (SeekBar) v.findViewById(R.id.seek);
            TextView name = (TextView) v.findViewById(R.id.name);

            if (selectedPositions.contains(""+position)) {
                share.setTag("" + position);
                share.setOnClickListener(this);
                v.findViewById(R.id.date).setSelected(true);

                ImageView delete = (ImageView) v.findViewById(R.id.delete);
                delete.setTag("" + position);
                delete.setOnClickListener(this);

                ImageView edit = (ImageView) v.findViewById(R.id.edit);
                edit.setTag("" + position);
                edit.setOnClickListener(this);

            } else {
                play.setTag(m.getAudioFile());
            }

           if (type == AUDIO_MESSAGE) {

              if (m.hasAudioName()) name.setText(m.getAudioName());
              else name.setText("");

              // With nothing playing, every unselected audio row can start playback.
              if (playing == null) {
                  seekBar.setProgress(0);
                  play.setImageResource(R.drawable.ic_action_play);
                  play.setOnClickListener(this);

                  seekBar.setTag(m.getAudioFile());

              } else if (playing.equals(m.getAudioFile())) {
                        // The playing row shows the current progress and the pause or play icon,
                        // and its bar becomes the one the progress thread updates.
                        seekBar.setProgress(progress);

                        if (mediaPlayer.isPlaying()) {
                            play.setImageResource(R.drawable.ic_action_pause);
                        } else play.setImageResource(R.drawable.ic_action_play);

                        play.setOnClickListener(this);
                        seekBar.setTag(m.getAudioFile());
                        MessageAdapter.this.seekBar = seekBar;
                    }
              else {
                  // Other rows lose their play listener while one file is active.
                  seekBar.setProgress(0);
                  play.setImageResource(R.drawable.ic_action_play);
                  play.setOnClickListener(null);
              }

          }
        }

    }

}
