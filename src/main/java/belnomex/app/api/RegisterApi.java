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
 * Posts name, number and password as form fields. Only the token is taken from a successful
 * response.
 */
public abstract class RegisterApi extends BasicApi implements Runnable {

    private String url, name, pass, no;

    /**
     * Sets the params
     *
     * @param ctx  the {@link Context}
     * @param no   the no to register
     * @param name the name to register
     * @param pass the pass to register
     */
    public void set(Context ctx, String no, String name, String pass) {
        url = Utils.getCompleteApiUrl(ctx, R.string.api_register, null);
        this.no = no;
        this.pass = pass;
        this.name = name;
    }

    @Override
    public void run() {
        if (url == null) {
            // A null url means set was never called. name, no and pass are not checked and may be
            // null.
            throw new NullPointerException("set method not called");
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("name", name);
        params.put("no", no);
        params.put("pass", pass);

        postData(url, params);
    }

    @Override
    public void onResponseReceived(InputStream inputStream) {
        try {
            // Getting response stream as string
            final String resp = getString(inputStream);

            JsonObject jObj = new JsonParser().parse(resp).getAsJsonObject();

            if (jObj.get("success").getAsInt() == 1) {
                // no and name are echoed from set rather than read back, so the callback gets what
                // the caller sent. The response must carry token when success is 1.
                onRegistered(no, name, jObj.get("token").getAsString());
            } else {
                // For any success value other than 1, the response is expected to carry msg for
                // onError.
                onError(jObj.get("msg").getAsString());
            }

        } catch (Exception e) {
            // an answer that can't be read is reported like a failed connection
            onError(e);
        }
    }


    /**
     * Override this method to respond when user registered successfully
     *
     * @param no    the no
     * @param name  the username
     * @param token the token
     */
    public abstract void onRegistered(String no, String name, String token);

    /**
     * Override this method to respond on States / Errors
     *
     * @param msg the fail message
     */
    public abstract void onError(final String msg);

}
