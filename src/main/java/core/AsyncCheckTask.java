/*
 * Checks in the background whether the user holds the NO_DIALOG_AD subscription through the in-app
 * billing service (API version 3, item type "subs"). If the user does not, it fetches the
 * buy-intent bundle for that item. doInBackground logs the SKU details and the owned purchases,
 * then returns either the buy-intent bundle or null. onPostExecute runs on the UI thread and sends
 * a bundle to successed and null to failed. The billing service passed in is used directly, so it
 * must be non-null when the task runs.
 */
package core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;

public class AsyncCheckTask extends AsyncTask<Void, Void, Bundle> {

    /**
     * These are kept for the task's lifetime. The context supplies the package name that every
     * billing call needs.
     */
    private Context mContext;
    private IInAppBillingService mBillingService;
    private CheckTaskCalback mCallback;

    /**
     * コンストラクタ
     * @param context
     * @param billingService
     * @param callback
     */
    public AsyncCheckTask(Context context, IInAppBillingService billingService, CheckTaskCalback callback)
    {
        mContext = context;
        mBillingService = billingService;
        mCallback = callback;
    }

    // コールバックのインタフェース
    public interface CheckTaskCalback {
        /**
         * Receives the buy-intent bundle. Only the bundle's presence is checked, not the response
         * code inside it.
         */
        void successed(Bundle buyIntentBundle);
        /**
         * Called when the subscription is already owned, when the purchases response code is
         * non-zero, or when a RemoteException occurred.
         */
        void failed();
    }

    // Bundleのデータを確認する
    private void setResult(Bundle bundle) {
        // Logs every key and value under the "plusr" tag. It only reads the bundle and changes no
        // state.
        Iterator<String> it = bundle.keySet().iterator();
        while( it.hasNext() ) {
            String key = it.next();
            Log.d("plusr", key + ":" + bundle.get(key));
        }
    }


    @Override
    protected Bundle doInBackground(Void... params) {
        try {
            ArrayList<String> skuList = new ArrayList<String> ();
            skuList.add(AppConsts.NO_DIALOG_AD);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            // The SKU details are fetched only so they can be logged. Nothing later reads them.
            Bundle skuDetails = mBillingService.getSkuDetails(3, mContext.getPackageName(), "subs", querySkus);

            Log.d("plusr", "-----getSkuDetails-----\n");
            setResult(skuDetails);

            // A null continuation token requests the first page of owned subscriptions.
            Bundle ownedItems = mBillingService.getPurchases(3, mContext.getPackageName(), "subs", null);
            Log.d("plusr", "-----getPurchases-----\n");
            setResult(ownedItems);

            // 課金がなければ指定品目のBillingIntent（決済画面）をリクエスト
            if ((ownedItems.getInt("RESPONSE_CODE")) == 0) {
                // The literal "no_dialog_ad" used below has the same value as
                // AppConsts.NO_DIALOG_AD, so a change to the constant must be made to both
                // literals as well.
                ArrayList<String> dawnloaded = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                //購読状況が無い場合
                if (dawnloaded.indexOf("no_dialog_ad") == -1) {
                    //まだ開始してなかったら決済画面のIntentを取得
                    Bundle buyIntentBundle = mBillingService.getBuyIntent(3, mContext.getPackageName(),
                            "no_dialog_ad", "subs", "developerPayload");
                    Log.d("plusr", "-----getBuyIntent-----\n");
                    setResult(buyIntentBundle);
                    // Returned only when the subscription is not yet owned.
                    return buyIntentBundle;
                }
            }
        }
        catch (RemoteException e) {
        }

        // Reached when the item is owned, when the response code is non-zero, or after a swallowed
        // RemoteException. onPostExecute then calls failed.
        return null;
    }

    @Override
    protected void onPostExecute(Bundle buyIntentBundle) {
        if (buyIntentBundle != null) {
            mCallback.successed(buyIntentBundle);

        } else {
            mCallback.failed();
        }
    }
};
