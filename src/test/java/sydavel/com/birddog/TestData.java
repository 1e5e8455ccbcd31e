package sydavel.com.birddog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Saved properties for the tests, written through the app's own BirdDogDatabase. */
final class TestData {

    private TestData() {
    }

    static BirdDogDatabase.Property property(String tag, double latitude, double longitude, int rating, String address) {
        return new BirdDogDatabase.Property(tag, latitude, longitude, "Monday, January 05, 2026 10:00 AM", rating,
                address, "Ann Lee", "555.123.4567", "1,234.5", "Roof needs work", "Three bedrooms");
    }

    /**
     * Lines storage up as on a phone, where Pictures lies inside external storage, the root of the
     * FileProvider's external-path (Robolectric keeps them apart), and drops the root FileProvider
     * cached for an earlier test's folders. Call it before any file goes through the provider.
     * It also starts Glide afresh: a load still running when an earlier test ended stays in
     * Glide's engine, and the same load here would wait on it for ever.
     */
    static void storageAsOnDevice() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
            Field applicationManager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
            applicationManager.setAccessible(true);
            applicationManager.set(RequestManagerRetriever.get(), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Glide decodes on its own threads and hands the bitmap to the main looper. */
    static void awaitImage(ImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }

    /** Saves the property with a photo (acqorder 0) and a video (acqorder 1), as AddProperty does. */
    static BirdDogDatabase save(Context context, BirdDogDatabase.Property property) {
        BirdDogDatabase db = new BirdDogDatabase(context);
        db.addProperty(property);
        File photo = mediaFile(property.tag + ".jpg");
        File video = mediaFile(property.tag + ".mp4");
        db.addImageUrl(new BirdDogDatabase.MediaUrl(property.tag, uri(context, photo), photo.toString(), 0));
        db.addVideoUrl(new BirdDogDatabase.MediaUrl(property.tag, uri(context, video), video.toString(), 1));
        return db;
    }

    /** A file in Pictures/Birddog, where the camera writes. */
    static File mediaFile(String name) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Birddog/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    static String uri(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, "sydavel.com.birddog.provider", file);
        return uri.toString();
    }

    /** The GoogleMap the activity's map fragment hands out. */
    static GoogleMap map(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The class name of the next activity the app started, past the system's permission requests. */
    static String startedActivity(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }
}
