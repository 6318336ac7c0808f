package belnomex.app.user;

import android.content.Context;

import com.jalvadex.Preference.Preferences;

/**
 * The account of this phone's number. The logged-in one is kept in Preferences under "user_no",
 * "user_name" and "user_token".
 */
public class User {

    private static final String FILE = "user";

    private String no, name, token;

    public User(String no, String name, String token) {
        this.no = no;
        this.name = name;
        this.token = token;
    }

    public void setAsLoggedIn(Context ctx) {
        Preferences pref = new Preferences(ctx);
        pref.set("no", FILE, no);
        pref.set("name", FILE, name);
        pref.set("token", FILE, token);
        pref.commit();
    }

    /**
     * @return the logged-in user, or null when nobody is
     */
    public static User getLoggedInUser(Context ctx) {
        Preferences pref = new Preferences(ctx);
        String no = pref.get("no", FILE);
        if (no == null) {
            return null;
        }
        return new User(no, pref.get("name", FILE), pref.get("token", FILE));
    }

    public String getNo() {
        return no;
    }
}
