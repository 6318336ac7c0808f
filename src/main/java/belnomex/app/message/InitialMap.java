/*
 * Maps positions 0 to 26 and the letters A to Z to category labels and icons. The constructor
 * fills a letter map from string resources, giving Z a fixed label, then replaces any label stored
 * under the same letter in the private "map" preferences. Position 0 reads the first entry of the
 * initial_map string array, and positions 1 to 26 go through the letter map. Labels written with
 * updateForLetter are read back only by instances built later.
 */
package belnomex.app.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Set;

import belnomex.app.R;

public class InitialMap {

	private HashMap<String, String> hmap = new HashMap<String, String>();
	private String[] map;
	private Context ctx;
	
	private SharedPreferences pref;
	
	/**
	 * Indexed by position: entry 0 is the all icon and entries 1 to 26 follow A to Z, so position
	 * 26 (Z) repeats the all icon. Positions outside 0 to 26 make iconForPos throw.
	 */
	private static final int[] ICONS = new int[]{R.drawable.all_statefull,R.drawable.appointment_statefull,R.drawable.buy_statefull,R.drawable.call_statefull,R.drawable.diary_statefull,R.drawable.expense_statefull,R.drawable.fix_statefull,R.drawable.go_statefull,R.drawable.home_statefull,R.drawable.imp_statefull,R.drawable.joke_statefull,R.drawable.kids_statefull,R.drawable.list_statefull,R.drawable.maintenance_statefull,R.drawable.number_statefull,R.drawable.order_statefull,R.drawable.pay_statefull,R.drawable.question_statefull,R.drawable.reminder_statefull,R.drawable.schedule_statefull,R.drawable.todo_statefull,R.drawable.urgent_statefull,R.drawable.visit_statefull,R.drawable.work_statefull,R.drawable.exercise_statefull,R.drawable.yourself_statefull,R.drawable.all_statefull};
	
	
	public InitialMap(Context ctx) {
		this.ctx = ctx;
		pref = ctx.getSharedPreferences("map", Context.MODE_PRIVATE);
		map = ctx.getResources().getStringArray(R.array.initial_map);
		hmap.put("A", ctx.getString(R.string.c_app));
		hmap.put("B", ctx.getString(R.string.c_buy));
		hmap.put("C", ctx.getString(R.string.c_call));
		hmap.put("D", ctx.getString(R.string.c_dia));
		hmap.put("E", ctx.getString(R.string.c_exp));
		hmap.put("F", ctx.getString(R.string.c_fix));
		hmap.put("G", ctx.getString(R.string.c_go));
		hmap.put("H", ctx.getString(R.string.c_home));
		hmap.put("I", ctx.getString(R.string.c_imp));
		hmap.put("J", ctx.getString(R.string.c_joke));
		hmap.put("K", ctx.getString(R.string.c_kids));
		hmap.put("L", ctx.getString(R.string.c_list));
		hmap.put("M", ctx.getString(R.string.c_maint));
		hmap.put("N", ctx.getString(R.string.c_numb));
		hmap.put("O", ctx.getString(R.string.c_ord));
		hmap.put("P", ctx.getString(R.string.c_pay));
		hmap.put("Q", ctx.getString(R.string.c_quest));
		hmap.put("R", ctx.getString(R.string.c_rem));
		hmap.put("S", ctx.getString(R.string.c_sch));
		hmap.put("T", ctx.getString(R.string.c_todo));
		hmap.put("U", ctx.getString(R.string.c_urg));
		hmap.put("V", ctx.getString(R.string.c_visit));
		hmap.put("W", ctx.getString(R.string.c_work));
		hmap.put("X", ctx.getString(R.string.c_exc));
		hmap.put("Y", ctx.getString(R.string.c_yrslf));
		hmap.put("Z", "Z(-)");
		checkForSaved();
	}

	private void checkForSaved() {
		Set<String> set = hmap.keySet();
		// Only the 26 letter keys are looked up, so other keys in the preferences are ignored.
		for(String s: set.toArray(new String[]{})){
			if(pref.contains(s))
				hmap.put(s, pref.getString(s, s));
		}
	}

	public String forPos(int position) {
		if(position == 0)
			return map[position];
		// Position n maps to the character 'A'+n-1: 1 gives "A" and 26 gives "Z".
		String p = (char)('A'+position-1)+"";
		return hmap.get(p);
	}
	
	public int iconForPos(int position) {
		return ICONS[position];
	}

	/**
	 * Case is ignored, so "c" and "C" give the same label, and an unknown letter gives an empty
	 * string.
	 */
	public String forLetter(String letter) {
		if(hmap.containsKey(letter.toUpperCase()))
			return hmap.get(letter.toUpperCase());
		return "";
	}

	/**
	 * Only the stored preference changes; the label in this instance's map stays as it was.
	 */
	public void updateForLetter(String letter, String value) {
		pref.edit().putString(letter, value).commit();
	}
}
