/*
 * Holds the preferences file name and the key under which the cid is stored.
 */
package lib;

public class KNConst {
    public static final String PREF_NAME = "knp_app_user_info";

    /**
     * cid のキー
     */
    public static final String PREF_KEY_CID = "cid";
}
