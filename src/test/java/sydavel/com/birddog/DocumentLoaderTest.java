/*
 * Runs DocumentLoader against a template store held in a temporary folder, where index.txt names
 * the templates. The screen lists each template, offering download when no local copy exists and
 * open when one does. setUp writes two templates and a local copy of lease.txt only, so row 0
 * starts downloaded and row 1 does not. Tests click rows to download and open, and long-press a
 * downloaded row to select it. They then use the options menu's share or delete, reading
 * visibility back through a RoboMenu. tearDown clears the system property, since it is global to
 * the JVM.
 */
package sydavel.com.birddog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentLoaderTest {

    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();

    private ListView list;

    @Before
    public void setUp() throws IOException {
        TestData.storageAsOnDevice();
        System.setProperty("firebase.storage.bucket", bucket.getRoot().toString());
        File templates = bucket.newFolder("templates");
        // Mixed CRLF and LF endings: the names must come out without the carriage return, or
        // lease.txt would not match its local copy on row 0.
        TestData.write(new File(templates, "index.txt"), "lease.txt\r\noffer.txt\n");
        TestData.write(new File(templates, "lease.txt"), "lease template");
        TestData.write(new File(templates, "offer.txt"), "offer template");
        // Only lease.txt has a local copy in the docs folder.
        TestData.write(BirddogUtils.getDocsFile("lease.txt"), "my lease");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("firebase.storage.bucket");
        TestData.storageAsOnDevice();
    }

    private DocumentLoader start() {
        DocumentLoader activity = Robolectric.buildActivity(DocumentLoader.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.lv);
        return activity;
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row from its current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean selectionMenuShown(DocumentLoader activity) {
        // Each call builds a new menu, so visibility reflects the selection at that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_share).isVisible() && menu.findItem(R.id.action_delete).isVisible();
    }

    @Test
    public void listsTemplatesDownloadsAndOpens() throws IOException {
        // A local file whose name only contains "offer.txt" is no copy of it.
        TestData.write(BirddogUtils.getDocsFile("counteroffer.txt"), "my counteroffer");
        DocumentLoader activity = start();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shows(row(0), R.id.open));
        assertTrue(shows(row(1), R.id.download));
        assertFalse(shows(row(1), R.id.open));

        // Clicking a row without a local copy downloads the template into the docs folder; the
        // copy exists once the main looper has run.
        list.performItemClick(row(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        File offer = BirddogUtils.getDocsFile("offer.txt");
        assertEquals("offer template", new String(Files.readAllBytes(offer.toPath()), StandardCharsets.UTF_8));
        assertTrue(shows(row(1), R.id.open));

        // Clicking a downloaded row opens it with ACTION_VIEW through a content URI from the app's
        // FileProvider.
        list.performItemClick(row(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("sydavel.com.birddog.provider", intent.getData().getAuthority());
        assertEquals("text/plain", intent.getType());
    }

    @Test
    public void longPressSelectsThenDeleteRemovesLocalCopy() {
        DocumentLoader activity = start();
        // A row without a local copy cannot be selected.
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(selectionMenuShown(activity));

        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        // Drawn again while the index reloads.
        assertTrue(shows(row(0), R.id.checkbox));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selectionMenuShown(activity));

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Delete asks first, in a Delete File dialog.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete File", shadowOf(dialog).getTitle().toString());
        // Confirming removes the local copy, so the row offers download again and the selection
        // ends.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BirddogUtils.getDocsFile("lease.txt").exists());
        assertTrue(shows(row(0), R.id.download));
        assertFalse(selectionMenuShown(activity));
    }

    @Test
    public void shareMailsSelectedCopyThroughProvider() throws IOException {
        // offer.txt gets a local copy here, so row 1 can be selected too.
        TestData.write(BirddogUtils.getDocsFile("offer.txt"), "my offer");
        DocumentLoader activity = start();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // An email app takes mailto: and sends; Robolectric matches the intent, not its selector.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        // The mail activity answers both SENDTO with mailto and plain SEND, so the share intent
        // resolves whichever form is matched.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, send);
        // Row 1, offer.txt, is the one selected.
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling hands the checked row's view to another downloaded row.
        list.getAdapter().getView(0, row(1), list);
        // The selection stays with row 1's file after its view is reused, as the subject below
        // shows.
        assertTrue(selectionMenuShown(activity));

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_share));
        // Share starts a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent mailed = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("offer.txt", mailed.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = mailed.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("sydavel.com.birddog.provider", stream.getAuthority());
        // The read grant lets the mail app open the content URI.
        assertTrue((mailed.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The selector carries the mailto scheme, which limits the choice to apps that handle
        // email.
        assertEquals("mailto", mailed.getSelector().getData().getScheme());
        // Sharing ends the selection.
        assertFalse(selectionMenuShown(activity));
    }

    @Test
    public void missingIndexLeavesListEmpty() {
        // Without index.txt nothing is listed: the list gets no adapter, and the loader logs the
        // missing file under the tag DocumentLoader.
        new File(bucket.getRoot(), "templates/index.txt").delete();
        start();
        assertNull(list.getAdapter());
        assertTrue(ShadowLog.getLogsForTag("DocumentLoader").get(0).msg.contains("index.txt"));
    }
}
