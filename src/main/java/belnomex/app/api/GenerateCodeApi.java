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
 * Requests a generated code for a number. The number travels in the URL rather than in a POST
 * body.
 */
public abstract class GenerateCodeApi extends BasicApi implements Runnable {

    private String url;

    /**
     * Sets the params
     *
     * @param ctx the {@link Context}
     * @param no  the no to check
     */
    public void set(Context ctx, String no) {
        try {
            // UTF-8 encoding keeps characters such as + or spaces intact. If encoding throws, the
            // raw number is used instead.
            url = Utils.getCompleteApiUrl(ctx, R.string.api_generate_code, null) + URLEncoder.encode(no, "utf-8");
        } catch (Exception e) {
            url = Utils.getCompleteApiUrl(ctx, R.string.api_generate_code, null) + no;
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
            final String resp = getString(inputStream);

            Log.i(resp);

            JsonObject jObj = new JsonParser().parse(resp).getAsJsonObject();

            // A success value of 1 calls onGenerated without reading any other field. Any other
            // value passes msg to onError, so the response must carry it.
            if (jObj.get("success").getAsInt() == 1) {
                onGenerated();
            } else {
                onError(jObj.get("msg").getAsString());
            }

        } catch (Exception e) {
            Log.i("error");
            // an answer that can't be read is reported like a failed connection
            onError(e);
        }
    }


    /**
     * Override this method to respond when the code was generated
     */
    public abstract void onGenerated();

    /**
     * Override this method to respond on States / Errors
     *
     * @param msg the fail message
     */
    public abstract void onError(final String msg);

}
