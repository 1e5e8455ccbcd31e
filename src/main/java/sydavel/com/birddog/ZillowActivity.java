/*
 * Shows a property-listing site in an in-app WebView for the address passed in the intent. The
 * selector extra picks the page: 0 builds a Zillow search URL from the address, 1 builds a Zoopla
 * for-sale URL, and any other value loads the address extra itself when it is an http or https
 * URL. Links clicked in the page load in the same WebView. Pages load only when a network is
 * reported, and each opening logs one analytics event.
 */
package sydavel.com.birddog;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ZillowActivity extends AppCompatActivity{

    private FirebaseAnalytics analytics;

    /**
     * Accepts only the http and https schemes, in any letter case. Null input, text without a
     * scheme and any other scheme return false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The three values fill Firebase's standard select-content event parameters; an empty type is
     * sent as given.
     */
    private void logSelectContent(String id, String name, String type) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_zillow_activity);
        WebViewClient webViewClient;
        String site;
        String siteQuery;
        String pageUrl;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("FlipAnything");
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        // For selectors 0 and 1 the address extra must be present, because isEmpty is called on it
        // directly.
        String address = getIntent().getStringExtra("address");
        int selector = getIntent().getIntExtra("selector",0);
        if (selector == 0) {
            // zillow
            site = "http://www.zillow.com/";
            siteQuery = "http://www.zillow.com/homes/";
            if (!address.isEmpty()) {
                address = address.replace(" ","-");
                address = address.replace("\n","-");

                if (address.charAt(address.length() - 1 ) == '-') {
                    address = address.substring(0, address.length() - 1);
                }

                pageUrl = siteQuery + address + "_rb";
            } else {
                pageUrl = site;
            }
        } else if (selector == 1) {
            // zoopla
            site = "http://www.zoopla.co.uk";
            siteQuery = "http://www.zoopla.co.uk/for-sale/";
            // Uses the same hyphen rule as the Zillow branch, but adds no suffix after the
            // address.
            if (!address.isEmpty()) {
                address = address.replace(" ","-");
                address = address.replace("\n","-");

                if (address.charAt(address.length() - 1 ) == '-') {
                    address = address.substring(0,address.length() - 1);
                }

                pageUrl = siteQuery + address;
            } else {
                pageUrl = site;
            }
        } else {
            // other selectors load the extra as given when it is a web address
            pageUrl = isWebUrl(address) ? address : null;
        }

        final WebView webview = (WebView) findViewById(R.id.webview);

        webview.setWebChromeClient(new WebChromeClient());

        // Loading every request itself and returning true keeps all navigation inside this WebView
        // rather than handing links to another app.
        webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                webview.loadUrl(url);
                return true;
            }
        };

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        webview.setWebViewClient(webViewClient);

        // When offline, nothing loads and the page stays blank. A null pageUrl, from an extra that
        // is not a web URL, also leaves the page blank.
        if (BirddogUtils.isNetworkAvailable(this)) {
            if (pageUrl != null) {
                webview.loadUrl(pageUrl);
            }
        } else {
            Toast.makeText(this, R.string.no_connectivity_message, Toast.LENGTH_LONG).show();
        }

        //Obtain the FirebaseAnalytics instance.
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.logSelectContent("ZillowActivity","Page View","");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action-bar up arrow, enabled in onCreate, just closes this activity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

}
