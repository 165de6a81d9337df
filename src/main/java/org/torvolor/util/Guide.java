package org.torvolor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import core.AppConsts;
import jp.co.fenvelin.android.okusurinote.Guide1Activity;

/**
 * The usage guide dialog: opens the guide page, or starts the first-registration tutorial by
 * setting data_tutorial's tutorial_start_register, which TopActivity waits for.
 */
public class Guide {

    public static void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("使い方ガイド")
                .setMessage("お薬を登録して、服用時間にお知らせを受け取りましょう。")
                .setPositiveButton("お薬を登録してみる", (dialog, which) ->
                        activity.getSharedPreferences("data_tutorial", Context.MODE_PRIVATE).edit()
                                .putBoolean(AppConsts.TUTORIAL_START_REGISTER, true).commit())
                .setNeutralButton("使い方を見る", (dialog, which) ->
                        activity.startActivity(new Intent(activity, Guide1Activity.class)))
                .setNegativeButton("閉じる", null)
                .show();
    }
}
