/*
 * Home screen that starts AddProperty, or ViewProperties when the database holds at least one
 * property, shows a privacy-policy dialog on first run, loads a banner ad and counts launches in a
 * preference. From API 23 it requests six runtime permissions in a fixed order. Result code 1
 * treats storage, camera and location as required and phone as optional: a denied phone permission
 * turns off "showphonebutton", while denied required ones bring up a dialog. That dialog asks
 * again under code 2, and the activity finishes if the user quits or any of them is still denied.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends android.support.v7.app.AppCompatActivity {
    private BirdDogDatabase propertyStore;
    private View decorView;
    private int hideUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Filled in a fixed order: storage at indexes 0 and 1, camera at 2, location at 3 and 4, phone
     * at 5; case 1 maps grant indexes back through this list.
     */
    private List<String> permissions = new ArrayList<>();
    /**
     * Read from the "first" preference, defaulting to true, and gates the privacy-policy dialog.
     */
    private boolean firstRun = false;
    private Context context;
    private AdView adView;
    private FirebaseAnalytics analytics;

    @TargetApi(Build.VERSION_CODES.M)
    private AlertDialog createPermissionDialog(String title, String message, final String[] permissions) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Code 2 routes the answer to the second case of onRequestPermissionsResult.
                requestPermissions(permissions, 2);
            }
        });
        builder.setNegativeButton("Quit BirdDog", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logEvent("HomeActivity", "Key permission(s) declined", "permission");
                finish();
            }
        });
        builder.setTitle(title);
        builder.setMessage(message);
        return builder.create();
    }

    private void logEvent(String id, String type, String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, type);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    private void incrementShowCount() {
        // Read then write: with no stored value the count goes from the default 0 to 1.
        int showCount = BirddogUtils.getPrefInt("showcount", 0, context);
        BirddogUtils.putPrefInt(showCount + 1, "showcount", context);

    }

    private void setupAds() {
        MobileAds.initialize(this, getResources().getString(R.string.ad_unit_id));
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("Ads", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Log.i("Ads", "onAdOpened");
                // Of the ad callbacks, only an opened ad is sent to analytics.
                logEvent("HomeActivity", "Ad Opened", "ad");
            }

            @Override
            public void onAdClosed() {
                Log.i("Ads", "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("Ads", "onAdLeftApplication");
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAllPermissions() {
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.CALL_PHONE);
        boolean permissionGranted;
        List<String> listPermissionsToRequest = new ArrayList<>();
        for(String permission : permissions) {
            permissionGranted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if(!permissionGranted) {
                listPermissionsToRequest.add(permission);
            }
        }
        // When all six are granted no request is made, so onRequestPermissionsResult is not
        // called.
        if(!listPermissionsToRequest.isEmpty()) {
            // All six, in the order that case 1 reads by position; those granted answer at once.
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    private void hideSystemUi() {
        // Sets layout flags only; the hiding flags are applied in onResume.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is inflated.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        setContentView(R.layout.activity_home);
        getSupportActionBar().hide();
        getWindow().setStatusBarColor(Color.LTGRAY);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        hideSystemUi();
        firstRun = BirddogUtils.getPrefBoolean("first", true, this);
        context = this;
        propertyStore = new BirdDogDatabase(this);
        analytics = FirebaseAnalytics.getInstance(this);
        // Shadows the field with the same object for use inside the listeners.
        final Context context = this;
        ImageButton addProperty = (ImageButton) findViewById(R.id.add_property);
        // Start Add property activity on button click.
        addProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddProperty.class);
                startActivity(intent);
            }
        });
        ImageButton viewProperties = (ImageButton) findViewById(R.id.view_properties);
        // Start ViewPropertyActivity on button click unless no properties are stored.
        viewProperties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queries the database on each click.
                if(propertyStore.getAllProperties().size() > 0) {
                    Intent intent = new Intent(context, ViewProperties.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "No Saved Properties to View.", Toast.LENGTH_LONG).show();
                }
            }
        });
        decorView = getWindow().getDecorView();
        // Runtime permissions exist from API 23; older versions grant them at install.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestAllPermissions();
        }
        if(firstRun) {
            AlertDialog alertDialog = BirddogUtils.createPrivacyPolicyDialog(this);
            alertDialog.show();
        }
        logEvent("HomeActivity", "Page View", "");
        setupAds();
        incrementShowCount();
    }

    @Override
    public void onDestroy() {
        // adView stays null if onCreate did not reach setupAds.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            // Request for runtime permissions
            case 1:
                // Counts for message for alertdialog.
                List<Integer> declinedPermissions = new ArrayList<>();
                List<String> declinedPermissionStrings = new ArrayList<>();

                Log.d("requestpermissions", "here");
                // Determine which permissions were denied based on grantResults.
                for(int i = 0; i < grantResults.length - 1; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        declinedPermissions.add(i);
                        declinedPermissionStrings.add(this.permissions.get(i));
                    }
                }
                // No key permissions were denied, or the request was interrupted (empty result).
                if(declinedPermissions.size() == 0) {
                    // The length check covers an empty result, where there is no last entry to
                    // read.
                    if(grantResults.length > 0 && grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED) {
                        BirddogUtils.putPrefBoolean(false, "showphonebutton", this);
                        logEvent("HomeActivity", "Phone Permission Declined", "Permission");
                    }
                    break;
                }
                // One or more permissions were denied. Prompt for necessary permissions with a dialog.
                String title = "Required Permission";
                String message = "";
                // Always true here, since an empty list broke out above.
                if(declinedPermissions.size() > 0) {
                    int permissionCount = 0;
                    // Indexes 0 and 1 count as one storage line and 3 and 4 as one location line,
                    // so permissionCount is at most 3; declined [0, 1, 3] gives 2, "are required"
                    // and the plural title.
                    if(declinedPermissions.contains(0) || declinedPermissions.contains(1)) {
                        permissionCount++;
                        message = "Read/Write Access Permission" + "\n";
                    }
                    if(declinedPermissions.contains(2)) {
                        permissionCount++;
                        message = message + "Take Photos/Videos Permission" + "\n";
                    }
                    if(declinedPermissions.contains(3) || declinedPermissions.contains(4)) {
                        permissionCount++;
                        message = message + "Access Location Permission" + "\n";
                    }
                    if(permissionCount == 1) {
                        message = message + "is required for BirdDog to function.";
                        title = "Required Permission";
                    } else if(permissionCount > 1) {
                        message = message + "are required for BirdDog to function.";
                        title = "Required Permissions";
                    }
                }
                // Phone permission was denied; hide the phone button.
                if(grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED) {
                    BirddogUtils.putPrefBoolean(false, "showphonebutton", context);
                }
                // Key usage permissions not acquired at run time. Prompt user to grant permissions.
                AlertDialog permissionsDialog = createPermissionDialog(title, message, declinedPermissionStrings.toArray(new String[declinedPermissionStrings.size()]));
                permissionsDialog.show();
                break;
            case 2:
                // Receive result from user on key permissions denied dialog.
                boolean allowed = true;
                // Any entry not granted finishes the activity; an empty result finishes nothing.
                for(int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                    }
                    if(!allowed) {
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Reapplied on each resume because the flags set earlier can be cleared while the activity
        // is away.
        decorView.setSystemUiVisibility(hideUiFlags);
    }
}
