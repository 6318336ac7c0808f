package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's billing service, which can't be had here. It answers unpaid: nothing
 * is owned, and the purchase flow's end (the intent behind BUY_INTENT, which the purchase screen
 * would return) is "cancelled by user". Only a test's own answerPaid call makes it answer paid.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private boolean paid;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    public void answerPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", RESULT_OK);
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent end = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        if (paid) {
            try {
                end.putExtra("RESPONSE_CODE", RESULT_OK);
                end.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("packageName", packageName)
                        .put("productId", sku).put("developerPayload", developerPayload).toString());
                end.putExtra("INAPP_DATA_SIGNATURE", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            end.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", RESULT_OK);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, end,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }
}
