/*
 * Keeps a list of strings in memory and, after each change, stores the whole list as JSON under
 * one Preferences key. The constructor restores the list when that key holds a value.
 */
package belnomex.app.sms;

import android.content.Context;

import com.jalvadex.Preference.Preferences;
import com.google.gson.Gson;

import java.util.ArrayList;

public class Messages {

	private static final String SavedMessages = "saved_messages";
	private ArrayList<String> mList;
	private Preferences pref;
	private Gson gson;
	
	public Messages(Context ctx) {
		mList = new ArrayList<String>();
		gson = new Gson();
		pref = new Preferences(ctx);
		String msg = pref.get(SavedMessages);
		if(msg != null)
			mList = gson.fromJson(msg, mList.getClass());
	}
	
	public ArrayList<String> getAll() {
		return mList;
	}

	public void save(String msg) {
		mList.add(msg);
		pref.set(SavedMessages, gson.toJson(mList));
		pref.commit();
	}
	
	private void save() {
		pref.set(SavedMessages, gson.toJson(mList));
		pref.commit();
	}

	public void clear() {
		mList.clear();
		pref.set(SavedMessages, null);
		pref.commit();
	}

	public void remove(String msg) {
		for(String m: mList)
			if(m.equals(msg)) {
				// Only the first equal entry is removed. The loop ends at once because changing
				// the list during the iteration would make the next step throw.
				mList.remove(m);
				save();
				break;
			}
	}
}
