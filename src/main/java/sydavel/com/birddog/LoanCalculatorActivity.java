/*
 * Hosts three calculators as swipeable tabs: an amortizing loan, an interest-only loan and a
 * property deal. The activity sets up a toolbar with an up button, logs one analytics event on
 * creation and gives the tab strip a pager whose adapter builds one fragment per position. Each
 * fragment inflates its own form. When Calculate is tapped it passes the raw field strings and the
 * target views to its own calculate method, which validates in order, shows a toast for the first
 * problem, and otherwise writes results back into the form. Clear empties the inputs and hides the
 * results panel, and the tabs share no state.
 */
package sydavel.com.birddog;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class LoanCalculatorActivity extends AppCompatActivity {
    /**
     * Intent extra key whose string value is copied into tag during onCreate.
     */
    private static final String EXTRA_TAG = "tag";
    /**
     * Key under which each fragment factory stores an entry in the fragment's arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private SectionsPagerAdapter pagerAdapter;
    private Context context;
    private String tag = "";
    private TabHost tabHost;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private FirebaseAnalytics analytics;
    private View decorView;

    /**
     * Packs the three values under Firebase's standard item id, item name and content type
     * parameters and logs them as one SELECT_CONTENT event.
     */
    private void logSelectContent(String id, String name, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_calculator);

        // getStringExtra returns null when the launching intent carries no such extra, so this
        // replaces the empty-string default in that case.
        tag = getIntent().getStringExtra(EXTRA_TAG);
        // The adapter works with the activity's support fragment manager, which holds the tab
        // fragments.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tab layout builds its tabs from the adapter's count and page titles and keeps tab
        // selection and swiping in step.
        tabLayout.setupWithViewPager(viewPager);
        decorView = getWindow().getDecorView();

        analytics = FirebaseAnalytics.getInstance(this);
        // Logged once per creation, so a configuration change that recreates the activity logs
        // another page view.
        logSelectContent("Loan Calculator", "Page View", "");
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar here, and the getSupportActionBar calls below
        // configure it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Loan Calculator");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_gray)));
        tabHost = new TabHost(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and closes this screen. The
            // event is still passed to super afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inner rather than static so getItem can reach the activity's toolbar. FragmentPagerAdapter
     * keeps each fragment it creates in the fragment manager and calls getItem only for positions
     * it has not built yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0 : {
                    return FixedRateFragment.newInstance();
                }
                case 1 : {
                    return InterestOnlyFragment.newInstance();
                }
                case 2 : {
                    return DealCalculatorFragment.newInstance();
                }
                // Only reached for positions outside 0 to 2, which the count of 3 keeps the pager
                // from requesting.
                default : {
                    toolbar.setVisibility(View.VISIBLE);
                    return FixedRateFragment.newInstance();
                }
            }
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            switch (pos) {
                case 0 : {
                    return "Fixed Rate";
                }
                case 1 : {
                    return "Interest Only";
                }
                case 2 : {
                    return "Deal Calculator";
                }
            }
            // Any other position gets no title.
            return null;
        }
    }

    /**
     * Static nested so the framework can recreate it through its no-argument constructor, for
     * example after a configuration change.
     */
    public static class FixedRateFragment extends Fragment {

        public static FixedRateFragment newInstance() {
            FixedRateFragment fragment = new FixedRateFragment();
            Bundle args = new Bundle();
            args.putString(ARG_SECTION_NUMBER, "Regular");
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Solves the amortized payment formula in either direction. An empty desired payment means
         * the payment is solved from the amount, and an empty amount means the amount is solved
         * from the payment. The term is in months and the rate is a yearly percentage. The string
         * arguments are the field contents captured at the tap, so text this method writes into
         * the fields does not change which later branch runs.
         */
        private void calculate(String amount, String term, String rate, String desiredPayment,
                EditText amountText, EditText desiredPaymentText, LinearLayout results,
                TextView totalPayments, TextView totalInterest) {

            // Initialized so both are definitely assigned even on the path where both fields hold
            // text and neither branch runs.
            float payment = 0, loanAmount = 0;

            // Checks run in order, and only the first failing one shows a toast; nothing is
            // computed after it.
            if (amount.isEmpty() && desiredPayment.isEmpty()) {
                Toast.makeText(getActivity(), "Calculator requires either a Loan Amount or desired Payment.", Toast.LENGTH_SHORT).show();
            }

            else if (term.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter a valid term.", Toast.LENGTH_SHORT).show();
            }

            else if (rate.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter a valid interest rate.", Toast.LENGTH_SHORT).show();
            }

            else {
                // Term and rate are parsed in separate steps so the toast names the field that
                // failed. Text such as "12a" makes parseFloat throw, which ends the calculation.
                float t, r;
                try {
                    t = Float.parseFloat(term);
                }
                catch(Exception e) {
                    Toast.makeText(getActivity(), "Please enter a valid term.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    r = Float.parseFloat(rate);
                }
                catch(Exception e) {
                    Toast.makeText(getActivity(), "Please enter a valid interest rate.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Converts a yearly percentage to a monthly fraction: 6 becomes 6 / 1200 = 0.005.
                float monthlyInterestRate = r / 1200;

                if (desiredPayment.isEmpty()) {
                    try {
                        loanAmount = Float.parseFloat(amount);
                    }
                    catch(Exception e) {
                        Toast.makeText(getActivity(), "Please enter a valid amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // With no interest the formula's denominator would be zero, so the amount is
                    // split evenly: 1200 over 12 months gives 100.
                    if (monthlyInterestRate == 0) {
                        payment = loanAmount / t;
                    }
                    else {
                        // This is 1 - (1 + i)^-n. For amount 10000, term 12 and rate 6 it is 1 -
                        // 1.005^-12 ≈ 0.0581, and 10000 * 0.005 / 0.0581 ≈ 860.66.
                        float denominator = 1 - (float) Math.pow(1 + monthlyInterestRate, -1 * t);
                        payment = loanAmount * monthlyInterestRate / denominator;
                    }
                    // After this the payment field is filled too. A second tap without clearing a
                    // field therefore reports the conflict. The totals use the payment in cents, as
                    // shown.
                    payment = Math.round(payment * 100) / 100f;
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so Float.parseFloat can read the text back on a later tap.
                    desiredPaymentText.setText(String.format(Locale.US, "%.2f", payment));
                    desiredPaymentText.requestFocus();
                }

                // Runs only when the amount field was empty at the tap. The branch above needs
                // that field filled, so at most one branch computes.
                if (amount.isEmpty()) {
                    try {
                        payment = Float.parseFloat(desiredPayment);
                    }
                    catch(Exception e) {
                        Toast.makeText(getActivity(), "Please enter a valid desired payment.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (monthlyInterestRate == 0) {
                        loanAmount = payment * t;
                    }
                    else {
                        float denominator = 1 - (float) Math.pow(1 + monthlyInterestRate, -1 * t);
                        // Inverts the payment formula as principal = payment * (1 - (1 + i)^-n) /
                        // i, so 860.66 at 6% over 12 months gives back about 10000. The payment is
                        // not rounded on this path, so the totals use it exactly as typed.
                        loanAmount = payment * denominator / monthlyInterestRate;
                    }
                    // Only the displayed text is rounded to two decimals; loanAmount keeps full
                    // float precision for the interest total.
                    amountText.setText(String.format(Locale.US, "%.2f", loanAmount));
                    amountText.requestFocus();
                }

                // Both fields held text at the tap, so neither branch ran and no results are
                // shown.
                if (!desiredPayment.isEmpty() && !amount.isEmpty()) {
                    Toast.makeText(getActivity(), "Please clear either the payment or loan amount field.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Total payments is the monthly payment times the number of months, and total
                    // interest is that figure less the principal.
                    results.setVisibility(View.VISIBLE);
                    // 860.66 * 12 = 10327.92, and interest = 10327.92 - 10000 = 327.92.
                    totalPayments.setText("Total Payments: " + "  $" + String.format(Locale.US, "%.2f", payment * t));
                    totalInterest.setText("Total Interest: " + "  $" + String.format(Locale.US, "%.2f", payment * t - loanAmount));
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Both loan tabs inflate this same layout and differ only in the instructions text and
            // in their calculate method.
            View rootView = inflater.inflate(R.layout.fragment_loan_calculator, container, false);
            TextView instructions = (TextView) rootView.findViewById(R.id.instructions);
            instructions.setText(getString(R.string.fixed_rate_instructions));
            Button calculate = (Button) rootView.findViewById(R.id.calculate);
            // Declared final so the click listeners below can capture them.
            final EditText loanAmount = (EditText) rootView.findViewById(R.id.loan_amount);
            final EditText term = (EditText) rootView.findViewById(R.id.term);
            final EditText interestRate = (EditText) rootView.findViewById(R.id.interest_rate);
            final EditText desiredPayment = (EditText) rootView.findViewById(R.id.payment);
            final LinearLayout results = (LinearLayout) rootView.findViewById(R.id.results);
            final TextView totalPayments = (TextView) rootView.findViewById(R.id.total_payments);
            final TextView totalInterest = (TextView) rootView.findViewById(R.id.total_interest);

            calculate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Field text is read fresh at each tap. The same EditTexts are passed along so
                    // calculate can fill in whichever value it solves for.
                    String amount = loanAmount.getText().toString();
                    String t = term.getText().toString();
                    String r = interestRate.getText().toString();
                    String p = desiredPayment.getText().toString();
                    calculate(amount, t, r, p, loanAmount, desiredPayment, results, totalPayments, totalInterest);
                }
            });

            Button clear = (Button) rootView.findViewById(R.id.clear);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the whole panel and empties every input so the next tap starts from
                    // scratch. The old result text stays in its views until the next calculation
                    // rewrites it.
                    results.setVisibility(View.GONE);
                    loanAmount.setText("");
                    term.setText("");
                    interestRate.setText("");
                    desiredPayment.setText("");
                }
            });

            return rootView;
        }
    }

    /**
     * Uses the same form as the fixed-rate tab, but the monthly payment covers interest only: it
     * is the amount times the monthly rate and never reduces the principal.
     */
    public static class InterestOnlyFragment extends Fragment {

        public static InterestOnlyFragment newInstance() {
            InterestOnlyFragment fragment = new InterestOnlyFragment();
            Bundle args = new Bundle();
            args.putString(ARG_SECTION_NUMBER, "Regular");
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Solves in either direction like the fixed-rate version. An amount of 100000 at 6% gives
         * 100000 * 0.005 = 500.00 a month, and a payment of 500 gives back 500 / 0.005 = 100000.
         */
        private void calculate(String amount, String term, String rate, String desiredPayment,
                               EditText amountText, EditText desiredPaymentText, LinearLayout results,
                               TextView totalPayments, TextView totalInterest) {

            float payment = 0;

            if (amount.isEmpty() && desiredPayment.isEmpty()) {
                Toast.makeText(getActivity(), "Calculator requires either a Loan Amount or desired Payment.", Toast.LENGTH_SHORT).show();
            }

            else if (term.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter a valid term.", Toast.LENGTH_SHORT).show();
            }

            else if (rate.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter a valid interest rate.", Toast.LENGTH_SHORT).show();
            }

            else {
                float t, r;
                try {
                    t = Float.parseFloat(term);
                }
                catch(Exception e) {
                    Toast.makeText(getActivity(), "Please enter a valid term.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    r = Float.parseFloat(rate);
                }
                catch(Exception e) {
                    Toast.makeText(getActivity(), "Please enter a valid interest rate.", Toast.LENGTH_SHORT).show();
                    return;
                }
                float monthlyInterestRate = r / 1200;

                if (desiredPayment.isEmpty()) {
                    try {
                        // Holds the entered amount first and is then scaled in place by the
                        // monthly rate to become the payment.
                        payment = Float.parseFloat(amount);
                    }
                    catch(Exception e) {
                        Toast.makeText(getActivity(), "Please enter a valid amount.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (monthlyInterestRate == 0) {
                        return;
                    }
                    payment = payment * monthlyInterestRate;
                    desiredPaymentText.setText(String.format(Locale.US, "%.2f", payment));
                    desiredPaymentText.requestFocus();
                }

                if (amount.isEmpty()) {
                    try {
                        payment = Float.parseFloat(desiredPayment);
                    }
                    catch(Exception e) {
                        Toast.makeText(getActivity(), "Please enter a valid desired payment.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (monthlyInterestRate == 0) {
                        return;
                    }
                    // The computed amount is written only to the field, because the interest total
                    // below needs just the payment.
                    amountText.setText(String.format(Locale.US, "%.2f", payment / monthlyInterestRate));
                    amountText.requestFocus();
                }

                if (!desiredPayment.isEmpty() && !amount.isEmpty()) {
                    Toast.makeText(getActivity(), "Please clear either the payment or loan amount field.", Toast.LENGTH_SHORT).show();
                }
                else {
                    results.setVisibility(View.VISIBLE);
                    // Only a total interest line is shown, since every payment is interest: 500 a
                    // month for 12 months reports 6000.00. Clear hides only the whole panel, so
                    // this line stays hidden for the life of the view.
                    totalPayments.setVisibility(View.GONE);
                    totalInterest.setText("Total Interest: " + "  $" + String.format(Locale.US, "%.2f", payment * t));
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_loan_calculator, container, false);
            TextView instructions = (TextView) rootView.findViewById(R.id.instructions);
            instructions.setText(getString(R.string.interest_only_instructions));
            Button calculate = (Button) rootView.findViewById(R.id.calculate);
            final EditText loanAmount = (EditText) rootView.findViewById(R.id.loan_amount);
            final EditText term = (EditText) rootView.findViewById(R.id.term);
            final EditText interestRate = (EditText) rootView.findViewById(R.id.interest_rate);
            final EditText desiredPayment = (EditText) rootView.findViewById(R.id.payment);
            final LinearLayout results = (LinearLayout) rootView.findViewById(R.id.results);
            final TextView totalPayments = (TextView) rootView.findViewById(R.id.total_payments);
            final TextView totalInterest = (TextView) rootView.findViewById(R.id.total_interest);

            calculate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String amount = loanAmount.getText().toString();
                    String t = term.getText().toString();
                    String r = interestRate.getText().toString();
                    String p = desiredPayment.getText().toString();
                    calculate(amount, t, r, p, loanAmount, desiredPayment, results, totalPayments, totalInterest);
                }
            });

            Button clear = (Button) rootView.findViewById(R.id.clear);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    results.setVisibility(View.GONE);
                    loanAmount.setText("");
                    term.setText("");
                    interestRate.setText("");
                    desiredPayment.setText("");
                }
            });

            return rootView;
        }
    }

    /**
     * Compares a contract price and an optional assignment fee against an estimated property
     * value, using its own layout with three inputs and three result fields.
     */
    public static class DealCalculatorFragment extends Fragment {

        public static DealCalculatorFragment newInstance() {
            DealCalculatorFragment fragment = new DealCalculatorFragment();
            Bundle args = new Bundle();
            args.putString(ARG_SECTION_NUMBER, "Regular");
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Value and price are required, and an empty fee counts as zero. With value 200000, price
         * 140000 and fee 10000, profit is 200000 - 140000 - 10000 = 50000.00. Under market is 100
         * * 60000 / 200000 = 30.00%, and of value is 100 * 150000 / 200000 = 75.00%.
         */
        private void calculate(String estimatedPropertyValue, String contractPrice, String assignmentFeeString,
                               LinearLayout results, TextView potentialProfit,
                               TextView percentageUnderMarket, TextView percentageOfValue) {

            if (estimatedPropertyValue.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter an Estimated Property Value.", Toast.LENGTH_SHORT).show();
            }
            else if (contractPrice.isEmpty()) {
                Toast.makeText(getActivity(), "Please enter a contract price.", Toast.LENGTH_SHORT).show();
            }
            else {
                // Starts at zero so an empty fee field drops out of every result.
                float assignmentFee = 0;
                float estimatedPropertyValueAmount, contractPriceAmount;
                try {
                    estimatedPropertyValueAmount = Float.parseFloat(estimatedPropertyValue);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Please enter a valid Estimated Property Value.", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    contractPriceAmount = Float.parseFloat(contractPrice);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Please enter a valid Contract Price.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    if (!assignmentFeeString.isEmpty()) {
                        assignmentFee = Float.parseFloat(assignmentFeeString);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Please enter a valid eAssignment Fee.", Toast.LENGTH_SHORT).show();
                    return;
                }

                float potProfit = estimatedPropertyValueAmount - contractPriceAmount - assignmentFee;
                // The fee is left out of the discount below market but counted in the share of
                // value.
                float percentUnderMarket = 100 * (estimatedPropertyValueAmount - contractPriceAmount) / estimatedPropertyValueAmount;
                float percentValue = 100 * (assignmentFee + contractPriceAmount) / estimatedPropertyValueAmount;
                potentialProfit.setText("$ " + String.format(Locale.US, "%.2f", potProfit));
                // OR-ing the flag keeps any existing paint flags, and setting it again on later
                // taps changes nothing.
                potentialProfit.setPaintFlags(potentialProfit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                percentageUnderMarket.setText(String.format(Locale.US, "%.2f", percentUnderMarket) + "%");
                percentageUnderMarket.setPaintFlags(percentageUnderMarket.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                percentageOfValue.setText(String.format(Locale.US, "%.2f", percentValue) + "%");
                percentageOfValue.setPaintFlags(percentageOfValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // The panel is shown only after all three result fields have been written.
                results.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_deal_calculator, container, false);
            Button calculate = (Button) rootView.findViewById(R.id.calculate);
            final EditText estimatedPropertyValue = (EditText) rootView.findViewById(R.id.estimated_property_value);
            final EditText contractPrice = (EditText) rootView.findViewById(R.id.contract_price);
            final EditText assignmentFee = (EditText) rootView.findViewById(R.id.assignment_fee);
            final LinearLayout results = (LinearLayout) rootView.findViewById(R.id.results);
            final TextView potentialProfit = (TextView) rootView.findViewById(R.id.potential_profit);
            final TextView percentageUnderMarket = (TextView) rootView.findViewById(R.id.percentage_under_market);
            final TextView percentageOfValue = (TextView) rootView.findViewById(R.id.percentage_of_value);

            calculate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The strings are read at each tap, and calculate gets the result views to
                    // fill.
                    String propertyValue = estimatedPropertyValue.getText().toString();
                    String price = contractPrice.getText().toString();
                    String fee = assignmentFee.getText().toString();
                    calculate(propertyValue, price, fee, results,
                            potentialProfit, percentageUnderMarket, percentageOfValue);
                }
            });

            Button clear = (Button) rootView.findViewById(R.id.clear);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the results and empties all three inputs, fee included, so the next
                    // calculation treats the fee as zero unless it is retyped.
                    results.setVisibility(View.GONE);
                    estimatedPropertyValue.setText("");
                    contractPrice.setText("");
                    assignmentFee.setText("");
                }
            });

            return rootView;
        }
    }
}
