/*
 * Exercises the three-tab loan calculator: the fixed-rate and interest-only tabs work out a
 * monthly payment, the fixed-rate tab can also solve the loan amount from a payment, and the deal
 * tab figures profit and percentages from a property value, contract price and fee. setUp builds
 * the activity and idles the main looper. open then pages the ViewPager to a tab and keeps that
 * fragment's view in page, which fill, text, shown, calculate and deal all read, so open must run
 * before them. Bad input is checked through the latest toast.
 */
package sydavel.com.birddog;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoanCalculatorActivityTest {

    private LoanCalculatorActivity activity;
    /**
     * View of the fragment chosen by the last open call; null until open runs.
     */
    private View page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoanCalculatorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows tab {@code position} and keeps the view of its fragment in {@code page}. */
    private void open(int position, Class<? extends Fragment> type) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        // Idling lets the pager attach the fragment for the new tab before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // Each tab has its own fragment class, so matching by type picks the page just shown; if
        // several match, the last one found wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                page = fragment.getView();
            }
        }
    }

    private void fill(int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private boolean shown(int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Fills loan amount, term, rate and payment, then clicks Calculate. */
    private void calculate(String amount, String term, String rate, String payment) {
        fill(R.id.loan_amount, amount);
        fill(R.id.term, term);
        fill(R.id.interest_rate, rate);
        fill(R.id.payment, payment);
        page.findViewById(R.id.calculate).performClick();
    }

    /**
     * Like calculate but for the deal tab's three fields; an empty string leaves a field blank.
     */
    private void deal(String value, String price, String fee) {
        fill(R.id.estimated_property_value, value);
        fill(R.id.contract_price, price);
        fill(R.id.assignment_fee, fee);
        page.findViewById(R.id.calculate).performClick();
    }

    @Test
    public void fixedRateLoanGivesPaymentAndInterest() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Fixed Rate", tabs.getTabAt(0).getText().toString());
        assertEquals("Interest Only", tabs.getTabAt(1).getText().toString());
        assertEquals("Deal Calculator", tabs.getTabAt(2).getText().toString());

        open(0, LoanCalculatorActivity.FixedRateFragment.class);
        calculate("10000", "12", "6", "");
        // 10000 at 6% a year over 12 monthly payments: 0.5% a month gives 860.66, and 12 × 860.66
        // − 10000 = 327.92 of interest.
        assertEquals("860.66", text(R.id.payment));
        assertTrue(shown(R.id.results));
        assertEquals("Total Interest:   $327.92", text(R.id.total_interest));
    }

    @Test
    public void fixedRateSolvesAmountAndHandlesZeroRateAndClear() {
        open(0, LoanCalculatorActivity.FixedRateFragment.class);
        // With the amount blank the formula runs from the payment; 860.66 is rounded to cents, so
        // the amount comes back within 0.1 of 10000.
        calculate("", "12", "6", "860.66");
        assertEquals(10000, Float.parseFloat(text(R.id.loan_amount)), 0.1);

        // At 0% the payment is the amount split evenly: 12000 / 12 = 1000.00.
        calculate("12000", "12", "0", "");
        assertEquals("1000.00", text(R.id.payment));

        page.findViewById(R.id.clear).performClick();
        assertEquals("", text(R.id.loan_amount) + text(R.id.term) + text(R.id.interest_rate) + text(R.id.payment));
        assertEquals(View.GONE, page.findViewById(R.id.results).getVisibility());
    }

    @Test
    public void fixedRateToastsForMissingOrBadFields() {
        open(0, LoanCalculatorActivity.FixedRateFragment.class);
        // Both amount and payment filled is refused, since the tab solves for one of them from the
        // other.
        calculate("10000", "12", "6", "860.66");
        assertEquals("Please clear either the payment or loan amount field.", ShadowToast.getTextOfLatestToast());
        calculate("", "12", "6", "");
        assertEquals("Calculator requires either a Loan Amount or desired Payment.", ShadowToast.getTextOfLatestToast());
        calculate("10000", "", "6", "");
        assertEquals("Please enter a valid term.", ShadowToast.getTextOfLatestToast());
        calculate("10000", "12", "", "");
        assertEquals("Please enter a valid interest rate.", ShadowToast.getTextOfLatestToast());
        // Text that does not parse gets the same toast as a blank field.
        calculate("10000", "x", "6", "");
        assertEquals("Please enter a valid term.", ShadowToast.getTextOfLatestToast());
        calculate("10000", "12", "x", "");
        assertEquals("Please enter a valid interest rate.", ShadowToast.getTextOfLatestToast());
        calculate("ten", "12", "6", "");
        assertEquals("Please enter a valid amount.", ShadowToast.getTextOfLatestToast());
        calculate("", "12", "6", "many");
        assertEquals("Please enter a valid desired payment.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interestOnlyGivesInterestWithoutTotalPayments() {
        open(1, LoanCalculatorActivity.InterestOnlyFragment.class);
        // Interest only: 100000 × 6% / 12 = 500.00 a month, and 500 × 12 = 6000.00 over the term;
        // the total-payments row stays GONE on this tab.
        calculate("100000", "12", "6", "");
        assertEquals("500.00", text(R.id.payment));
        assertEquals("Total Interest:   $6000.00", text(R.id.total_interest));
        assertTrue(shown(R.id.results));
        assertEquals(View.GONE, page.findViewById(R.id.total_payments).getVisibility());
    }

    @Test
    public void dealCalculatorFiguresAndToasts() {
        open(2, LoanCalculatorActivity.DealCalculatorFragment.class);
        deal("200000", "150000", "10000");
        // Profit is value − price − fee: 200000 − 150000 − 10000 = 40000; under market is (200000
        // − 150000) / 200000 = 25%; percentage of value adds the fee to the price: 160000 / 200000
        // = 80%.
        assertEquals("$ 40000.00", text(R.id.potential_profit));
        assertEquals("25.00%", text(R.id.percentage_under_market));
        assertEquals("80.00%", text(R.id.percentage_of_value));
        assertTrue(shown(R.id.results));

        // A blank fee counts as zero: profit 50000 and 150000 / 200000 = 75%.
        deal("200000", "150000", "");
        assertEquals("$ 50000.00", text(R.id.potential_profit));
        assertEquals("75.00%", text(R.id.percentage_of_value));

        // Value and contract price are required, while a blank fee was accepted above.
        deal("", "150000", "");
        assertEquals("Please enter an Estimated Property Value.", ShadowToast.getTextOfLatestToast());
        deal("200000", "", "");
        assertEquals("Please enter a contract price.", ShadowToast.getTextOfLatestToast());
    }
}
