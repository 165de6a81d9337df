/*
 * Saves and reads the cid string in the private preferences file named by KNConst, under
 * KNConst.PREF_KEY_CID.
 */
package lib;

import android.content.Context;
import android.content.SharedPreferences;

public class KNFirebaseUtil {
    /**
     * cid を shared preference に登録する
     */
    public static void setCid(Context context, String cid) {
        SharedPreferences preferences = context.getSharedPreferences(KNConst.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KNConst.PREF_KEY_CID, cid);
        // commit writes synchronously, so the value is stored before setCid returns.
        editor.commit();
    }

    /**
     * shared preference から cid を取得する
     */
    public static String getCid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KNConst.PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when no cid has been saved yet.
        return preferences.getString(KNConst.PREF_KEY_CID, null);
    }
}
