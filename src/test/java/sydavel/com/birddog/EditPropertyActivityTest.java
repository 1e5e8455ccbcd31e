/*
 * Drives EditPropertyActivity on a stored property t1, which TestData.save gives one photo
 * (t1.jpg, order 0) and one video (t1.mp4, order 1). The screen gets the tag as the extra "tag"
 * and shows the formatted fields. It lets media be added, deleted and expanded, and Done writes
 * the edits back under the same tag. The tests check which gallery button shows, which files go on
 * save or discard, and how new media is numbered after the loaded items. Camera, gallery and
 * dialog steps reuse AddPropertyTest's helpers.
 */
package sydavel.com.birddog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavel.com.birddog.AddPropertyTest.capture;
import static sydavel.com.birddog.AddPropertyTest.click;
import static sydavel.com.birddog.AddPropertyTest.pick;

@RunWith(RobolectricTestRunner.class)
public class EditPropertyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BirdDogDatabase db;

    @Before
    public void setUp() {
        TestData.storageAsOnDevice();
        db = TestData.save(app, TestData.property("t1", 51.5, -0.12, 3, "1 Main St"));
    }

    @Test
    public void editsAndSavesBackUnderSameTagAndLocation() {
        EditPropertyActivity activity = start("t1");
        // Fields are shown with labels and formatted by BirddogUtils, so the stored phone and
        // price come out as (555)-123-4567 and $ 1,234.5.
        assertEquals("Address: 1 Main St", text(activity, R.id.address));
        assertEquals("Phone: (555)-123-4567", text(activity, R.id.phone));
        assertEquals("Price: $ 1,234.5", text(activity, R.id.price));
        // With media, the second row's Gallery alone shows, and it picks.
        assertFalse(activity.findViewById(R.id.add_from_gallery).isShown());
        assertTrue(activity.findViewById(R.id.add_from_gallery2).isShown());
        activity.findViewById(R.id.add_from_gallery2).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // Here the gallery pick uses request code 6, not AddProperty's 8.
        assertEquals(6, started.requestCode);

        AddPropertyTest.edit(activity, R.id.address, "9 Oak Rd");
        activity.findViewById(R.id.rate5).performClick();
        // The video is selected and expands as video; after its delete, the photo as image.
        activity.findViewById(R.id.expand).performClick();
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
        // Deleting the selected video moves the selection to the photo, but the video's file stays
        // until Done.
        activity.findViewById(R.id.delete).performClick();
        activity.findViewById(R.id.expand).performClick();
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
        activity.findViewById(R.id.done).performClick();

        assertTrue(activity.isFinishing());
        // The deleted video's file goes once the property is saved.
        assertFalse(file("t1.mp4").exists());
        // Counts the rows tagged t1 to show the save replaced the stored row instead of adding a
        // second one.
        int rows = 0;
        for (BirdDogDatabase.Property property : db.getAllProperties()) {
            rows += property.tag.equals("t1") ? 1 : 0;
        }
        assertEquals(1, rows);
        BirdDogDatabase.Property saved = db.getProperty("t1");
        // trim() allows for the leading space the edit dialog adds to entered text.
        assertEquals("9 Oak Rd", saved.address.trim());
        assertEquals(5, saved.rating);
        // No location is set in this test, so these are the stored coordinates kept through the
        // save.
        assertEquals(51.5, saved.latitude, 1e-9);
        assertEquals(-0.12, saved.longitude, 1e-9);
        assertEquals(1, db.getImageUrls("t1").size());
        assertEquals(TestData.uri(app, file("t1.jpg")), db.getImageUrls("t1").get(0).url);
        assertTrue(db.getVideoUrls("t1").isEmpty());
    }

    @Test
    public void capturedPhotoIsNumberedAfterLoadedMediaOrDeletedOnDiscard() {
        // A third item after the video: photo, video, photo.
        File third = TestData.mediaFile("t1b.jpg");
        // A third stored item at order 2 makes the loaded orders 0, 1 and 2.
        db.addImageUrl(new BirdDogDatabase.MediaUrl("t1", TestData.uri(app, third), third.toString(), 2));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Registers a camera app for image capture, which this class's setUp does not do.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // Exit without saving deletes the photo taken on this page and nothing else, not even a
        // stored item deleted on it.
        EditPropertyActivity activity = start("t1");
        // Deletes the selected stored item on the page before the photo is taken.
        activity.findViewById(R.id.delete).performClick();
        File discarded = capture(activity, R.id.capture2, 1);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(discarded.exists());
        assertTrue(third.exists());
        // Both stored photos are still listed, so discarding left the database as it was.
        assertEquals(2, db.getImageUrls("t1").size());

        // Saved, the new photo joins the same tag as number 3, and the loaded items keep theirs.
        activity = start("t1");
        // The new photo takes order 3, one past the highest loaded order 2.
        File kept = capture(activity, R.id.capture2, 1);
        activity.findViewById(R.id.done).performClick();
        List<BirdDogDatabase.MediaUrl> images = db.getImageUrls("t1");
        assertEquals(3, images.size());
        // Indexed by acquisition order 0 to 3; slot 1 stays null because order 1 belongs to the
        // video.
        String[] urls = new String[4];
        for (BirdDogDatabase.MediaUrl image : images) {
            urls[image.acqOrder] = image.url;
        }
        assertEquals(TestData.uri(app, file("t1.jpg")), urls[0]);
        assertEquals(TestData.uri(app, third), urls[2]);
        assertEquals(TestData.uri(app, kept), urls[3]);
        List<BirdDogDatabase.MediaUrl> videos = db.getVideoUrls("t1");
        assertEquals(1, videos.size());
        assertEquals(1, videos.get(0).acqOrder);
        assertTrue(videos.get(0).path.endsWith("t1.mp4"));

        // Without media, the Gallery that shows picks; the photo joins the strip and is saved as number 0.
        db.addProperty(TestData.property("t2", 40.7, -74.0, 1, "31 Juniper Court"));
        activity = start("t2");
        assertTrue(activity.findViewById(R.id.add_from_gallery).isShown());
        // Without media the first row's gallery button shows, and it picks with request code 6
        // like the second row's.
        File picked = pick(activity, R.id.add_from_gallery, 6, "picked.jpg");
        // The strip holds only the picked photo.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.horizontal_recycler_view)).getAdapter().getItemCount());
        activity.findViewById(R.id.done).performClick();
        images = db.getImageUrls("t2");
        assertEquals(1, images.size());
        assertEquals(TestData.uri(app, picked), images.get(0).url);
        assertEquals(0, images.get(0).acqOrder);
    }

    private EditPropertyActivity start(String tag) {
        Intent intent = new Intent(app, EditPropertyActivity.class).putExtra("tag", tag);
        return Robolectric.buildActivity(EditPropertyActivity.class, intent).setup().get();
    }

    private static File file(String name) {
        // The stored media files live in Pictures/Birddog under public external storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Birddog/" + name);
    }

    private static String text(EditPropertyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
