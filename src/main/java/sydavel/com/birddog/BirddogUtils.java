package sydavel.com.birddog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BirddogUtils {

    public static float dipToPixels(float dipValue, Context context) {
        Resources r = context.getResources();
        // For example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }


    public static int getPrefInt(final String key, final int defaultValue, final Context context) {
        // Every preference helper shares this private file. Reading a key with a different type
        // than it was stored as throws ClassCastException.
        SharedPreferences sp = context.getSharedPreferences("BirddogSharedPreferences", Context.MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    public static AlertDialog createPrivacyPolicyDialog(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.privacy_policy_dialog, null);
        dialogBuilder.setView(dialogView);
        final WebView wv = (WebView) dialogView.findViewById(R.id.privacy_policy_webview);
        // This loads the bundled asset page, and the transparent background lets the dialog style
        // show through.
        wv.loadUrl("file:///android_asset/html/tou_pp.html");
        wv.setBackgroundColor(Color.TRANSPARENT);
        dialogBuilder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Accepting stores false under "first". Declining finishes the hosting activity
                // instead.
                putPrefBoolean(false, "first", activity);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialogBuilder.setTitle("Terms of Use And Privacy Policy");
        return dialogBuilder.create();
    }




    public static Point getScreenSize(final Context context) {
        Point sc = new Point();
        Resources r = context.getResources();
        // These are the current display metrics in pixels, so width and height swap with
        // orientation.
        sc.y = r.getDisplayMetrics().heightPixels;
        sc.x = r.getDisplayMetrics().widthPixels;
        return sc;
    }

    /** Create a File for saving a video */
    public static File getVideoFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Birddog");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // When the directory cannot be created, null is returned and callers must handle it.
            if (! mediaStorageDir.mkdirs()){
                Log.d("Birddog", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // The timestamp has one-second resolution, so two calls within the same second return the
        // same path.
        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                timeStamp + ".mp4");

        return mediaFile;
    }


    // Create a File for saving a document
    public static File getDocsFile(final String fileName){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
                "Birddog/Docs");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("BirdDog/Docs", "failed to create directory");
                return null;
            }
        }

        File docFile;
        // The name is used as given, and an existing file with that name is not checked for.
        docFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
        return docFile;
    }

    public static Boolean getPrefBoolean(final String key, final boolean defaultValue, final Context context) {
        SharedPreferences sp = context.getSharedPreferences("BirddogSharedPreferences", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public static String formatCoordinates(double lat, double lon) {
        StringBuilder sb = new StringBuilder();
        // Zero latitude counts as north, and zero longitude below counts as east.
        if (lat < 0) {
            sb.append("S ");
        } else {
            sb.append("N ");
        }

        // Location.convert with FORMAT_SECONDS gives "degrees:minutes:seconds". The absolute value
        // is used, so the sign only shows in the N/S prefix. For example, 40.5 splits into 40, 30
        // and 0, though the seconds part may carry decimals.
        String[] latArray = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS).split(":");
        sb.append(latArray[0]);
        sb.append("° ");
        sb.append(latArray[1]);
        sb.append("' ");
        sb.append(latArray[2]);
        sb.append("\"");
        sb.append(" ");

        // The leading space here adds to the one appended above, so two spaces separate the
        // latitude and the longitude.
        if (lon < 0) {
            sb.append(" W ");
        } else {
            sb.append(" E ");
        }

        String[] lonArray = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS).split(":");
        sb.append(lonArray[0]);
        sb.append("° ");
        sb.append(lonArray[1]);
        sb.append("' ");
        sb.append(lonArray[2]);
        sb.append("\"");
        return sb.toString();
    }

    /** Create a path for saving a compressed image */
    public static String getCompressedImageFile(final int i){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
                "Birddog/Compress");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("BirdDog/Compress", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fullFileName;
        // This only builds the path and does not create the file. The index i keeps names distinct
        // within one second, as in yyyyMMdd_HHmmss_3.jpg.
        fullFileName = mediaStorageDir.getPath() + File.separator + timeStamp + "_" +
                Integer.toString(i) + ".jpg";

        return fullFileName;
    }

    public static void putPrefInt(final int value, final String key, final Context context) {
        SharedPreferences sp = context.getSharedPreferences("BirddogSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    public static void deleteFile(final String path, final Context context, final Activity activity) {
        if (path.startsWith("content://")) {
            final ContentResolver cr = activity.getContentResolver();
            final Uri delUri = Uri.parse(path);
            cr.delete(delUri, null, null);
        } else {
            final File file = new File(path);
            if (file.exists()) {
                if (!file.delete()) {
                    Toast.makeText(context, "Unable to delete file.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "File not found.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void copyExifAttributes(String origFile, String compressedFile) throws IOException {
        ExifInterface comp = new ExifInterface(compressedFile);
        ExifInterface orig = new ExifInterface(origFile);

        // The orientation tag comes from the original so the compressed image keeps its rotation.
        comp.setAttribute(ExifInterface.TAG_ORIENTATION, orig.getAttribute(ExifInterface.TAG_ORIENTATION));
        comp.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, comp.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
        comp.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, comp.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

        // This writes the tags back into compressedFile, and any IOException reaches the caller.
        comp.saveAttributes();
    }

    public static void putPrefBoolean(final boolean value, final String key, final Context context) {
        SharedPreferences sp = context.getSharedPreferences("BirddogSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /** Create a File for saving an image */
    public static File getImageFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Birddog");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("BirdDog", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        String imageName = timeStamp + ".jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageName);

        return mediaFile;
    }

    public static String getMimeType(final String fileName) {
        final String[] parts = fileName.split("\\.");
        // The extension is the text after the last dot. The dot is escaped because split takes a
        // regex. A name with no dot is looked up whole.
        String ext = parts[parts.length-1];
        if (ext != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(ext);
        }
        return null;
    }

    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // This returns false when there is no active network at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static List<String> listDocs() {
        File docs = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
                "Birddog/Docs");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!docs.exists()) {
            if (!docs.mkdirs()) {
                Log.d("BirdDog/Docs", "failed to create directory");
                return null;
            }
        }

        // Paths come back in listFiles order. Arrays.asList gives a fixed-size list, so add and
        // remove throw.
        final File[] listDocs = docs.listFiles();
        // A folder that cannot be read lists as empty.
        if (listDocs == null) {
            return Arrays.asList(new String[0]);
        }
        String[] convert = new String[listDocs.length];
        for (int i=0; i<listDocs.length; i++) {
            convert[i] = listDocs[i].toString();
        }
        return Arrays.asList(convert);
    }


    public static List<String> listFilesInDirectory(final String directoryName) {
        File docs = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
                directoryName);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!docs.exists()) {
            if (!docs.mkdirs()) {
                Log.d("BirdDog/Docs", "failed to create directory");
                return null;
            }
        }

        final File[] listDocs = docs.listFiles();
        // A folder that cannot be read lists as empty.
        if (listDocs == null) {
            return Arrays.asList(new String[0]);
        }
        String[] convert = new String[listDocs.length];
        for (int i=0; i<listDocs.length; i++) {
            convert[i] = listDocs[i].toString();
        }
        return Arrays.asList(convert);
    }


    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = null;
        boolean gpsEnabled = false, networkEnabled = false;

        if(locationManager ==null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try{
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){}

        try{
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){}
        // A provider that throws counts as disabled. The result is true when either GPS or network
        // location is on.
        return gpsEnabled || networkEnabled;
    }


    public static String formatPhoneNumber(final String phoneNumber) {
        // Only exactly ten digits get formatted, so "555.123.4567" becomes "(555)-123-4567". Any
        // other length comes back as bare digits, or as "" when there were none.
        String phone = phoneNumber.replaceAll("[^0-9]","");
        if (phone.length()==10) {
            phone = "(" + phone.substring(0, 3) + ")-"
                    + phone.substring(3,6) + "-"
                    + phone.substring(6,10);
        }
        return phone;
    }


    public static String formatCurrency(String value) {
        // A null or empty input is returned unchanged. Input with no digits or dots is returned as
        // "".
        if (!TextUtils.isEmpty(value)) {
            // Only digits and dots are kept, so "1,234.5" becomes "1234.5" and is returned as "$
            // 1,234.5". A value that is no number then, such as "1.5." or ".", is returned as kept.
            value = value.replaceAll("[^0-9.]","");
            if (!TextUtils.isEmpty(value)) {
                try {
                    double num = Double.parseDouble(value);
                    return "$ " + NumberFormat.getNumberInstance(Locale.US).format(num);
                } catch (NumberFormatException e) {
                    // Falls through to return the digits and dots as kept.
                }
            }
        }
        return value;
    }


}
