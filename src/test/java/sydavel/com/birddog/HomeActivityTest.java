/*
 * Drives HomeActivity through Robolectric to check the first-run terms dialog, the Add and View
 * buttons, start-up counting, ad and Crashlytics logging, and how permission results are handled.
 * Each test builds the screen with start() and reads shared preferences through BirddogUtils.
 * Preferences persist between starts within one test, so a second start sees what the first wrote.
 * Dialog buttons post their work to the main looper, so each click is followed by idling that
 * looper before the result is checked.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Creates, starts and resumes a new HomeActivity; a second call in the same test sees the
     * preferences the first one left.
     */
    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void firstRunShowsTermsAndAcceptIsRemembered() throws Exception {
        HomeActivity home = start();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals("Terms of Use And Privacy Policy", shadowOf(terms).getTitle());
        WebView page = (WebView) terms.findViewById(R.id.privacy_policy_webview);
        assertEquals("file:///android_asset/html/tou_pp.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = home.getAssets().open("html/tou_pp.html")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one string.
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html.contains("Privacy Policy"));
        }

        // Accepting writes first=false, and that flag decides whether later starts show the terms
        // at all.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        assertFalse(home.isFinishing());
        assertFalse(BirddogUtils.getPrefBoolean("first", true, home));

        // With first now false, this start opens no new dialog, so the latest dialog is still the
        // accepted one.
        start();
        assertSame(terms, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declineTermsFinishes() {
        HomeActivity home = start();
        // Declining finishes the screen and leaves first unwritten, so reading it back yields the
        // default true and the terms would show again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertTrue(BirddogUtils.getPrefBoolean("first", true, home));
    }

    @Test
    public void addOpensAddPropertyAndViewNeedsASavedProperty() throws Exception {
        HomeActivity home = start();
        home.findViewById(R.id.add_property).performClick();
        assertEquals(AddProperty.class.getName(), TestData.startedActivity(home));

        home.findViewById(R.id.view_properties).performClick();
        assertEquals("No Saved Properties to View.", ShadowToast.getTextOfLatestToast());
        assertNull(TestData.startedActivity(home));

        // Checked on each tap: a property saved after start enables View.
        TestData.storageAsOnDevice();
        TestData.save(home, TestData.property("home1", 40.5, -74.25, 4, "1 Main St"));
        home.findViewById(R.id.view_properties).performClick();
        assertEquals(ViewProperties.class.getName(), TestData.startedActivity(home));
    }

    @Test
    public void eachStartCountsShowsLoadsAdAndStartsCrashlytics() throws Exception {
        // Fabric is one per process; forget an earlier test's so this start logs its kits.
        Field instance = Fabric.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        HomeActivity home = start();
        // showcount starts from the default 0 and each start adds one: 1 here, 2 after the second
        // start below.
        assertEquals(1, BirddogUtils.getPrefInt("showcount", 0, home));
        assertTrue(TestData.logged("Fabric", "Fabric started with kits: Crashlytics"));
        // The ad failure callback's log line shows that a load was asked for, since no ad arrives
        // here.
        assertTrue(TestData.logged("Ads", "onAdFailedToLoad"));

        start();
        assertEquals(2, BirddogUtils.getPrefInt("showcount", 0, home));
    }

    @Test
    public void permissionResultsHidePhoneButtonOrQuit() {
        String[] all = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE};
        int ok = PackageManager.PERMISSION_GRANTED;
        int no = PackageManager.PERMISSION_DENIED;
        // Setting first=false skips the terms dialog, so any dialog seen later comes from the
        // permission results.
        BirddogUtils.putPrefBoolean(false, "first", RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all[0], all[1]);

        HomeActivity home = start();
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        // Results are read by position, so all six are asked, the granted ones too.
        assertArrayEquals(all, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Only CALL_PHONE denied: the phone button is hidden and the screen carries on with no
        // dialog and no new activity.
        home.onRequestPermissionsResult(1, all, new int[] {ok, ok, ok, ok, ok, no});
        assertFalse(BirddogUtils.getPrefBoolean("showphonebutton", true, home));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(TestData.startedActivity(home));

        // Denying CAMERA brings the singular Required Permission dialog, and its negative button
        // quits.
        home.onRequestPermissionsResult(1, all, new int[] {ok, ok, no, ok, ok, ok});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Required Permission", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());

        // Turned while asked: the new screen's own request is cancelled with empty results.
        home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
        // The new screen stays open and no new dialog appears, so the cancelled request with empty
        // results is not treated as a denial.
        assertFalse(home.isFinishing());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
