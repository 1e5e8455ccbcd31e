/*
 * Exercises BirdDogDatabase directly against the Robolectric application. Properties round-trip
 * every field unchanged, list in insert order, and update or delete by tag without touching other
 * tags. TestData.save stores a property together with one photo row, one video row and their
 * files, and the delete tests use it to tell row removal apart from file removal.
 */
package sydavel.com.birddog;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BirdDogDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // TestData makes FileProvider URIs.
        TestData.storageAsOnDevice();
    }

    @Test
    public void addAndGetPropertyKeepEveryField() {
        BirdDogDatabase db = new BirdDogDatabase(context);
        // Values are stored as given, with no formatting or trimming: the price stays the string
        // "1,234.5".
        db.addProperty(new BirdDogDatabase.Property("t1", 40.5, -73.25, "Monday", 4, "1 Elm St",
                "Ann Lee", "555.123.4567", "1,234.5", "Roof needs work", "Three bedrooms"));
        BirdDogDatabase.Property p = db.getProperty("t1");
        assertEquals("t1", p.tag);
        assertEquals(40.5, p.latitude, 0);
        assertEquals(-73.25, p.longitude, 0);
        assertEquals("Monday", p.date);
        assertEquals(4, p.rating);
        assertEquals("1 Elm St", p.address);
        assertEquals("Ann Lee", p.contact);
        assertEquals("555.123.4567", p.phone);
        assertEquals("1,234.5", p.price);
        assertEquals("Roof needs work", p.note);
        assertEquals("Three bedrooms", p.descriptionKey);
    }

    @Test
    public void getAllPropertiesInInsertOrder() {
        BirdDogDatabase db = new BirdDogDatabase(context);
        // An empty table yields an empty list.
        assertTrue(db.getAllProperties().isEmpty());
        db.addProperty(TestData.property("b", 1, 1, 3, "B St"));
        db.addProperty(TestData.property("a", 2, 2, 5, "A St"));
        List<BirdDogDatabase.Property> all = db.getAllProperties();
        assertEquals(2, all.size());
        // Rows come back in insert order, not tag order: "b" was added first, so it comes before
        // "a".
        assertEquals("b", all.get(0).tag);
        assertEquals("A St", all.get(1).address);
    }

    @Test
    public void updateNoteChangesOnlyThatTag() {
        BirdDogDatabase db = new BirdDogDatabase(context);
        db.addProperty(TestData.property("a", 1, 1, 3, "A St"));
        db.addProperty(TestData.property("b", 1, 1, 3, "B St"));
        db.updateNote("a", "Called, no answer");
        assertEquals("Called, no answer", db.getProperty("a").note);
        assertEquals("Roof needs work", db.getProperty("b").note);
    }

    @Test
    public void deletePropertyRemovesItsRowsOnly() {
        BirdDogDatabase db = TestData.save(context, TestData.property("a", 1, 1, 3, "A St"));
        TestData.save(context, TestData.property("b", 1, 1, 3, "B St"));
        // deleteProperty removes the property row and its image and video rows, while tag "b"
        // keeps one of each.
        db.deleteProperty("a", context);
        assertEquals(1, db.getAllProperties().size());
        assertEquals("b", db.getAllProperties().get(0).tag);
        assertTrue(db.getImageUrls("a").isEmpty());
        assertTrue(db.getVideoUrls("a").isEmpty());
        assertEquals(1, db.getImageUrls("b").size());
        assertEquals(1, db.getVideoUrls("b").size());
    }

    @Test
    public void deleteRecordsByTagLeavesFiles() {
        BirdDogDatabase db = TestData.save(context, TestData.property("a", 1, 1, 3, "A St"));
        String photo = db.getImageUrls("a").get(0).path;
        String video = db.getVideoUrls("a").get(0).path;
        // deleteRecordsByTag drops every row for the tag but leaves both media files on disk.
        db.deleteRecordsByTag("a", context);
        assertTrue(db.getAllProperties().isEmpty());
        assertTrue(db.getImageUrls("a").isEmpty());
        assertTrue(db.getVideoUrls("a").isEmpty());
        assertTrue(new File(photo).exists());
        assertTrue(new File(video).exists());
    }
}
