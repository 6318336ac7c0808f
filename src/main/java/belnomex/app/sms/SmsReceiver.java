/*
 * Turns each incoming text from the logged-in user's own number into note content. The message
 * parts are joined, and addMessage then appends the text to a matching note or creates a new one
 * and saves it. When sync is on, it also hands that note and a dump of all notes to
 * SaveNoteService.
 */
package belnomex.app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;
import com.jalvadex.log.Log;

import java.util.ArrayList;

import belnomex.app.R;
import belnomex.app.evernote.SaveNoteService;
import belnomex.app.message.Message;
import belnomex.app.user.User;

public class SmsReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			try {
				Object[] pdus = (Object[]) extras.get("pdus");
				User user = User.getLoggedInUser(context);
				if (user==null) {
					return;
				}
				// The pdus are the parts of one text, which becomes one note.
				String address = "", msg = "";
				for (int s = 0; s < pdus.length; s++) {
					SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[s]);
					address = sms.getDisplayOriginatingAddress();
					msg += sms.getDisplayMessageBody();
				}
				// The number is matched as a substring of the last part's sender address, and
				// texts from other senders are dropped.
				if(address.contains(user.getNo()))
					addMessage(msg,context);
			} catch(Exception e) { Log.ex(e); }
		}
	}
	
	private void addMessage(String msg, Context ctx) {
		DB db = new DB(ctx);
		Message m = null;
		// a leading "X " picks the latest note of that category, otherwise the latest uncategorised note
		if(msg.length() > 2 && msg.charAt(1) == ' ' && (msg.charAt(0)>= 'A' && msg.charAt(0) <= 'Z')) {
			ArrayList<Message> list = Message.getStartingWith(db,msg.charAt(0)+" ");
			if(!list.isEmpty())
				m  = list.get(0);
		}
		// Uncategorised texts, including single characters, go to the newest note without a
		// prefix. A categorised text whose category has no note skips this step and starts a new
		// note that keeps its prefix, as do an empty text and a bare "A ".
		if(m == null && ((msg.length() >= 2 && (msg.charAt(1) != ' ' || msg.charAt(0)< 'A' || msg.charAt(0) > 'Z')) || msg.length() == 1)) {
			for(Message im : Message.getAll(db))
				if(im.getMessage().length() < 2 || im.getMessage().charAt(1) != ' ') {
					m = im;
					break;
				}
		}
		if(m == null) {
			m = new Message();
			m.setMessage(msg);
		} else {
			// The prefix is stripped before appending, so "C dad" added to "C mom" gives "C
			// mom\nDad".
			m.addMessage((msg.length() >= 2 && (msg.charAt(1) == ' ' && (msg.charAt(0)>= 'A' && msg.charAt(0) <= 'Z')) )? msg.substring(2):msg);
		}
		
		try {
			m.save(db);
			saveToEvernote(m.getMessage(),db, ctx);
		} finally {
			// The database is closed even when saving or starting the sync fails.
			db.close();
		}
	}

	private void saveToEvernote(String message, DB db, Context ctx) {
		Preferences pref = new Preferences(ctx);
		// Sync runs only while "evsync" is "true", not after the user declined it. It sends this
		// note first, then a full dump.
		if("true".equals(pref.get(Preferences.EVERNOTE_SYNC))) {
			Intent intent = new Intent(ctx, SaveNoteService.class);
			intent.putExtra(SaveNoteService.NOTE, message);
			ctx.startService(intent);
			saveAllNotes(ctx, db);
		}
	}

	private void saveAllNotes(Context ctx,DB db) {
		ArrayList<Message> all = Message.getAll(db);
		String msg = "";
		// Lists the notes newest first, one per line, under the title from R.string.all.
		for(Message m: all)
			msg+=m.getMessage()+"\n";
		Intent n = new Intent(ctx, SaveNoteService.class);
		n.putExtra(SaveNoteService.NOTE_TITLE, ctx.getString(R.string.all));
		n.putExtra(SaveNoteService.NOTE, msg);
		ctx.startService(n);
	}
}
