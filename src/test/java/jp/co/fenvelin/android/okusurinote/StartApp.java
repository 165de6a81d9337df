package jp.co.fenvelin.android.okusurinote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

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
            createProviders();
            for (int run = 1; run <= 2; run++) {
                System.out.println("===== start " + run);
                Robolectric.buildActivity(SplashActivity.class).setup();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Activity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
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

    /** Creates the content providers of the manifest, as Android does at an app's start. */
    private static void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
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
