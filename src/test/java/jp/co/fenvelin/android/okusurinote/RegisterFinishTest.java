/*
 * Opens the finish screen with the same intent the registration screen sends after saving medicine
 * 1, then clicks its four buttons in order and checks what each click started. Each
 * getNextStartedActivity call takes one intent off the shadow's queue, so each click is followed
 * by exactly one read. The record button is checked twice: with no such package it opens the store
 * page, and once a PackageInfo is installed through the shadow package manager it opens that app's
 * splash screen.
 */
package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen shown after 保存: its four ways on. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFinishTest {

    private static final String RECORD_APP = "jp.karadanote.tsuin_note";

    @Test
    public void buttonsLeadHomeToListToAnotherMedicineAndToTheRecordApp() {
        // the intent RegistMedicineActivity sends after saving medicine 1
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), RegisterFinishActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("tutorial_return_top", false)
                .putExtra("tutorial_registered_medicine_id", 1);
        // setup() runs create, start and resume, so the buttons exist and can be clicked.
        RegisterFinishActivity finish = Robolectric.buildActivity(RegisterFinishActivity.class, sent).setup().get();

        finish.findViewById(R.id.ButtonLEFT).performClick();
        Intent home = shadowOf(finish).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), home.getComponent().getClassName());
        // The default passed is true, so this passes only if the extra is present and set to
        // false.
        assertFalse(home.getBooleanExtra("tutorial_take_medicine", true));

        finish.findViewById(R.id.ButtonRIGHT).performClick();
        assertEquals(MedicineListActivity.class.getName(),
                shadowOf(finish).getNextStartedActivity().getComponent().getClassName());

        finish.findViewById(R.id.register_button).performClick();
        Intent another = shadowOf(finish).getNextStartedActivity();
        assertEquals(RegistMedicineActivity.class.getName(), another.getComponent().getClassName());
        // Asking for another medicine must carry no DB_ID extra.
        assertFalse(another.hasExtra("DB_ID"));

        // the record app is not installed: its store page
        finish.findViewById(R.id.record_button).performClick();
        Intent store = shadowOf(finish).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + RECORD_APP), store.getData());

        // once installed: the app itself
        PackageInfo record = new PackageInfo();
        record.packageName = RECORD_APP;
        record.applicationInfo = new ApplicationInfo();
        record.applicationInfo.packageName = RECORD_APP;
        // From here the shadow package manager knows the package, so the same button now resolves
        // to the installed app instead of the store.
        shadowOf(finish.getPackageManager()).installPackage(record);
        finish.findViewById(R.id.record_button).performClick();
        // flattenToString gives "package/class", so the expected value is the package, a slash,
        // then the package followed by ".SplashActivity".
        assertEquals(RECORD_APP + "/" + RECORD_APP + ".SplashActivity",
                shadowOf(finish).getNextStartedActivity().getComponent().flattenToString());
    }
}
