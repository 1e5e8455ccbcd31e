/*
 * Lists the document names found in an index text file under "templates" in Firebase Storage and
 * marks each one whose file name matches a local document. Tapping a row opens a marked document
 * through a FileProvider URI, or downloads it into the local docs folder and then reloads the
 * index. A long press on a marked row enters selection mode, which shows the share and delete menu
 * items. The selection lives in selectionMode and selectedPosition; the adapter, the menu and both
 * actions read them, and every change is followed by invalidateOptionsMenu and often a reload. The
 * immersive flags are reapplied after most actions.
 */
package sydavel.com.birddog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentLoader extends android.support.v7.app.AppCompatActivity {
    private FirebaseStorage storage;
    private StorageReference storageRoot;
    private StorageReference templatesRef;
    private Context context;
    private ListView listView;
    private DocumentAdapter adapter;
    /**
     * Parallel to downloaded: index i of each describes the same row, and loadIndex rebuilds both
     * together.
     */
    private ArrayList<String> fileNames = new ArrayList<>();
    private ArrayList<Boolean> downloaded = new ArrayList<>();
    /**
     * Local document paths from BirddogUtils.listDocs, reread on each index load; findLocalPath
     * searches only this list.
     */
    private List<String> localFiles = new ArrayList<>();
    private View decorView;
    /**
     * Reapplied after loads, downloads, dialogs and menu actions so the navigation bar stays
     * hidden.
     */
    private int hideUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    private boolean selectionMode = false;
    /**
     * -1 when nothing is selected; set by a long press and reset by share, delete or unchecking
     * the row.
     */
    private int selectedPosition = -1;
    private FirebaseAnalytics analytics;

    /**
     * Rebuilds both lists as new objects and rereads the local listing once the index text arrives,
     * so until then, or on failure, the current adapter keeps drawing the previous lists.
     */
    private void loadIndex(StorageReference ref) {
        // The index lists one file name per line.
        StorageReference index = ref.child("index.txt");
        // getBytes fails the task when the file is larger than this limit of 1024 × 1024 =
        // 1,048,576 bytes, which lands in the failure listener and leaves the old list.
        final long ONE_MEGABYTE = 1024 * 1024;
        index.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>(){
            @Override
            public void onSuccess(byte[] bytes) {
                localFiles = BirddogUtils.listDocs();
                fileNames = new ArrayList<>();
                downloaded = new ArrayList<>();
                // Decoded with the platform default charset.
                String indexText = new String(bytes);
                // Example: "a.pdf\r\nb.docx\r\n" splits into "a.pdf\r" and "b.docx\r", since split
                // drops trailing empty strings; the next lines strip "\r" to give "a.pdf" and
                // "b.docx".
                String[] lines = indexText.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    // Adds a false slot first so set(i, true) below has an entry at the same index
                    // as the name.
                    downloaded.add(false);
                    lines[i] = lines[i].replace("\r", "");
                    fileNames.add(lines[i]);
                    for (String localFile : localFiles) {
                        // Only a local file of exactly that name counts as its copy, so an empty
                        // name matches none.
                        if (new File(localFile).getName().equals(lines[i])) {
                            downloaded.set(i, true);
                        }
                    }
                }
                // A new adapter is needed because the old one still holds the replaced fileNames
                // list.
                setupListView();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Log.d("DocumentLoader", exception.toString());
            }
        });
        // Runs at once, before the index download completes.
        decorView.setSystemUiVisibility(hideUiFlags);
    }

    private void setupListView() {
        adapter  = new DocumentAdapter(context, fileNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openOrDownload(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Enter selection mode for a downloaded document.
                if(downloaded.get(position)) {
                    selectionMode = true;
                    invalidateOptionsMenu();
                    selectedPosition = position;
                    // The reload makes the adapter redraw with the checkbox shown and checked on
                    // the selected row.
                    loadIndex(templatesRef);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private void downloadFile(int position) {
        String fileName = fileNames.get(position);
        // Saves templates/<name> to the local docs file of the same name; on success the reload
        // rereads listDocs and the row becomes marked downloaded.
        templatesRef.child(fileName).getFile(BirddogUtils.getDocsFile(fileName)).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot result) {
                refreshList();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Log.d("DocumentLoader", exception.toString());
            }
        });
        // Runs before the download finishes.
        decorView.setSystemUiVisibility(hideUiFlags);
    }

    /**
     * Reached only for rows marked downloaded, which were matched against this same localFiles, so
     * findLocalPath finds a path.
     */
    private void openFile(int position) {
        String type = BirddogUtils.getMimeType(fileNames.get(position));
        // Find the local copy of the selected document.
        String uriString = findLocalPath(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The viewing app may read the content URI only because of this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(this,
                "sydavel.com.birddog.provider", new File(uriString)), type);
        startActivity(intent);
    }

    private void openOrDownload(int position) {
        if(downloaded.get(position)) {
            openFile(position);
        } else {
            downloadFile(position);
        }
    }

    private void refreshList() {
        loadIndex(templatesRef);
    }

    private AlertDialog createDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No local copy gives "", which only clears the selection and deletes nothing.
                String path = findLocalPath(selectedPosition);
                if(!path.isEmpty()) {
                    selectionMode = false;
                    selectedPosition = -1;
                    BirddogUtils.deleteFile(path, context, DocumentLoader.this);
                    // Reloading drops the downloaded mark of the deleted file.
                    loadIndex(templatesRef);
                } else {
                    selectionMode = false;
                    selectedPosition = -1;
                }
                invalidateOptionsMenu();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Return to page", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Leaves selectionMode and selectedPosition set, so the share and delete items
                // stay shown.
                decorView.setSystemUiVisibility(hideUiFlags);
            }
        });
        builder.setTitle("Delete File");
        // The name is read once, when the dialog is built; Yes reads selectedPosition again when
        // pressed.
        builder.setMessage("Are you sure you want to delete " + fileNames.get(selectedPosition) + "?");


        return builder.create();
    }

    /**
     * Returns the local path of the file with that name, or "" when none has it. Callers test
     * isEmpty.
     */
    private String findLocalPath(int position) {
        String path = "";
        String fileName = fileNames.get(position);
        for(String localFile : localFiles) {
            if(new File(localFile).getName().equals(fileName)) {
                path = localFile;
                break;
            }
        }
        return path;
    }

    /**
     * The parameter shadows the field; the menu handler passes the field before resetting it to
     * -1.
     */
    private void shareFile(String path, int selectedPosition) {
        String title = fileNames.get(selectedPosition);
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The ACTION_SENDTO "mailto:" selector limits the chooser to email apps, which take the
        // attachment from ACTION_SEND. If none resolves, nothing is shown.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                "sydavel.com.birddog.provider", file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }
    }

    /**
     * Records a SELECT_CONTENT event with id as item id, type as item name and contentType as
     * content type.
     */
    private void logSelectEvent(String id, String type, String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, type);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_loader);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Documents");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_gray)));
        context = this;
        decorView = getWindow().getDecorView();
        storage = FirebaseStorage.getInstance();
        storageRoot = storage.getReference();
        // Every index load, download and share works under this "templates" reference.
        templatesRef = storageRoot.child("templates");
        listView = (ListView) findViewById(R.id.lv);
        analytics = FirebaseAnalytics.getInstance(this);
        // The list itself is first loaded in onResume, not here.
        logSelectEvent("DocumentLoader", "Page View", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.document_loader_menu, menu);
        MenuItem delete = menu.findItem(R.id.action_delete);
        MenuItem share = menu.findItem(R.id.action_share);
        // onCreateOptionsMenu runs again after each invalidateOptionsMenu, so visibility tracks
        // selectionMode.
        delete.setVisible(selectionMode);
        share.setVisible(selectionMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                logSelectEvent("DocumentLoader", "Document Shared", "menu");
                String forEmail = findLocalPath(selectedPosition);
                if(forEmail.isEmpty()) {
                    selectionMode = false;
                    selectedPosition = -1;
                } else {
                    selectionMode = false;
                    // Called before selectedPosition is reset, since shareFile reads the title at
                    // that position.
                    shareFile(forEmail, selectedPosition);
                    selectedPosition = -1;
                }
                invalidateOptionsMenu();
                break;
            case R.id.action_delete:
                logSelectEvent("DocumentLoader", "Document deleted", "menu");
                // The selection stays until Yes is pressed in the dialog.
                AlertDialog alertDialog = createDeleteDialog();
                alertDialog.show();
                break;
        }
        // Hide the navigation bar.
        decorView.setSystemUiVisibility(hideUiFlags);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        decorView.setSystemUiVisibility(hideUiFlags);
        // Load all the documents available on firebase storage into the listview.
        loadIndex(templatesRef);
    }


    private class DocumentAdapter extends ArrayAdapter<String> {

        /**
         * The same list passed to super, so getCount and getItem agree.
         */
        ArrayList<String> items;

        public int getCount() {

            return items.size();

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String fileName = getItem(position);
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.setup_listview_row, parent, false);
            }
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // The listener is replaced on each bind, so the captured position is that of the row
            // now shown.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the selected row leaves selection mode and reloads the list,
                    // which clears the selection mark. A recycled row unchecked by setChecked
                    // below is another position and does nothing.
                    if(!isChecked && position == selectedPosition) {
                        checkBox.setVisibility(View.GONE);
                        selectionMode = false;
                        invalidateOptionsMenu();
                        loadIndex(templatesRef);
                    }
                }
            });
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            TextView openLabel = (TextView) convertView.findViewById(R.id.open);
            FrameLayout button = (FrameLayout) convertView.findViewById(R.id.download);
            title.setText(fileName);
            // Marked rows show the "open" label; other rows show the download frame instead.
            if(downloaded.get(position)) {
                openLabel.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                // Only the selected row shows its checkbox, checked, in place of the label.
                if(selectionMode && position == selectedPosition) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(true);
                    openLabel.setVisibility(View.GONE);
                } else {
                    checkBox.setVisibility(View.GONE);
                    checkBox.setChecked(false);
                    openLabel.setVisibility(View.VISIBLE);
                }
            } else {
                openLabel.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        public DocumentAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
            this.items = items;
        }
    }
}
