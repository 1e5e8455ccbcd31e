/*
 * Drives the AddProperty screen under Robolectric and checks what lands in BirdDogDatabase. setUp
 * grants location, camera and storage permissions, turns GPS on and registers a camera app. Each
 * test starts the screen through start() and fills fields through the edit() dialog. It plays the
 * camera and gallery through capture() and pick(), which answer the app's requests with results.
 * Other tests turn location services or permissions off to reach the screen's dialogs and toasts,
 * and read these back through Robolectric shadows. capture, pick, click and edit are
 * package-visible so EditPropertyActivityTest can reuse them.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPropertyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Reads back what the activity saved; Robolectric builds a new application for each test,
     * which is why tests can count saved rows from zero.
     */
    private final BirdDogDatabase db = new BirdDogDatabase(app);

    @Before
    public void setUp() {
        TestData.storageAsOnDevice();
        // Denying the two location permissions instead makes the screen close with a toast, as
        // withoutLocationPermissionClosesWithItsToast shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With GPS off the screen opens an Enable Location Services dialog when it starts; keeping
        // it on lets most tests skip that dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registers a camera activity for both the photo and the video capture actions, so both
        // capture intents resolve to an app.
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Camera";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
    }

    @Test
    public void addsPropertyWithFieldsRatingLocationAndMedia() {
        // The location must be in place before start(), since the screen looks for it when it
        // opens; without one it shows the address fallback toast, as in
        // backAsksAndDiscardingDeletesCapturedFilesOnly.
        setFix(51.5, -0.12);
        AddProperty activity = start();
        edit(activity, R.id.address, "12 Elm St");
        edit(activity, R.id.contact, "Ann Lee");
        edit(activity, R.id.phone, "555.123.4567");
        edit(activity, R.id.price, "250000");
        edit(activity, R.id.notes, "Roof needs work");
        edit(activity, R.id.description, "Two bedrooms");
        activity.findViewById(R.id.rate4).performClick();
        // The photo comes first with request code 1 and the video second with code 2, so they get
        // acquisition orders 0 and 1, checked below.
        File photo = capture(activity, R.id.capture, 1);
        File video = capture(activity, R.id.video2, 2);

        // The video is selected: it gets the play button and expands into a video viewer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_circle).getVisibility());
        activity.findViewById(R.id.expand).performClick();
        // The viewer is started for a result, so it is taken from the for-result queue rather than
        // from getNextStartedActivity.
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/*", viewer.getType());

        // Done saves the property with its media and closes the screen.
        activity.findViewById(R.id.done).performClick();

        assertTrue(activity.isFinishing());
        List<BirdDogDatabase.Property> saved = db.getAllProperties();
        assertEquals(1, saved.size());
        BirdDogDatabase.Property property = saved.get(0);
        // Each text entered through the edit dialog is stored with a leading space, so the address
        // reads " 12 Elm St" and not "12 Elm St".
        assertEquals(" 12 Elm St", property.address);
        assertEquals(" Ann Lee", property.contact);
        assertEquals(" 555.123.4567", property.phone);
        assertEquals(" 250000", property.price);
        assertEquals(" Roof needs work", property.note);
        assertEquals(" Two bedrooms", property.descriptionKey);
        assertEquals(4, property.rating);
        assertEquals(51.5, property.latitude, 1e-9);
        assertEquals(-0.12, property.longitude, 1e-9);
        // Photos and videos are kept in separate lists but share one acquisition numbering: the
        // photo is 0 and the video 1.
        List<BirdDogDatabase.MediaUrl> images = db.getImageUrls(property.tag);
        List<BirdDogDatabase.MediaUrl> videos = db.getVideoUrls(property.tag);
        assertEquals(1, images.size());
        assertEquals(TestData.uri(app, photo), images.get(0).url);
        assertEquals(0, images.get(0).acqOrder);
        assertEquals(1, videos.size());
        assertEquals(TestData.uri(app, video), videos.get(0).url);
        assertEquals(1, videos.get(0).acqOrder);
    }

    @Test
    public void withoutFixEachPropertyGetsItsOwnTag() {
        // With GPS off the enable dialog appears on every start and no location is read, so both
        // properties are saved without coordinates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        for (String address : new String[] {"1 Elm St", "2 Oak Ave"}) {
            // Location services stay off: the Settings screen answers RESULT_CANCELED, and no
            // location result ever arrives.
            AddProperty activity = start();
            click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            edit(activity, R.id.address, address);
            // Without a geocoding service the Geocoder fails at once instead of after a 15 s wait.
            ShadowServiceManager.setServiceAvailability(Context.LOCATION_SERVICE, false);
            activity.findViewById(R.id.done).performClick();
            ShadowServiceManager.setServiceAvailability(Context.LOCATION_SERVICE, true);
            // The clock moves 5 s on before the next property is started, so the two saves happen
            // at different times.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        }

        List<BirdDogDatabase.Property> saved = db.getAllProperties();
        assertEquals(2, saved.size());
        // Distinct tags keep the two rows apart, so getProperty finds each address under its own
        // tag.
        assertNotEquals(saved.get(0).tag, saved.get(1).tag);
        assertEquals(" 1 Elm St", db.getProperty(saved.get(0).tag).address);
        assertEquals(" 2 Oak Ave", db.getProperty(saved.get(1).tag).address);
        // With no location read, the latitude is stored as 0.
        assertEquals(0, saved.get(1).latitude, 0);
    }

    @Test
    public void locationServicesOffShowsDialog() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Network is turned off too, though GPS off alone already brings up the same dialog in the
        // test above.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // Exit closes the screen.
        AddProperty activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable Location Services?", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // Enable opens the settings; coming back with services on reads the fix, though the
        // settings screen answers RESULT_CANCELED.
        activity = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(6, settings.requestCode);
        // GPS is switched on and a location set before the settings result arrives, so the screen
        // finds both when it checks again.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        setFix(40.7, -74.0);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Runs the pending main-looper work so the location is taken up before Done saves the
        // property.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.done).performClick();
        assertEquals(40.7, db.getAllProperties().get(0).latitude, 1e-9);
    }

    @Test
    public void withoutLocationPermissionClosesWithItsToast() {
        // Only the location permissions are denied; the toast text is matched with its leading
        // space.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AddProperty activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(" BirdDog requires Access Location permission to function.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksAndDiscardingDeletesCapturedFilesOnly() {
        // No location is set in this test, so the screen falls back to the address and says so in
        // a toast.
        AddProperty activity = start();
        assertEquals("Unable to acquire latitude and longitude. Will use address instead",
                ShadowToast.getTextOfLatestToast());
        // In AddProperty the first row's gallery button requests code 8, and the second row's
        // capture button requests code 1 like the first.
        File picked = pick(activity, R.id.add_from_gallery, 8, "picked.jpg");
        File photo = capture(activity, R.id.capture2, 1);

        // Back with unsaved work asks first, through a Property Not Saved dialog.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Property Not Saved", shadowOf(dialog).getTitle().toString());
        // The negative button keeps the screen open and the captured photo on disk.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(photo.exists());

        activity.onBackPressed();
        // The positive button discards: it deletes the file the camera wrote for this screen,
        // keeps the gallery file and saves no property.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(photo.exists());
        assertTrue(picked.exists());
        assertTrue(db.getAllProperties().isEmpty());
    }

    @Test
    public void deleteRemovesItemAndFileAndNumberingStaysContiguous() {
        setFix(51.5, -0.12);
        AddProperty activity = start();
        // Capturing and then deleting removes the strip's only item along with its camera file, so
        // the current picture view is hidden.
        File photo = capture(activity, R.id.capture, 1);
        activity.findViewById(R.id.delete).performClick();
        assertFalse(photo.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.current_pic).getVisibility());
        // A gallery pick leaves the strip, but its file stays in the gallery.
        File other = pick(activity, R.id.add_from_gallery2, 8, "other.jpg");
        activity.findViewById(R.id.delete).performClick();
        assertTrue(other.exists());

        // Neither deleted item used up a number, so this remaining picked photo is saved with
        // acquisition order 0.
        File picked = pick(activity, R.id.add_from_gallery2, 8, "picked.jpg");
        // A gallery photo (code 2) expands as an image.
        activity.findViewById(R.id.expand).performClick();
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
        activity.findViewById(R.id.done).performClick();

        String tag = db.getAllProperties().get(0).tag;
        List<BirdDogDatabase.MediaUrl> images = db.getImageUrls(tag);
        assertEquals(1, images.size());
        assertEquals(TestData.uri(app, picked), images.get(0).url);
        assertEquals(0, images.get(0).acqOrder);
        assertTrue(db.getVideoUrls(tag).isEmpty());
    }

    /** Clicks a dialog button; the dialog's handler runs on the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the GPS provider's last known location, which is what the screen reads as its position.
     */
    private void setFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(1000);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static AddProperty start() {
        // setup() creates, starts and resumes the activity; idling then runs what it posted to the
        // main looper before the test looks at dialogs or toasts.
        AddProperty activity = Robolectric.buildActivity(AddProperty.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void edit(Activity activity, int field, String text) {
        // Tapping any field opens an edit dialog whose text box has the id R.id.notes whatever the
        // field; its positive button copies the text back.
        activity.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.notes)).setText(text);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the button and plays the camera: writes the file the app asked for and returns RESULT_OK. */
    static File capture(Activity activity, int button, int requestCode) {
        activity.findViewById(button).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The app passes the output file as a content URI of its own FileProvider authority; the
        // last path segment names the file that TestData.mediaFile maps it to.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("sydavel.com.birddog.provider", output.getAuthority());
        File file = TestData.mediaFile(output.getLastPathSegment());
        // RESULT_OK with no data, as a camera that writes to EXTRA_OUTPUT returns it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        return file;
    }

    /** Taps the gallery button and picks a new file in Pictures/Birddog through its FileProvider URI. */
    static File pick(Activity activity, int button, int requestCode, String name) {
        activity.findViewById(button).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        File file = TestData.mediaFile(name);
        // The picked file goes back as a URI in the result's data, as a gallery app hands it over.
        Uri uri = Uri.parse(TestData.uri(activity, file));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return file;
    }
}
