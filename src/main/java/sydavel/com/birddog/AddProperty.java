/*
 * Collects one property listing on a single screen and writes it to BirdDogDatabase. The listing
 * has six labelled text fields edited through dialogs, a one-to-five star rating, and photos or
 * videos taken with the camera or picked from the gallery. On start the screen checks location
 * services and takes the fused provider's last known fix; without a fix, saveProperty geocodes the
 * typed address instead. Each media item sits at the same position in four parallel lists (URI,
 * type code, path, order number), which the thumbnail strip, preview pane, delete and save all
 * index together. Camera, gallery, speech, settings and external player screens are started with
 * request codes, and their answers arrive in onActivityResult. Saving writes one property row plus
 * one image or video row per item under the shared itemId, then closes the screen.
 */
package sydavel.com.birddog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity that keeps all listing state in fields. Nothing reaches the database until the Done
 * button runs saveProperty, and leaving by back or home goes through the exit dialog.
 */
public class AddProperty extends AppCompatActivity {
    /**
     * Set by capturePhoto before the camera starts, because the camera writes to this URI and
     * addPhotoFromCapture reads it back when result 1 arrives. A gallery photo pick also
     * overwrites it.
     */
    private Uri photoUri;
    /**
     * Set by captureVideo before the recorder starts and read back by addVideoFromCapture on
     * result 2. A gallery video pick also overwrites it.
     */
    private Uri videoUri;
    /**
     * Filesystem path of the last camera photo file, stored in mediaPaths beside its URI.
     */
    private String photoPath;
    /**
     * Filesystem path of the last camera video file, stored in mediaPaths beside its URI.
     */
    private String videoPath;
    /**
     * Replaced by the fix time in onLocationResult, or by the save time when there is no fix;
     * saveProperty uses it as the key for the property row and every media row.
     */
    private String itemId = " ";
    private RecyclerView recyclerView;
    /**
     * Replaced with a new MediaAdapter after every add or delete, rather than notified of changes.
     */
    private AddProperty.MediaAdapter adapter;
    /**
     * URI strings of the attached media. MediaAdapter holds this same list object, and position i
     * here matches position i in mediaTypes, mediaPaths and mediaIndexes.
     */
    private ArrayList<String> mediaUris;
    private BirdDogDatabase store;
    private ImageButton captureButton;
    private ImageButton videoButton;
    private ImageButton galleryButton;
    private ImageButton expandButton;
    private ImageButton deleteButton;
    private ImageButton captureButton2;
    private ImageButton videoButton2;
    private ImageButton galleryButton2;
    /**
     * Shown over the preview only when the selected item is a video.
     */
    private ImageButton playCircleButton;
    /**
     * Inline player laid over the preview; the completion listener set in initViews hides it
     * again.
     */
    private VideoView currentVideoView;
    /**
     * Text box of the most recently built edit dialog. The speech result for request 5 is appended
     * here, so dictated text lands in whichever field's dialog opened last.
     */
    private EditText notesEditText;

    private ImageButton ratingStar1;
    private ImageButton ratingStar2;
    private ImageButton ratingStar3;
    private ImageButton ratingStar4;
    private ImageButton ratingStar5;
    private TextView addressView;
    private TextView contactView;
    private TextView phoneView;
    private TextView notesView;
    private TextView priceView;
    private TextView descriptionView;

    private FirebaseAnalytics analytics;

