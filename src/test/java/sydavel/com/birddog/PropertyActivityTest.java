/*
 * Tests the property detail screen against one saved property, p1, which saveProperty stores
 * before each test along with fine location access. start opens the screen for tag p1 and idles
 * the main looper so map and image loads finish. The tests then read views, click buttons and menu
 * items, and check the intents started, the dialogs shown and what BirdDogDatabase holds
 * afterwards. assertStarts clicks one menu item and checks which activity it launched.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PropertyActivityTest {
    private static final String ADDRESS = "12 Elm St";
    /**
     * Application context, used for the database, package manager and preference calls.
     */
    private Context context;

    @Before
    public void saveProperty() {
        context = RuntimeEnvironment.getApplication();
        TestData.storageAsOnDevice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestData.save(context, TestData.property("p1", 40.5, -73.25, 3, ADDRESS));
    }

    @Test
    public void showsPropertyAndSavesCallNotes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Registering a dialer for this exact call intent lets it resolve, and its tel URI must
        // match what the call button builds.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:(555)-123-4567"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.Call";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(call, dialer);

        PropertyActivity activity = start();
        // 40.5 is 40° plus 0.5 × 60 = 30 minutes north; −73.25 is west, with 0.25 × 60 = 15
        // minutes.
        assertEquals("N 40° 30' 0\"  W 73° 15' 0\"", text(activity, R.id.lat_lon));
        assertEquals("(555)-123-4567", text(activity, R.id.phone));
        assertEquals("$ 1,234.5", text(activity, R.id.price));
        // Glide's loads show: rating 3 fills three stars and leaves two dots; the photo previews.
        int[] stars = {R.id.rate1, R.id.rate2, R.id.rate3, R.id.rate4, R.id.rate5};
        for (int i = 0; i < stars.length; i++) {
            ImageButton star = (ImageButton) activity.findViewById(stars[i]);
            // i runs 0 to 4, so the first three stars must get an image and stars 4 and 5 stay
            // empty.
            if (i < 3) TestData.awaitImage(star);
            else assertNull("star " + (i + 1), star.getDrawable());
        }
        TestData.awaitImage((ImageView) activity.findViewById(R.id.current_pic));
        Marker marker = TestData.map(activity).getMarkers().get(0);
        assertEquals(new LatLng(40.5, -73.25), marker.getPosition());
        assertEquals(ADDRESS, marker.getTitle());

        // With CALL_PHONE granted and the dialer registered, the click starts the call directly.
        activity.findViewById(R.id.call).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:(555)-123-4567", started.getDataString());

        // The notes dialog only appears after time passes on the main looper, so two seconds are
        // run forward before looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add Call Notes", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.notes)).append("Owner will sell");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The note is reread from the database: the old note, a Call Notes heading, the number
        // with dots between its digit groups, then the typed text.
        String note = new BirdDogDatabase(context).getProperty("p1").note;
        assertTrue(note, note.startsWith("Roof needs work\nCall Notes: \n ph. 555.123.4567\n"));
        assertTrue(note, note.endsWith("Owner will sell"));
    }

    @Test
    public void menuActions() {
        PropertyActivity activity = start();
        // Share and Edit get the property tag; Zillow and Zoopla open the same activity, told
        // apart by selector 0 or 1.
        assertEquals("p1", assertStarts(activity, R.id.action_share, SharePropertyActivity.class).getStringExtra("tag"));
        Intent zillow = assertStarts(activity, R.id.action_zillow, ZillowActivity.class);
        assertEquals(ADDRESS, zillow.getStringExtra("address"));
        assertEquals(0, zillow.getIntExtra("selector", -1));
        Intent zoopla = assertStarts(activity, R.id.action_zoopla, ZillowActivity.class);
        assertEquals(ADDRESS, zoopla.getStringExtra("address"));
        assertEquals(1, zoopla.getIntExtra("selector", -1));
        assertEquals("p1", assertStarts(activity, R.id.action_edit, EditPropertyActivity.class).getStringExtra("tag"));
        assertStarts(activity, R.id.action_loan_calculator, LoanCalculatorActivity.class);
        // Opening the loan calculator leaves p1 as SessionStore's value.
        assertEquals("p1", SessionStore.getInstance().getValue());

        BirdDogDatabase db = new BirdDogDatabase(context);
        // Paths are read before deleting, since the rows that hold them are removed too.
        File photo = new File(db.getImageUrls("p1").get(0).path);
        File video = new File(db.getVideoUrls("p1").get(0).path);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Property", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getAllProperties().isEmpty());
        assertTrue(db.getImageUrls("p1").isEmpty());
        assertTrue(db.getVideoUrls("p1").isEmpty());
        // Deleting removes the photo and video files from storage as well as their rows.
        assertFalse(photo.exists() || video.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void documentsEntryFromRemoteConfig() throws IOException {
        File config = File.createTempFile("remote", ".properties");
        try {
            // documents_available turns the menu entry on, menu_entry sets its title and
            // flipanythingpro_link is the page it opens.
            TestData.write(config, "documents_available=true\nmenu_entry=Templates\nflipanythingpro_link=https://example.com/docs\n");
            System.setProperty("firebase.remoteconfig.file", config.getPath());
            PropertyActivity activity = start();
            Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
            // Index 6 is where the documents entry sits in this menu.
            assertEquals("Templates", menu.getItem(6).getTitle().toString());
            shadowOf(activity).clickMenuItem(R.id.action_documents);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://example.com/docs", view.getDataString());
        } finally {
            // The stand-in keeps activated values for later tests: activate an empty config.
            TestData.write(config, "");
            // Starting once more with the empty file loads it, so the next test does not inherit
            // documents_available=true.
            start();
            System.clearProperty("firebase.remoteconfig.file");
            config.delete();
        }
    }

    @Test
    public void mapTypeToggle() {
        PropertyActivity activity = start();
        GoogleMap map = TestData.map(activity);
        activity.findViewById(R.id.map_toggle).performClick();
        // The toggle label names the other map type, so in satellite view it offers Road.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Road", text(activity, R.id.map_toggle_text));

        // no last known location: the camera stays on the property
        activity.findViewById(R.id.center_on_my_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(40.5, -73.25), map.getCameraPosition().target);
    }

    @Test
    public void propertyWithoutMedia() {
        // Unlike p1 from TestData.save, which has photo and video rows, p2 is added through
        // addProperty alone, so expand has nothing to open.
        new BirdDogDatabase(context).addProperty(TestData.property("p2", 40.5, -73.25, 3, "14 Elm St"));
        Intent intent = new Intent(context, PropertyActivity.class).putExtra("tag", "p2");
        PropertyActivity activity = Robolectric.buildActivity(PropertyActivity.class, intent).setup().get();
        activity.findViewById(R.id.expand).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void callButtonBranches() {
        // without CALL_PHONE: a toast and no call
        PropertyActivity activity = start();
        activity.findViewById(R.id.call).performClick();
        assertEquals("This Application requires Call permission. ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the phone button turned off, the call button is swapped for the no_phone view.
        BirddogUtils.putPrefBoolean(false, "showphonebutton", context);
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.call).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_phone).getVisibility());
    }

    /**
     * Each call builds a fresh activity for p1; the database and preferences carry over within a
     * test.
     */
    private PropertyActivity start() {
        Intent intent = new Intent(context, PropertyActivity.class).putExtra("tag", "p1");
        PropertyActivity activity = Robolectric.buildActivity(PropertyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the launched intent so the caller can check its extras, and fails if its component
     * class is not target.
     */
    private static Intent assertStarts(PropertyActivity activity, int menuItem, Class<?> target) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(PropertyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
