/*
 * Stores property records, and the image and video records attached to them, in an SQLite database
 * named BirdDog, linking every row by its tag text. Property and MediaUrl carry one row's values
 * in and out. The add methods turn them into ContentValues inserts, and the get methods rebuild
 * them from cursors by column name. deleteProperty reads a tag's media rows before deleting all
 * its rows, then removes the files those rows point to. onCreate builds seven tables, and
 * onUpgrade drops them all and rebuilds them, so raising the schema version discards every stored
 * row.
 */
package sydavel.com.birddog;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BirdDogDatabase extends SQLiteOpenHelper {

    /**
     * One row of the properties table. Fields map to columns of the same name, except
     * descriptionKey, which is stored as descriptionkey. The constructor assigns every field, so
     * the single-space defaults are always replaced.
     */
    public static class Property {
        String tag = " ";
        double latitude = 0.0;
        double longitude = 0.0;
        String date = " ";
        int    rating = 0;
        String address = " ";
        String contact = " ";
        String phone   = " ";
        String note = " ";
        String price = " ";
        String descriptionKey = " ";

        /**
         * The parameter order puts price before note, unlike the table's column order. Both are
         * strings, so a swapped call still compiles and silently stores each value in the other
         * column.
         */
        public Property(String tag, double latitude, double longitude, String date, int rating, String address,
                         String contact, String phone, String price, String note, String descriptionKey) {
            this.tag = tag;
            this.latitude = latitude;
            this.longitude = longitude;
            this.date = date;
            this.rating = rating;
            this.address = address;
            this.contact = contact;
            this.phone   = phone;
            this.note    = note;
            this.descriptionKey = descriptionKey;
            this.price = price;
        }
    }

    /**
     * One row of imageurls or videourls: the owning property's tag, a URL, a file path that
     * deleteFile later removes, and acqOrder, stored in the acqorder column.
     */
    public static class MediaUrl {
        String tag = " ";
        String url = " ";
        String path = " ";
        int acqOrder = 0;

        public MediaUrl(String tag, String url, String path, int acqOrder) {
            this.tag = tag;
            this.url = url;
            this.path = path;
            this.acqOrder = acqOrder;
        }
    }

    /**
     * 2 is the schema version. Raising it makes SQLiteOpenHelper call onUpgrade on the next open,
     * which drops every table.
     */
    public BirdDogDatabase(Context context) {
        super(context, "BirdDog", null, 2);
    }

    /**
     * Precondition: a row with this tag exists, because the column reads assume the cursor sits on
     * that first matching row. When several rows share the tag, only the first is read.
     */
    public Property getProperty(String tag)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM properties WHERE tag = ?";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(tag)});
        c.moveToFirst();

        // Columns are looked up by name, so the column order of SELECT * doesn't matter. The tag
        // passed in, not the stored one, goes into the result.
        double latitude = c.getDouble(c.getColumnIndex("latitude"));
        double longitude = c.getDouble(c.getColumnIndex("longitude"));
        String date = c.getString(c.getColumnIndex("date"));
        int rating = c.getInt(c.getColumnIndex("rating"));
        String address = c.getString(c.getColumnIndex("address"));
        String contact = c.getString(c.getColumnIndex("contact"));
        String phone = c.getString(c.getColumnIndex("phone"));
        String price = c.getString(c.getColumnIndex("price"));
        String note = c.getString(c.getColumnIndex("note"));
        String descriptionkey = c.getString(c.getColumnIndex("descriptionkey"));
        c.close();

        Property property = new Property(tag, latitude, longitude, date, rating, address,
                    contact, phone, price, note, descriptionkey);
        return property;
    }

    /**
     * Returns every properties row in cursor order. moveToNext starts before the first row, so an
     * empty table gives an empty list.
     */
    public List<Property> getAllProperties() {

        List<Property> properties = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT  * FROM properties";
        Cursor c = db.rawQuery(query, null);
        while (c.moveToNext()) {
            // add property to properties

            String tag = c.getString(c.getColumnIndex("tag"));
            double latitude = c.getDouble(c.getColumnIndex("latitude"));
            double longitude = c.getDouble(c.getColumnIndex("longitude"));
            String date = c.getString(c.getColumnIndex("date"));
            int rating = c.getInt(c.getColumnIndex("rating"));
            String address = c.getString(c.getColumnIndex("address"));
            String contact = c.getString(c.getColumnIndex("contact"));
            String phone = c.getString(c.getColumnIndex("phone"));
            String price = c.getString(c.getColumnIndex("price"));
            String note = c.getString(c.getColumnIndex("note"));
            String descriptionkey = c.getString(c.getColumnIndex("descriptionkey"));

            Property property = new Property(tag, latitude, longitude, date, rating, address, contact, phone, price, note, descriptionkey);
            properties.add(property);
        }
        c.close();

        return properties;
    }

    /**
     * The work is done by the getWritableDatabase call. It opens the database and, on first use,
     * creates or upgrades it through onCreate or onUpgrade.
     */
    public void ensureOpen() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null && db.isOpen()) {
        }
    }

    /**
     * Inserts one imageurls row. Only id is a key, so nothing stops two rows with the same tag and
     * acqOrder.
     */
    public void addImageUrl(MediaUrl mediaUrl) {

        ContentValues values;
        values = new ContentValues();

        SQLiteDatabase db = this.getWritableDatabase();

        values.put("tag", mediaUrl.tag);
        values.put("url", mediaUrl.url);
        values.put("path", mediaUrl.path);
        values.put("acqorder", mediaUrl.acqOrder);

        db.insert("imageurls", null, values);

        this.ensureOpen();
    }

    /**
     * Inserts a new properties row on every call. tag is not unique in the schema, so adding the
     * same tag twice leaves two rows, and getProperty then reads only the first.
     */
    public void addProperty(Property property) {

        ContentValues values;
        values = new ContentValues();

        SQLiteDatabase db = this.getWritableDatabase();

        values.put("tag", property.tag);
        values.put("latitude", property.latitude);
        values.put("longitude", property.longitude);
        values.put("date", property.date);
        values.put("rating", property.rating);
        values.put("address", property.address);
        values.put("contact", property.contact);
        values.put("phone", property.phone);
        values.put("price", property.price);
        values.put("note", property.note);
        values.put("descriptionkey", property.descriptionKey);

        db.insert("properties", null, values);

        this.ensureOpen();
    }

    /**
     * The media lists are fetched before the deletes because the file paths live only in those
     * rows, and they can't be found once the rows are gone. Rows go first, then files, so a file
     * that fails to delete is left with no row pointing to it.
     */
    public void deleteProperty(String tag, Context context) {

        SQLiteDatabase db;

        List<BirdDogDatabase.MediaUrl> imageFiles = this.getImageUrls(tag);
        List<BirdDogDatabase.MediaUrl> videoFiles = this.getVideoUrls(tag);


        db = this.getWritableDatabase();
        db.delete("properties", "tag = ? ",new String[] {tag});
        db.delete("imageurls", "tag = ? ",new String[] {tag});
        db.delete("videourls", "tag = ? ",new String[] {tag});

        if ((imageFiles != null) && (imageFiles.size() > 0)) {
            for (BirdDogDatabase.MediaUrl imageFile : imageFiles) {
                this.deleteFile(imageFile.path, context);
            }
        }

        if ((videoFiles != null) && (videoFiles.size() > 0)) {
            for (BirdDogDatabase.MediaUrl videoFile : videoFiles) {
                this.deleteFile(videoFile.path, context);
            }
        }
    }

    /**
     * Sets note on every properties row with this tag. With no matching row, nothing changes.
     */
    public void updateNote(String tag,String newNote) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("note", newNote);

        String query = "tag = ?";

        db.update("properties",
                values,
                query,
                new String[] {tag});
    }

    /**
     * Returns all imageurls rows for the tag, or an empty list if there are none. There is no
     * ORDER BY, so the list is not sorted by acqOrder, and callers needing capture order must sort
     * it themselves.
     */
    public List<MediaUrl> getImageUrls(String tag) {
        List<MediaUrl> mediaUrls = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM imageurls WHERE tag = ?";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(tag)});
        while (c.moveToNext()) {
            // add url to urls
            String mediaUrlTag = c.getString(c.getColumnIndex("tag"));
            String url = c.getString(c.getColumnIndex("url"));
            String path = c.getString(c.getColumnIndex("path"));
            int acqOrder = c.getInt(c.getColumnIndex("acqorder"));

            MediaUrl mediaUrl = new MediaUrl(mediaUrlTag,url,path,acqOrder);

            mediaUrls.add(mediaUrl);
        }
        c.close();
        return mediaUrls;
    }

    /**
     * Same as addImageUrl, but writes to videourls.
     */
    public void addVideoUrl(MediaUrl mediaUrl) {

        ContentValues values;
        values = new ContentValues();

        SQLiteDatabase db = this.getWritableDatabase();

        values.put("tag", mediaUrl.tag);
        values.put("url", mediaUrl.url);
        values.put("path", mediaUrl.path);
        values.put("acqorder", mediaUrl.acqOrder);

        db.insert("videourls", null, values);

        this.ensureOpen();
    }

    /**
     * Deletes the same rows as deleteProperty but leaves the media files on disk.
     */
    public void deleteRecordsByTag(String tag, Context context) {

        SQLiteDatabase db;

        db = this.getWritableDatabase();
        db.delete("properties", "tag = ? ",new String[] {tag});
        db.delete("imageurls", "tag = ? ",new String[] {tag});
        db.delete("videourls", "tag = ? ",new String[] {tag});
    }

    /**
     * Mirrors getImageUrls over videourls, with the same unsorted result.
     */
    public List<MediaUrl> getVideoUrls(String tag) {
        List<MediaUrl> mediaUrls = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM videourls WHERE tag = ?";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(tag)});
        while (c.moveToNext()) {
            // add url to urls
            String mediaUrlTag = c.getString(c.getColumnIndex("tag"));
            String url = c.getString(c.getColumnIndex("url"));
            String path = c.getString(c.getColumnIndex("path"));
            int acqOrder = c.getInt(c.getColumnIndex("acqorder"));

            MediaUrl mediaUrl = new MediaUrl(mediaUrlTag,url,path,acqOrder);

            mediaUrls.add(mediaUrl);
        }
        c.close();
        return mediaUrls;
    }

    /**
     * The url argument receives the row's path column and is treated as a file path. getDir
     * creates the app's private BirdDog directory if it is missing.
     */
    public void deleteFile(String url, Context context) {
        String internalDirectory = "BirdDog";

        ContextWrapper cw = new ContextWrapper(context);

        File directory = cw.getDir(internalDirectory, Context.MODE_PRIVATE);

        // The row's path column; a gallery pick may have none, and its file is left in place.
        if (url == null) return;
        File file = new File(url);
        // File.delete returns false rather than throwing when the file is already gone, so
        // deleting the same path twice does no harm.
        file.delete();
    }

    /**
     * Runs once when the database file is first created, and again from onUpgrade. IF NOT EXISTS
     * keeps a rerun from failing on tables that already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        String CREATE_PROPERTIES_TABLE = "CREATE TABLE IF NOT EXISTS properties" +
                "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "tag TEXT," +
                "latitude DOUBLE," +
                "longitude DOUBLE," +
                "rating INTEGER," +
                "address TEXT," +
                "contact TEXT," +
                "phone TEXT," +
                "note TEXT," +
                "descriptionkey TEXT," +
                "price TEXT," +
                "date TEXT" +
                ")";

        String videoUrls = "CREATE TABLE IF NOT EXISTS videourls" +
                "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "url TEXT," +
                "tag TEXT," +
                "path TEXT," +
                "acqorder INTEGER" +
                ")";

        // addresses, contacts, phones and notes each hold a DatabaseHelper text column beside
        // their value. No method in this class reads or writes these four tables.
        String addressesTable = "CREATE TABLE IF NOT EXISTS addresses" +
                "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "DatabaseHelper TEXT," +
                "address TEXT" +
                ")";

        String contactsTable = "CREATE TABLE IF NOT EXISTS contacts" +
                "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "DatabaseHelper TEXT," +
                "contact TEXT" +
                ")";

        String phoneNumbersTable = "CREATE TABLE IF NOT EXISTS phones" +
                "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "DatabaseHelper TEXT," +
                "phone TEXT" +
                ")";
        String notes = "CREATE TABLE IF NOT EXISTS notes" +
                "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "DatabaseHelper TEXT," +
                "note TEXT" +
                ")";

        String imageUrls = "CREATE TABLE IF NOT EXISTS imageurls" +
                "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "url TEXT," +
                "tag TEXT," +
                "path TEXT," +
                "acqorder INTEGER" +
                ")";


        db.execSQL(CREATE_PROPERTIES_TABLE);
        db.execSQL(videoUrls);
        db.execSQL(addressesTable);
        db.execSQL(contactsTable);
        db.execSQL(phoneNumbersTable);
        db.execSQL(notes);
        db.execSQL(imageUrls);
    }

    /**
     * Ignores both version numbers: every upgrade drops all seven tables and calls onCreate, so
     * all stored rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS properties");
        db.execSQL("DROP TABLE IF EXISTS imageurls");
        db.execSQL("DROP TABLE IF EXISTS videourls");
        db.execSQL("DROP TABLE IF EXISTS addresses");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS phones");
        db.execSQL("DROP TABLE IF EXISTS notes");
        onCreate(db);
    }
}
