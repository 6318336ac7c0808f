package belnomex.app.api;

import android.content.Context;

import com.jalvadex.Utils;
import com.jalvadex.api.BasicApi;
import com.jalvadex.log.Log;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URLEncoder;

import belnomex.app.R;

/**
 * Asks the server whether a number is registered by appending the number to the check endpoint
 * URL.
 */
public abstract class CheckApi extends BasicApi implements Runnable {

    private String url;

    /**
     * Sets the params
     *
     * @param ctx the {@link Context}
     * @param no  the no to check
     */
    public void set(Context ctx, String no) {
        try {
            // The number is URL-encoded so characters such as + or spaces survive in the URL. If
            // encoding throws, the number is appended as is.
            url = Utils.getCompleteApiUrl(ctx, R.string.api_check, null) + URLEncoder.encode(no, "utf-8");
        } catch (Exception e) {
            url = Utils.getCompleteApiUrl(ctx, R.string.api_check, null) + no;
        }
    }

    @Override
    public void run() {
        if (url == null) {
            throw new NullPointerException("set method not called");
        }

        callUrl(url);
    }

    @Override
    public void onResponseReceived(InputStream inputStream) {
        try {
            // Getting response stream as string
            final String resp = getString(inputStream);

            Log.i(resp);

            JsonObject jObj = new JsonParser().parse(resp).getAsJsonObject();

            // The sense is inverted: success 1 means the number is free and calls onNotRegistered.
            // Any other value is read as already registered.
            if (jObj.get("success").getAsInt() == 1) {
                onNotRegistered();
            } else {
                onRegistered();
            }

        } catch (Exception e) {
            // an answer that can't be read is reported like a failed connection
            onError(e);
        }
    }


    /**
     * Override this method to respond if no was registered
     */
    public abstract void onRegistered();

    /**
     * Override this method to respond if no not registered
     */
    public abstract void onNotRegistered();

}
