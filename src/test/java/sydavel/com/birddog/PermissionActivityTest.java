/*
 * Covers the launcher PermissionActivity, which asks for six permissions at once with request code
 * 1 and opens HomeActivity when storage, camera and location are granted. A denial of any of those
 * brings a Required Permission dialog naming what is missing. Its positive button asks again for
 * just those with code 2, and its negative button quits. Denying CALL_PHONE alone only stores
 * showphonebutton=false. Tests feed results either straight into onRequestPermissionsResult or
 * through the system request screen's result intent, and one test lowers SDK_INT to check the path
 * without runtime permissions.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * Order matters: result arrays are built by position against this list, and request assertions
     * compare it element by element.
     */
    private static final String[] ALL = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE};
    private static final int OK = PackageManager.PERMISSION_GRANTED;
    private static final int NO = PackageManager.PERMISSION_DENIED;

    /** Starts the launcher with nothing granted; it asks for all six with request code 1. */
    private PermissionActivity askAll() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(ALL, request.requestedPermissions);
        return activity;
    }

    @Test
    public void allGrantedOpensHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), TestData.startedActivity(activity));
    }

    @Test
    public void keyPermissionsDeniedShowDialogThatAsksAgainOrQuits() {
        PermissionActivity activity = askAll();
        // Write, read and fine location denied: coarse location alone is not enough, and the
        // message names each missing group once, storage as Read/Write.
        activity.onRequestPermissionsResult(1, ALL, new int[] {NO, NO, OK, OK, NO, OK});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Required Permissions", shadowOf(dialog).getTitle());
        assertEquals("Read/Write Access Permission\nAccess Location Permission\n"
                + "are required for BirdDog to function.", shadowOf(dialog).getMessage());
        assertNull(TestData.startedActivity(activity));

        // Asking again requests only the three denied permissions, under code 2.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, again.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                again.requestedPermissions);
        assertFalse(activity.isFinishing());

        // Camera alone: singular wording; Quit closes the app.
        activity = askAll();
        activity.onRequestPermissionsResult(1, ALL, new int[] {OK, OK, NO, OK, OK, OK});
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Required Permission", shadowOf(dialog).getTitle());
        assertEquals("Take Photos/Videos Permission\nis required for BirdDog to function.",
                shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void someAlreadyGrantedReadsEachResultForItsOwnPermission() {
        // Storage and phone are already granted, so the request screen's names can differ from ALL
        // and results are filled by name, not position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL[0], ALL[1], ALL[5]);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The system's request screen answers: location denied, the rest granted.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertNotNull(request);
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Either location permission maps to denied, and any other name to granted.
            results[i] = names[i].equals(ALL[3]) || names[i].equals(ALL[4]) ? NO : OK;
        }
        // Hands the activity the names and results in the form the system request screen returns
        // them.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Access Location Permission\nis required for BirdDog to function.",
                shadowOf(dialog).getMessage());
        // CALL_PHONE was granted beforehand, so the phone button setting keeps its default.
        assertTrue(BirddogUtils.getPrefBoolean("showphonebutton", true, activity));
        assertNull(TestData.startedActivity(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two location permissions are asked for again, since the rest were granted.
        assertArrayEquals(new String[] {ALL[3], ALL[4]},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void onlyPhoneDeniedHidesPhoneButtonAndOpensHome() {
        PermissionActivity activity = askAll();
        assertTrue(BirddogUtils.getPrefBoolean("showphonebutton", true, activity));
        // Only the optional phone permission denied: the flag is cleared and Home opens anyway.
        activity.onRequestPermissionsResult(1, ALL, new int[] {OK, OK, OK, OK, OK, NO});
        assertFalse(BirddogUtils.getPrefBoolean("showphonebutton", true, activity));
        assertEquals(HomeActivity.class.getName(), TestData.startedActivity(activity));
    }

    @Test
    public void secondRequestFinishesOnDenialAndOpensHomeWhenGranted() {
        String[] camera = {Manifest.permission.CAMERA};
        PermissionActivity activity = askAll();
        // Code 2 marks the repeat request, and a denial there finishes the screen.
        activity.onRequestPermissionsResult(2, camera, new int[] {NO});
        assertTrue(activity.isFinishing());
        assertNull(TestData.startedActivity(activity));

        activity = askAll();
        activity.onRequestPermissionsResult(2, camera, new int[] {OK});
        assertFalse(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), TestData.startedActivity(activity));
    }

    @Test
    public void turningWhileAskedWaitsAndBelowMarshmallowOpensHome() {
        // The new screen's own request is cancelled with empty results while the first is open.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup()
                .recreate().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(TestData.startedActivity(activity));

        // Below API 23 permissions are granted at install, and the screen opens Home without
        // asking.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), TestData.startedActivity(activity));
    }
}
