/*
 * Shows one saved property: it loads the record and its media by tag on every resume, shows the
 * selected photo or video above a horizontal thumbnail strip, and can swap that area for a map
 * fragment. The property's tag comes from the launching intent or from SessionStore, and it is the
 * key for every database call and for the tag passed to other screens. Media URLs and kinds sit in
 * two maps that showPhoto, openPhoto, playVideo and the adapter read, with currentIndex naming the
 * item on show. onResume must run loadProperty, initViews, setupPhotoList and showPhoto in that
 * order, because each step reads what the one before it set. Menu actions, the call button with
 * its delayed call notes dialog, speech input and Firebase Analytics events sit on top of this,
 * and Remote Config decides whether the documents entry is offered.
 */
package sydavel.com.birddog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This is the View Property activity. It contains all the logic to show a HorizontalListView of
 * photos, full screen pictures, and videos view, map views, and action logic.,
 */
public class PropertyActivity extends AppCompatActivity implements OnMapReadyCallback {

    // Views
    private ImageView currentPic;
    /**
     * Plays a video in the place of currentPic; playVideo shows it, and the completion listener in
     * initViews hides it again.
     */
    private VideoView currentVideo;
    private ImageButton expandButton;
    private ImageButton playButton;
    private EditText callNotesEdit;
    private TextView notesView;
    private RecyclerView photoRecycler;
    private PhotoAdapter photoAdapter;
    private SupportMapFragment mapFragment;
    private LinearLayout mapButtons;
    private ImageButton mapToggleButton;
    private TextView mapToggleText;

    // App and UI
    private Context context;
    private BirdDogDatabase database;
    private BirdDogDatabase.Property property;
    /**
     * Image records followed by video records; its size sets the thumbnail count and the bound for
     * currentIndex.
     */
    private List<BirdDogDatabase.MediaUrl> photos = new ArrayList<>();
    /**
     * URL for each media entry, keyed by acqOrder; readers look entries up by list position, so an
     * entry is found only when its acqOrder equals that position.
     */
    private HashMap<Integer, String> photoUrls = new HashMap<>();
    /**
     * Kind for each entry, also keyed by acqOrder; loadProperty writes 0 for images and 1 for
     * videos.
     */
    private HashMap<Integer, Integer> photoKinds = new HashMap<>();
    private List<String> photoNames = new ArrayList<>();
    /**
     * Thumbnail target size in pixels, set in initViews from 70 by 50 dp and handed to Glide in
     * bindPhoto.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Position of the item in the large view; kept across resumes and reset to 0 by loadProperty
     * when it falls out of range.
     */
    private int currentIndex = 0;
    private FirebaseAnalytics analytics;
    private MenuItem documentsItem;
    private FirebaseRemoteConfig remoteConfig;
    private View decorView;
    /**
     * Key of the record on show; replaced in onCreate by the intent extra or the session value.
     */
    private String propertyTag = " ";


