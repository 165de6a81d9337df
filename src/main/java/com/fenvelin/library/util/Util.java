/*
 * Static helpers with no shared state apart from the system database. They sleep, record and
 * compare the app's versionCode under system key 1000, and report app installs as strings of "1"
 * and "0" flags. They also resolve theme attributes, prepare a cache subfolder, copy files and
 * turn EXIF orientation into degrees. checkUpdateMessageVersionCode compares what
 * setUpdateMessageVersionCode or initUpdateMessageVersionCode last stored.
 */
package com.fenvelin.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.TypedValue;

import androidx.exifinterface.media.ExifInterface;

import com.fenvelin.library.core.PRSystemConsts;
import com.fenvelin.library.core.PRSystemDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    //外部接続インストール確認リスト
    private static final String[] INSTALL_APP_LIST = {
            "org.amd.baby",
            "com.iaine.pregnancy",
            "jp.co.benesse.maitama",
            "com.hp.pregnancy.lite",
            "com.mas.apps.pregnancy",
            "com.tsuyuguchi.laborclock",
            "jp.co.benesse.android.tamahiyo.tamacounter",
            "com.mmbsrv.plife.jintu",
            "jp.co.stnet.medicinehandbook3",
            "jp.co.nicho.jpokusuri",
            "com.nttdocomo.medicine.notebook",
            "jp.qlife.qlifemedsappv2"
    };
    /**
     * Holds as many entries (12) as INSTALL_APP_LIST.
     */
    private static final String[] INSTALL_APP_NAME_LIST = {
            "いま何週？",
            "妊娠週数",
            "たまひよ妊娠",
            "妊娠＋",
            "妊娠・Sprout",
            "陣痛時計",
            "たまひよの胎動・陣痛カウンター",
            "陣痛／お腹の張りカウンター",
            "e-お薬手帳",
            "「お薬手帳プラス」",
            "アインお薬手帳",
            "総合お薬検索",
    };

    /**
     * Sleep
     */
    public static void sleep(long msec) {
        try {
            // An interruption only ends the wait early, and callers get no signal that it
            // happened.
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }

    /**
     * アップデートメッセージ表示確認
     */
    public static boolean checkUpdateMessageVersionCode(Context _context) {

        try {
            // This reads through createInstance(context), while the other key 1000 helpers use
            // getInstance().
            String verCodeMessage = PRSystemDatabase.createInstance(_context).selectSystem(1000L);

            // True only when the stored text equals the current versionCode written in decimal;
            // for example, stored "42" with versionCode 42 gives true, and stored "0" with
            // versionCode 42 gives false.
            return verCodeMessage.equals(String.valueOf(_context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_META_DATA).versionCode));

        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the message counts as not yet seen.
            return false;
        }

    }

    /**
     * バージョンコード取得
     */
    public static String getUpdateMessageVersionCode() {

        // Returns the stored text as is, with no comparison against the installed version.
        String version = PRSystemDatabase.getInstance().selectSystem(1000L);

        return version;
    }

    /**
     * アップデートメッセージ表示手番号（既読の場合現バージョンコードを登録）
     */
    public static void setUpdateMessageVersionCode(Context _context) {

        try {

            // An empty stored value means no row yet, so it is inserted; otherwise the row is
            // overwritten. Both paths store the current versionCode, so
            // checkUpdateMessageVersionCode then returns true until the versionCode changes.
            if (PRSystemDatabase.getInstance().selectSystem(1000L).equals("")) {
                PRSystemDatabase.getInstance().insertSystem(1000L, String.valueOf(_context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_META_DATA).versionCode));

            } else {
                PRSystemDatabase.getInstance().updateSystem(1000L, String.valueOf(_context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_META_DATA).versionCode));

            }

        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * アップデートメッセージ表示バージョンコードの初期登録
     */
    public static void initUpdateMessageVersionCode() {

        // Seeds key 1000 with "0", so checkUpdateMessageVersionCode stays false until the real
        // code is recorded, unless versionCode is itself 0.
        PRSystemDatabase.getInstance().insertSystem(1000L, "0");

    }

    /**
     * 他社アプリのインストール確認
     **/
    public static String getAppInstallStatus(Context context) {
        PackageManager manager = context.getPackageManager();
        StringBuilder installFlagStringBuilder = new StringBuilder();
        // One flag per entry, in INSTALL_APP_LIST order; for example, if only the first and third
        // packages are installed, the 12 entries yield "101000000000".
        for (int i = 0; i < INSTALL_APP_LIST.length; i++) {
            try {
                manager.getApplicationInfo(INSTALL_APP_LIST[i], PackageManager.GET_META_DATA);
                installFlagStringBuilder.append("1");
            } catch (PackageManager.NameNotFoundException e) {
                installFlagStringBuilder.append("0");
            }
        }

        return installFlagStringBuilder.toString();
    }

    /**
     * 自社アプリのインストール確認
     **/
    public static String getMyAppInstallStatus(Context context) {
        PackageManager manager = context.getPackageManager();
        StringBuilder installFlagStringBuilder = new StringBuilder();
        // Same scheme as getAppInstallStatus, but driven by PRSystemConsts.INSTALL_MY_APP_LIST, so
        // the string length follows that list.
        for (int i = 0; i < PRSystemConsts.INSTALL_MY_APP_LIST.length; i++) {
            try {
                manager.getApplicationInfo(PRSystemConsts.INSTALL_MY_APP_LIST[i], PackageManager.GET_META_DATA);
                installFlagStringBuilder.append("1");
            } catch (PackageManager.NameNotFoundException e) {
                installFlagStringBuilder.append("0");
            }
        }

        return installFlagStringBuilder.toString();
    }

    /**
     * 指定アプリのインストール確認
     **/
    public static String isInstalledwithStringReturn(Context context, String appPackageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any package that PackageManager cannot find gives "None"; otherwise the result is
            // "Installed".
            pm.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
            return "Installed";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "None";
        }
    }

    /**
     * テーマから項目のリソースIDを取得
     */
    public static int getResourseIdFromTheme(Context context, int attrId) {
        TypedValue typedvalueattr = new TypedValue();
        // With resolveRefs set to true, references are followed to the final resource. If the
        // attribute does not resolve, resourceId keeps the new TypedValue's default of 0.
        context.getTheme().resolveAttribute(attrId, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

    /**
     * アプリケーション専用格納エリア
     *
     * @param context コンテキスト
     * @return アプリケーション専用格納エリア
     */
    public static String getCashDirPath(Context context) {
        File imageFileDir = null;
        final File cache = context.getCacheDir();
        // The subfolder is used only when the cache directory is writable; the path is the cache
        // path plus "/files".
        if (cache.canWrite()) {
            imageFileDir = new File(cache.getPath() + "/files");
        }
        if (imageFileDir != null) {
            if (!imageFileDir.exists()) {
                // The result of mkdirs is not checked here, but the canWrite test below returns ""
                // if the folder could not be made.
                imageFileDir.mkdirs();
            }
            if (imageFileDir.canWrite()) {
                return imageFileDir.getPath();
            }
        }
        return "";
    }

    /*
     * ファイルコピー
     */
    public static void copy(File src, File dst) throws IOException {
        // Copies in 1 KB chunks until read returns -1. The nested finally blocks close the output
        // first and always close the input, even if the destination cannot be opened.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * 画像の向きを取得
     */
    public static int getImageOrientation(Context context, String path) {
        ExifInterface exif = null;
        try {
            // A file that cannot be read as EXIF gives 0 degrees.
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        // A missing orientation tag reads as normal. Mirrored or transposed values also land in
        // the default branch, so they give 0 instead of a rotation.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Exif情報から画像の回転角を取得
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return 0;
        }

    }

    /**
     * 画像の向きを取得（形式　content://xxx）
     */
    public static int getImageOrientation(Context _context, Uri imageUri) {
        // The stream is closed by try-with-resources. Any exception while opening or parsing gives
        // 0, and the angle mapping is the same as in the path-based overload.
        try (InputStream is = _context.getContentResolver().openInputStream(imageUri)) {
            ExifInterface exif = new ExifInterface(new BufferedInputStream(is));

            int rotate = 0;
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotate = 0;
                    break;
            }

            return rotate;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

}
