package sydavel.com.birddog;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saved properties for the tests, written through the app's own BirdDogDatabase. */
final class TestData {

    private TestData() {
    }

    static BirdDogDatabase.Property property(String tag, double latitude, double longitude, int rating, String address) {
        return new BirdDogDatabase.Property(tag, latitude, longitude, "Monday, January 05, 2026 10:00 AM", rating,
                address, "Ann Lee", "555.123.4567", "1,234.5", "Roof needs work", "Three bedrooms");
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
}