    private View decorView;
    private InputMethodManager inputMethodManager;
    private Context context;
    private ImageView currentPicView;
    private LinearLayout captureVideoLayout;
    // Media type codes: 0 captured photo, 1 captured video, 2 gallery photo, 3 gallery video
    private List<Integer> mediaTypes;
    /**
     * Order number of each item. onActivityResult appends it after the add call, deleteSelected
     * renumbers it, and saveProperty stores it with each media row.
     */
    private List<Integer> mediaIndexes;
    private List<String> mediaPaths;
    private final int mediaTypePhoto = 0;
    private final int mediaTypeVideo = 1;
    private final int mediaTypeGalleryPhoto = 2;
    private final int mediaTypeGalleryVideo = 3;
    /**
     * Count of items added and not deleted; the next item receives this value as its order number.
     */
    private int mediaCount = 0;
    /**
     * 70 dp converted to pixels in initViews. With thumbHeight (50 dp) it sets the Glide target
     * size for strip thumbnails.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    private double longitude = 0;
    private double latitude = 0;
    /**
     * 0 until a star is tapped, then 1 to 5.
     */
    private int rating = 0;
    /**
     * Position of the item shown in the preview. deleteSelected moves it to the last position,
     * which is -1 once the list is empty.
     */
    private int selectedIndex = 0;
    private int pendingCount = 0;
    /**
     * Reapplied after each dialog closes and on resume, so the navigation bar stays hidden in
     * sticky immersive mode.
     */
    private int systemUiFlags =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Indexed like fieldLabels: 0 address, 1 contact, 2 phone, 3 price, 4 notes, 5 description.
     */
    private String[] editTitles = new String[] {
            "EDIT ADDRESS",
            "EDIT CONTACT",
            "EDIT PHONE NUMBER",
            "EDIT PRICE",
            "EDIT NOTES",
            "EDIT DESCRIPTION"};

    /**
     * Prefixes kept in each TextView ahead of its value. saveProperty strips the same literal
     * strings to get the stored values, so a change here must be matched there.
     */
    private String[] fieldLabels = new String[] {
            "Address:",
            "Contact:",
            "Phone:",
            "Price:",
            "Notes:",
            "Description:"
    };

