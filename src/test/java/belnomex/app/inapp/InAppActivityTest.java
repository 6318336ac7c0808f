/*
 * Runs InAppActivity under Robolectric with a billing binder registered as the target of the
 * billing bind intent. The binder answers either paid or unpaid, and each test checks the result
 * intent the activity finishes with. start wires the binding and launches the activity for an
 * action with the SKU gold. buy feeds the purchase flow's own pending intent back as the activity
 * result. result idles the main looper until the activity finishes.
 */
package belnomex.app.inapp;

import static belnomex.app.inapp.InAppActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {

    static InAppActivity start(String action, boolean paid) {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn play = new PlayBillingStandIn(app);
        play.answerPaid(paid);
        // Any bindService call for the billing BIND action in that package is answered with this
        // component and the play binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), play);
        return Robolectric.buildActivity(InAppActivity.class, new Intent(action).putExtra(SKU, "gold")).setup().get();
    }

    static Intent result(Activity a) throws Exception {
        // Idles the main looper every 2 ms for up to five seconds until the activity finishes. The
        // assertion after the loop fails if it never does.
        for (long end = System.nanoTime() + 5_000_000_000L; !a.isFinishing() && System.nanoTime() < end; Thread.sleep(2))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultIntent();
    }

    static Intent buy(boolean paid) throws Exception {
        InAppActivity a = start(ACTION_SUBSCRIBE, paid);
        // The purchase launches an IntentSender. Its saved intent is passed back as the result
        // data, with OK for paid and CANCELED otherwise.
        IntentSenderRequest r = shadowOf(a).getLastIntentSenderRequest();
        Intent end = shadowOf(((RoboIntentSender) r.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(a).callOnActivityResult(r.requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, end);
        return result(a);
    }

    @Test
    public void checksGiveOwnedLists() throws Exception {
        Intent r = result(start(ACTION_CHECK_PURCHASED, false));
        assertEquals(ACTION_ALREADY_PURCHASED, r.getAction());
        // With nothing bought, both checks still answer with their already-owned action and carry
        // an empty list rather than no list.
        assertEquals(List.of(), r.getStringArrayListExtra(RESPONSE_PURCHASED_LIST));
        r = result(start(ACTION_CHECK_SUBSCRIBED, false));
        assertEquals(ACTION_ALREADY_SUBSCRIBED, r.getAction());
        assertEquals(List.of(), r.getStringArrayListExtra(RESPONSE_SUBSCRIBED_LIST));
    }

    @Test
    public void paidSubscribeGivesSku() throws Exception {
        Intent r = buy(true);
        assertEquals(ACTION_SUBSCRIBED, r.getAction());
        assertEquals("gold", r.getStringExtra(SKU));
    }

    @Test
    public void unpaidSubscribeGivesErrorMessage() throws Exception {
        Intent r = buy(false);
        assertEquals(ACTION_ERROR, r.getAction());
        // A cancelled purchase gives ACTION_ERROR with exactly this message.
        assertEquals("Cancelled by user.", r.getStringExtra(ERROR_MESSAGE));
    }
}
