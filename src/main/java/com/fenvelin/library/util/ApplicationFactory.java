/*
 * Builds the in-house app list by pairing each display name with the package name at the same
 * array position and wrapping each pair in a MyCompanyApplication.
 */
package com.fenvelin.library.util;

import java.util.ArrayList;
import java.util.List;

public class ApplicationFactory {

    // アプリケーション名
    public static final String[] APP_NAMES = {
            "妊娠なう",
            "陣痛きたかも",
            "にんぷ体重",
            "妊娠なうマネー",
            "妊娠したかも",
            "ステップ離乳食",
            "ラブ育ノート",
            "授乳ノート",
            "ママひろば",
            "ぐっすリンベビー",
            "血圧ノート",
    };

    // アプリケーションパッケージ
    public static final String[] APP_PACKAGES = {
            "jp.co.fenvelin.android.ninshin",
            "jp.co.fenvelin.android.jintsu",
            "jp.co.fenvelin.WeightNote",
            "jp.co.fenvelin.android.ninshin_money",
            "jp.co.fenvelin.android.ninshin_shitakamo",
            "jp.co.fenvelin.android.stepbabyfood",
            "jp.co.fenvelin.android.love_iku_note",
            "jp.co.fenvelin.android.babynote",
            "jp.co.fenvelin.android.mamahiroba",
            "jp.co.fenvelin.android.gussurinbaby",
            "jp.co.fenvelin.android.bpnote",
    };

    /**
     * 自社アプリケーションリスト作成
     */
    public static List<MyCompanyApplication> createApplicationList() {
        List<MyCompanyApplication> applicationList = new ArrayList<MyCompanyApplication>();
        // The loop is bounded by APP_NAMES alone, so APP_PACKAGES needs at least as many entries
        // in matching order; both hold 11 now, and an extra name with no package would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < APP_NAMES.length; i++) {
            applicationList.add(new MyCompanyApplication(APP_NAMES[i], APP_PACKAGES[i]));
        }

        // A new list is built on every call, so callers may change it without touching the arrays.
        return applicationList;
    }
}
