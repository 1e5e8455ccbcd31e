/*
 * Checks the URL ZillowActivity loads into its WebView for an address and a selector: 0 gives
 * Zillow homes, 1 Zoopla for-sale. It also checks that without a network nothing loads and a toast
 * appears. loadedUrl starts the activity with both extras and returns the shadow WebView's last
 * loaded URL, which is null if nothing loaded.
 */
package sydavel.com.birddog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZillowActivityTest {

    private static String loadedUrl(String address, int selector) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZillowActivity.class)
                .putExtra("address", address).putExtra("selector", selector);
        ZillowActivity activity = Robolectric.buildActivity(ZillowActivity.class, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void zillowLoadsTheAddressWithHyphens() {
        // Spaces and the newline both become hyphens, and the Zillow form ends in _rb.
        assertEquals("http://www.zillow.com/homes/123-Main-St-Springfield_rb", loadedUrl("123 Main St\nSpringfield", 0));
    }

    @Test
    public void zooplaTrailingSeparatorAndEmptyAddress() {
        // The Zoopla form gets no suffix.
        assertEquals("http://www.zoopla.co.uk/for-sale/10-Downing-Street-London", loadedUrl("10 Downing Street London", 1));
        // Only one trailing hyphen is dropped.
        assertEquals("http://www.zoopla.co.uk/for-sale/10-Downing-Street", loadedUrl("10 Downing Street ", 1));
        // The newline's trailing hyphen is dropped before _rb is appended.
        assertEquals("http://www.zillow.com/homes/123-Main-St_rb", loadedUrl("123 Main St\n", 0));
        // An empty address gives the bare site: Zillow's with a trailing slash, Zoopla's without.
        assertEquals("http://www.zillow.com/", loadedUrl("", 0));
        assertEquals("http://www.zoopla.co.uk", loadedUrl("", 1));
    }

    @Test
    public void noNetworkShowsToastAndLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the test presents a device with no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(loadedUrl("123 Main St", 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connectivity_message),
                ShadowToast.getTextOfLatestToast());
    }
}
