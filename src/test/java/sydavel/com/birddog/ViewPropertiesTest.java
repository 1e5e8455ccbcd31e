/*
 * Drives the ViewProperties screen under Robolectric against four properties saved before each
 * test. It checks list order for each sort, the grid, map markers and camera, reloading on resume,
 * thumbnail binding, the rate-the-app prompt and centring on the device location. start builds the
 * activity and drains the main looper, and rows lays the list out large enough that every row is a
 * child. assertOpened pops the next started intent, so each click that opens a property must be
 * checked before the next such click, or the intents get paired wrongly.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPropertiesTest {
    private Context context;

    /**
     * Runs before each test; storageAsOnDevice has to come before the saves so their FileProvider
     * URIs use the device-like folders.
     */
    @Before
    public void saveProperties() {
        context = RuntimeEnvironment.getApplication();
        TestData.storageAsOnDevice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Saved oldest first; "4 Dock Rd" has no location (latitude 0).
        TestData.save(context, TestData.property("t1", 40.1, -74.0, 3, "1 Elm St"));
        TestData.save(context, TestData.property("t2", 40.5, -73.0, 5, "2 Oak Ave"));
        TestData.save(context, TestData.property("t3", 40.2, -73.2, 3, "3 Pine Ln"));
        TestData.save(context, TestData.property("t4", 0, 0, 1, "4 Dock Rd"));
    }

    @Test
    public void listsNewestFirstAndMapsLocatedProperties() {
        ViewProperties activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // t4 was saved last, so newest first is the saved order reversed.
        assertEquals(Arrays.asList("4 Dock Rd", "3 Pine Ln", "2 Oak Ave", "1 Elm St"), rows(list));
        // before the looper runs again: loaded thumbnails lay the list out anew at screen size
        list.getChildAt(1).performClick();
        // Child 1 is the second row, 3 Pine Ln, so its tag t3 must be in the intent.
        assertOpened(activity, "t3");

        // TestData.map idles the looper so getMapAsync delivers the map.
        GoogleMap map = TestData.map(activity);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // t4 at 0,0 gets no marker; the rest keep newest-first order, so marker 2 is 1 Elm St.
        assertEquals(Arrays.asList("3 Pine Ln", "2 Oak Ave", "1 Elm St"), titles);
        // centre of the bounds 40.1..40.5, -74.0..-73.0
        assertEquals(40.3, map.getCameraPosition().target.latitude, 1e-9);
        // Latitude is (40.1 + 40.5) / 2 = 40.3 and longitude (-74.0 + -73.0) / 2 = -73.5. Both
        // hold only because t4's 0,0 is kept out of the bounds.
        assertEquals(-73.5, map.getCameraPosition().target.longitude, 1e-9);

        // Clicking marker 2's info window opens 1 Elm St, tag t1.
        map.clickInfoWindow(map.getMarkers().get(2));
        assertOpened(activity, "t1");

        // The toggle switches to satellite and relabels itself "Road".
        activity.findViewById(R.id.map_toggle).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Road", ((TextView) activity.findViewById(R.id.map_toggle_text)).getText().toString());
    }

    @Test
    public void sortOrdersAndGrid() {
        ViewProperties activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);

        activity.findViewById(R.id.oldest).performClick();
        // Oldest first is plain save order.
        assertEquals(Arrays.asList("1 Elm St", "2 Oak Ave", "3 Pine Ln", "4 Dock Rd"), rows(list));
        // highest rating first, oldest first within a rating
        activity.findViewById(R.id.priority).performClick();
        // Ratings are t2 5, t1 3, t3 3, t4 1; t1 comes before t3 because it was saved earlier.
        assertEquals(Arrays.asList("2 Oak Ave", "1 Elm St", "3 Pine Ln", "4 Dock Rd"), rows(list));

        activity.findViewById(R.id.grid).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The grid shows all four properties, including t4, which has no location.
        assertEquals(4, grid.getAdapter().getCount());
        // Position 2 under the priority sort is 3 Pine Ln, so the grid follows the list's current
        // order.
        grid.performItemClick(null, 2, 0);
        assertOpened(activity, "t3");

        activity.findViewById(R.id.oldest).performClick();
        // The sort changed while the grid was showing, and the grid follows: position 1 oldest
        // first is 2 Oak Ave, t2.
        grid.performItemClick(null, 1, 0);
        assertOpened(activity, "t2");
    }

    @Test
    public void reloadsWhenShownAgain() {
        // Built step by step rather than with setup, so the test can repeat pause and resume
        // itself.
        ActivityController<ViewProperties> controller = Robolectric.buildActivity(ViewProperties.class).create().start().resume();
        // left and back before the map is ready
        controller.pause().resume().visible();
        // Lets the work posted by the repeated lifecycle calls finish before the sort is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ViewProperties activity = controller.get();
        activity.findViewById(R.id.oldest).performClick();
        // as when the property was deleted from its own screen
        BirdDogDatabase db = new BirdDogDatabase(context);
        db.deleteProperty("t3", context);
        // The pause and resume pair reloads from the database, which no longer holds t3.
        controller.pause().resume();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // The oldest-first choice made before the pause survives the reload.
        assertEquals(Arrays.asList("1 Elm St", "2 Oak Ave", "4 Dock Rd"), rows(list));
        GoogleMap map = TestData.map(activity);
        // Only t1 and t2 are left with a location.
        assertEquals(2, map.getMarkers().size());
        // Marker 0 is 2 Oak Ave even though the list is sorted oldest first.
        map.clickInfoWindow(map.getMarkers().get(0));
        assertOpened(activity, "t2");

        // only "4 Dock Rd", which has no location, is left
        db.deleteProperty("t1", context);
        db.deleteProperty("t2", context);
        controller.pause().resume();
        // With no located property left, the markers are gone, yet the camera target must still be
        // a number, not NaN.
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(Double.isNaN(map.getCameraPosition().target.latitude));
    }

    @Test
    public void thumbnails() throws Exception {
        // "4 Dock Rd"'s newest media, its thumbnail, is a small picture below the 70 x 50 px cut
        BirdDogDatabase db = new BirdDogDatabase(context);
        // TestData wrote only the file's own name into it, so a real 64 x 48 PNG replaces t4's
        // video file for Glide to decode.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(db.getVideoUrls("t4").get(0).path));
        // Added last and without media, so 5 Bay Rd is row 0 and 4 Dock Rd is row 1.
        db.addProperty(TestData.property("t5", 0, 0, 1, "5 Bay Rd"));
        ViewProperties activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Two holders are made directly, so the test binds them by hand instead of through layout.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        RecyclerView.ViewHolder other = adapter.createViewHolder(list, 0);
        ImageView thumb = (ImageView) row.itemView.findViewById(R.id.thumb);
        // a row rebound to "5 Bay Rd", which has no photo, while "4 Dock Rd"'s still loads
        adapter.bindViewHolder(row, 1);
        adapter.bindViewHolder(other, 1);
        adapter.bindViewHolder(row, 0);
        // Once the other holder shows 4 Dock Rd's image, the load that row started has finished.
        // row, now bound to 5 Bay Rd, must still be empty.
        TestData.awaitImage((ImageView) other.itemView.findViewById(R.id.thumb));
        assertNull(thumb.getDrawable());
        // and once it has shown
        adapter.bindViewHolder(row, 1);
        TestData.awaitImage(thumb);
        adapter.bindViewHolder(row, 0);
        // Rebinding a row that already shows an image to a property without a photo clears it.
        assertNull(thumb.getDrawable());

        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Grid position 1 is also 4 Dock Rd, whose thumbnail must load there too.
        TestData.awaitImage((ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_thumb));
    }

    @Test
    public void rateTheAppPrompt() {
        // A showcount of 5 makes the prompt appear on start.
        BirddogUtils.putPrefInt(5, "showcount", context);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate the BirdDog App", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button resets showcount to 0 once the looper runs the click.
        assertEquals(0, BirddogUtils.getPrefInt("showcount", -1, context));

        BirddogUtils.putPrefInt(4, "showcount", context);
        start();
        // At 4 no dialog opens; getShownDialogs counts over the whole test, so the total stays 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        BirddogUtils.putPrefInt(5, "showcount", context);
        start();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button sets the flag that stops the prompt.
        assertTrue(BirddogUtils.getPrefBoolean("donotshowratingrequest", false, context));

        start();
        // After that flag is set, a start shows no further dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void centresOnMyLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(1000);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The shadowed LocationManager gets an enabled GPS provider with a last known fix at 51.5,
        // -0.12.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ViewProperties activity = start();
        GoogleMap map = TestData.map(activity);
        activity.findViewById(R.id.center_on_my_location).performClick();
        // Lets the location result posted after the click arrive before the camera is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(51.5, -0.12), map.getCameraPosition().target);
        // Centring must not close the screen.
        assertFalse(activity.isFinishing());
    }

    /**
     * setup runs create through visible; idling afterwards lets work posted to the main looper
     * during setup finish before the test looks.
     */
    private ViewProperties start() {
        ViewProperties activity = Robolectric.buildActivity(ViewProperties.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Measures and lays out at 2000 x 2000 px so every row here becomes a child. It then reads the
     * addresses in child order, which is the order on screen.
     */
    private static List<String> rows(RecyclerView list) {
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 2000, 2000);
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            addresses.add(((TextView) list.getChildAt(i).findViewById(R.id.address)).getText().toString());
        }
        return addresses;
    }

    /**
     * Fails with NullPointerException when the activity started nothing since the last call.
     */
    private static void assertOpened(ViewProperties activity, String tag) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PropertyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tag, intent.getStringExtra("tag"));
    }
}
