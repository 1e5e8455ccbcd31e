/*
 * Shows every saved property from BirdDogDatabase as a scrollable list or a grid of thumbnails, in
 * one of three orders, together with a map that has one marker per located property. onCreate runs
 * loadData, which builds the newest, oldest and rating orders and a tag-to-thumbnail-URL map for
 * each, then wires up the views and requests the map. showProperties gives both the list and the
 * grid a fresh adapter over one of these orders, and sortMode records which order is current. The
 * grid's click handler and onResume read sortMode. When the activity comes back to the front,
 * onResume reloads the data, replots the markers and rebuilds the adapters. onMapReady plots the
 * markers and turns a tap on a marker's info window back into a property.
 */
package sydavel.com.birddog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import sydavel.com.birddog.BirdDogDatabase.Property;

/**
 * The activity is its own map callback: initMap passes this to getMapAsync, and the ready map
 * arrives in onMapReady.
 */
public class ViewProperties extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Mean position of the located properties from computeCenter, or null when no property has a
     * location; plotMarkers moves the camera to it before fitting the bounds.
     */
    private LatLng center;
    /**
     * The same properties in three orders: oldestFirst as the repository returns them, newestFirst
     * reversed, and byRating built from oldestFirst by sortByRating.
     */
    private List<Property> newestFirst = new ArrayList<>();
    private List<Property> oldestFirst = new ArrayList<>();
    private List<Property> byRating = new ArrayList<>();
    /**
     * loadData adds each property's tag here in the order of the matching property list.
     */
    private List<String> newestIds = new ArrayList<>();
    private List<String> oldestIds = new ArrayList<>();
    private List<String> ratingIds = new ArrayList<>();
    private List<String> extraIds = new ArrayList<>();
    /**
     * Maps from property tag to the URL of that property's thumbnail, one map per order and filled
     * by loadThumbnail; a tag with no entry shows a placeholder in both adapters.
     */
    private HashMap<String, String> newestPhotos = new HashMap<>();
    private HashMap<String, String> oldestPhotos = new HashMap<>();
    private HashMap<String, String> ratingPhotos = new HashMap<>();
    /**
     * Pixel sizes derived from dp values in onCreate; thumbWidth and thumbHeight size both the
     * Glide targets and the centre crop.
     */
    private int thumbHeight = 0;
    private int thumbWidth = 0;
    private int gridItemSize = 0;
    private int listItemHeight = 0;
    private LinearLayoutManager layoutManager;
    private BirdDogDatabase repository;
    private GoogleMap googleMap;
    private ImageButton mapToggleButton;
    private TextView mapToggleText;
    /**
     * True while the map shows satellite imagery; the map starts in the normal road style, so this
     * starts false.
     */
    private boolean satelliteEnabled = false;
    private FusedLocationProviderClient locationClient;
    private ImageButton centerOnLocationButton;
    private GridView gridView;
    private GridAdapter gridAdapter;
    /**
     * True while the RecyclerView list is visible, false while the grid is.
     */
    private boolean listMode = true;
    private ImageButton listToggleButton;
    private ImageButton gridToggleButton;
    private RecyclerView recyclerView;
    private LinearLayout dropdown;
    private TextView mostRecentOption;
    private TextView oldestOption;
    private TextView ratingOption;
    private String[] sortOptions = {"Most Recent", "Oldest", "Rating"};
    /**
     * 0 for newest first, 1 for oldest first, 2 for by rating; this picks the list that
     * setSortMode, the grid click handler and onResume use.
     */
    private int sortMode = 0;
    private FrameLayout spinnerContainer;
    private LinearLayout titleLayout;
    private TextView spinnerTitle;
    private ListAdapter listAdapter;
    private Context context;
    /**
     * onCreate has already loaded the data, so only the first onResume skips the reload.
     */
    private boolean firstResume = true;
    private FirebaseAnalytics analytics;
    private View decorView;
    /**
     * Applied on every resume: the navigation bar is hidden, and the sticky immersive flag lets a
     * swipe show it for a moment before it hides again.
     */
    private int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Logs a selection event, then opens PropertyActivity with the property's tag under the extra
     * "tag". The list rows, the grid cells and the map markers all open a property this way.
     */
    private void openProperty(String propertyId) {
        trackEvent("ViewProperties", "Property Selected", "property");
        Intent intent = new Intent(context, PropertyActivity.class);
        intent.putExtra("tag", propertyId);
        startActivity(intent);
    }

    /**
     * Packs the three strings as item id, item name and content type, and logs them to Firebase
     * Analytics as a SELECT_CONTENT event.
     */
    private void trackEvent(String id, String name, String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Combines the property's image and video URLs and keeps the one whose acqOrder equals the
     * media count minus one. With three media items, the one with acqOrder 2 is kept. If several
     * items match, the last one wins, because put overwrites. If none match, or there is no media
     * and so maxOrder is -1, the map gets no entry for the tag.
     */
    private void loadThumbnail(String tag, HashMap<String, String> thumbList) {
        int maxOrder = 0;
        List<BirdDogDatabase.MediaUrl> mediaUrls = repository.getImageUrls(tag);
        mediaUrls.addAll(repository.getVideoUrls(tag));
        maxOrder = mediaUrls.size() - 1;
        for (BirdDogDatabase.MediaUrl current : mediaUrls) {
            if (current.acqOrder == maxOrder) {
                thumbList.put(tag, current.url);
            }
        }
    }

    /**
     * Builds new adapters for both the list and the grid over the same list and map, so switching
     * between list and grid keeps the order. The adapters hold the list reference that is passed
     * in, so replacing them is what makes a reloaded or re-sorted list show.
     */
    private void showProperties(List<Property> properties, HashMap<String, String> thumbnails) {
        listAdapter = new ListAdapter(properties, thumbnails);
        recyclerView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        gridAdapter = new GridAdapter(properties, thumbnails);
        gridView.setAdapter(gridAdapter);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one titled marker for each property with a nonzero latitude, stores the map for the
     * other handlers, turns on the my-location layer when permission allows, and then frames the
     * markers.
     */
    private void plotMarkers(GoogleMap map) {
        // south collects the smallest latitude and north the largest; west collects the smallest
        // longitude and east the largest. Properties at latitudes 40.1 and 40.5 give south = 40.1
        // and north = 40.5.
        double south = 90;
        double north = -90;
        double west = 180;
        double east = -180;
        // Markers from an earlier plot go first, so deleted or moved properties leave none behind.
        map.clear();
        // A latitude of exactly 0 counts as having no location, so such a property gets no marker
        // and does not widen the bounds.
        for (Property property : newestFirst) {
            if (property.latitude != 0) {
                LatLng coord = new LatLng(property.latitude, property.longitude);
                map.addMarker(new MarkerOptions().position(coord).title(property.address));

                if (property.latitude < south) {
                    south = property.latitude;
                }
                if (property.latitude > north) {
                    north = property.latitude;
                }
                if (property.longitude < west) {
                    west = property.longitude;
                }
                if (property.longitude > east) {
                    east = property.longitude;
                }
            }
        }

        // toggleMapType and centerOnMyLocation reach the map through this field, which is first
        // set here once the map is ready.
        googleMap = map;

        // The toast appears only on Android M or later when neither fine nor coarse location has
        // been granted. Below M, permissions are granted at install time, so the location layer is
        // enabled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "This Application requires Location permission. ", Toast.LENGTH_LONG).show();
        } else {
            googleMap.setMyLocationEnabled(true);
        }

        // Centres on the mean position first; when any property is located, the bounds move below
        // replaces this view.
        if (center != null) map.moveCamera(CameraUpdateFactory.newLatLng(center));
        Point screen = BirddogUtils.getScreenSize(context);
        // The bounds are fitted to the screen width and a map height of 250 dp, with 140 pixels of
        // padding on each side.
        int mapHeight = (int) BirddogUtils.dipToPixels(250, context);

        // south can exceed north only while the starting values of 90 and -90 are untouched, which
        // means no property was located. A single property gives south equal to north and west
        // equal to east, and still passes this check.
        if (!(south > north) && !(west > east)) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                    new LatLng(south, west), new LatLng(north, east)),
                    screen.x, mapHeight, 140));
        }
    }

    /**
     * Shows the rating dialog once the stored show count is at least 5, unless the user has opted
     * out. "Remind me later" in the dialog resets the count to 0.
     */
    private void maybeShowRatingPrompt() {
        Boolean doNotShowAgain = BirddogUtils.getPrefBoolean("donotshowratingrequest", false, context);
        int showCount = BirddogUtils.getPrefInt("showcount", 0, context);

        if (!doNotShowAgain && showCount >= 5) {
            AlertDialog ratingDialog = buildRatingDialog();
            ratingDialog.show();
        }
    }

    /**
     * Tapping the title opens the dropdown in place of the title. Each option sets the label and
     * the sort mode, hides the dropdown and the whole spinner container, and shows the list button
     * again. listToggleButton is assigned after this method runs in onCreate, which works because
     * the listeners read it only at click time.
     */
    private void setupSortControls() {
        spinnerContainer = (FrameLayout) findViewById(R.id.custom_spinner);
        titleLayout = (LinearLayout) findViewById(R.id.title_linearlayout);
        titleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dropdown.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
            }
        });
        spinnerTitle = (TextView) findViewById(R.id.custom_spinner_title);
        dropdown = (LinearLayout) findViewById(R.id.dropdown);

        mostRecentOption = (TextView) findViewById(R.id.most_recent);
        mostRecentOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerTitle.setText("Most Recent");
                // setSortMode rebuilds both adapters over the newest-first list and its
                // thumbnails.
                setSortMode(0);
                dropdown.setVisibility(View.GONE);
                spinnerContainer.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                listToggleButton.setVisibility(View.VISIBLE);
            }
        });

        oldestOption = (TextView) findViewById(R.id.oldest);
        oldestOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerTitle.setText("Oldest");
                setSortMode(1);
                dropdown.setVisibility(View.GONE);
                spinnerContainer.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                listToggleButton.setVisibility(View.VISIBLE);
            }
        });

        ratingOption = (TextView) findViewById(R.id.priority);
        ratingOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerTitle.setText("Rating");
                setSortMode(2);
                dropdown.setVisibility(View.GONE);
                spinnerContainer.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                listToggleButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The label names the type the next tap switches to, so it reads "Road" while satellite
     * imagery is shown.
     */
    private void toggleMapType() {
        if (!satelliteEnabled) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            mapToggleText.setText("Road");
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapToggleText.setText("Satellite");
        }

        satelliteEnabled = !satelliteEnabled;
    }

    /**
     * getMapAsync returns at once; the map arrives later in onMapReady, which is when googleMap is
     * set.
     */
    private void initMap() {
        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFrag.getMapAsync(this);
    }

    /**
     * Flushes pending location updates, then asks for the last known location and moves the camera
     * there without zooming. The listener is registered against this activity, so the Tasks API
     * removes it when the activity stops.
     */
    private void centerOnMyLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "This Application requires Location permission. ", Toast.LENGTH_LONG).show();
            finish();
        }

        locationClient.flushLocations();
        locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // the location may be null
                if (location != null) {
                    trackEvent("ViewProperties", "Center on my location", "map");
                    LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(here));
                }
            }
        });
    }

    /**
     * RecyclerView adapter over the list and thumbnail map that showProperties passes in. It keeps
     * these references and does not copy them, so the field initialisers are always replaced by
     * the constructor.
     */
    public class ListAdapter extends RecyclerView.Adapter {
        private List<Property> items = new ArrayList<>();
        private HashMap<String, String> thumbnails = new HashMap<>();

        public ListAdapter(List<Property> properties, HashMap<String, String> imageUrls) {
            items = properties;
            thumbnails = imageUrls;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRow(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindRow((ListViewHolder) viewHolder, position);
        }

        public void bindRow(ListViewHolder viewHolder, final int position) {
            Property item = items.get(position);
            final ImageView thumb = viewHolder.thumbView;
            // Null when loadThumbnail stored nothing for this tag.
            String imageUrl = thumbnails.get(item.tag);
            // A recycled row drops the photo it showed, and a load started for its earlier
            // property is ignored when it arrives.
            thumb.setImageDrawable(null);
            thumb.setTag(imageUrl);
            if (imageUrl != null) {
                if (!imageUrl.isEmpty()) {
                    // The SimpleTarget size tells Glide the thumbnail size to load for; the
                    // callback then crops the bitmap it receives by hand.
                    Glide.with(context)
                            .load(imageUrl)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>(thumbWidth, thumbHeight) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                    if (!imageUrl.equals(thumb.getTag())) return;
                                    int srcHeight = bitmap.getHeight();
                                    int destHeight = thumbHeight;
                                    int extraHeight = srcHeight - destHeight;
                                    // This is a centre crop to thumbWidth by thumbHeight pixels. A
                                    // 200 x 150 source with a 70 x 50 thumbnail gives the origin
                                    // (65, 50). A source narrower or shorter than the thumbnail
                                    // keeps its whole width or height, from an origin of 0.
                                    Bitmap cropped = Bitmap.createBitmap(bitmap,
                                            (int) Math.max(0, 0.5f * (bitmap.getWidth() - thumbWidth)),
                                            (int) Math.max(0, 0.5f * extraHeight),
                                            Math.min(thumbWidth, bitmap.getWidth()), Math.min(thumbHeight, srcHeight));
                                    thumb.setImageBitmap(cropped);
                                }
                            });
                }
            } else {
                // With no thumbnail entry, the row shows a placeholder. An empty URL string leaves
                // the view blank.
                viewHolder.thumbView.setBackground(getDrawable(R.drawable.ic_photo_size_select_actual_black_24dp));
            }
            // The address is set on every bind, whatever happens with the thumbnail.
            viewHolder.addressView.setText(item.address);
        }

        /**
         * Inflates with the parent so the row gets its layout parameters, but does not attach it,
         * because RecyclerView attaches rows itself.
         */
        public ListViewHolder createRow(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_property_list_row, parent, false);
            ListViewHolder viewHolder = new ListViewHolder(rowView);
            return viewHolder;
        }

        /**
         * The holder is the click listener for the whole row.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView thumbView;
            private TextView addressView;

            public ListViewHolder(View view) {
                super(view);
                thumbView = (ImageView) view.findViewById(R.id.thumb);
                addressView = (TextView) view.findViewById(R.id.address);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position is read at click time rather than at bind time, so the click maps
                // to the property the row shows now.
                int position = getAdapterPosition();
                Property item = items.get(position);
                openProperty(item.tag);
            }
        }
    }

    /**
     * Grid counterpart of ListAdapter. Each getView call inflates a new cell, so every Glide load
     * writes to its own ImageView and no recycling check is needed.
     */
    public class GridAdapter extends BaseAdapter {
        private List<Property> properties = new ArrayList<>();
        private HashMap<String, String> thumbnails = new HashMap<>();


        public GridAdapter(List<Property> properties, HashMap<String, String> thumbnails) {
            this.properties = properties;
            this.thumbnails = thumbnails;
        }


        @Override
        public int getCount() {
            return properties.size();
        }

        /**
         * Grid clicks do not use this; the handler in onCreate indexes the list for the current
         * sortMode by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View gridview;

            gridview = inflater.inflate(R.layout.grid_layout, null);

            final ImageView thumb = (ImageView) gridview.findViewById(R.id.grid_thumb);

            Property property = properties.get(position);
            String thumbUrl = thumbnails.get(property.tag);

            // As in the list rows, a missing entry shows the placeholder and an empty URL leaves
            // the cell blank.
            if (thumbUrl != null) {
                if (!thumbUrl.isEmpty()) {
                    Glide.with(context)
                            .load(thumbUrl)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>(thumbWidth, thumbHeight) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                    int srcHeight = bitmap.getHeight();
                                    int destHeight = thumbHeight;
                                    int extraHeight = srcHeight - destHeight;

                                    // This is the same centre crop as in the list rows.
                                    Bitmap cropped = Bitmap.createBitmap(bitmap,
                                            (int) Math.max(0, 0.5f * (bitmap.getWidth() - thumbWidth)),
                                            (int) Math.max(0, 0.5f * extraHeight),
                                            Math.min(thumbWidth, bitmap.getWidth()), Math.min(thumbHeight, srcHeight));
                                    thumb.setImageBitmap(cropped);
                                }
                            });
                }
            } else {
                thumb.setBackground(getDrawable(R.drawable.ic_photo_size_select_actual_black_24dp));
            }

            return gridview;
        }
    }

    /**
     * Makes six passes over oldestFirst, one for each rating from 5 down to 0. Properties rated 3,
     * 5 and 3, oldest first, give 5 then the older 3 then the newer 3. A rating outside 0 to 5
     * matches no pass and is left out.
     */
    private List<Property> sortByRating() {
        List<Property> byRating = new ArrayList<>();

        // highest rating first, oldest first within the same rating
        for (int rating = 5; rating >= 0; rating--) {
            for (int i = 0; i < oldestFirst.size(); i++) {
                if (oldestFirst.get(i).rating == rating) {
                    byRating.add(oldestFirst.get(i));
                }
            }
        }

        return byRating;
    }

    /**
     * Takes the arithmetic mean of latitudes and longitudes over properties with a nonzero
     * latitude. Properties at (40.1, -74.0) and (40.5, -73.6) give a centre of (40.3, -73.8).
     */
    private LatLng computeCenter() {
        int propertyCount = 0;
        double lonSum = 0;
        double latSum = 0;

        for (Property property : newestFirst) {
            if (property.latitude != 0) {
                latSum += property.latitude;
                lonSum += property.longitude;
                propertyCount++;
            }
        }

        // With no located property there is no centre, and the camera stays where it is.
        if (propertyCount == 0) return null;
        double latCenter = latSum / propertyCount;
        double lonCenter = lonSum / propertyCount;

        return new LatLng(latCenter, lonCenter);
    }

    /**
     * Fills the three orders and their thumbnail maps, and must run before any adapter is built
     * from them. finish only marks the activity to close once the current callback returns, so
     * with no properties the rest of the method still runs on empty lists.
     */
    private void loadData() {
        oldestFirst = repository.getAllProperties();

        if (oldestFirst.size() == 0) {
            finish();
        }

        newestFirst = repository.getAllProperties();
        // sortByRating reads oldestFirst, and newestFirst is reversed in place only after this
        // call.
        byRating = sortByRating();
        Collections.reverse(newestFirst);
        center = computeCenter();

        // loadThumbnail depends only on the tag, so all three maps end up with the same tag-to-URL
        // pairs.
        for (Property property : oldestFirst) {
            oldestIds.add(property.tag);
            loadThumbnail(property.tag, oldestPhotos);
        }

        for (Property property : newestFirst) {
            newestIds.add(property.tag);
            loadThumbnail(property.tag, newestPhotos);
        }

        for (Property property : byRating) {
            ratingIds.add(property.tag);
            loadThumbnail(property.tag, ratingPhotos);
        }
    }

    /**
     * Builds the rating request from the rating_dialog layout, with the message text taken from
     * the rate_dialog string resource. "RATE NOW" opens the store page for this package, and both
     * it and "No Thanks" set the opt-out flag. "Remind me later" resets the show count, so the
     * dialog waits until the count reaches 5 again.
     */
    private AlertDialog buildRatingDialog() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.rating_dialog, null);
        alertDialogBuilder.setView(dialogView);
        TextView message = (TextView) dialogView.findViewById(R.id.privacy_policy);
        message.setText(getResources().getString(R.string.rate_dialog));

        alertDialogBuilder.setPositiveButton("RATE NOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                BirddogUtils.putPrefBoolean(true, "donotshowratingrequest", context);
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BirddogUtils.putPrefInt(0, "showcount", context);
                dialog.dismiss();
            }
        }).setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BirddogUtils.putPrefBoolean(true, "donotshowratingrequest", context);
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setTitle("Rate the BirdDog App");

        return alertDialogBuilder.create();
    }

    /**
     * Plots the markers, then maps a tap on a marker's info window back to a property. The search
     * runs through newestFirst, so when two properties share one position, the newer one opens.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        plotMarkers(map);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                marker.hideInfoWindow();
                LatLng position = marker.getPosition();
                Property match = null;

                for (Property property : newestFirst) {
                    // The marker position was built from these same doubles in plotMarkers, so
                    // exact equality finds the property for coordinates in the normal ranges.
                    if (property.latitude == position.latitude && property.longitude == position.longitude) {
                        match = property;
                        break;
                    }
                }

                openProperty(match.tag);
                trackEvent("ViewProperties", "Map Click", "map");
            }
        });
    }

    /**
     * A value other than 0, 1 or 2 is stored but leaves the displayed lists unchanged.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        switch (sortMode) {
            case 0:
                showProperties(newestFirst, newestPhotos);
                break;
            case 1:
                showProperties(oldestFirst, oldestPhotos);
                break;
            case 2:
                showProperties(byRating, ratingPhotos);
                break;
        }
    }

    /**
     * The order of steps matters here. analytics and context are set before loadData, because the
     * repository needs context. loadData reassigns the lists before the first adapters capture
     * them. initMap and the rating prompt run last, once the views are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_properties);

        getSupportActionBar().setTitle("Properties");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_gray)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setStatusBarColor(Color.LTGRAY);

        analytics = FirebaseAnalytics.getInstance(this);

        context = this;
        repository = new BirdDogDatabase(context);

        // The adapters built below hold references to the lists that this call assigns, so running
        // it after them would leave them showing the earlier empty lists.
        loadData();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mapToggleButton = (ImageButton) findViewById(R.id.map_toggle);
        mapToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleMapType();
            }
        });

        mapToggleText = (TextView) findViewById(R.id.map_toggle_text);

        // Sizes in dp converted to pixels for this screen; the width and height bound every
        // thumbnail crop in both adapters.
        thumbHeight = (int) BirddogUtils.dipToPixels(50, this);
        thumbWidth = (int) BirddogUtils.dipToPixels(70, this);
        gridItemSize = (int) BirddogUtils.dipToPixels(112, this);
        listItemHeight = (int) BirddogUtils.dipToPixels(150, this);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        centerOnLocationButton = (ImageButton) findViewById(R.id.center_on_my_location);
        // The centre-on-location button starts hidden.
        centerOnLocationButton.setVisibility(View.GONE);
        centerOnLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                centerOnMyLocation();
            }
        });

        // The first view is newest first, matching the starting sortMode of 0.
        listAdapter = new ListAdapter(newestFirst, newestPhotos);
        recyclerView.setAdapter(listAdapter);

        gridView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new GridAdapter(newestFirst, newestPhotos);
        gridView.setAdapter(gridAdapter);

        // A grid click indexes the list that matches sortMode, which is the list showProperties
        // last gave the grid adapter.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                switch (sortMode) {
                    case 0:
                        Property property = newestFirst.get(position);
                        openProperty(property.tag);
                        break;
                    case 1:
                        property = oldestFirst.get(position);
                        openProperty(property.tag);
                        break;
                    case 2:
                        property = byRating.get(position);
                        openProperty(property.tag);
                        break;
                }
            }
        });

        setupSortControls();

        // Opens the sort control by showing its container and title and hiding this button;
        // choosing an option reverses this.
        listToggleButton = (ImageButton) findViewById(R.id.list);
        listToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerContainer.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                listToggleButton.setVisibility(View.GONE);
            }
        });

        // Switches between list and grid. The icon shows the mode a tap would switch to, and any
        // open sort dropdown is closed.
        gridToggleButton = (ImageButton) findViewById(R.id.grid);
        gridToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listMode = !listMode;

                if (listMode) {
                    gridToggleButton.setBackground(getDrawable(R.drawable.ic_apps_black_24dp));
                    gridView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    gridToggleButton.setBackground(getDrawable(R.drawable.ic_list_black_24dp));
                    recyclerView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }

                dropdown.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                listToggleButton.setVisibility(View.VISIBLE);
            }
        });

        decorView = getWindow().getDecorView();

        // The page-view event is logged with an empty content type.
        trackEvent("ViewProperties", "Page View", "");

        initMap();
        maybeShowRatingPrompt();
    }

    /**
     * The up arrow in the action bar closes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On every resume after the first, for example on the way back from PropertyActivity, reloads
     * the data, replots the markers and rebuilds the adapters for the current sortMode, so the
     * lists and the map reflect any changes made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
        } else {
            loadData();
            // Before the map is ready there is nothing to redraw; onMapReady plots the markers.
            if (googleMap != null) plotMarkers(googleMap);

            switch (sortMode) {
                case 0:
                    showProperties(newestFirst, newestPhotos);
                    break;
                case 1:
                    showProperties(oldestFirst, oldestPhotos);
                    break;
                case 2:
                    showProperties(byRating, ratingPhotos);
                    break;
            }
        }

        // decorView is set in onCreate, so it is ready on the first resume; the immersive flags
        // are reapplied each time the activity comes back to the front.
        decorView.setSystemUiVisibility(systemUiFlags);
    }
}
