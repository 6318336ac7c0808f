/*
 * Holds one note row with its text, an audio flag and a minute-precision date, and maps it to and
 * from the Message table through the DBInfo column methods. The text may start with a category
 * letter and a space, as in "C call mom"; setMessage keeps that prefix and getTrimmedMessage drops
 * it. For audio notes the next word is the file and the rest is an optional display name. save
 * inserts while _id is -1 and updates otherwise, and in this class _id is set only through
 * mapValueOf.
 */
package belnomex.app.message;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import com.jalvadex.DB.DB;
import com.jalvadex.DB.DBInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Message implements DBInfo {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	private int _id = -1;
	private String msg;
	private boolean isAudio = false;
	private String date;
	
	public Message() {
		this.date = sdf.format(new Date());
	}
	
	public void setAudio(String m, String ch) {
		if(ch != null)
			this.msg = ch+" "+m;
		else
			this.msg = m;
		isAudio = true;
	}
	
	public boolean isAudio() {
		return isAudio;
	}
	
	public String getAudioFile() {
		// With a category prefix the file is the second word, so "C rec.mp3 talk" and "rec.mp3
		// talk" both give rec.mp3.
		if(msg.contains(" ") && msg.charAt(1) == ' ')
			return msg.split(" ")[1];
		return msg.split(" ")[0];
	}
	
	public boolean hasAudioName() {
		if(isAudio) {
			String[] split = msg.split(" ");
			// A last word ending in .mp3 means nothing follows the file, so there is no name.
			if(split[split.length-1].endsWith(".mp3"))
				return false;
			else
				return true;
		}
		return false;
	}
	
	public void setAudioName(String name) {
		if(isAudio) {
			String[] split = msg.split(" ");
			// Keeps the letter, if any, and the file, and replaces the rest: "C rec.mp3 old" becomes
			// "C rec.mp3 new", and "rec.mp3 old" becomes "rec.mp3 new".
			if(split.length >= 2 && split[0].length() == 1)
				this.msg = split[0] + " " + split[1] + " " +name;
			else if(split.length >= 2)
				this.msg = split[0] + " " +name;
			else
				this.msg = msg + " " + name;
		}
	}
	
	public String getAudioName() {
		String n = "";
		if(isAudio) {
			String[] split = msg.split(" ");
			if(split.length >= 2) {
				int y = 1;
				if(split[0].length() == 1)
					y = 2;
				// Joins the words after the file, each followed by a space, so "C rec.mp3 my talk"
				// gives "my talk " with a trailing space.
				for(int x = y ; x < split.length ; x++)
					n+=split[x]+" ";
			}
		}
		return n;
	}
	
	public void setMessage(String m) {
		if(this.msg == null)
			this.msg = m;
		else if(m.length() > 0) {
			// Once a text is set, an empty new text is ignored and an existing "X " prefix is
			// carried over, so "C old" set to "new" becomes "C new".
			char c = this.msg.isEmpty() ? ' ' : this.msg.charAt(0);
			if(c >= 'A' && c <= 'Z' && this.msg.length() > 1 && this.msg.charAt(1) == ' ')
				this.msg = c+" "+m;
			else
				this.msg = m;
		}
	}
	public void setDate(String d) {
		this.date = d;
	}
	
	public String getMessage() {
		return msg;
	}
	
	public String getTrimmedMessage() {
		if(msg.length() > 1) {
			if(msg.charAt(0) >= 'A' && msg.charAt(0) <= 'Z' && msg.charAt(1) == ' ')
				return msg.substring(2);
		}
		return msg;
	}
	
	public Date getDate() throws ParseException {
		return sdf.parse(date);
	}
	
	public void addMessage(String m) {
		// m must not be empty, since its first character is read; it goes on a new line with that
		// character upper-cased, so "milk" appends "\nMilk".
		msg += "\n";
		msg += (m.charAt(0)+"").toUpperCase();
		if(m.length() > 1)
			msg += m.substring(1);
	}
	
	@Override
	public HashMap<String, String> getColumnValuesMap() {
		HashMap<String, String> f = new HashMap<String, String>();
		// The id column is left out while _id is -1, so no id value is written for a new row.
		if(_id != -1)
			f.put(DB.Table.Message._id.toString(), _id+"");
		f.put(DB.Table.Message.Date.toString(), date);
		f.put(DB.Table.Message.Text.toString(), msg);
		f.put(DB.Table.Message.IsAudio.toString(), isAudio+"");
		return f;
	}

	@Override
	public void mapValueOf(String colName, String value) {
		// Unknown columns are ignored, and an IsAudio value that is null or "null" leaves the flag
		// unchanged.
		if(colName.equals(DB.Table.Message._id.toString()))
			_id = Integer.parseInt(value);
		else if(colName.equals(DB.Table.Message.Date.toString()))
			date = value;
		else if(colName.equals(DB.Table.Message.Text.toString()))
			msg = value;
		else if(colName.equals(DB.Table.Message.IsAudio.toString()) && value!=null && !value.equals("null"))
			isAudio = Boolean.parseBoolean(value);
	}

	@Override
	public Message clone() {
		// Returns a new empty note, not a copy of this one.
		return new Message();
	}

	public void save(DB db) {
		if(this._id == -1)
			db.insert(this);
		else
			update(db);
	}
	
	private void update(DB db) {
		ContentValues values = new ContentValues();
		values.put(DB.Table.Message.Date.toString(), date);
		values.put(DB.Table.Message.Text.toString(), msg);
		// Only date and text are written, so an update never changes the audio flag.
		db.getSqliteDB().update(getTable(), values, DB.Table.Message._id+"=?", new String[]{_id+""});
	}

	public void delete(DB db, Context ctx) {
		db.clear(this, DB.Table.Message._id+" = "+_id);
		if(isAudio) {
			// The file is looked for in a folder named after the package on external storage,
			// using the file word from getAudioFile.
			File f = new File(new File(Environment.getExternalStorageDirectory(), ctx.getPackageName()), getAudioFile());
			if(f.exists())
				f.delete();
		}
	}

	@Override
	public String getTable() {
		return DB.Table.Name.Message;
	}

	public static ArrayList<Message> getAll(DB db) {
		try{
			// Newest first by id; any exception gives an empty list.
			ArrayList<DBInfo> all = db.find(new Message(), null, null,"order by "+DB.Table.Message._id+" desc");
			ArrayList<Message> list = new ArrayList<Message>();
			for(DBInfo i : all)
				list.add((Message)i);
			return list;
		}catch(Exception e){
			return new ArrayList<Message>();
		}
	}

	public static ArrayList<Message> getStartingWith(DB db, String t) {
		try {
			// quotes are doubled so the prefix stays inside the SQL string literal
			String prefix = t == null ? null : t.replace("'", "''");
			ArrayList<DBInfo> all = db.find(new Message(), 
					"select * from `"+new Message().getTable()+"` where `"+DB.Table.Message.Text+"` like '"+prefix+"%' order by "+DB.Table.Message._id+" desc", null);
			ArrayList<Message> list = new ArrayList<Message>();
			for(DBInfo i : all)
				list.add((Message)i);
			return list;
		} catch(Exception e) {
			return new ArrayList<Message>();
		}
	}

	@Override
	public String toString() {
		return msg;
	}
}