    /**
     * Builds an edit dialog for one labelled field but does not show it; callers call show(). The
     * box starts with the field's current value minus its label, so "Price: 250000" opens as
     * "250000". SAVE writes back the label, a space and the new text.
     */
    private AlertDialog showEditDialog(final TextView field, final int index) {
        logSelectEvent("AddProperty", "Edit" + fieldLabels[index], "");

        AlertDialog.Builder builder = new AlertDialog.Builder(AddProperty.this, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        View notesLayout = inflater.inflate(R.layout.add_call_notes, null);
        builder.setView(notesLayout);
        // Kept in a field rather than a local so onActivityResult can append speech results to it.
        notesEditText = (EditText) notesLayout.findViewById(R.id.notes);
        ImageButton speechToTextButton = (ImageButton) notesLayout.findViewById(R.id.speech_to_text);
        speechToTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logSelectEvent("AddProperty", "Edit" + fieldLabels[index], "Speech input");
                startSpeechInput();
            }
        });

        String currentValue = field.getText().toString();
        // replace removes the label wherever it appears, then trim drops the space that setLabel
        // put after it.
        currentValue =  currentValue.replace(fieldLabels[index], "").trim();
        notesEditText.setText(currentValue);
        // Puts the cursor at the end, so typing or dictation continues the existing text.
        notesEditText.setSelection(notesEditText.getText().length());
        notesEditText.requestFocus();

        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty entry still saves as the label plus a trailing space.
                setLabel(fieldLabels[index]  + " " + notesEditText.getText().toString(), field);
                dialogInterface.dismiss();
                decorView.setSystemUiVisibility(systemUiFlags);
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                decorView.setSystemUiVisibility(systemUiFlags);
            }
        });
        builder.setTitle(editTitles[index]);

        final AlertDialog alertDialog = builder.create();
        decorView.setSystemUiVisibility(systemUiFlags);
        // Asks for the soft keyboard to open together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alertDialog;
    }

    /**
     * Returns the first of up to five geocoder matches for the address, or null. An empty match
     * list throws at get(0); like a geocoder I/O failure, that lands in the catch and yields null.
     * saveProperty then keeps the coordinates it already has.
     */
    private LatLng geocodeAddress(String userAddress) {
        LatLng latLng = null;
        Geocoder geocoder = new Geocoder(context);
        logSelectEvent("AddProperty", "Get lat/lon from address", "location");
        try {
            List<Address> addresses = geocoder.getFromLocationName(userAddress, 5);
            if (addresses != null) {
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            latLng = null;
        }
        return latLng;
    }

    /**
     * True only after a non-null fix. saveProperty reads it to choose between the fix and
     * geocoding.
     */
    private boolean hasLocation = false;
    /**
     * Receives the fused provider's last known location, which is null when none is cached. A null
     * resets the coordinates to 0 and clears hasLocation, which makes saveProperty fall back to
     * the typed address.
     */
    private void onLocationResult(Location location) {
        if (location != null) {
            // The listing id is the fix time in milliseconds; without a fix, saveProperty sets it.
            itemId = Long.toString(System.currentTimeMillis());
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            logSelectEvent("AddProperty", "Lat/Lon returned", "location services");
            hasLocation = true;
        } else {
            Toast.makeText(context, "Unable to acquire latitude and longitude. Will use address instead", Toast.LENGTH_LONG).show();
            longitude = 0;
            latitude = 0;
            logSelectEvent("AddProperty", "Failed to return Lat/Lon", "location services");
            hasLocation = false;
        }
    }

    private void setLabel(String text, TextView view) {
        view.setText(text);
    }

    /**
     * Logs a SELECT_CONTENT analytics event. The parameter itemId shadows the field of the same
     * name and carries the screen name here, so it never changes the listing key.
     */
    private void logSelectEvent(String itemId, String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Shows item index in the preview pane. With an empty list it hides the preview and its
     * buttons and never reads index. Otherwise it hides the first row of add buttons and shows the
     * second row, delete and expand. It shows the play button only for codes 1 and 3 and loads the
     * item's URI into the image view with Glide.
     */
    private void showSelectedMedia(int index) {
        if (mediaUris.size() <= 0) {
            currentPicView.setVisibility(View.GONE);
            currentVideoView.setVisibility(View.GONE);
            playCircleButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
        } else {
            // Any inline video is hidden, so the still preview is what shows.
            currentVideoView.setVisibility(View.GONE);
            currentPicView.setVisibility(View.VISIBLE);
            selectedIndex = index;

            captureButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            galleryButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.VISIBLE);
            captureVideoLayout.setVisibility(View.VISIBLE);
            switch (mediaTypes.get(selectedIndex)) {
                case mediaTypePhoto:
                    playCircleButton.setVisibility(View.GONE);
                    break;
                case mediaTypeVideo:
                    playCircleButton.setVisibility(View.VISIBLE);
                    break;
                case mediaTypeGalleryPhoto:
                    playCircleButton.setVisibility(View.GONE);
                    break;
                case mediaTypeGalleryVideo:
                    playCircleButton.setVisibility(View.VISIBLE);
                    break;
            }
            String uriString = mediaUris.get(selectedIndex);
            Glide.with(AddProperty.this.getApplicationContext()).load(uriString).centerCrop().into(currentPicView);
        }
    }

    /**
     * Appends photoUri, photoPath and the given type code, installs a fresh adapter and layout
     * manager, and selects the new last item. It leaves mediaIndexes alone; onActivityResult
     * appends that entry after this returns.
     */
    private void addPhotoItem(int mediaType) {
        mediaTypes.add(mediaType);
        mediaUris.add(photoUri.toString());
        mediaPaths.add(photoPath);

        adapter = new AddProperty.MediaAdapter(mediaUris);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        selectedIndex = mediaUris.size() - 1;
        showSelectedMedia(selectedIndex);
    }

    /**
     * Video counterpart of addPhotoItem, reading videoUri and videoPath instead.
     */
    private void addVideoItem(int mediaType) {
        mediaTypes.add(mediaType);
        mediaUris.add(videoUri.toString());
        mediaPaths.add(videoPath);

        adapter = new AddProperty.MediaAdapter(mediaUris);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        selectedIndex = mediaUris.size() - 1;
        showSelectedMedia(selectedIndex);
    }

    /**
     * Opens the item in an external viewer with read permission granted on its URI. Photos (codes
     * 0 and 2) use startActivity. Videos first stop inline playback and then use request code 4,
     * which onActivityResult has no branch for.
     */
    private void expandMedia(int index) {
        if (mediaTypes.get(index) == mediaTypePhoto || mediaTypes.get(index) == mediaTypeGalleryPhoto) {
            logSelectEvent("AddProperty", "Expand photo", "image");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse(mediaUris.get(index)), "image/*");
            startActivity(intent);
        } else {
            logSelectEvent("AddProperty", "Expand video", "video");
            currentVideoView.stopPlayback();
            currentVideoView.setVisibility(View.GONE);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse(mediaUris.get(index)), "video/*");
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Looks up the views and wires their listeners. It runs from onCreate after context, analytics
     * and the location client exist, because checkLocationServices at its start uses all three.
     * Both rows of capture, video and gallery buttons call the same methods.
     */
    private void initViews() {
        checkLocationServices();

        captureButton = (ImageButton) findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturePhoto();
            }
        });

        videoButton = (ImageButton) findViewById(R.id.video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureVideo();
            }
        });

        galleryButton = (ImageButton) findViewById(R.id.add_from_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddProperty.this.pickFromGallery();
            }
        });

        Button doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProperty();
            }
        });

        // Strip thumbnail size: 70 x 50 dp converted to pixels.
        this.thumbHeight = (int) BirddogUtils.dipToPixels(50, AddProperty.this);
        this.thumbWidth = (int) BirddogUtils.dipToPixels(70, AddProperty.this);
        // mediaUris and mediaPaths are created here, while mediaTypes and mediaIndexes are created
        // in onCreate. All four must exist before any activity result arrives.
        mediaUris = new ArrayList<String>();
        mediaPaths = new ArrayList<String>();

        // Must run before the star listeners are attached, because it is what assigns ratingStar1
        // to ratingStar5.
        initRatingButtons();
        ratingStar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRating(1);
            }
        });

        ratingStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRating(2);
            }
        });
        ratingStar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRating(3);
            }
        });
        ratingStar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRating(4);
            }
        });
        ratingStar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRating(5);
            }
        });

        // Each field starts as its bare label. The index passed to showEditDialog picks both label
        // and title from the arrays, so notes passes 4 and price passes 3 to match array order.
        addressView = (TextView) findViewById(R.id.address);
        addressView.setText(fieldLabels[0]);
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(addressView, 0).show();
            }
        });

        contactView = (TextView) findViewById(R.id.contact);
        contactView.setText(fieldLabels[1]);
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(contactView,1).show();
            }
        });

        phoneView = (TextView) findViewById(R.id.phone);
        phoneView.setText(fieldLabels[2]);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(phoneView,2).show();
            }
        });

        notesView = (TextView) findViewById(R.id.notes);
        notesView.setText(fieldLabels[4]);
        notesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(notesView,4).show();
            }
        });

        priceView = (TextView) findViewById(R.id.price);
        priceView.setText(fieldLabels[3]);
        priceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(priceView,3).show();
            }
        });

        descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setText(fieldLabels[5]);
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(descriptionView,5).show();
            }
        });

        // Second row of add buttons, made visible by showSelectedMedia once there is at least one
        // item.
        captureVideoLayout = (LinearLayout) findViewById(R.id.capture_video);
        captureButton2 = (ImageButton) findViewById(R.id.capture2);
        captureButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturePhoto();
            }
        });

        videoButton2 = (ImageButton) findViewById(R.id.video2);
        videoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureVideo();
            }
        });

        galleryButton2 = (ImageButton) findViewById(R.id.add_from_gallery2);
        galleryButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddProperty.this.pickFromGallery();
            }
        });

        expandButton = (ImageButton) findViewById(R.id.expand);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandMedia(selectedIndex);
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });

        currentPicView = (ImageView) findViewById(R.id.current_pic);
        currentVideoView = (VideoView) findViewById(R.id.current_video);
        playCircleButton = (ImageButton) findViewById(R.id.play_circle);
        playCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddProperty.this.playVideoInline();
            }
        });

        // When inline playback ends, the still preview and play button come back.
        this.currentVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                currentVideoView.setVisibility(View.GONE);
                playCircleButton.setVisibility(View.VISIBLE);
                currentPicView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Starts free-form speech recognition in the device locale with request code 5;
     * onActivityResult appends the result to notesEditText. Devices without a recognizer get a
     * toast instead.
     */
    private void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            startActivityForResult(intent, 5);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(context, "Speech to Text not supported.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the selected item inside currentVideoView with standard media controls. The still and
     * the play button stay hidden until the completion listener set in initViews restores them.
     */
    private void playVideoInline() {
        logSelectEvent("AddProperty", "Play Video in window", "video");
        currentVideoView.setVisibility(View.VISIBLE);
        currentPicView.setVisibility(View.GONE);
        playCircleButton.setVisibility(View.GONE);
        MediaController mediaController = new MediaController(AddProperty.this);
        mediaController.setAnchorView(currentVideoView);
        currentVideoView.setMediaController(mediaController);
        currentVideoView.setVideoPath(mediaUris.get(selectedIndex));
        currentVideoView.requestFocus();
        currentVideoView.start();
    }

    /**
     * Deletes the selected item's file, if the camera made it (codes 0 and 1), and removes it from
     * all four parallel lists at the same position.
     */
    private void deleteSelected() {
        // Codes 0 and 1 are below 2, so only camera-made files are deleted; gallery originals stay
        // on the device.
        if (mediaTypes.get(selectedIndex) < mediaTypeGalleryPhoto) {
            BirddogUtils.deleteFile(mediaUris.get(selectedIndex), context, this);
        }
        mediaUris.remove(selectedIndex);
        mediaTypes.remove(selectedIndex);
        mediaIndexes.remove(selectedIndex);
        mediaPaths.remove(selectedIndex);
        // The loop lowers later items' order numbers by one to close the gap. Example: indexes [0,
        // 1, 2] with position 1 deleted become [0, 2], then [0, 1]. mediaCount drops from 3 to 2,
        // so the next item gets 2.
        mediaCount = mediaCount - 1;
        for (int i = selectedIndex; i < mediaIndexes.size(); i++) {
            mediaIndexes.set(i, mediaIndexes.get(i) - 1);
        }
        adapter = new AddProperty.MediaAdapter(mediaUris);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        // Selection moves to the last item. With nothing left this is -1, which showSelectedMedia
        // does not read on its empty branch.
        selectedIndex = mediaUris.size() - 1;
        showSelectedMedia(selectedIndex);
    }



    /**
     * With location services off, the dialog either opens system settings (request 6, which
     * retries the location request whatever the settings screen answers) or closes the screen.
     */
    private void checkLocationServices() {
        if (!BirddogUtils.isLocationEnabled(context)) {
            logSelectEvent("AddProperty", "Location Services disabled", "location services");
            buildLocationDialog().show();
        } else {
            requestLocationUpdate();
        }
    }

    private FusedLocationProviderClient locationClient;
    /**
     * On Android M and later it closes the screen when neither fine nor coarse location permission
     * is granted; either one is enough to go on. It asks for the last known location, not a fresh
     * one. The listener is tied to this activity, so the Task API drops it when the activity
     * stops.
     */
    private void requestLocationUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, " BirdDog requires Access Location permission to function.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                onLocationResult(location);
            }
        });
    }


    /**
     * Same as addPhotoItem with code 0. photoUri and photoPath were set by capturePhoto before the
     * camera started.
     */
    private void addPhotoFromCapture() {
        mediaTypes.add(mediaTypePhoto);
        mediaUris.add(photoUri.toString());
        mediaPaths.add(photoPath);

        adapter = new AddProperty.MediaAdapter(mediaUris);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        selectedIndex = mediaUris.size() - 1;
        showSelectedMedia(selectedIndex);
    }

    /**
     * Same as addVideoItem with code 1. videoUri and videoPath were set by captureVideo before
     * recording started.
     */
    private void addVideoFromCapture() {
        mediaTypes.add(mediaTypeVideo);
        mediaUris.add(videoUri.toString());
        mediaPaths.add(videoPath);

        adapter = new AddProperty.MediaAdapter(mediaUris);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        selectedIndex = mediaUris.size() - 1;
        showSelectedMedia(selectedIndex);
    }

    /**
     * Reads the six fields by stripping their labels, stamps the save time, settles the
     * coordinates and writes the listing, then one media row per item, then closes. Stripping
     * keeps the space that setLabel added, so "Price: 250000" is stored as " 250000", and an
     * untouched field is stored as an empty string.
     */
    private void saveProperty() {
        logSelectEvent("AddProperty", "Property Data Saved", "property");
        String address = addressView.getText().toString().replace("Address:", "");
        String contact = contactView.getText().toString().replace("Contact:", "");
        String phone = phoneView.getText().toString().replace("Phone:", "");
        String notes = notesView.getText().toString().replace("Notes:", "");
        String price = priceView.getText().toString().replace("Price:", "");
        String description = descriptionView.getText().toString().replace("Description:", "");

        // Gives weekday, month name, two-digit day and year, then 12-hour time with AM/PM, always
        // in US English.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm a", Locale.US);
        String date = format.format(Calendar.getInstance().getTime());

        // Without a fix, the key becomes the save time and the coordinates come from the typed
        // address. If geocoding returns null they stay at 0, 0.
        if (!hasLocation) {
            itemId = Long.toString(System.currentTimeMillis());
            LatLng geoCoded = geocodeAddress(address);
            if (geoCoded != null) {
                latitude  = geoCoded.latitude;
                longitude = geoCoded.longitude;
            }
        }

        // Property row first, then media rows that point back to it through the same itemId.
        BirdDogDatabase.Property listing = new BirdDogDatabase.Property(
                itemId, latitude, longitude, date, rating, address, contact, phone, price, notes, description);
        store.addProperty(listing);
        for(int i = 0; i < mediaUris.size(); i++) {
            // Codes 0 and 2 go to the image table and codes 1 and 3 to the video table, each row
            // carrying its URI, path and order number.
            if (mediaTypes.get(i) == mediaTypePhoto || mediaTypes.get(i) == mediaTypeGalleryPhoto) {
                BirdDogDatabase.MediaUrl imageUrl = new BirdDogDatabase.MediaUrl(itemId, mediaUris.get(i), mediaPaths.get(i), mediaIndexes.get(i));
                store.addImageUrl(imageUrl);
            } else {
                BirdDogDatabase.MediaUrl videoUrl = new BirdDogDatabase.MediaUrl(itemId, mediaUris.get(i), mediaPaths.get(i), mediaIndexes.get(i));
                store.addVideoUrl(videoUrl);
            }
        }
        finish();
    }

    /**
     * Confirms leaving without saving. The leave button deletes the camera-made files and
     * finishes; the return button only re-hides the navigation bar.
     */
    private AlertDialog buildExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Add the buttons
        builder.setPositiveButton("Exit without saving", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logSelectEvent("AddProperty", "Exit without saving", "");
                dialog.dismiss();
                deleteUnsavedFiles();
                finish();
            }
        });
        builder.setNegativeButton("Return to page", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
                decorView.setSystemUiVisibility(systemUiFlags);

            }
        });

        // Set other dialog properties
        builder.setTitle("Property Not Saved");
        builder.setMessage("Are you sure you want to exit without saving this property?");

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * The enable button opens the system location settings with request code 6. The exit button
     * finishes the activity.
     */
    private AlertDialog buildLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Add the buttons
        builder.setPositiveButton("Enable Location Services", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(settingsIntent, 6);
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
                finish();
            }
        });

        // Set other dialog properties
        builder.setTitle("Enable Location Services?");
        builder.setMessage("Location Services are not enabled. To Map Listings the app requires Location Services to be turned on.");

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Called only from the exit dialog's leave button.
     */
    private void deleteUnsavedFiles() {
        for(int i = 0; i < mediaUris.size(); i++) {
            // Only codes 0 and 1 (camera photo and video) are deleted; gallery picks are left in
            // place.
            if (mediaTypes.get(i) < mediaTypeGalleryPhoto) {
                BirddogUtils.deleteFile(mediaUris.get(i), context, AddProperty.this);
            }
        }
    }

    /**
     * Opens a picker with request code 8; onActivityResult sorts the pick into photo or video by
     * its content-resolver MIME type.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/* video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 8);
    }

    /**
     * Stores the rating and redraws all five stars at 20 dp: stars 1 through rating are filled and
     * the rest hollow. Example: setRating(3) fills stars 1 to 3 and leaves 4 and 5 hollow. Star 1
     * is always loaded hollow first, then filled when rating is above 0.
     */
    public void setRating(int rating) {
        int widthPx =  (int) BirddogUtils.dipToPixels(20, AddProperty.this);
        this.rating = rating;
        logSelectEvent("AddProperty", "Rating set", Integer.toString(rating));
        Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar1);
        if (rating > 0) {
            Glide.with(this).load(R.mipmap.multirating_filled).override(widthPx, widthPx).into(ratingStar1);
        }
        if (rating > 1) {
            Glide.with(this).load(R.mipmap.multirating_filled).override(widthPx, widthPx).into(ratingStar2);
        } else {
            Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar2);
        }
        if (rating > 2) {
            Glide.with(this).load(R.mipmap.multirating_filled).override(widthPx, widthPx).into(ratingStar3);
        } else {
            Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar3);
        }
        if (rating > 3) {
            Glide.with(this).load(R.mipmap.multirating_filled).override(widthPx, widthPx).into(ratingStar4);
        } else {
            Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar4);
        }
        if (rating > 4) {
            Glide.with(this).load(R.mipmap.multirating_filled).override(widthPx, widthPx).into(ratingStar5);
        } else {
            Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar5);
        }
    }

    /**
     * Finds the five star buttons and draws them hollow at 20 dp, matching a rating of 0.
     */
    public void initRatingButtons() {
        int widthPx =  (int) BirddogUtils.dipToPixels(20, AddProperty.this);
        ratingStar1 = (ImageButton) findViewById(R.id.rate1);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar1);
        ratingStar2 = (ImageButton) findViewById(R.id.rate2);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar2);
        ratingStar3 = (ImageButton) findViewById(R.id.rate3);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar3);
        ratingStar4 = (ImageButton) findViewById(R.id.rate4);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar4);
        ratingStar5 = (ImageButton) findViewById(R.id.rate5);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(widthPx, widthPx).into(ratingStar5);
    }

    /**
     * Creates the target file and its FileProvider URI, then launches the camera with request code
     * 1 so the full-size picture is written there. The authority string must match the provider
     * declared in the manifest. If no camera app resolves, nothing starts, but photoPath and
     * photoUri have already been replaced.
     */
    public void capturePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = BirddogUtils.getImageFile();
        photoPath = imageFile.toString();
        photoUri = FileProvider.getUriForFile(this, "sydavel.com.birddog.provider", imageFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        logSelectEvent("AddProperty", "Take Photo", "image");
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 1);
        }
    }

    /**
     * Creates the target file and its FileProvider URI, then launches the recorder with request
     * code 2 writing to it. If no recorder resolves, nothing starts, but videoPath and videoUri
     * have already been replaced.
     */
    public void captureVideo() {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = BirddogUtils.getVideoFile();
        videoPath = videoFile.toString();
        videoUri = FileProvider.getUriForFile(this, "sydavel.com.birddog.provider", videoFile);
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        logSelectEvent("AddProperty", "Take Video", "video");
        if (videoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(videoIntent, 2);
        }
    }

    /**
     * Request codes: 1 camera photo, 2 camera video, 5 speech, 6 location settings, 8 gallery
     * pick. Code 4 (external video player) has no handling, and only RESULT_OK results are acted
     * on, except request 6: the settings screen sets no result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK || requestCode == 6) {
            // Each accepted camera or gallery result appends mediaCount to mediaIndexes after the
            // add call and then increments it, so three additions in a row get 0, 1 and 2.
            if (requestCode == 1) {
                addPhotoFromCapture();
                mediaIndexes.add(mediaCount);
                mediaCount = mediaCount + 1;
            } else if (requestCode == 2) {
                addVideoFromCapture();
                mediaIndexes.add(mediaCount);
                mediaCount = mediaCount + 1;
            } else if (requestCode == 5) {
                if (null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    // Only the top recognition candidate is appended, after a space.
                    notesEditText.append(" " + result.get(0));
                }
            } else if (requestCode == 6) {
                requestLocationUpdate();
            } else if (requestCode == 8 && data != null) {
                Uri mediaUri = data.getData();
                // The content resolver's MIME type picks the bucket: a type containing "image"
                // becomes a gallery photo (code 2), and one containing "video" a gallery video
                // (code 3).
                String mediaType = context.getContentResolver().getType(mediaUri);
                if(mediaType.contains("image")) {
                    photoUri = mediaUri;
                    addPhotoItem(mediaTypeGalleryPhoto);
                } else if (mediaType.contains("video")){
                    videoUri = mediaUri;
                    addVideoItem(mediaTypeGalleryVideo);
                }
                mediaIndexes.add(mediaCount);
                mediaCount = mediaCount + 1;
            }
        }
    }



    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it goes through the exit dialog.
        buildExitDialog().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_property);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setTitle("Add Property");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_gray)));
        getWindow().setStatusBarColor(Color.LTGRAY);

        // analytics must be set before the first logSelectEvent, and context before the database,
        // the dialogs and initViews use it.
        analytics = FirebaseAnalytics.getInstance(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        context = this;
        store = new BirdDogDatabase(context);
        recyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        mediaTypes = new ArrayList<Integer>();
        mediaIndexes = new ArrayList<Integer>();
        decorView = getWindow().getDecorView();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        logSelectEvent("AddProperty", "Page View", "");
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                buildExitDialog().show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After returning from the camera, the gallery or a player, the selected item is shown
        // again. An empty list leaves the preview as it is.
        if (mediaTypes.size() > 0) {
            if (mediaTypes.get(selectedIndex) == mediaTypeVideo) {
                playCircleButton.setVisibility(View.VISIBLE);
            }
            showSelectedMedia(selectedIndex);
        }
        // Returning screens and dialogs can bring the navigation bar back, so it is hidden again
        // here.
        decorView.setSystemUiVisibility(systemUiFlags);
    }




    /**
     * Adapter for the horizontal thumbnail strip. It holds the activity's own mediaUris list, and
     * it reads the outer mediaTypes by position to decide on the play overlay.
     */
    public class MediaAdapter extends RecyclerView.Adapter<AddProperty.MediaViewHolder> {
        private ArrayList<String> items;

        public MediaAdapter(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public AddProperty.MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AddProperty.MediaViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Loads the item at position as a bitmap sized thumbWidth by thumbHeight into the holder's
         * image, and shows the play overlay for codes 1 and 3.
         */
        public void bindItem(AddProperty.MediaViewHolder holder, int position) {
            final ImageView imageView = holder.imageView;
            final ImageView playIcon = holder.playIcon;
            Glide.with(AddProperty.this.getApplicationContext())
                    .load(items.get(position))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(thumbWidth, thumbHeight) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation animation) {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
            if (mediaTypes.get(position) == mediaTypeVideo || mediaTypes.get(position) == mediaTypeGalleryVideo) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Inflates one horizontal_column cell per holder without attaching it; the RecyclerView
         * attaches it.
         */
        public AddProperty.MediaViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_column, parent, false);
            AddProperty.MediaViewHolder viewHolder = new AddProperty.MediaViewHolder(layoutView);
            return viewHolder;
        }
    }

    /**
     * One thumbnail cell; tapping it shows that item in the preview pane.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView playIcon;

        public MediaViewHolder(View itemView) {
            super(itemView);
            // count is the list size when this holder was built; taps on positions at or past it
            // are ignored.
            final int count = AddProperty.this.mediaUris.size();
            imageView = (ImageView) itemView.findViewById(R.id.image);
            playIcon = (ImageView) itemView.findViewById(R.id.play);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = MediaViewHolder.this.getAdapterPosition();
                    if (i < count) {
                        AddProperty.this.showSelectedMedia(i);
                    }
                }
            });
        }
    }
}