    // Constants and Variables
    private final int mapType = GoogleMap.MAP_TYPE_SATELLITE;
    /**
     * False at start, which means road mode; toggleMapType flips it after each switch.
     */
    private boolean satelliteMode = false;
    /**
     * Set only in onMapReady, and used afterwards by toggleMapType and centerOnMyLocation.
     */
    private GoogleMap googleMap;
    private FusedLocationProviderClient locationClient;
    private ImageButton centerButton;
    /**
     * Immersive sticky with a hidden navigation bar; reapplied on resume, after each menu action
     * and around dialogs.
     */
    private int uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property);
        // The action bar is given the blue_gray colour from resources.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_gray)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Window window = this.getWindow();
        window.setStatusBarColor(Color.LTGRAY);

        this.context = this;
        database = new BirdDogDatabase(context);

        // The intent extra wins; when it is absent, the tag held in SessionStore is used, which is
        // the value this activity stores before it opens the loan calculator.
        propertyTag = getIntent().getStringExtra("tag");
        if (propertyTag == null) propertyTag = SessionStore.getInstance().getValue();
        decorView = getWindow().getDecorView();

        analytics = FirebaseAnalytics.getInstance(this);
        // Records a page view, with an empty content type.
        logSelectEvent("Property", "Page View", "");

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote Config settings with developer mode disabled.
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build();
        // Developer mode stays off in these settings.
        remoteConfig.setConfigSettings(configSettings);

        // The bundled defaults answer every Remote Config read until a fetch is activated, so the
        // menu code can read flags before any network reply.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // Starts the fetch without waiting; values reach the menu only after activation in the
        // completion listener.
        fetchRemoteConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("onresumex", "oncreateoptionsmenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.property_overflow_menu, menu);
        // The item at position 6 of the inflated menu is treated as the documents entry; its title
        // is replaced by the remote menu_entry string only when documents_available is true.
        documentsItem = menu.getItem(6);
        if (remoteConfig.getBoolean("documents_available"))
            documentsItem.setTitle(remoteConfig.getString("menu_entry"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                logSelectEvent("Property", "Feedback email selected", "menu");
                Intent intent = new Intent(context, SharePropertyActivity.class);
                // The share screen gets the same tag this activity was opened with.
                intent.putExtra("tag", propertyTag);
                startActivity(intent);
                break;
            case R.id.action_zillow:
                logSelectEvent("Property", "Zillow selected", "menu");
                openZillow();
                break;
            case R.id.action_zoopla:
                logSelectEvent("Property", "Zoopla selected", "menu");
                openZoopla();
                break;
            case R.id.action_feedback:
                logSelectEvent("Property", "Feedback email selected", "menu");
                sendFeedbackEmail();
                break;
            case R.id.action_edit:
                logSelectEvent("Property", "Edit Property Selected", "menu");
                Intent editIntent = new Intent(context, EditPropertyActivity.class);
                // The edit screen gets the tag of the loaded record.
                editIntent.putExtra("tag", property.tag);
                startActivity(editIntent);
                break;
            case R.id.action_delete:
                logSelectEvent("Property", "Property deleted", "menu");
                // Deletion happens only when the dialog's Yes button is pressed.
                AlertDialog alertDialog = buildDeleteDialog();
                alertDialog.show();
                break;
            case R.id.action_loan_calculator:
                logSelectEvent("Property", "Loan calculator", "menu");
                // The loan calculator gets the tag through SessionStore rather than an extra, and
                // onCreate reads the same store when a tag extra is missing.
                SessionStore.getInstance().setValue(propertyTag);
                startActivity(new Intent(context, LoanCalculatorActivity.class));
                break;
            case R.id.action_documents:
                logSelectEvent("Property", "Document Loader", "menu");
                // The external link opens only while the documents flag is true; otherwise the
                // press logs the event and does nothing more.
                if (remoteConfig.getBoolean("documents_available")) {
                String pricingPickerUrl = remoteConfig.getString("flipanythingpro_link");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pricingPickerUrl)));
                }
                break;


            case android.R.id.home:
                // Up navigation closes this screen and returns to whatever started it.
                PropertyActivity.this.finish();
                break;

            default:
        }
        // The flags are reapplied after every item, and returning true marks every item as
        // handled, unknown ids included.
        decorView.setSystemUiVisibility(uiVisibilityFlags);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("onresumex", "onresumecalled");
        // Reloading on each resume makes changes from the edit screen show; it must come first
        // because the title and initViews read the property.
        loadProperty(propertyTag);
        getSupportActionBar().setTitle(property.address);

        // Finds the views again and sets their listeners and the record's values on them.
        initViews();
        // A new adapter is built on each resume over the lists loadProperty has just filled, so no
        // change notification is needed.
        setupPhotoList();
        if (photos.size() > 0) {
            showPhoto(currentIndex);
        }

        // The flags are applied again on return, for instance after the dialer or a viewer app
        // closes.
        decorView.setSystemUiVisibility(uiVisibilityFlags);
    }


    /**
     * Loads the Property database records from the DB.
     *
     * @param propertyTag the tag of the Property record to load
     */
    private void loadProperty(String propertyTag) {

        property = database.getProperty(propertyTag);
        // This list is extended with the videos below, so images always come before videos.
        photos = database.getImageUrls(propertyTag);

        List<BirdDogDatabase.MediaUrl> videoUrls = database.getVideoUrls(propertyTag);
        // Entries from an earlier resume go, so media removed in the edit screen is not shown.
        photoUrls.clear();
        photoKinds.clear();
        // Example: three images with acqOrder 0 to 2 and two videos with 3 and 4 give photos of
        // size 5, keys 0 to 4, and kinds 0, 0, 0, 1, 1.
        for (BirdDogDatabase.MediaUrl mediaUrl : photos) {
            photoUrls.put(mediaUrl.acqOrder, mediaUrl.url);
            photoKinds.put(mediaUrl.acqOrder, 0);
        }
        for (BirdDogDatabase.MediaUrl mediaUrl : videoUrls) {
            photoUrls.put(mediaUrl.acqOrder, mediaUrl.url);
            photoKinds.put(mediaUrl.acqOrder, 1);
        }

        // Done after both loops, so photos holds every entry that the maps describe.
        photos.addAll(videoUrls);
        // The item shown before may have been removed in the edit screen; the first shows then.
        if (currentIndex >= photos.size()) currentIndex = 0;
    }

    /**
     * Shows the photo selected by the index
     *
     * @param index the index to show
     */
    private void showPhoto(int index) {

        // With nothing loaded there is no kind to read, so the large view is left as it is.
        if (photoKinds.size() == 0 || photoUrls.size() == 0) return;

        // Returns the large area to picture mode, in case a video was playing in place.
        currentVideo.setVisibility(View.GONE);
        currentPic.setVisibility(View.VISIBLE);

        currentIndex = index;
        // showPhotos hides the map fragment, so picking a thumbnail while the map is open switches
        // back to media.
        showPhotos();
        expandButton.setVisibility(View.VISIBLE);
        // Kinds 1 and 3 are playable videos.
        if (photoKinds.get(currentIndex) == 1 ||
                photoKinds.get(currentIndex) == 3) {
            playButton.setVisibility(View.VISIBLE);
        } else playButton.setVisibility(View.GONE);

        // The same URL is loaded into the picture view for both kinds.
        String imageFileName = photoUrls.get(currentIndex);

        Glide.with(getApplicationContext())
                .load(imageFileName).centerCrop()
                .into(currentPic);
    }

    /**
     * Saves Property notes to the database record for the Property being viewed
     *
     * @param notes the notes string.
     */
    private void saveNotes(String notes) {
        // The visible notes change first, then the record keyed by property.tag, so the screen
        // matches without a reload.
        notesView.setText(notes);
        database.updateNote(property.tag, notes);
    }

    /**
     * Opens the Photo or video at MediaUrl list index in the "View" Intent
     *
     * @param index the list index to open
     */
    private void openPhoto(int index) {
        // Kind 0 opens as an image. Every other kind, including 3, opens as a video.
        // A property without media has nothing to open.
        if (photoKinds.get(index) == null) return;
        if (photoKinds.get(index) == 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse(photoUrls.get(index)), "image/*");
            startActivity(intent);
        } else {
            // Stops in-place playback before the external player takes over.
            currentVideo.stopPlayback();
            currentVideo.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse(photoUrls.get(index)), "video/*");
            // Request code 2 has no case in onActivityResult, so nothing is done when the player
            // returns.
            startActivityForResult(intent, 2);
        }
    }

    private void initViews() {
        // expandButton, mapButtons and mapFragment must be set before showPhotos runs, because it
        // uses all three.
        expandButton = (ImageButton) findViewById(R.id.expand);
        mapButtons = (LinearLayout) findViewById(R.id.map_buttons);

        // Also registers this activity for onMapReady on each resume.
        mapFragment = findMapFragment();
        showPhotos();

        // Thumbnails are 70 by 50 dp, converted to pixels for this screen's density.
        this.thumbHeight = (int) BirddogUtils.dipToPixels(50, this);
        this.thumbWidth = (int) BirddogUtils.dipToPixels(70, this);

        photoRecycler = (RecyclerView) findViewById(R.id.horizontal_recycler_view);

        currentPic = (ImageView) findViewById(R.id.current_pic);
        currentVideo = (VideoView) findViewById(R.id.current_video);
        // The same view as above is found again; the listener is set on it next.
        expandButton = (ImageButton) findViewById(R.id.expand);

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhoto(currentIndex);
            }
        });

        playButton = (ImageButton) findViewById(R.id.play_circle);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });

        // When a video ends, the picture and play button come back so it can be started again.
        currentVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                currentVideo.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                currentPic.setVisibility(View.VISIBLE);
            }
        });


        // Show the data from the database Property record.
        setRatingStars(property.rating);
        TextView addressView = (TextView) findViewById(R.id.address);
        addressView.setText(property.address);

        TextView coordinatesView = (TextView) findViewById(R.id.lat_lon);
        // Coordinates, phone and price are shown through BirddogUtils formatters, not as raw
        // values.
        coordinatesView.setText(BirddogUtils.formatCoordinates(property.latitude, property.longitude));

        TextView contactView = (TextView) findViewById(R.id.contact);
        contactView.setText(property.contact);

        TextView phoneView = (TextView) findViewById(R.id.phone);
        phoneView.setText(BirddogUtils.formatPhoneNumber(property.phone));

        TextView priceView = (TextView) findViewById(R.id.price);
        priceView.setText(BirddogUtils.formatCurrency(property.price));

        notesView = (TextView) findViewById(R.id.notes);
        notesView.setText(property.note);

        TextView descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setText(property.descriptionKey);

        ImageButton mapButton = (ImageButton) findViewById(R.id.map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
            }
        });

        ImageButton callButton = (ImageButton) findViewById(R.id.call);
        // The showphonebutton preference, true by default, picks between a working call button and
        // the no_phone placeholder.
        boolean showCallSettings = BirddogUtils.getPrefBoolean("showphonebutton", true, context);
        if (showCallSettings) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is dialled in the same formatted form that is shown on screen.
                    String contactPhone = BirddogUtils.formatPhoneNumber(property.phone);
                    dialPhone(contactPhone);
                }
            });
        } else {
            callButton.setVisibility(View.GONE);
            ImageButton noCallButton = (ImageButton) findViewById(R.id.no_phone);
            noCallButton.setVisibility(View.VISIBLE);
        }

        mapButtons = (LinearLayout) findViewById(R.id.map_buttons);
        mapToggleButton = (ImageButton) findViewById(R.id.map_toggle);
        mapToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapType();
            }
        });
        mapToggleText = (TextView) findViewById(R.id.map_toggle_text);

        // Used only by centerOnMyLocation to read the last known position.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        centerButton = (ImageButton) findViewById(R.id.center_on_my_location);
        centerButton.setVisibility(View.GONE);
        // Moves the map camera to the device's last known position.
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerOnMyLocation();
            }
        });
    }

    /**
     * Switches between satellite and road; the label always names the mode the next press will
     * pick.
     */
    private void toggleMapType() {
        if (!satelliteMode) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            mapToggleText.setText("Road");
            logSelectEvent("Property", "Toggle Map to satellite", "map");
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapToggleText.setText("Satellite");
            logSelectEvent("Property", "Toggle Map to road", "map");
        }
        // Flipped after the switch, so the first press goes to satellite.
        satelliteMode = !satelliteMode;
    }

    private void centerOnMyLocation() {
        // On API 23 and above it needs fine or coarse location; with neither granted it shows a
        // toast and stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "This Application requires Location permission. ", Toast.LENGTH_LONG).show();
            return;
        }

        // Any batched location updates are flushed before the last known location is read.
        locationClient.flushLocations();
        // Tying the listener to this activity stops callbacks once the activity is stopped.
        locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // With no last known location there is nowhere to centre on.
                if (location == null) return;
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                logSelectEvent("Property", "Center on my location", "map");
            }
        });
    }

    /**
     * Shows the property note dialogue two seconds after the call.
     */
    private void showNotesDialogDelayed() {

        // A 2000 ms timer ticking each 1000 ms; only onFinish acts, so the notes dialog opens
        // about two seconds after the call starts.
        CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                buildCallNotesDialog().show();
            }
        };
        countDownTimer.start();
    }

    /**
     * Shows the photo view
     */
    private void showPhotos() {
        // Hides only the map fragment; callers decide whether the picture or the video is visible.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(mapFragment);
        transaction.commit();
        expandButton.setVisibility(View.VISIBLE);
        mapButtons.setVisibility(View.GONE);
    }

    /**
     * Shows the map fragment
     */
    private void showMap() {
        logSelectEvent("Property", "Viewed Map", "map");

        // Clears the picture and video so the map fragment is seen alone in that area.
        currentPic.setVisibility(View.GONE);
        currentVideo.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.show(mapFragment);
        transaction.commit();

        expandButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        // Shows the map's toggle and centre controls and hides the media buttons.
        mapButtons.setVisibility(View.VISIBLE);
    }

    private void setupPhotoList() {
        this.photoAdapter = new PhotoAdapter();
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        this.photoRecycler.setAdapter(photoAdapter);
        this.photoRecycler.setLayoutManager(horizontalLayoutManager);
    }

    private void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@acme.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Acme App for Android");

        // Nothing starts when no email app can take the intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void openZillow() {
        Intent intent = new Intent(context, ZillowActivity.class);
        intent.putExtra("address", property.address);
        // Selector 0 picks one kind of lookup for the address; openZoopla opens the same activity
        // with selector 1.
        intent.putExtra("selector", 0);
        startActivity(intent);
    }

    private void openZoopla() {
        Intent intent = new Intent(context, ZillowActivity.class);
        intent.putExtra("address", property.address);
        intent.putExtra("selector", 1);
        startActivity(intent);
    }

    /**
     * Phone actions
     */
    private void dialPhone(String phone) {

        // ACTION_CALL needs CALL_PHONE on API 23 and above; without it a toast shows and no call
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "This Application requires Call permission. ", Toast.LENGTH_LONG).show();
            return;
        }

        logSelectEvent("Property", "Called contact", "phone");

        // ACTION_CALL starts the call directly instead of opening the dialer.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));

        // The notes dialog is scheduled only when some app handles the call.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            showNotesDialogDelayed();
        }
    }

    private void playVideo() {
        // Swaps the picture for the VideoView in place, and showPhotos hides the map if it is
        // open.
        currentPic.setVisibility(View.GONE);
        currentVideo.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        showPhotos();
        // The playback controls are anchored to the video view.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(currentVideo);
        currentVideo.setMediaController(mediaController);
        // The path comes from the entry at currentIndex, which showPhoto set when the item was
        // picked.
        currentVideo.setVideoPath(photoUrls.get(currentIndex));
        currentVideo.requestFocus();
        currentVideo.start();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 103 is the speech request from startSpeechToText; the first transcription is
            // added on a new line to the open call notes editor.
            case 103: {
                if (resultCode == RESULT_OK && data != null) {

                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    callNotesEdit.append("\n" + result.get(0));
                }
                break;
            }
        }
    }


    /**
     * Builds the RecyclerView adapter for the photo horizontal list view
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup viewGroup, int viewKind) {
            return createPhotoHolder(viewGroup, viewKind);
        }

        @Override
        public void onBindViewHolder(PhotoHolder photoHolder, int position) {
            bindPhoto(photoHolder, position);
        }

        @Override
        public int getItemCount() {
            // One row per entry in photos, images and videos alike.
            return photos.size();
        }

        /**
         * Inflates a photo holder for the horizontal list.
         */
        public PhotoHolder createPhotoHolder(ViewGroup viewGroup, int viewKind) {
            // Inflated without attaching to the parent, because RecyclerView attaches rows itself.
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.horizontal_column, viewGroup, false);
            return new PhotoHolder(view);
        }

        public void bindPhoto(final PhotoHolder photoHolder, int position) {

            final ImageView thumbnail = photoHolder.thumbnail;
            final ImageView playIcon = photoHolder.playIcon;
            // Glide decodes a bitmap at the thumbnail size and sets it on the row's image view
            // when it is ready.
            Glide.with(getApplicationContext())
                    .load(photoUrls.get(position))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(thumbWidth, thumbHeight) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            thumbnail.setImageBitmap(bitmap);
                        }
                    });
            // Only kind 1 rows get the small play icon; the size check skips the lookup when no
            // kinds are loaded.
            if (photoKinds.size() > 0 && photoKinds.get(position) == 1) {
                playIcon.setVisibility(View.VISIBLE);
            } else playIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Class defining the photo horizontal list view row
     */
    public class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView playIcon;

        public PhotoHolder(View itemView) {
            super(itemView);
            // photoCount is taken when the holder is built, and clicks at positions at or past it
            // are ignored.
            final int photoCount = photos.size();

            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            playIcon = (ImageView) itemView.findViewById(R.id.play);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position of the clicked row within the adapter.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition < photoCount) {
                        showPhoto(adapterPosition);
                        logSelectEvent("Property", "Photo or Video selected", "image");
                    }
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A latitude of exactly 0.0 counts as having no location, so no camera move or marker is
        // made.
        if (property.latitude != 0.0) {
            LatLng location = new LatLng(property.latitude, property.longitude);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            googleMap.addMarker(new MarkerOptions().position(location)
                    .title(property.address));
            // The zoom to level 15 is animated after the instant move to the property.
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
        }
        // Stored even when there is no location, so the toggle and centre buttons have a map to
        // use.
        this.googleMap = googleMap;
        // The same permission check as centerOnMyLocation; without location permission the
        // my-location layer stays off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "This Application requires Location permission. ", Toast.LENGTH_LONG).show();
            return;
        }
        // Shows the device's position on the map.
        googleMap.setMyLocationEnabled(true);
    }

    /**
     * Utility method: finds the Map fragment.
     */
    private SupportMapFragment findMapFragment() {
        SupportMapFragment supportMapFragment
                = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, once the map is ready, and it stores the map for later use.
        supportMapFragment.getMapAsync(this);
        return supportMapFragment;
    }

    /**
     * Builds the property delete dialog
     */
    private AlertDialog buildDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletes by tag and closes the screen, since the record no longer exists.
                database.deleteProperty(propertyTag, context);
                PropertyActivity.this.finish();
            }
        });
        builder.setNegativeButton("Return to page", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling brings back the immersive flags that the dialog may have cleared.
                decorView.setSystemUiVisibility(uiVisibilityFlags);
            }
        });
        builder.setTitle("Delete Property");
        builder.setMessage("Are you sure you want to delete " + property.address + "?");
        return builder.create();
    }


    private AlertDialog buildCallNotesDialog() {
        // Uses the app's MyAlertDialogStyle.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, because the dialog takes ownership of the view.
        View dialogLayout = inflater.inflate(R.layout.add_call_notes, null);

        builder.setView(dialogLayout);

        // Full weekday, month name, two-digit day, year and 12-hour time with AM/PM, in US English
        // whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm a", Locale.US);
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());


        // Kept in a field so onActivityResult can append speech text to it.
        callNotesEdit = (EditText) dialogLayout.findViewById(R.id.notes);
        final ImageButton speechToText = (ImageButton) dialogLayout.findViewById(R.id.speech_to_text);
        speechToText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeechToText();
            }
        });

        // Prefills the saved note followed by a call header with the phone and the current time,
        // and the next line puts the cursor at the end.
        callNotesEdit.setText(property.note + "\nCall Notes: \n ph. " + property.phone + "\n"
                + currentDateandTime + "\n");
        callNotesEdit.setSelection(callNotesEdit.getText().length());

        builder.setPositiveButton("SAVE",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The whole editor text replaces the stored note.
                        saveNotes(callNotesEdit.getText().toString());
                        logSelectEvent("Property", "Updated Call Notes", "call notes");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setTitle("Add Call Notes");
        AlertDialog dialog = builder.create();

        decorView.setSystemUiVisibility(uiVisibilityFlags);
        // The soft keyboard opens with the dialog so notes can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }


    public void setRatingStars(int rating) {
        // Filled stars are drawn at 20 dp square.
        int filledSize = (int) BirddogUtils.dipToPixels(20, this);

        ImageButton rate1 = (ImageButton) findViewById(R.id.rate1);
        ImageButton rate2 = (ImageButton) findViewById(R.id.rate2);
        ImageButton rate3 = (ImageButton) findViewById(R.id.rate3);
        ImageButton rate4 = (ImageButton) findViewById(R.id.rate4);
        ImageButton rate5 = (ImageButton) findViewById(R.id.rate5);
        // Stars filled on an earlier resume are emptied first, so a lowered rating shows its dots.
        for (ImageButton star : new ImageButton[] {rate1, rate2, rate3, rate4, rate5}) {
            Glide.clear(star);
        }

        // Star n is filled when rating is above n minus 1; for example rating 3 fills stars 1 to 3
        // and gives stars 4 and 5 the dot background, zero or less gives five dots, and above 5
        // fills all five.
        if (rating > 0) {
            Glide.with(this)
                    .load(R.mipmap.multirating_filled)
                    .override(filledSize, filledSize)
                    .into(rate1);
        } else rate1.setBackground(getDrawable(R.drawable.ic_fiber_manual_record_black_24dp));
        if (rating > 1) {
            Glide.with(this)
                    .load(R.mipmap.multirating_filled)
                    .override(filledSize, filledSize)
                    .into(rate2);
        } else rate2.setBackground(getDrawable(R.drawable.ic_fiber_manual_record_black_24dp));
        if (rating > 2) {
            Glide.with(this)
                    .load(R.mipmap.multirating_filled)
                    .override(filledSize, filledSize)
                    .into(rate3);
        } else rate3.setBackground(getDrawable(R.drawable.ic_fiber_manual_record_black_24dp));

        if (rating > 3) {
            Glide.with(this)
                    .load(R.mipmap.multirating_filled)
                    .override(filledSize, filledSize)
                    .into(rate4);
        } else rate4.setBackground(getDrawable(R.drawable.ic_fiber_manual_record_black_24dp));
        if (rating > 4) {
            Glide.with(this)
                    .load(R.mipmap.multirating_filled)
                    .override(filledSize, filledSize)
                    .into(rate5);
        } else rate5.setBackground(getDrawable(R.drawable.ic_fiber_manual_record_black_24dp));
    }

    private void logSelectEvent(String type, String name, String contentType) {
        // Every event goes in as SELECT_CONTENT, with the screen in ITEM_ID, the action in
        // ITEM_NAME and the area in CONTENT_TYPE.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void startSpeechToText() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition uses the device's default locale and a free-form language model.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        logSelectEvent("Property", "Speech to text", "speech to text");
        try {
            // The transcription returns through onActivityResult under request code 103.
            startActivityForResult(intent, 103);
        } catch (ActivityNotFoundException ex) {
            // With no recognizer installed, a short toast takes the place of the recognizer.
            Toast.makeText(context, "Speech to Text not supported.", Toast.LENGTH_SHORT).show();
        }
    }


    public void fetchRemoteConfig() {
        long cacheExpiration = 0;

        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
        }

        Log.d("onresumex", Long.toString(cacheExpiration));

        // A zero cache expiration treats any previously fetched config as expired.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values take effect only once activated; the options menu
                            // reads them when it is built, and the documents action reads them at
                            // each press.
                            remoteConfig.activateFetched();
                        }
                    }
                });
    }

}
