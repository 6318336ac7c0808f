/*
 * A transparent activity that binds the in-app billing service of the com.android.vending package
 * and, once it connects, runs the operation named by its launching intent's action. Check actions
 * list owned purchases or subscriptions on a background thread; the subscribe action launches the
 * store's buy flow, whose outcome comes back through onActivityResult. Each branch reports to its
 * caller with a result intent whose action names the outcome, then finishes, and the service is
 * unbound in onDestroy when a connection was made.
 */
package belnomex.app.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppActivity extends Activity {

    public static final String ACTION_SUBSCRIBE = "belnomex.app.inapp.subscribe";
    public static final String ACTION_SUBSCRIBED = "belnomex.app.inapp.subscribed";
    public static final String ACTION_ALREADY_SUBSCRIBED = "belnomex.app.inapp.already_subscribed";
    public static final String ACTION_CHECK_SUBSCRIBED = "belnomex.app.inapp.check_subscribed";
    public static final String ACTION_ERROR = "belnomex.app.inapp.error";
    public static final String ACTION_ALREADY_PURCHASED = "belnomex.app.inapp.purchased";
    public static final String ACTION_CHECK_PURCHASED = "belnomex.app.inapp.check_purchased";
    public static final String SKU = "sku";
    public static final String ERROR_MESSAGE = "errMsg";
    public static final String RESPONSE_PURCHASED_LIST = "purchased";
    public static final String RESPONSE_SUBSCRIBED_LIST = "subscribed";
    /**
     * Set only between onServiceConnected and onServiceDisconnected; null before the bind
     * completes.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    private static final String PAYLOAD = "hsdkghfskghkhgk$^%$^%$HDHGF^&^%jcjf;sdf";

    private static final String BILLING_RESPONSE_RESULT_USER_CANCELED_MSG = "Cancelled by user.";
    private static final String BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE_MSG = "Network connection down.";
    private static final String BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE_MSG = "Billing version is not supported.";
    private static final String BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE_MSG = "Requested product is not available for purchase.";
    private static final String BILLING_RESPONSE_RESULT_DEVELOPER_ERROR_MSG = "Invalid arguments, contact developer.";
    private static final String BILLING_RESPONSE_RESULT_ERROR_MSG = "Fatal error during the API action";
    private static final String BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED_MSG = "You already own this item.";
    private static final String BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED_MSG = "Item not owned by you.";
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final int BUY_REQUEST_CODE = 111;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A fully transparent window lets the caller's screen show through while billing runs.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // The operation waits for the connection, so performOpr always sees a non-null
                // service.
                performOpr();
            }
        };

        callBillingService();
    }

    private void callBillingService() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // setPackage makes the implicit bind intent explicit, targeting only the store's billing
        // service.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void performOpr() {
        String action = getIntent().getAction();

        // Any other action is ignored, leaving the activity open until its service disconnects or
        // the user leaves.
        if(action.equals(ACTION_CHECK_PURCHASED) || action.equals(ACTION_CHECK_SUBSCRIBED)) {
            queryItems(action);
        } else if(action.equals(ACTION_SUBSCRIBE)) {
            String sku = getIntent().getStringExtra(SKU);
            invokedPurchase(action, sku);
        }
    }

    private void invokedPurchase(String action, String sku) {
        Bundle buyIntentBundle = null;

        try {
            // Billing API version 3; performOpr only passes ACTION_SUBSCRIBE, so the item type
            // here is always "subs".
            buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(), sku, action.equals(ACTION_SUBSCRIBE) ? "subs" : "inapp", PAYLOAD);

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // The pending intent launches the store's purchase screen; its result arrives in
            // onActivityResult under BUY_REQUEST_CODE.
            startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REQUEST_CODE, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

        } catch (Exception e) {

        }
    }

    private void queryItems(String action) {
        // getPurchases is a blocking binder call, so it runs off the main thread, and the result
        // is delivered back on the UI thread.
        new Thread() {

            public void run() {
                try {
                    // A null continuation token asks for the first page of owned items only.
                    Bundle ownedItems = mService.getPurchases(3, InAppActivity.this.getPackageName(), action.equals(ACTION_CHECK_PURCHASED) ? "inapp" : "subs", null);

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Response code 0 means success; the owned product ids are returned under
                    // RESPONSE_PURCHASED_LIST or RESPONSE_SUBSCRIBED_LIST depending on which check
                    // was asked.
                    if (response == 0) {
                        ArrayList<String> ownedProductList  = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        InAppActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Intent finIntent = new Intent();
                                finIntent.setAction(action.equals(ACTION_CHECK_PURCHASED) ? ACTION_ALREADY_PURCHASED : ACTION_ALREADY_SUBSCRIBED);
                                finIntent.putExtra(action.equals(ACTION_CHECK_PURCHASED) ? RESPONSE_PURCHASED_LIST : RESPONSE_SUBSCRIBED_LIST, ownedProductList);
                                InAppActivity.this.setResult(Activity.RESULT_OK, finIntent);
                                InAppActivity.this.finish();
                            }
                        });
                    } else {
                        InAppActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Finishes without setResult, so the caller receives the default
                                // cancelled result.
                                InAppActivity.this.finish();
                            }
                        });
                    }

                } catch (Exception e) {
                }

            }
        }.start();
    }

    // Maps a billing response code to a readable message and finishes with an error result
    private void handleRespCode(int code) {
        // A code outside the listed cases leaves the message empty.
        String msg = "";

        switch (code) {
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                msg = BILLING_RESPONSE_RESULT_USER_CANCELED_MSG;
                break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                msg = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE_MSG;
                break;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                msg = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE_MSG;
                break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                msg = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE_MSG;
                break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                msg = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR_MSG;
                break;
            case BILLING_RESPONSE_RESULT_ERROR:
                msg = BILLING_RESPONSE_RESULT_ERROR_MSG;
                break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                msg = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED_MSG;
                break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                msg = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED_MSG;
        }

        Intent finIntent = new Intent();
        finIntent.setAction(ACTION_ERROR);
        finIntent.putExtra(ERROR_MESSAGE, msg);
        // Errors are still returned as RESULT_OK; callers tell them apart by the ACTION_ERROR
        // action and read the text from ERROR_MESSAGE.
        this.setResult(Activity.RESULT_OK, finIntent);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BUY_REQUEST_CODE) {
            // A missing RESPONSE_CODE defaults to 0 and is read as success.
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            if (response == 0) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String sign = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == Activity.RESULT_OK) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        // The purchased product id is taken from the productId field of the
                        // purchase JSON and returned with ACTION_SUBSCRIBED.
                        String sku = jo.getString("productId");

                        Intent finIntent = new Intent();
                        finIntent.setAction(ACTION_SUBSCRIBED);
                        finIntent.putExtra(SKU, sku);
                        this.setResult(Activity.RESULT_OK, finIntent);
                        this.finish();
                    } catch(JSONException e) {
                        // Malformed purchase data finishes with no result set, which the caller
                        // sees as cancelled.
                        this.finish();
                    }
                }

            } else {
                handleRespCode(response);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only after a successful connection.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
}
