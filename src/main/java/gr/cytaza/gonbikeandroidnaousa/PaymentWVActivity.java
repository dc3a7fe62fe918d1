/*
 * Shows a payment page in a WebView and turns its final redirect into an activity result. onCreate
 * reads the amount extra, and openWebView builds the page address from it plus the customer
 * details kept in the default preferences. It then loads that address and installs a client that
 * keeps every navigation inside the view. As each page starts, the client compares its address
 * with a success and a fail callback. A match sets RESULT_OK with the gateway's query values, or
 * RESULT_CANCELED with no extras, and closes the activity.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PaymentWVActivity extends Activity {

    /**
     * Taken from the launching intent's "amount" extra and passed to the page unchanged apart from
     * URL encoding.
     */
    String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_wv);

        amount = getIntent().getExtras().getString("amount");

        openWebView();
    }

    public void openWebView(){
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String customer_id = getPrefs.getString("UserID", "");
        String email = getPrefs.getString("UserEmail", "");
        String phone = getPrefs.getString("UserMobile", "");
        String address = getPrefs.getString("UserAddress", "");
        // Missing names fall back to empty strings, so with neither name stored the full name is a
        // single space, sent as %20.
        String fullname = getPrefs.getString("UserFirstname", "") +" "+ getPrefs.getString("UserLastname", "");

        WebView wvBrowser = (WebView) findViewById(R.id.wvBrowser);
        // Uri.encode keeps spaces, ampersands and plus signs inside their own parameter; an email
        // containing "+" is sent as %2B rather than being read as a space.
        String url_pay = ApiHelper.getAPI_payment_url().toString() + "?amount=" +Uri.encode(amount)+ "&customer_id=" +Uri.encode(customer_id)+ "&email=" +Uri.encode(email)+ "&fullname=" +Uri.encode(fullname)+ "&phone=" +Uri.encode(phone)+ "&address=" +Uri.encode(address);
        wvBrowser.loadUrl(url_pay);
        WebSettings webSettings = wvBrowser.getSettings();
        //Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        wvBrowser.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps links and redirects in this
                // WebView, so the callback check in onPageStarted sees them.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                super.onPageStarted(view, url, facIcon);

                // The query carries the customer's data, so only the address without it is logged.
                Log.d("onPageStarted", Uri.parse(url).buildUpon().clearQuery().build().toString());

                // A parameter absent from the success query comes back as null; it is logged as
                // "null" and stored as a null extra.
                if(isCallbackUrl(url, "https://pay.gateway.example/pay/callback/success")) {
                    String viva_s =           Uri.parse(url).getQueryParameter("s");
                    String viva_t =           Uri.parse(url).getQueryParameter("t");
                    String cardlink_orderid = Uri.parse(url).getQueryParameter("orderid");
                    String cardlink_txId =    Uri.parse(url).getQueryParameter("txId");

                    Log.d("PaymentWVActivity viva_s", String.valueOf(viva_s));
                    Log.d("PaymentWVActivity viva_t", String.valueOf(viva_t));
                    Log.d("PaymentWVActivity cardlink_orderid", String.valueOf(cardlink_orderid));
                    Log.d("PaymentWVActivity cardlink_txId", String.valueOf(cardlink_txId));

                    Intent dataIntent = new Intent();

                    dataIntent.putExtra("viva_s", viva_s);
                    dataIntent.putExtra("viva_t", viva_t);
                    dataIntent.putExtra("cardlink_orderid", cardlink_orderid);
                    dataIntent.putExtra("cardlink_txId", cardlink_txId);

                    // setResult must come before finish so the caller receives RESULT_OK together
                    // with these extras.
                    setResult(Activity.RESULT_OK, dataIntent);
                    finish();
                }

                if(isCallbackUrl(url, "https://pay.gateway.example/pay/callback/fail")) {
                    Intent dataIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, dataIntent);
                    finish();
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
    }

    /**
     * Matches when scheme and host equal the callback's ignoring case, the ports are equal (both
     * -1 when none is written) and the path starts with the callback path, so any query is
     * ignored. For example, the success address in upper case with ?s=1 appended matches. A null
     * url, or one without scheme or host (compared as the text "null"), does not.
     */
    private static boolean isCallbackUrl(String url, String callback) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri expected = Uri.parse(callback);
        String path = target.getPath();
        return expected.getScheme().equalsIgnoreCase(String.valueOf(target.getScheme()))
                && expected.getHost().equalsIgnoreCase(String.valueOf(target.getHost()))
                && expected.getPort() == target.getPort()
                && path != null
                && path.startsWith(expected.getPath());
    }

}
