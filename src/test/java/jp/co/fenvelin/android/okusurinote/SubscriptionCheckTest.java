/*
 * Runs AsyncCheckTask against StoreBillingService and checks which callback it reaches. With
 * nothing owned, successed gets a bundle whose BUY_INTENT targets com.android.vending for the
 * no_dialog_ad subscription. When owned() already returns that sku, failed is called and check
 * gives null. check blocks on the task and then drains the main looper, so a callback run on the
 * main thread has run before the result is read.
 */
package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import core.AsyncCheckTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AsyncCheckTask against the store's billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unpaidUserGetsTheBuyIntent() throws Exception {
        Bundle buy = check(new StoreBillingService(app));
        assertEquals(0, buy.getInt("RESPONSE_CODE"));
        // getSavedIntent reads the intent wrapped inside the PendingIntent, so its package and
        // extras can be compared.
        Intent purchase = shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
        assertEquals("com.android.vending", purchase.getPackage());
        assertEquals("no_dialog_ad", purchase.getStringExtra("sku"));
        assertEquals("subs", purchase.getStringExtra("type"));
        assertEquals(app.getPackageName(), purchase.getStringExtra("packageName"));
    }

    @Test
    public void subscriberGetsFailed() throws Exception {
        // Overriding owned() stands for an account that already holds the sku.
        assertNull(check(new StoreBillingService(app) {
            @Override
            protected ArrayList<String> owned() {
                return new ArrayList<>(List.of("no_dialog_ad"));
            }
        }));
    }

    /** The buy-intent bundle handed to successed(), or null when failed() was called. */
    private Bundle check(StoreBillingService store) throws Exception {
        // One-element arrays let the anonymous callback write results, since it can only capture
        // effectively final locals.
        Bundle[] answer = new Bundle[1];
        boolean[] done = new boolean[1];
        AsyncCheckTask task = new AsyncCheckTask(app, store, new AsyncCheckTask.CheckTaskCalback() {
            public void successed(Bundle buyIntentBundle) {
                answer[0] = buyIntentBundle;
                done[0] = true;
            }

            public void failed() {
                done[0] = true;
            }
        });
        task.execute();
        // Waits at most 10 seconds for the background work; a hung task fails the test with a
        // TimeoutException.
        task.get(10, TimeUnit.SECONDS);
        // Runs the work posted to the main looper, where the task's result is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // done tells "failed was called" apart from "no callback ran", since both would leave
        // answer[0] null.
        assertEquals(true, done[0]);
        return answer[0];
    }
}
