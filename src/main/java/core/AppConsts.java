/*
 * Constants shared across the app: the app id that MyApplication.getAppName returns, two integer
 * event codes, two event labels, string keys for tutorial and register-tutorial state, the guide
 * states, the subscription item id that AsyncCheckTask queries, and the notification channel id
 * that all three alarm receivers build their notifications on.
 */
package core;

public interface AppConsts
{
    // ANDROIDのアプリケーションID
    static public final String APP_ID = "okusuri";


    // 定数
    public static final int EVENT1 = 1;
    public static final int EVENT2 = 2;


    // アラームのループイベントID
    public static final String LOOP_EVENT_ID = "loop_event_id";

    // Present Button click イベント
    public static final String FA_PRESENT_BUTTON_CLICK = "プレゼント一覧";

    // Present Button List select イベント
    public static final String FA_PRESENT_BUTTON_LIST_SELECT = "プレゼント選択_url_%s";

    // 広告非表示の購読アイテムID
    public static final String NO_DIALOG_AD = "no_dialog_ad";

    // ----- チュートリアル関連 -----
    // トップ画面からの遷移
    public static final String TUTORIAL_RETURN_TOP = "tutorial_return_top";
    // 服用チェック
    public static final String TUTORIAL_CHECK = "tutorial_check";
    // 登録画面の種類
    public static final String TUTORIAL_REGISTER = "tutorial_register";
    // 服用があるかないか確認
    public static final String TUTORIAL_TAKE_MEDICINE = "tutorial_take_medicine";
    // 薬の登録がスタートでるかどうか
    public static final String TUTORIAL_START_REGISTER= "tutorial_start_register";
    // 作成された薬ID
    public static final String TUTORIAL_REGISTERED_MEDICINE_ID = "tutorial_registered_medicine_id";


    // ----- 服用ガイド関連
    public static final long SETTING_GUIDE = 1;
    public static final String SETTING_GUIDE_DONE = "DONE";
    public static final String SETTING_GUIDE_UNTIL = "UNTIL";
    /**
     * The default is the UNTIL value itself, so changing SETTING_GUIDE_UNTIL also changes the
     * default. DONE and UNTIL are the only two guide states defined here.
     */
    public static final String SETTING_GUIDE_DEFAULT = SETTING_GUIDE_UNTIL;



    // 薬登録チュートリアル
    public static final String REGISTER_MEDICINE_TUTORIAL = "register_medicine_tutorial";


    // 通知チャンネル
    public static final String CHANNEL_ID = "channel";


}
