/*
 * Lets the user edit one stored property, chosen by the "tag" intent extra: its text fields, a
 * one-to-five star rating, and an ordered strip of photos and videos. loadProperty fills four
 * index-aligned lists (paths, types, acquisition ids, names) from storage. Every add or delete
 * changes all four together, then rebuilds the horizontal strip adapter and shows the last item.
 * New media come from the camera, the video recorder or the gallery through
 * startActivityForResult, and onActivityResult appends them and their ids. Nothing is written
 * until Save, which writes the property and every media item again under the same tag and deletes
 * files queued for removal; leaving without saving deletes only the files captured on this page.
 */
package sydavel.com.birddog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EditPropertyActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Found by loadRatingIcons; they must exist before initViews attaches their click listeners or
     * calls setRating.
     */
    private ImageButton rating1Button;
    private ImageButton rating2Button;
    private ImageButton rating3Button;
    private ImageButton rating4Button;
    private ImageButton rating5Button;

    /**
     * Each field view holds its label plus its value, and saveProperty reads these views, so their
     * text is what gets stored.
     */
    private TextView addressView;
    private TextView contactView;
    private TextView phoneView;
    private TextView notesView;
    private TextView priceView;
    private TextView descriptionView;
    private EditText notesInput;

    /**
     * Content URI strings of photos and videos taken with the camera on this page;
     * deleteCreatedFiles removes them when the user exits without saving. Gallery picks are never
     * added here.
     */
    private ArrayList<String> createdMediaPaths;
    // Stored files deleted on this page; they go only when the property is saved.
    private ArrayList<String> deletedMediaPaths = new ArrayList<>();

    /**
     * Second set of capture and video buttons inside captureVideoLayout, shown once an item is in
     * the preview, when showMediaAt hides the first set.
     */
    private ImageButton captureButton2;
    private ImageButton videoButton2;
    private ImageButton expandButton;
    private ImageButton deleteButton;
    private LinearLayout captureVideoLayout;

    /**
     * Large preview: the picture view shows the selected item center-cropped, and the video view
     * plays it inline when the play circle is pressed.
     */
    private ImageView currentPicView;
    private ImageButton captureButton;
    private ImageButton videoButton;
    private ImageButton galleryButton;

    private VideoView currentVideoView;
    private ImageButton playCircleButton;

    /**
     * Set by capturePhoto to the FileProvider URI of the new file, or by a gallery result to the
     * picked content URI; addPhoto and addCapturedPhoto store its string as the item path.
     */
    private Uri photoUri;
    /**
     * File path of the latest camera target, stored as the item name.
     */
    private String pendingPhotoPath;

    private Uri videoUri;
    private String pendingVideoPath;

    /**
     * Request codes: 1 and 2 for camera capture, 4 for the external video viewer, 5 for speech
     * input and 6 for gallery picks; onActivityResult has branches for 1, 2, 5 and 6.
     */
    private final int photoRequestCode = 1;

    private final int videoRequestCode = 2;

    private BirdDogDatabase storage;
    private Context context;

    /**
     * mediaPaths, mediaNames, mediaIds and mediaTypes are index-aligned: position i of each
     * describes the same item, in display order, so every insert or remove must touch all four.
     */
    private ArrayList<String> mediaPaths;
    private List<String> mediaNames;
    /**
     * acqOrder values, written back on save; right after loading they equal the positions 0 to
     * count-1.
     */
    private List<Integer> mediaIds;
    /**
     * Type codes: 0 image and 1 video for camera captures, 2 image and 3 video for gallery picks;
     * on load, a url containing "BirdDog" gives 2 or 3, otherwise 0 or 1. Even codes are opened
     * and saved as images, odd codes as videos.
     */
    private List<Integer> mediaTypes;
    /**
     * acqOrder for the next added item; initViews sets it to the largest loaded id plus one,
     * onActivityResult raises it after each add and deleteCurrentMedia lowers it.
     */
    private int nextMediaId = 0;
    private ImageButton addFromGalleryButton;

    /**
     * Thumbnail target size in pixels, set in initViews from 70 by 50 dp before the first adapter
     * is attached.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;

    /**
     * Horizontal strip of thumbnails; it gets a new adapter and layout manager after every add or
     * delete.
     */
    private RecyclerView mediaRecycler;
    private EditPropertyActivity.MediaAdapter mediaAdapter;

    private double longitude = 0;
    private double latitude = 0;

    /**
     * Row loaded by loadProperty; saveProperty copies its latitude and longitude unchanged.
     */
    private BirdDogDatabase.Property property;
    private String propertyTag = " ";
    /**
     * Current star count, written by setRating and saved as is.
     */
    private int rating = 0;

    /**
     * Position of the item in the large preview; the expand, play and delete buttons act on it. It
     * is -1 when the list is empty after initViews or after a delete.
     */
    private int selectedIndex = 0;

    /**
     * Image records from storage, to which loadProperty appends the video records; its size sets
     * how many positions are laid out.
     */
    private List<BirdDogDatabase.MediaUrl> mediaRecords = new ArrayList<>();

    private FirebaseAnalytics analytics;

    /**
     * Keyed by acqOrder and filled by loadProperty from images and videos alike, so both can be
     * read back in one acqOrder sequence.
     */
    private HashMap<Integer, String> idToPath = new HashMap<>();
    private HashMap<Integer, Integer> idToType = new HashMap<>();

    /**
     * Window decor view, used to re-apply the immersive flags after dialogs and on resume.
     */
    private View decorView;
    /**
     * Sticky immersive mode with the navigation bar hidden.
     */
    private int uiVisibilityFlags = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    /**
     * Both arrays are indexed by field: 0 address, 1 contact, 2 phone, 3 price, 4 notes, 5
     * description. The labels prefix each field's text and are stripped again for editing and
     * saving.
     */
    private String[] dialogTitles = {"EDIT ADDRESS", "EDIT CONTACT", "EDIT PHONE NUMBER", "EDIT PRICE", "EDIT NOTES", "EDIT DESCRIPTION"};
    private String[] fieldLabels = {"Address:","Contact:","Phone:","Price:", "Notes:","Description:"};

    /**
     * One thumbnail cell in the strip; clicking it shows that item in the large preview.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView playIcon;

        public MediaViewHolder(View v) {
            super(v);
            // Item count taken when the holder is built; a click acts only on positions below it.
            final int count = mediaPaths.size();
            imageView = (ImageView) v.findViewById(R.id.image);
            playIcon = (ImageView) v.findViewById(R.id.play);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the cell's current position in the adapter, which
                    // is the index into the aligned lists.
                    final int position = getAdapterPosition();

                    if (position < count) {
                        showMediaAt(position);
                        logSelectContent("EditProperty", "Image or Video selected", "image");
                    }
                }
            });

        }

    }

    /**
     * Binds each path to a thumbnail cell. Every add and delete builds a fresh adapter over the
     * same list and sets it again, instead of calling notify methods.
     */
    public class MediaAdapter extends RecyclerView.Adapter {
        /**
         * Same ArrayList object as the activity's mediaPaths, so getItemCount follows its current
         * size.
         */
        private ArrayList<String> paths;

        public MediaAdapter(ArrayList<String> mediaPaths) {
            paths = mediaPaths;
        }

        public EditPropertyActivity.MediaViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_column, parent, false);

            EditPropertyActivity.MediaViewHolder vh = new EditPropertyActivity.MediaViewHolder(v);
            return vh;
        }

        /**
         * Loads the thumbnail for position and shows the play overlay when the item's type is a
         * video code.
         */
        public void bindHolder(final EditPropertyActivity.MediaViewHolder holder, final int position) {

            final ImageView imageView = holder.imageView;
            final ImageView playIcon = holder.playIcon;

            // Glide decodes the path or URI as a bitmap sized thumbWidth by thumbHeight and sets
            // it on the cell's image once it is ready.
            Glide
                    .with(getApplicationContext())
                    .load(paths.get(position))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(thumbWidth, thumbHeight) {
                               @Override
                               public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                   imageView.setImageBitmap(resource);
                               }
                           }
                    );

            // types 1 and 3 are videos
            if (mediaTypes.get(position) == 1 || mediaTypes.get(position) == 3) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }

        }

        // Return the size of your data set (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return paths.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((EditPropertyActivity.MediaViewHolder) holder, position);
        }
    }

    /**
     * Builds, but does not show, a dialog for the field at index. The field text minus its label
     * seeds the input, with the cursor at the end; SAVE writes the label plus the input back to
     * the same view, so nothing reaches storage until saveProperty. The input becomes notesInput,
     * where speech results are appended.
     */
    private AlertDialog createEditDialog(final TextView view, final int index) {
        logSelectContent("EditProperty", "Edit" + fieldLabels[index], "");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        final View dialogView = getLayoutInflater().inflate(R.layout.add_call_notes, null);
        builder.setView(dialogView);
        notesInput = (EditText) dialogView.findViewById(R.id.notes);
        final ImageButton speechToText = (ImageButton) dialogView.findViewById(R.id.speech_to_text);
        speechToText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSelectContent("EditProperty", "Edit" + fieldLabels[index], "Speech input");
                startSpeechInput();
            }
        });

        //remove header from property field data
        final String propertyField = view.getText().toString().replace(fieldLabels[index],"");
        // Fields are shown as label, space, value, so the input starts with that space; for
        // example "Notes: roof" gives " roof", and SAVE writes "Notes: roof" back.
        notesInput.setText(propertyField);
        final Editable editable = notesInput.getText();
        notesInput.setSelection(editable.length());
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                setFieldText(fieldLabels[index] + notesInput.getText().toString(), view);
                dialog.dismiss();
                // Re-applies the immersive flags after the dialog closes; CANCEL below does the
                // same.
                decorView.setSystemUiVisibility(uiVisibilityFlags);
            }
        })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        decorView.setSystemUiVisibility(uiVisibilityFlags);
                    }
                });
        builder.setTitle(dialogTitles[index]);
        final AlertDialog dialog = builder.create();

        decorView.setSystemUiVisibility(uiVisibilityFlags);

        // Asks for the soft keyboard to be visible when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Reads the property row and its image and video records for the tag and appends them to the
     * aligned lists in acqOrder sequence. mediaPaths, mediaTypes and mediaIds must already exist
     * (onCreate creates them), while mediaNames is created here.
     */
    private void loadProperty(String propertyTag) {
        mediaNames = new ArrayList<>();
        HashMap<Integer, String> idToName = new HashMap<>();

        property = storage.getProperty(propertyTag);

        mediaRecords = storage.getImageUrls(propertyTag);
        List<BirdDogDatabase.MediaUrl> videoMediaRecords = storage.getVideoUrls(propertyTag);

        for (BirdDogDatabase.MediaUrl mediaRecord : mediaRecords) {
            idToPath.put(mediaRecord.acqOrder, mediaRecord.url);
            // Images whose url contains "BirdDog" get type 2, others 0; videos below get 3 or 1.
            if (mediaRecord.url.contains("BirdDog")) {
                idToType.put(mediaRecord.acqOrder, 2);
            } else {
                idToType.put(mediaRecord.acqOrder, 0);
            }
            // The record's path field becomes the item's name; its url becomes the item's
            // displayed and stored path.
            idToName.put(mediaRecord.acqOrder, mediaRecord.path);

        }

        for (BirdDogDatabase.MediaUrl mediaRecord : videoMediaRecords) {
            idToPath.put(mediaRecord.acqOrder, mediaRecord.url);

            if (mediaRecord.url.contains("BirdDog")) {

                idToType.put(mediaRecord.acqOrder, 3);
            } else {
                idToType.put(mediaRecord.acqOrder, 1);
            }

            idToName.put(mediaRecord.acqOrder, mediaRecord.path);
        }

        // From here on, the size counts images and videos together.
        mediaRecords.addAll(videoMediaRecords);

        // Paths, types, ids and names are laid out by acqOrder, so the stored acqOrder values
        // across images and videos together must be exactly 0 to count-1. With images at orders 0
        // and 2 and a video at 1, the list becomes image, video, image.
        for (int i = 0; i < mediaRecords.size(); i++) {
            mediaPaths.add(idToPath.get(i));
            mediaTypes.add(idToType.get(i));
            mediaIds.add(i);
            mediaNames.add(idToName.get(i));
        }
    }


    private void setFieldText(String data, TextView textView){
        textView.setText(data);
    }

    /**
     * Sends a Firebase Analytics SELECT_CONTENT event with the given id, name and content type;
     * every call on this page passes "EditProperty" as the id.
     */
    private void logSelectContent(String id, String name, String type) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * With no items it hides the preview, play, delete and expand controls. Otherwise it records
     * position as selectedIndex, swaps the first capture buttons for the second set plus delete
     * and expand, shows the play circle for type 1 or 3, and loads the path center-cropped into
     * the picture view.
     */
    private void showMediaAt(int position) {
        if (mediaPaths.size() <= 0) {
            currentPicView.setVisibility(View.GONE);
            currentVideoView.setVisibility(View.GONE);
            playCircleButton.setVisibility(View.GONE);

            deleteButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
        } else {
            currentVideoView.setVisibility(View.GONE);
            currentPicView.setVisibility(View.VISIBLE);
            selectedIndex = position;

            captureButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            galleryButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.VISIBLE);
            captureVideoLayout.setVisibility(View.VISIBLE);
            if (mediaTypes.get(selectedIndex) == 1 || mediaTypes.get(selectedIndex) == 3) {
                playCircleButton.setVisibility(View.VISIBLE);
            } else {
                playCircleButton.setVisibility(View.GONE);
            }


            final String path = mediaPaths.get(selectedIndex);

            Glide
                    .with(getApplicationContext())
                    .load(path)
                    .centerCrop()
                    .into(currentPicView);
        }
    }

    /**
     * Appends a gallery image, with gallery as its type code (2 from onActivityResult), to paths,
     * types and names; the caller appends the id afterwards. It then attaches a new adapter and
     * selects the new last item.
     */
    private void addPhoto(int gallery) {
        mediaTypes.add(gallery);
        mediaPaths.add(photoUri.toString());
        mediaNames.add(pendingPhotoPath);
        mediaAdapter = new EditPropertyActivity.MediaAdapter(mediaPaths);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setLayoutManager(layoutManager);
        selectedIndex = mediaPaths.size() - 1;

        showMediaAt(selectedIndex);
    }

    /**
     * Same as addPhoto for a video, using videoUri and pendingVideoPath; onActivityResult passes
     * type 3.
     */
    private void addVideo(int type) {
        mediaTypes.add(type);
        mediaPaths.add(videoUri.toString());

        mediaNames.add(pendingVideoPath);

        mediaAdapter = new EditPropertyActivity.MediaAdapter(mediaPaths);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setLayoutManager(layoutManager);
        selectedIndex = mediaPaths.size() - 1;

        showMediaAt(selectedIndex);

    }

    private void openMedia(int index) {
        if (mediaTypes.get(index) == 0 || mediaTypes.get(index) == 2) {
            logSelectContent("EditProperty", "Photo expanded", "image");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse(mediaPaths.get(index)), "image/*");
            startActivity(intent);
        } else {
            logSelectContent("EditProperty", "Video expanded", "video");
            currentVideoView.stopPlayback();
            currentVideoView.setVisibility(View.GONE);
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse(mediaPaths.get(index)), "video/*");
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Loads the property, then finds views and wires listeners. The order matters: loadRatingIcons
     * must find the star buttons before their listeners are set, and the preview views must be
     * found before showMediaAt runs near the end.
     */
    private void initViews() {

        loadProperty(propertyTag);

        captureButton = (ImageButton) findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });

        videoButton = (ImageButton) findViewById(R.id.video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureVideo();
            }
        });

        galleryButton = (ImageButton) findViewById(R.id.add_from_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });

        addFromGalleryButton = (ImageButton) findViewById(R.id.add_from_gallery2);
        addFromGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });

        Button save = (Button) findViewById(R.id.done);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProperty();
            }
        });

        // 70 by 50 dp, converted to pixels, for strip thumbnails.
        thumbHeight = (int) BirddogUtils.dipToPixels(50, this);
        thumbWidth = (int) BirddogUtils.dipToPixels(70, this);

        loadRatingIcons();

        rating1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(1);
                logSelectContent("EditProperty", "Rating set", "1");
            }
        });

        rating2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(2);
                logSelectContent("EditProperty", "Rating set", "2");
            }
        });
        rating3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(3);
                logSelectContent("EditProperty", "Rating set", "3");
            }
        });
        rating4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(4);
                logSelectContent("EditProperty", "Rating set", "4");
            }
        });
        rating5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(5);
                logSelectContent("EditProperty", "Rating set", "5");
            }
        });
        // Paints the stored rating; the rating field is set again below with the same value.
        setRating(property.rating);

        addressView = (TextView) findViewById(R.id.address);
        contactView = (TextView) findViewById(R.id.contact);
        phoneView = (TextView) findViewById(R.id.phone);
        notesView = (TextView) findViewById(R.id.notes);
        priceView = (TextView) findViewById(R.id.price);
        descriptionView = (TextView) findViewById(R.id.description);

        // Each field shows label, space, value; createEditDialog and saveProperty strip the label
        // by its exact text.
        addressView.setText(fieldLabels[0] + " " + property.address);
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEditDialog(addressView,0).show();
            }
        });
        contactView.setText(fieldLabels[1] + " " + property.contact);
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEditDialog(contactView,1).show();
            }
        });
        // Phone and price show BirddogUtils formatting, and saveProperty reads the view text, so
        // the formatted text is what gets saved.
        phoneView.setText(fieldLabels[2] + " " +  BirddogUtils.formatPhoneNumber(property.phone));
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEditDialog(phoneView,2).show();
            }
        });
        notesView.setText(fieldLabels[4] + " " +  property.note);
        notesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEditDialog(notesView,4).show();
            }
        });
        descriptionView.setText(fieldLabels[5] + " " +  property.descriptionKey);
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEditDialog(descriptionView,5).show();
            }
        });
        priceView.setText(fieldLabels[3] + " " +  BirddogUtils.formatCurrency(property.price));
        priceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEditDialog(priceView,3).show();
            }
        });

        rating = property.rating;


        captureVideoLayout = (LinearLayout) findViewById(R.id.capture_video);

        captureButton2 = (ImageButton) findViewById(R.id.capture2);
        captureButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });

        videoButton2 = (ImageButton) findViewById(R.id.video2);
        videoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureVideo();
            }
        });


        expandButton = (ImageButton) findViewById(R.id.expand);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMedia(selectedIndex);
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrentMedia();
            }
        });

        currentPicView = (ImageView) findViewById(R.id.current_pic);
        currentVideoView = (VideoView) findViewById(R.id.current_video);
        playCircleButton = (ImageButton) findViewById(R.id.play_circle);
        playCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });
        currentVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When inline playback ends, the picture and play circle come back in place of the
                // video view.
                currentVideoView.setVisibility(View.GONE);
                playCircleButton.setVisibility(View.VISIBLE);
                currentPicView.setVisibility(View.VISIBLE);
            }
        });

        // Loaded ids are 0 to count-1, so the next id equals the count; for example three items
        // give ids 0, 1, 2 and nextMediaId 3.
        final int size = mediaPaths.size();
        if (size > 0) {
            nextMediaId = Collections.max(mediaIds) + 1;
        } else {
            nextMediaId = 0;
        }

        if (size > 0) {
            // Starts on the last item; with an empty list the preview keeps its layout state.
            showMediaAt(size - 1);
        }


        mediaAdapter = new EditPropertyActivity.MediaAdapter(mediaPaths);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setLayoutManager(layoutManager);

        // Equals -1 when there are no items.
        selectedIndex = size - 1;

    }

    /**
     * Plays the selected item inline over the preview with a MediaController; the completion
     * listener set in initViews brings the picture and play circle back.
     */
    private void playVideo() {
        currentVideoView.setVisibility(View.VISIBLE);
        currentPicView.setVisibility(View.GONE);
        playCircleButton.setVisibility(View.GONE);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(currentVideoView);
        currentVideoView.setMediaController(mediaController);
        currentVideoView.setVideoPath(mediaPaths.get(selectedIndex));
        currentVideoView.requestFocus();
        currentVideoView.start();
    }

    /**
     * Files are deleted from storage only for paths containing "BirdDog", and only once the
     * property is saved. All four parallel lists drop the same index so they stay aligned.
     */
    private void deleteCurrentMedia() {
        logSelectContent("EditProperty", "Image or Video deleted", "image");
        // The preview item is removed from all four lists; stored files whose path contains
        // "BirdDog" are queued in deletedMediaPaths.
        if (mediaPaths.get(selectedIndex).contains("BirdDog")) {
            deletedMediaPaths.add(mediaPaths.get(selectedIndex));
        }
        mediaPaths.remove(selectedIndex);
        mediaTypes.remove(selectedIndex);
        mediaIds.remove(selectedIndex);
        mediaNames.remove(selectedIndex);
        // Ids above the removed position move down one so the sequence stays 0 to count-1. For
        // example ids 0, 1, 2 with position 1 removed leave 0, 2, which becomes 0, 1, and
        // nextMediaId goes from 3 to 2.
        for (int i = 0; i < mediaIds.size(); i++) {
            if (mediaIds.get(i) > selectedIndex) {
                mediaIds.set(i, mediaIds.get(i) - 1);
            }
        }

        nextMediaId--;

        mediaAdapter = new EditPropertyActivity.MediaAdapter(mediaPaths);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setLayoutManager(layoutManager);
        // Selects the new last item; with nothing left this is -1 and showMediaAt hides the
        // preview.
        selectedIndex = mediaPaths.size() - 1;

        showMediaAt(selectedIndex);
    }

    /**
     * Appends a camera photo as type 0, with its URI string as the path and its file path as the
     * name, and records the URI in createdMediaPaths so an exit without saving removes it. The
     * caller adds its id.
     */
    private void addCapturedPhoto() {
        mediaTypes.add(0);
        mediaPaths.add(photoUri.toString());
        mediaNames.add(pendingPhotoPath);
        createdMediaPaths.add(photoUri.toString());
        mediaAdapter = new EditPropertyActivity.MediaAdapter(mediaPaths);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setLayoutManager(layoutManager);
        selectedIndex = mediaPaths.size() - 1;

        showMediaAt(selectedIndex);

    }

    /**
     * Same as addCapturedPhoto for a camera video, stored as type 1 with videoUri and
     * pendingVideoPath.
     */
    private void addCapturedVideo() {
        mediaTypes.add(1);
        mediaPaths.add(videoUri.toString());
        createdMediaPaths.add(videoUri.toString());
        mediaNames.add(pendingVideoPath);
        mediaAdapter = new EditPropertyActivity.MediaAdapter(mediaPaths);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setLayoutManager(layoutManager);
        selectedIndex = mediaPaths.size() - 1;

        showMediaAt(selectedIndex);

    }

    /**
     * Strips each label from the shown text, which keeps the leading space, and clears the tag's
     * records through storage. It then deletes queued files and writes the property with the
     * current time and every item in list order with its id, split into image or video records by
     * even or odd type.
     */
    private void saveProperty() {
        final String address = addressView.getText().toString().replace("Address:","");
        final String contact = contactView.getText().toString().replace("Contact:","");
        final String phone = phoneView.getText().toString().replace("Phone:","");
        final String notes = notesView.getText().toString().replace("Notes:", "");
        final String price = priceView.getText().toString().replace("Price:", "");
        final String description = descriptionView.getText().toString().replace("Description:", "");

        latitude = property.latitude;
        longitude = property.longitude;

        // Storage is cleared for the tag before any write below, and queued files are deleted only
        // here, so leaving without saving keeps them.
        storage.deleteRecordsByTag(propertyTag, context);
        for (int i = 0; i < deletedMediaPaths.size(); i++) {
            BirddogUtils.deleteFile(deletedMediaPaths.get(i), context, this);
        }

        // Full weekday and month names, two-digit day, four-digit year and 12-hour time with AM or
        // PM, in US English.
        final DateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm a", Locale.US);
        final Calendar calendar = Calendar.getInstance();
        final String date = dateFormat.format(calendar.getTime());

        Log.d("rating write", Integer.toString(rating));

        storage.addProperty(new BirdDogDatabase.Property(propertyTag, latitude, longitude, date, rating, address, contact, phone, price, notes ,description));

        for (int i = 0; i < mediaPaths.size(); i++) {
            // types 0 and 2 are images
            if (mediaTypes.get(i) == 0 || mediaTypes.get(i) == 2) {
                storage.addImageUrl(new BirdDogDatabase.MediaUrl(propertyTag, mediaPaths.get(i), mediaNames.get(i), mediaIds.get(i)));
            } else {
                storage.addVideoUrl(new BirdDogDatabase.MediaUrl(propertyTag, mediaPaths.get(i), mediaNames.get(i), mediaIds.get(i)));
            }
        }

        // Closes the page once every write has been issued.
        finish();
    }

    /**
     * Back does not leave directly; it asks through the exit dialog.
     */
    @Override
    public void onBackPressed() {
        createExitDialog().show();
    }

    /**
     * "Exit without saving" deletes only the files captured on this page, leaves stored records
     * and queued deletions alone, and finishes; "Return to page" just closes the dialog.
     */
    private AlertDialog createExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.
                setPositiveButton(
                        "Exit without saving",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                deleteCreatedFiles();
                                logSelectContent("EditProperty", "Exit without saving", "property");
                                finish();
                            }
                        })
                .
                        setNegativeButton(
                                "Return to page",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
        builder.setTitle("Property Not Saved");
        builder.setMessage("Are you sure you want to exit without saving this property?");

        return builder.create();
    }

    /**
     * Shows the speech input dialog
     */
    private void startSpeechInput() {
        // The result returns under request code 5 and is appended to notesInput; with no
        // recognizer installed a toast is shown instead.
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        try {
            startActivityForResult(intent, 5);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    "Speech to Text not supported.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteCreatedFiles() {
        // Only photos and videos captured on this page are in createdMediaPaths.
        for (int i = 0; i < createdMediaPaths.size(); i++) {
            BirddogUtils.deleteFile(createdMediaPaths.get(i), context, this);
        }
    }


    /**
     * Asks a picker for an image or video; onActivityResult handles the result under request code
     * 6 and picks photo or video by the returned MIME type.
     */
    private void pickFromGallery() {
        Intent pickGalleryMediaIntent = new Intent(Intent.ACTION_PICK);

        pickGalleryMediaIntent.setType("image/* video/*");

        startActivityForResult(pickGalleryMediaIntent, 6);
    }

    /**
     * Fills the first newRating stars and leaves the rest hollow. A rating of 3 fills buttons 1 to
     * 3. Values of 0 or less fill none, and values of 5 or more fill all five.
     */
    public void setRating(int newRating) {
        final int sizeDp = 20;
        final int size = (int) BirddogUtils.dipToPixels(sizeDp, this);
        rating = newRating;

        Log.d("rating setrating", Integer.toString(rating));

        // Button 1 is first set hollow and then, when rating is above 0, filled; Glide replaces
        // the earlier request on the same view, so the last load wins.
        Glide.with(EditPropertyActivity.this)
                .load(R.mipmap.multirating_hollow)
                .override(size, size)
                .into(rating1Button);

        if (rating > 0) {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_filled)
                    .override(size, size)
                    .into(rating1Button);
        }
        if (rating > 1) {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_filled)
                    .override(size, size)
                    .into(rating2Button);
        } else {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_hollow)
                    .override(size, size)
                    .into(rating2Button);
        }

        if (rating > 2) {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_filled)
                    .override(size, size)
                    .into(rating3Button);
        } else {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_hollow)
                    .override(size, size)
                    .into(rating3Button);
        }

        if (rating > 3) {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_filled)
                    .override(size, size)
                    .into(rating4Button);
        } else {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_hollow)
                    .override(size, size)
                    .into(rating4Button);
        }

        if (rating > 4) {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_filled)
                    .override(size, size)
                    .into(rating5Button);
        } else {
            Glide.with(EditPropertyActivity.this)
                    .load(R.mipmap.multirating_hollow)
                    .override(size, size)
                    .into(rating5Button);
        }
    }

    /**
     * Finds the five star buttons and shows them all hollow at 20 dp; must run before setRating or
     * any star listener.
     */
    public void loadRatingIcons() {
        final int sizeDp = 20;
        final int size = (int) BirddogUtils.dipToPixels(sizeDp, this);

        rating1Button = (ImageButton) findViewById(R.id.rate1);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(size, size).into(rating1Button);

        rating2Button = (ImageButton) findViewById(R.id.rate2);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(size, size).into(rating2Button);

        rating3Button = (ImageButton) findViewById(R.id.rate3);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(size, size).into(rating3Button);

        rating4Button = (ImageButton) findViewById(R.id.rate4);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(size, size).into(rating4Button);

        rating5Button = (ImageButton) findViewById(R.id.rate5);
        Glide.with(this).load(R.mipmap.multirating_hollow).override(size, size).into(rating5Button);

    }

    /**
     * Creates the target file, exposes it through the app's FileProvider authority and asks the
     * camera to write there; the result arrives under photoRequestCode. If no camera app resolves,
     * nothing starts, though photoUri and pendingPhotoPath are already replaced.
     */
    public void capturePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = BirddogUtils.getImageFile();
        pendingPhotoPath = photoFile.toString();

        photoUri = FileProvider.getUriForFile(this,
                "sydavel.com.birddog.provider",
                photoFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, photoRequestCode);
        }
    }

    /**
     * Same flow as capturePhoto, using the video file and videoRequestCode.
     */
    public void captureVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        File videoFile = BirddogUtils.getVideoFile();
        pendingVideoPath = videoFile.toString();

        videoUri = FileProvider.getUriForFile(this,
                "sydavel.com.birddog.provider",
                videoFile);

        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, videoRequestCode);
        }
    }

    /**
     * Acts only on RESULT_OK, so cancelled captures and picks add nothing. Each successful add
     * appends its id after the add helper has appended path, type and name, which keeps the four
     * lists the same length.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == photoRequestCode) {
                logSelectContent("EditProperty", "Photo captured", "image");
                addCapturedPhoto();
                mediaIds.add(nextMediaId);
                nextMediaId++;
            } else if (requestCode == videoRequestCode) {
                logSelectContent("EditProperty", "Video captured", "video");
                addCapturedVideo();
                mediaIds.add(nextMediaId);
                nextMediaId++;
            } else if (requestCode == 5) {
                if (data != null) {
                    final ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Appends the top recognition result, after a space, to the input of the
                    // latest edit dialog.
                    notesInput.append(" " + result.get(0));
                }
            } else if (requestCode == 6) {
                if (data != null) {
                    final Uri path = data.getData();

                    final ContentResolver resolver = context.getContentResolver();
                    // The resolver's MIME type chooses between image (type 2) and video (type 3).
                    final String mime = resolver.getType(path);

                    if (mime.contains("image")) {
                        photoUri = path;
                        addPhoto(2);
                    } else if (mime.contains("video")) {
                        videoUri = path;
                        addVideo(3);
                    }

                    mediaIds.add(nextMediaId);
                    nextMediaId++;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_property);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setTitle("Edit Property");

        final ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.blue_gray));

        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        getWindow().setStatusBarColor(Color.LTGRAY);

        analytics = FirebaseAnalytics.getInstance(this);

        context = this;

        storage = new BirdDogDatabase(context);

        mediaRecycler = (RecyclerView) findViewById(R.id.horizontal_recycler_view);

        mediaTypes = new ArrayList<>();
        mediaIds = new ArrayList<>();
        mediaPaths = new ArrayList<>();
        createdMediaPaths = new ArrayList<>();

        final Intent intent = getIntent();
        propertyTag = intent.getStringExtra("tag");

        decorView = getWindow().getDecorView();

        logSelectContent("EditProperty", "Page View", "");

        initViews();

    }

    /**
     * The action bar's home button opens the same exit dialog as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:

                createExitDialog().show();

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mediaTypes.size() > 0) {
            if(mediaTypes.get(selectedIndex) == 1)
                playCircleButton.setVisibility(View.VISIBLE);
            showMediaAt(selectedIndex);
        }
        decorView.setSystemUiVisibility(uiVisibilityFlags);
    }
}
