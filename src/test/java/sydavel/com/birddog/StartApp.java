/*
 * Runs the app's entry under Robolectric as a launcher would and prints what results; it asserts
 * nothing. It grants six runtime permissions, builds PermissionActivity and takes the intent it
 * starts. It then builds HomeActivity from that intent and prints the content view tree and any
 * alert dialog still showing to standard output. print walks the tree depth first, one line per
 * view, indenting two more spaces per level.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the phone. It opens the launcher PermissionActivity with every
 * permission granted, follows it to HomeActivity and prints what that screen shows. Not part of
 * the test run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Granted before PermissionActivity is built, so it finds them already held when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // If PermissionActivity started nothing, next is null and the following line throws
        // NullPointerException.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("PermissionActivity started " + next.getComponent().getShortClassName());
        // HomeActivity receives the very intent PermissionActivity sent, extras included.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        print(home.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // Null when no dialog was created; the isShowing check skips one already dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // Both a positive and a negative button must exist; otherwise getButton gives null and
            // getText throws.
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    /**
     * Each line holds the class name and, if the view has an id, its resource entry name. It then
     * adds the text of a TextView (its subclasses such as Button included) or else any content
     * description.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // An id set in code with no resource behind it makes getResourceEntryName throw
            // Resources.NotFoundException.
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view.getContentDescription() != null) {
            line += " (" + view.getContentDescription() + ")";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
