/*
 * Gates app start on runtime permissions. On Android 6 and later it checks six permissions and
 * asks for them if any is missing; otherwise it opens HomeActivity. For request code 1, the first
 * five answers decide the next step, while the sixth, phone calling, only turns off a preference
 * when it is denied. If any of the first five is refused, a dialog names the denied groups. Its
 * Grant button asks again for just those under request code 2, where any refusal closes the
 * activity, and its Quit button closes the activity at once.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate. buildPermissionDialog builds its dialog on it, so onCreate
     * must run first.
     */
    private Context context;

    /**
     * requestAllPermissions fixes the order of entries, and case 1 reads them by index: 0 and 1
     * are storage, 2 is camera, 3 and 4 are location, and 5 is phone.
     */
    private List<String> requiredPermissions = new ArrayList<>();

    /**
     * The permissions array holds only those denied among the first five, so phone calling is
     * never asked for again here. Request code 2 is the literal that onRequestPermissionsResult
     * routes to case 2.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private AlertDialog buildPermissionDialog(String title, String message, final String[] permissions) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.dismiss();
                requestPermissions(permissions,2);
            }
        });
        builder.setNegativeButton("Quit BirdDog", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAllPermissions() {

        // Must equal the case 1 label in onRequestPermissionsResult.
        final int MY_PERMISSIONS_REQUEST = 1;

        boolean allPermissionsGranted = true;

        this.requiredPermissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.requiredPermissions.add( Manifest.permission.READ_EXTERNAL_STORAGE);
        this.requiredPermissions.add( Manifest.permission.CAMERA);
        this.requiredPermissions.add( Manifest.permission.ACCESS_COARSE_LOCATION);
        this.requiredPermissions.add( Manifest.permission.ACCESS_FINE_LOCATION);
        this.requiredPermissions.add( Manifest.permission.CALL_PHONE);

        boolean permissionGranted;

        for (String permission : this.requiredPermissions) {
            permissionGranted = this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!permissionGranted) {
                allPermissionsGranted = false;
            }
        }

        if (!allPermissionsGranted) {

            // Ask for all six in this order, which case 1 reads by position; Android answers at
            // once for those already granted.
            requestPermissions(this.requiredPermissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST);

        } else {
            // All six are already held, so no request is made and the result handler never runs.
            Intent intent = new Intent(this,HomeActivity.class);
            startActivity(intent);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;

        // Below Marshmallow, permissions are granted at install, and this activity goes straight
        // to HomeActivity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestAllPermissions();
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String title;
        String message;
        String[] messages = {"Read/Write Access Permission","Take Photos/Videos Permission",
                "Access Location Permission"};
        List<String> deniedPermissions = new ArrayList<>();
        List<Integer> deniedIndexes = new ArrayList<>();

        switch (requestCode) {

            case 1: {

                boolean permissionGranted = true;

                Log.d("requestpermissions", "here");
                // An empty result, as when the request is interrupted, does nothing, as in case 2.
                if (grantResults.length == 0) {
                    break;
                }
                // the last result (phone) is checked separately below
                for(int count = 0; count < grantResults.length  - 1; count++) {
                    if (grantResults[count] != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        deniedIndexes.add(count);
                        deniedPermissions.add(this.requiredPermissions.get(count));
                    }
                }

                if (permissionGranted) {

                    if (grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED) {
                        // Phone calling is optional: denying it keeps the app going and only
                        // stores false under the showphonebutton key.
                        BirddogUtils.putPrefBoolean(false, "showphonebutton", context);
                    }
                    // permissions granted, navigate to HomeActivity
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                } else {

                    title = "Required Permission";
                    message = "";
                    // count counts groups, not permissions. Example: camera and fine location
                    // denied give indexes 2 and 4, which add two lines and set count to 2, so the
                    // text ends "are required" and the title becomes plural.
                    int count = 0;
                    if (deniedIndexes.size() > 0) {

                        if (deniedIndexes.contains(0) || deniedIndexes.contains(1)) {
                            message = message + messages[0] + "\n";
                            count = count + 1;
                        }
                        if (deniedIndexes.contains(2)) {
                            message = message + messages[1] + "\n";
                            count = count + 1;
                        }
                        if (deniedIndexes.contains(3) || deniedIndexes.contains(4)) {
                            message = message + messages[2] + "\n";
                            count = count + 1;
                        }

                        if (count == 1) {
                            message = message + "is required for BirdDog to function.";
                            title = "Required Permission";
                        } else if (count > 1) {
                            message = message + "are required for BirdDog to function.";
                            title = "Required Permissions";
                        }
                    }

                    if (grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED) {
                        BirddogUtils.putPrefBoolean(false, "showphonebutton", context);
                    }

                    // The dialog's Grant button passes deniedPermissions on, so only the refused
                    // permissions are asked for again.
                    AlertDialog dialog = buildPermissionDialog(title,message,deniedPermissions.toArray(new String[deniedPermissions.size()]));
                    dialog.show();
                }
            }
            break;
            // Second round, reached from the dialog. Every answer must be a grant to reach
            // HomeActivity; a single refusal finishes the activity without another dialog.
            case 2: {
                boolean permissionGranted = true;

                for(int count = 0; count < grantResults.length; count++) {
                    if (grantResults[count] != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                    }
                }
                if (grantResults.length > 0) {
                    if (permissionGranted) {
                        Intent intent = new Intent(this, HomeActivity.class);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                }
            }
            break;

        }
    }


}
