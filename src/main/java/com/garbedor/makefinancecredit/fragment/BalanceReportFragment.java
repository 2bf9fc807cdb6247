/*
 * Shows a user's decrypted balance and lets them ask for a withdrawal to a mobile number, talking
 * to the server over HTTPS with a bundled CA certificate. onCreate finds the views and builds a
 * HurlStack whose connections get a custom socket factory and hostname verifier. It then starts
 * loadBalance and, when a network is up, a banner ad. loadBalance posts the stored identifiers,
 * hands the returned token to RequestToken, fills the three text views and caches currentBalance.
 * onclick_send checks the inputs against that cached balance before submitPayment posts the
 * withdrawal. A server status of 9 from either call makes it send the same request again.
 */
package com.garbedor.makefinancecredit.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbedor.makefinancecredit.MCrypt;
import com.garbedor.makefinancecredit.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import unnamed.ParamsJsonRequest;
import unnamed.AppPreferences;
import unnamed.RequestToken;
import unnamed.ApiConfig;

/**
 * An activity, though named as a fragment; every network call reuses the one connectionFactory
 * built in onCreate, so onCreate must run before loadBalance or submitPayment.
 */
public class BalanceReportFragment extends AppCompatActivity
{
    TextView selfEarningView, refEarningView, currentEarningView;
    /**
     * Built once in onCreate and passed to every new RequestQueue, so all requests share the
     * pinned trust setup.
     */
    HurlStack connectionFactory;
    /**
     * Shared by both requests; each call replaces it with a new dialog, so the old one must be
     * dismissed first or it stays on screen with no reference left.
     */
    ProgressDialog progressDialog;
    /**
     * Sent as payment_by; onclick_send sets it and the withdrawal response handler resets it to
     * empty.
     */
    String paymentMethod = "";
    EditText mobileInput,amountInput;
    /**
     * Last balance parsed from the server's decrypted total; it stays 0 until loadBalance
     * succeeds, so any positive amount is refused before then.
     */
    double currentBalance = 0;
    MCrypt crypt;
    private AdView adView;
    RelativeLayout adContainer;
    RelativeLayout rootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_balance_report);

        selfEarningView = findViewById(R.id.txt_total_self_earning);
        refEarningView = findViewById(R.id.txt_total_ref_earning);
        currentEarningView = findViewById(R.id.txt_current_earning);


        mobileInput = findViewById(R.id.txtmobile);
        amountInput = findViewById(R.id.txtamount);

        // Pre-fills the saved mobile number, falling back to "0" when none is stored.
        mobileInput.setText(AppPreferences.getString(this,AppPreferences.KEY_MOBILE,"0"));

        crypt = new MCrypt(this);

        rootLayout = findViewById(R.id.rl1);

        // Registering a listener makes the layout clickable, so taps on its empty area are
        // consumed here and do nothing.
        rootLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // it will do nothing
            }
        });

        connectionFactory = new HurlStack()
        {
            @Override
            public HttpURLConnection createConnection(URL url) throws IOException
            {
                // The cast needs an https URL; an http URL would make createConnection throw
                // ClassCastException.
                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);

                // If building the factory or verifier throws, the exception is only printed and
                // the connection is returned with its default SSL settings.
                try {
                    connection.setSSLSocketFactory(buildSslSocketFactory());
                    connection.setHostnameVerifier(buildHostnameVerifier());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return connection;

            }
        };


        // The balance load is gated by ApiConfig.isConnected, while the ad below uses
        // isNetworkAvailable instead.
        if(ApiConfig.isConnected(this))
        {
            loadBalance();
        }
        else
        {
            Toast.makeText(this,"Please check your internet connection",Toast.LENGTH_SHORT).show();
        }

        adContainer = findViewById(R.id.rlads);

        if(isNetworkAvailable())
        {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            // The ad unit id comes from preferences, with an empty default when none is saved.
            adView.setAdUnitId(AppPreferences.getString(this, AppPreferences.KEY_BANNER_ID, ""));
            adView.setAdListener(new AdLeftListener());
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adContainer.addView(adView);
        }
    }


    private void loadBalance()
    {
        // A fresh queue per call, built on the custom HurlStack so the bundled certificate is
        // used.
        RequestQueue queue = Volley.newRequestQueue(this, connectionFactory);
        String url = ApiConfig.BASE_URL + ApiConfig.BALANCE_ENDPOINT;

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Please Wait....");
        progressDialog.show();
        // The device's ANDROID_ID is sent as imei1 next to the stored imei.
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Map<String, String> params = new HashMap<String,String>();
        params.put("user_id", AppPreferences.getString(this,AppPreferences.KEY_USER_ID,""));
        params.put("unique_id", AppPreferences.getString(this,AppPreferences.KEY_UNIQUE_ID,""));
        params.put("imei", AppPreferences.getString(this,AppPreferences.KEY_IMEI,""));
        params.put("imei1", android_id.toString());
        params.put("app_id",AppPreferences.getString(this,AppPreferences.KEY_APP_ID,""));


        final ParamsJsonRequest jsonObjReq = new ParamsJsonRequest(Request.Method.POST,url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Filled from the response headers and stored through RequestToken before
                        // the status is checked.
                        String rendom="";

                        try {

                            JSONObject jobjdata = response.getJSONObject("data");
                            String status = jobjdata.getString("status");

                            JSONObject jOBJheader = response.getJSONObject("headers");
                            rendom = jOBJheader.getString("rendom");
                            // Stored on every parsed response, including the retry status, so the
                            // next request can use the newest token.
                            RequestToken.set(rendom);

                            // Status 1 fills the views; 9 repeats the request; anything else shows
                            // a failure toast.
                            if(status.equals("1"))
                            {

                                JSONObject balance = jobjdata.getJSONObject("balance");
                                // The total field is decrypted into value for display and again
                                // for parsing; a value that is not numeric makes parseDouble
                                // throw, which the generic catch only prints, leaving
                                // currentBalance unchanged.
                                String value = new String(crypt.decrypt(balance.getString("total")));
                                currentBalance = Double.parseDouble(new String(crypt.decrypt(balance.getString("total"))));
                                // Self and current earning both show the decrypted total;
                                // refEarningView shows the decrypted withdrawal field.
                                selfEarningView.setText(value.trim()+" \u20B9");
                                refEarningView.setText(new String(crypt.decrypt(balance.getString("withdrawal")))+" \u20B9");
                                currentEarningView.setText(new String(crypt.decrypt(balance.getString("total")))+" \u20B9");

                            }
                            else if(status.equals("9"))
                            {
                                // Dismissed before the recursive call because loadBalance
                                // overwrites progressDialog with a new one; the early return skips
                                // the dismiss at the end, which would otherwise close the new
                                // dialog.
                                progressDialog.dismiss();
                                loadBalance();
                                return;
                            }
                            else {
                                Toast.makeText(BalanceReportFragment.this,"Fail to Login Try again",Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after success, a failure status or a caught exception, so the
                        // dialog always closes unless the request was repeated.
                        progressDialog.dismiss();

                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network errors close the dialog silently; the views keep their previous text.
                progressDialog.dismiss();

            }
        });

        // Adding request to request queue
        jsonObjReq.setShouldCache(false);
        // 5000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);
    }


    public boolean isNetworkAvailable()
    {
        ConnectivityManager  connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True while connected or connecting; a null active network means no connection.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Passes the left-application event straight to the base AdListener and adds no behavior of
     * its own.
     */
    class AdLeftListener extends AdListener
    {
        @Override
        public void onAdLeftApplication()
        {
            super.onAdLeftApplication();
        }
    }

    /**
     * Click handler bound by name from the layout; it closes this activity.
     */
    public void onclick_back(View v)
    {
        finish();
    }

    public void onclick_send(View v)
    {
        // The method is fixed here on every click, before the empty check below.
        paymentMethod = "PAYTM";

        if(paymentMethod.equals(""))
        {
            AlertDialog.Builder paymentError = new AlertDialog.Builder(this);

            paymentError.setMessage("Please Choose Payment Method")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();

                        }
                    });
            AlertDialog alert = paymentError.create();
            alert.show();
        }
        else {
            // Checks run in order and stop at the first failure; errors show on the field, which
            // also takes focus.
            if(mobileInput.getText().toString().trim().equals(""))
            {
                mobileInput.setError("Please Enter Mobile No");
                mobileInput.requestFocus();
            }
            else if(mobileInput.getText().toString().trim().length()<10)
            {
                mobileInput.setError("Please Enter Valid Mobile No");
                mobileInput.requestFocus();
            }
            else if(amountInput.getText().toString().trim().equals(""))
            {
                amountInput.setError("Please Enter Amount");
                amountInput.requestFocus();
            }
            else if(!amountInput.getText().toString().trim().matches("\\d+\\.?\\d*|\\.\\d+"))
            {
                amountInput.setError("Please Enter Valid Amount");
                amountInput.requestFocus();
            }
            else if(Double.parseDouble(amountInput.getText().toString()) <= currentBalance)
            {
                if(ApiConfig.isConnected(this))
                {
                    submitPayment();
                }
                else
                {
                    Toast.makeText(this, "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                AlertDialog.Builder paymentError = new AlertDialog.Builder(this);

                paymentError.setMessage("Your Request has been not send because your current balance is " +currentBalance)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();

                            }
                        });
                AlertDialog alert = paymentError.create();
                alert.show();
            }

        }


    }

    /**
     * Posts the withdrawal with the current field values, showing the server's message and then
     * reloading the balance once the user taps OK.
     */
    private void submitPayment()
    {
        RequestQueue queue = Volley.newRequestQueue(this, connectionFactory);
        String url = ApiConfig.BASE_URL + ApiConfig.WITHDRAW_ENDPOINT;

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Please Wait....");
        progressDialog.show();
        HashMap<String, String> params = new HashMap<String,String>();
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // Setting parameters values to post
        params.put("user_id", AppPreferences.getString(this,AppPreferences.KEY_USER_ID,""));
        params.put("unique_id", AppPreferences.getString(this,AppPreferences.KEY_UNIQUE_ID,""));
        params.put("imei", AppPreferences.getString(this,AppPreferences.KEY_IMEI,""));
        params.put("imei1", android_id.toString());
        params.put("app_id",AppPreferences.getString(this,AppPreferences.KEY_APP_ID,""));
        // The inputs are read when the request is built, so clearing amountInput after the
        // response does not change a request already queued.
        params.put("mobile", mobileInput.getText().toString());
        params.put("amount", amountInput.getText().toString());
        params.put("payment_by", paymentMethod);

        ParamsJsonRequest jsonObjReq = new ParamsJsonRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {

                        String rendom = "";
                        JSONObject jobjdata;
                        try {

                                jobjdata = response.getJSONObject("data");
                                String status = jobjdata.getString("status");
                                String message = jobjdata.getString("message");

                            JSONObject jOBJheader = response.getJSONObject("headers");
                            rendom = jOBJheader.getString("rendom");
                            RequestToken.set(rendom);

                            // Dismissed before either branch, since both a repeat call and the
                            // alert put new UI on screen.
                            progressDialog.dismiss();
                            if(status.equals("9"))
                            {
                                // Status 9 sends the same withdrawal again using the values still
                                // in the fields at that moment.
                                submitPayment();
                            }
                            else {

                                AlertDialog.Builder paymentError = new AlertDialog.Builder(BalanceReportFragment.this);

                                paymentError.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // Acknowledging the message reloads the balance, so
                                                // currentBalance reflects the withdrawal before the
                                                // next send.
                                                loadBalance();
                                                dialog.dismiss();

                                            }
                                        });
                                AlertDialog alert = paymentError.create();
                                alert.show();

                            }



                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            progressDialog.dismiss();
                        }


                        // Runs after every parsed response, including the repeat case, so a
                        // repeated request is built before the amount is cleared.
                        paymentMethod = "";
                        amountInput.setText("");
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed request closes the dialog and asks the user to try again; the fields
                // keep their values.
                progressDialog.dismiss();
                Toast.makeText(BalanceReportFragment.this, "Try Again...", Toast.LENGTH_SHORT).show();

            }
        });

        // Adding request to request queue
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);
    }

    /**
     * Builds a TLS socket factory whose trust store holds only the certificate in R.raw.my_cert,
     * so server chains must lead to that CA.
     */
    private SSLSocketFactory buildSslSocketFactory() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {

        // Add in an additional CA.
        CertificateFactory cf = null;
        try {
            // If the "BC" provider is missing, the exception is printed and cf stays null, so
            // generateCertificate throws NullPointerException and createConnection keeps the
            // default settings.
            cf = CertificateFactory.getInstance("X.509", "BC");
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        InputStream caInput = getResources().openRawResource(R.raw.my_cert);
        Certificate ca = cf.generateCertificate(caInput);

        caInput.close();

        // Access a keystore with the additional CA.

        KeyStore keyStore = KeyStore.getInstance("BKS");

        // Loading with null input creates an empty store, so the bundled CA under the alias "ca"
        // is its only entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);


        // Build a TrustManager that trusts CAs in our KeyStore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialised with this store, the factory's trust managers trust only the added CA and
        // not the platform's CAs.
        tmf.init(keyStore);
        TrustManager[] trustManagers = wrapTrustManagers(tmf.getTrustManagers());

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null randomness uses the
        // default source.
        sslContext.init(null, trustManagers, null);

        return sslContext.getSocketFactory();
    }

    /**
     * The verifier checks the session's certificate against one fixed host name instead of the
     * hostname argument, so the result is the same whatever host is being reached.
     */
    private HostnameVerifier buildHostnameVerifier() {

        return new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {

                HostnameVerifier hv =

                        HttpsURLConnection.getDefaultHostnameVerifier();

                // The default verifier matches the given name against the names in the session's
                // peer certificate.
                return hv.verify("selfsigned.cloudwaysapps.com", session);

            }

        };

    }

    /**
     * Assumes the first entry is an X509TrustManager, which holds for the default factory
     * algorithm; an empty array would throw ArrayIndexOutOfBoundsException.
     */
    private TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {

        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];

        // The wrapper delegates every call to that first manager, so it adds no checks of its own.
        return new TrustManager[]{

                new X509TrustManager() {

                    @Override

                    public X509Certificate[] getAcceptedIssuers() {

                        // Reports the issuers the wrapped manager accepts, here only the bundled
                        // CA.
                        return originalTrustManager.getAcceptedIssuers();

                    }

                    @Override

                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

                        // Client checks are passed through unchanged; this connection only acts as
                        // a client.
                        originalTrustManager.checkClientTrusted(certs, authType);

                    }

                    @Override

                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

                        // Only certificates chaining to the bundled CA are accepted
                        originalTrustManager.checkServerTrusted(certs, authType);

                    }

                }};
    }

}
