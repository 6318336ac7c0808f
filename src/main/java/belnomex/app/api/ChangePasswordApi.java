package belnomex.app.api;

import android.content.Context;

import com.jalvadex.Utils;
import com.jalvadex.api.BasicApi;
import com.jalvadex.log.Log;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.HashMap;

import belnomex.app.R;

/**
 * Posts the number, code and new password as form fields to the change-password endpoint.
 * Subclasses get the outcome through onChanged or onError.
 */
public abstract class ChangePasswordApi extends BasicApi implements Runnable {

    private String url, no, pass, code;

    /**
     * Sets the params
     *
     * @param ctx  the {@link Context}
     * @param no   the no
     * @param code the generated code
     * @param pass the new password
     */
    public void set(Context ctx, String no, String code, String pass) {
        url = Utils.getCompleteApiUrl(ctx, R.string.api_change_passwd, null);
        this.no = no;
        this.pass = pass;
        this.code = code;
    }

    @Override
    public void run() {
        // url is only assigned in set, so a null here means set was never called on this instance.
        // The other fields are not checked.
        if (url == null) {
            throw new NullPointerException("set method not called");
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("code", code);
        params.put("no", no);
        params.put("pass", pass);

        postData(url, params);
    }

    @Override
    public void onResponseReceived(InputStream inputStream) {
        try {
            final String resp = getString(inputStream);

            Log.i(resp);

            JsonObject jObj = new JsonParser().parse(resp).getAsJsonObject();

            // Only a success value of exactly 1 counts as changed. Any other value reads msg,
            // which the response must then carry.
            if (jObj.get("success").getAsInt() == 1) {
                onChanged();
            } else {
                onError(jObj.get("msg").getAsString());
            }

        } catch (Exception e) {
            // an answer that can't be read is reported like a failed connection
            onError(e);
        }
    }


    /**
     * Override this method to respond when the password was changed
     */
    public abstract void onChanged();

    /**
     * Override this method to respond on States / Errors
     *
     * @param msg the fail message
     */
    public abstract void onError(final String msg);

}
