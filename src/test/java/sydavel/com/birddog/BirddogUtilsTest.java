/*
 * Checks BirddogUtils' text formatting for coordinates, phone numbers and prices.
 */
package sydavel.com.birddog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BirddogUtilsTest {

    @Test
    public void formatCoordinates() {
        // 40.5 splits into 40° 30'; the sign picks the letter, so −73.25 is W 73° 15', and zero
        // counts as N and E.
        assertEquals("N 40° 30' 0\"  W 73° 15' 0\"", BirddogUtils.formatCoordinates(40.5, -73.25));
        assertEquals("S 33° 30' 0\"  E 151° 15' 0\"", BirddogUtils.formatCoordinates(-33.5, 151.25));
        assertEquals("N 0° 0' 0\"  E 0° 0' 0\"", BirddogUtils.formatCoordinates(0, 0));
    }

    @Test
    public void formatPhoneNumber() {
        assertEquals("(555)-123-4567", BirddogUtils.formatPhoneNumber("555.123.4567"));
        // Ten digits get the (555)-123-4567 layout, eleven come back bare, and none give an empty
        // string.
        assertEquals("15551234567", BirddogUtils.formatPhoneNumber("+1 555 123 4567"));
        assertEquals("", BirddogUtils.formatPhoneNumber("none"));
    }

    @Test
    public void formatCurrency() {
        assertEquals("$ 1,234.5", BirddogUtils.formatCurrency("1234.5"));
        assertEquals("$ 1,000", BirddogUtils.formatCurrency("$1,000"));
        assertEquals("$ 249,999.99", BirddogUtils.formatCurrency("249,999.99"));
        // Text with letters keeps only digits and dots, without "$ ".
        assertEquals("1.2.", BirddogUtils.formatCurrency("about 1.2m."));
        assertEquals("", BirddogUtils.formatCurrency(""));
        assertEquals("", BirddogUtils.formatCurrency("call"));
    }
}
