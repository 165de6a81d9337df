package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store app's billing service, answering as the store does for a user who has
 * bought nothing: the subscription is on sale, nothing is owned, and a buy intent opens the store's
 * purchase screen. It never answers paid by itself: only a test, through a subclass whose owned()
 * lists a product, makes it answer paid.
 */
public class StoreBillingService implements IInAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** What the store sells to this app: the no_dialog_ad subscription. */
    private static final String SUBSCRIPTION = "no_dialog_ad";

    private final Context context;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** The products this user owns: none. */
    protected ArrayList<String> owned() {
        return new ArrayList<>();
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        if (apiVersion < 3) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null && ids.contains(SUBSCRIPTION) && "subs".equals(type)) {
            try {
                details.add(new JSONObject()
                        .put("productId", SUBSCRIPTION)
                        .put("type", "subs")
                        .put("price", "¥360")
                        .put("price_amount_micros", 360000000L)
                        .put("price_currency_code", "JPY")
                        .put("subscriptionPeriod", "P1M")
                        .put("title", "広告なし")
                        .put("description", "広告のダイアログを表示しません")
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        if (apiVersion < 3) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : owned()) {
            try {
                items.add(sku);
                // Each purchase's data here holds only package, product, state and renewal, unlike
                // the Play billing service, whose purchase data also carries an order id, a
                // purchase time and a purchase token.
                data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseState", 0).put("autoRenewing", true).toString());
                // The signature is an empty string in this stub, unlike the Play billing service,
                // which returns a signature of each purchase's data string for the app to verify.
                signatures.add("");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // The continuation token argument is ignored and no INAPP_CONTINUATION_TOKEN is ever put
        // in the answer, unlike the Play billing service, which pages a long purchase list through
        // that token.
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (apiVersion < 3) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else if (!SUBSCRIPTION.equals(sku) || !"subs".equals(type)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (owned().contains(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            // the store's purchase screen for this product
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("packageName", packageName)
                    .putExtra("sku", sku)
                    .putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }
}
