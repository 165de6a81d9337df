package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as Android does from the launcher: the application of
 * the manifest and its content providers, SplashActivity, its hand-off to TopActivity; then prints
 * the screen that shows, once the present button is there. Twice: a first start on a fresh
 * database, then a second start. The server replacement (stubs/server) runs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerReplacement server = new ServerReplacement();
        server.start();
        try {
            TopApp.createProviders();
            for (int run = 1; run <= 2; run++) {
                System.out.println("===== start " + run);
                Activity top = TopApp.start().get();
                ServerReplacement.waitUntil(() -> top.findViewById(R.id.present_button).getVisibility() == View.VISIBLE);
                print(top, top.getWindow().getDecorView());
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("-- dialog");
                    print(top, dialog.getWindow().getDecorView());
                    dialog.dismiss();
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity, View root) {
        System.out.println(activity.getClass().getSimpleName());
        printTexts(root);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
