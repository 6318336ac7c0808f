/*
 * Sends a list of message strings to the server as a POST request tagged with a token, and only
 * logs the server's answer. `set` must be called before `run`, because `run` throws while the url
 * is still null. The list goes out as a JSON array under the "mjson" parameter, next to the token.
 */
package belnomex.app.api;

import android.content.Context;

import com.jalvadex.Utils;
import com.jalvadex.api.BasicApi;
import com.jalvadex.log.Log;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import belnomex.app.R;

public abstract class SaveMessagesApi extends BasicApi implements Runnable {

    private String url, token;
    private ArrayList<String> mList;

    /**
     * Sets the params
     *
     * @param ctx   the {@link Context}
     * @param token the token
     * @param mList the array list containing the messages
     */
    public void set(Context ctx, String token, ArrayList<String> mList) {
        url = Utils.getCompleteApiUrl(ctx, R.string.api_save_messages, null);
        this.token = token;
        this.mList = mList;
    }

    @Override
    public void run() {
        if (url == null) {
            throw new NullPointerException("set method not called");
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("token", token);
        // Gson turns the list into a JSON array of strings, so a list holding "a" and "b" becomes
        // ["a","b"], and a null list becomes the text null.
        params.put("mjson", new Gson().toJson(mList));

        Log.i(new Gson().toJson(mList));

        postData(url, params);
    }

    @Override
    public void onResponseReceived(InputStream inputStream) {
        try {
            final String resp = getString(inputStream);

            Log.i(resp);

        } catch (Exception e) {
            // TODO cant't connect
        }
    }

}
