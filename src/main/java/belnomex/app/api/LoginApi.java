package belnomex.app.api;

import android.content.Context;

import com.jalvadex.Utils;
import com.jalvadex.api.BasicApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.HashMap;

import belnomex.app.R;

/**
 * Posts the number and password as form fields. On success the server's name and token are handed
 * to onLoginSuccess.
 */
public abstract class LoginApi extends BasicApi implements Runnable {

    private String url, no, pass;

    /**
     * Sets the params
     *
     * @param ctx  the {@link Context}
     * @param no   the no to log in with
     * @param pass the pass to log in with
     */
    public void set(Context ctx, String no, String pass) {
        url = Utils.getCompleteApiUrl(ctx, R.string.api_login, null);
        this.no = no;
        this.pass = pass;
    }

    @Override
    public void run() {
        // url is only assigned in set, so a null here means set was never called. no and pass are
        // not checked.
        if (url == null) {
            throw new NullPointerException("set method not called");
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("no", no);
        params.put("pass", pass);

        postData(url, params);
    }

    @Override
    public void onResponseReceived(InputStream inputStream) {
        try {
            final String resp = getString(inputStream);

            JsonObject jObj = new JsonParser().parse(resp).getAsJsonObject();

            if (jObj.get("success").getAsInt() == 1) {
                // no is the value given to set, not read from the response. name and token must
                // both be present when success is 1, or reading them throws before the callback
                // runs.
                onLoginSuccess(no, jObj.get("name").getAsString(), jObj.get("token").getAsString());
            } else {
                onLoginFailure(jObj.get("msg").getAsString());
            }

        } catch (Exception e) {
            // an answer that can't be read is reported like a failed connection
            onError(e);
        }
    }


    /**
     * Override this method to respond when user logged in successfully
     *
     * @param no    the no
     * @param name  the username
     * @param token the tokon
     */
    public abstract void onLoginSuccess(String no, String name, String token);

    /**
     * Override this method to respond on States / Errors
     *
     * @param msg the fail message
     */
    public abstract void onLoginFailure(final String msg);


}
