/*
 * Uses Robolectric to check the consent flow in SplashActivity and ChangeConsent_Activity, as well
 * as Start_Activity's buttons and the privacy page. Stored answers are read back from the
 * "ads_const" key in "pref_ads": 0 for yes or personalized, 1 for no or non-personalized, and -1
 * when nothing has been stored. Each test steers the shared ConsentInformation instance, setting
 * its status or EEA location. The helpers drain the main looper and return the dialog or activity
 * that was shown or started.
 */
package dorlarix.full.screen.dorlarix.GreenApple;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dorlarix.full.screen.dorlarix.MainActivity;
import dorlarix.full.screen.dorlarix.R;

@RunWith(RobolectricTestRunner.class)
public class GreenAppleTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ConsentInformation consent = ConsentInformation.getInstance(app);

    /**
     * -1 is the default, meaning no answer was stored.
     */
    int adsConst() {
        return app.getSharedPreferences("pref_ads", 0).getInt("ads_const", -1);
    }

    /**
     * Idling first lets a dialog posted during setup appear. A latest dialog that is no longer
     * showing counts as none.
     */
    static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Pops the next started activity, so each call checks a new start. It throws
     * NullPointerException when nothing was started.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Start_Activity opens 3 s after the stand-in's "no fill", and the splash ends. */
    static void goesHomeAfterNoFill(Activity splash) {
        // Runs the tasks due now, then checks the 3 s edge: nothing has started at 2900 ms, and
        // Start_Activity has started by 3000 ms.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Start_Activity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashAsksConsentInEeaAndStoresTheAnswer() {
        // Each answer gets a fresh splash and a fresh dialog.
        for (int answer : new int[]{R.id.lin_yes, R.id.lin_no}) {
            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            Dialog dialog = shownDialog();
            // Back leaves the dialog open, so it cannot be dismissed without an answer.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.txt_privacy).performClick();
            // The privacy link opens PrivacyPolicy, and the answer is then clicked in the same
            // dialog.
            assertEquals(PrivacyPolicy.class.getName(), next(splash));
            dialog.findViewById(answer).performClick();
            assertEquals(answer == R.id.lin_yes ? 0 : 1, adsConst());
            goesHomeAfterNoFill(splash);
        }
    }

    @Test
    public void splashStoresAKnownStatusWithoutDialog() {
        // A known status skips the dialog and maps to the same 0 or 1 that the dialog answers
        // store.
        for (ConsentStatus status : new ConsentStatus[]{ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED}) {
            consent.setConsentStatus(status);
            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            assertNull(shownDialog());
            assertEquals(status == ConsentStatus.PERSONALIZED ? 0 : 1, adsConst());
            goesHomeAfterNoFill(splash);
        }
    }

    @Test
    public void splashOutsideEeaOrOfflineShowsNoDialog() {
        // Outside the EEA the splash stores nothing, so the value stays -1.
        consent.setRequestLocationInEea(false);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertNull(shownDialog());
        assertEquals(-1, adsConst());
        goesHomeAfterNoFill(splash);

        consent.setRequestLocationInEea(true);
        // With no active network the splash asks nothing and still starts Start_Activity once 3 s
        // have passed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        splash = Robolectric.setupActivity(SplashActivity.class);
        assertNull(shownDialog());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Start_Activity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void changeConsentAsksInEeaAndStoresZeroElsewhere() {
        ChangeConsent_Activity change = Robolectric.setupActivity(ChangeConsent_Activity.class);
        Dialog dialog = shownDialog();
        assertEquals("You are in EEA Country ", ((TextView) change.findViewById(R.id.txtConcent)).getText().toString());
        dialog.findViewById(R.id.lin_no).performClick();
        assertEquals(1, adsConst());
        // Answering also finishes the activity.
        assertTrue(change.isFinishing());

        consent.setRequestLocationInEea(false);
        change = Robolectric.setupActivity(ChangeConsent_Activity.class);
        assertNull(shownDialog());
        assertEquals("You are not in EEA Country ", ((TextView) change.findViewById(R.id.txtConcent)).getText().toString());
        // Outside the EEA this screen stores 0 without asking, while the splash stores nothing.
        assertEquals(0, adsConst());
    }

    @Test
    public void startOpensMainAndChangeConsentAndPolicyLoads() {
        Start_Activity start = Robolectric.setupActivity(Start_Activity.class);
        start.findViewById(R.id.btn_start).performClick();
        assertEquals(MainActivity.class.getName(), next(start));
        start.findViewById(R.id.btn_change_consent).performClick();
        assertEquals(ChangeConsent_Activity.class.getName(), next(start));

        PrivacyPolicy policy = Robolectric.setupActivity(PrivacyPolicy.class);
        WebView page = policy.findViewById(R.id.webview);
        // The WebView shadow records the last URL passed to loadUrl, which must match the
        // privacy_policy_url resource.
        assertEquals("https://privacy-policy.example/", shadowOf(page).getLastLoadedUrl());
    }
}
