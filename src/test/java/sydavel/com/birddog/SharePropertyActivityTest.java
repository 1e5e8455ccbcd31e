/*
 * Starts SharePropertyActivity for a saved property's tag and checks three things: it launches a
 * chooser wrapping a plain-text ACTION_SEND, the subject is the address and the text carries the
 * property's fields, and the activity then finishes itself.
 */
package sydavel.com.birddog;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePropertyActivityTest {

    @Test
    public void sharesThePropertyThroughAChooser() {
        Context context = RuntimeEnvironment.getApplication();
        // Must run before save, which turns the media files into FileProvider URIs.
        TestData.storageAsOnDevice();
        TestData.save(context, TestData.property("s1", 40.5, -73.25, 4, "12 Elm St"));

        Intent start = new Intent(context, SharePropertyActivity.class).putExtra("tag", "s1");
        SharePropertyActivity activity = Robolectric.buildActivity(SharePropertyActivity.class, start).setup().get();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("12 Elm St", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // TestData.property stores the phone as 555.123.4567 and the price as 1,234.5. The text
        // must show them as (555)-123-4567 and $ 1,234.5, so the fields are reformatted, not
        // copied.
        for (String part : new String[] {"12 Elm St", "Ann Lee", "(555)-123-4567", "$ 1,234.5", "Roof needs work", "Three bedrooms"}) {
            // Passing the whole text as the message shows which part is missing.
            assertTrue(text, text.contains(part));
        }
        assertTrue(activity.isFinishing());
    }
}
