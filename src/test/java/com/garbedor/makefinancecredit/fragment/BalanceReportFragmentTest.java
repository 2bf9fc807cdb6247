package com.garbedor.makefinancecredit.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.garbedor.makefinancecredit.R;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import apistub.ApiServer;
import unnamed.ApiConfig;
import unnamed.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BalanceReportFragmentTest
{
    /**
     * Robolectric's application context, used for the preferences, the secure settings and the
     * connectivity shadow.
     */
    Context context = RuntimeEnvironment.getApplication();
    ApiServer server;

    @Before
    public void startApiAndSetDevice() throws Exception
    {
        // The screen accepts the certificate in stubs/server.p12, and
        // serverWithAnotherCertificateIsRefused shows it refusing the one in other.p12; both paths
        // are relative to the working directory.
        server = startApi("stubs/server.p12");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        setUser("u1");
    }

    @After
    public void stopApi()
    {
        server.stop();
    }

    ApiServer startApi(String keystore) throws Exception
    {
        ApiServer api = new ApiServer(keystore, context.getString(R.string.crypt_key), context.getString(R.string.crypt_iv),
                Collections.singletonMap("u1", new double[] {500.25, 120}));
        // BASE_URL is static and the port is picked by the system, so it must be set before the
        // screen opens and again after every server restart.
        ApiConfig.BASE_URL = api.baseUrl();
        return api;
    }

    void setUser(String userId)
    {
        // commit writes synchronously, so the values are stored before the screen reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppPreferences.KEY_USER_ID, userId)
                .putString(AppPreferences.KEY_MOBILE, "9876543210").putString(AppPreferences.KEY_BANNER_ID, "banner-1").commit();
    }

    static BalanceReportFragment open()
    {
        // setup() drives the activity through create, start, post-create, resume and visible, as a
        // launch does.
        return Robolectric.buildActivity(BalanceReportFragment.class).setup().get();
    }

    static BalanceReportFragment openWithBalance() throws Exception
    {
        final BalanceReportFragment screen = open();
        // A non-empty current earning view is taken as the sign that the balance answer has
        // arrived and been shown.
        waitUntil(() -> screen.currentEarningView.length() > 0);
        return screen;
    }

    static void waitUntil(Callable<Boolean> done) throws Exception
    {
        // Up to 1500 rounds of 10 ms, about 15 s: each sleep lets Volley's threads work, and idle
        // then runs what they posted to the main looper.
        for (int i = 0; i < 1500 && !done.call(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check lets a condition met in the last round pass, while a timeout fails with
        // "timed out".
        assertTrue("timed out", done.call());
    }

    static void setOffline(Context context)
    {
        // A null active network is what ApiConfig.isConnected reads as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensWithSavedMobileAndBalanceFromApi() throws Exception
    {
        BalanceReportFragment screen = openWithBalance();

        assertNotNull(screen.getSupportActionBar());
        assertEquals("9876543210", screen.mobileInput.getText().toString());
        // Amounts show two decimals, a space and the rupee sign: the 120 withdrawn becomes "120.00
        // ₹", and the current earning equals the total.
        assertEquals("500.25 \u20B9", screen.selfEarningView.getText().toString());
        assertEquals("120.00 \u20B9", screen.refEarningView.getText().toString());
        assertEquals("500.25 \u20B9", screen.currentEarningView.getText().toString());
    }

    @Test
    public void unknownUserFailsToLogin() throws Exception
    {
        setUser("u2");
        open();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Fail to Login Try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverWithAnotherCertificateIsRefused() throws Exception
    {
        server.stop();
        // Against the other certificate the TLS handshake fails, so no balance arrives; only the
        // progress dialog was ever shown, and the self earning stays empty.
        server = startApi("src/test/resources/other.p12");
        final BalanceReportFragment screen = open();
        waitUntil(() -> !screen.progressDialog.isShowing());

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("", screen.selfEarningView.getText().toString());
    }

    @Test
    public void bannerAdLoadsWhenOnline()
    {
        // The stub AdView loads nothing, so this checks only that the screen put one first in the
        // container.
        assertTrue(open().adContainer.getChildAt(0) instanceof AdView);
    }

    @Test
    public void offlineAsksForConnectionAndShowsNoAd()
    {
        setOffline(context);
        BalanceReportFragment screen = open();

        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.adContainer.getChildCount());
    }

    @Test
    public void backClosesScreen()
    {
        BalanceReportFragment screen = open();
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withdrawalIsSentAndBalanceFollows() throws Exception
    {
        final BalanceReportFragment screen = openWithBalance();
        screen.amountInput.setText("200");
        screen.findViewById(R.id.btn_send).performClick();
        // The test waits for the support AlertDialog type because the progress dialog is an
        // android.app.AlertDialog, so it does not match.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your withdrawal request of 200.00 has been received", message(answer));
        assertEquals("", screen.amountInput.getText().toString());
        // Pressing OK is what this test expects to make the screen fetch the balance again.
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen.currentEarningView.getText().toString().equals("300.25 \u20B9"));
        assertEquals("320.00 \u20B9", screen.refEarningView.getText().toString());
    }

    @Test
    public void sendChecksFieldsBalanceAndConnectionBeforePosting() throws Exception
    {
        BalanceReportFragment screen = openWithBalance();
        // The dialog count is taken here so the end of the test can show that all these checks
        // together added only one dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        screen.mobileInput.setText("");
        // The handler is called directly with a null view, and the button is not used.
        screen.onclick_send(null);
        assertEquals("Please Enter Mobile No", screen.mobileInput.getError());
        // A 5-digit number passes the empty check but fails the validity one.
        screen.mobileInput.setText("98765");
        screen.onclick_send(null);
        assertEquals("Please Enter Valid Mobile No", screen.mobileInput.getError());
        screen.mobileInput.setText("9876543210");
        screen.onclick_send(null);
        assertEquals("Please Enter Amount", screen.amountInput.getError());
        // A lone "." is not empty, but it is rejected as an amount.
        screen.amountInput.setText(".");
        screen.onclick_send(null);
        assertEquals("Please Enter Valid Amount", screen.amountInput.getError());
        // 600 is above the 500.25 balance, so the screen refuses locally with a dialog naming the
        // balance.
        screen.amountInput.setText("600");
        screen.onclick_send(null);
        assertEquals("Your Request has been not send because your current balance is 500.25", message(ShadowDialog.getLatestDialog()));
        // Here the screen is the context, where the earlier tests used the application.
        setOffline(screen);
        screen.amountInput.setText("100");
        screen.onclick_send(null);
        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());

        // Exactly one new dialog, the balance warning, and no progress dialog, so no check in this
        // run started a request.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void malformedWithdrawalAnswerClosesDialog() throws Exception
    {
        final BalanceReportFragment screen = openWithBalance();
        server.stop();
        // The replacement always answers "{}", with no data and no token; the overriding handle
        // never reads the accounts or the key, so they can be left out.
        server = new ApiServer("stubs/server.p12", "", "", null)
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // The length 2 is the byte count of "{}".
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes());
                exchange.close();
            }
        };
        ApiConfig.BASE_URL = server.baseUrl();
        screen.amountInput.setText("100");
        screen.onclick_send(null);
        // Even an answer without data clears the amount field, and the progress dialog must then
        // be closed.
        waitUntil(() -> screen.amountInput.length() == 0);
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void failedRequestSaysTryAgain() throws Exception
    {
        BalanceReportFragment screen = openWithBalance();
        server.stop();
        screen.amountInput.setText("100");
        // With the server stopped, the connection fails and the Volley error makes the screen
        // toast "Try Again...".
        screen.onclick_send(null);
        waitUntil(() -> "Try Again...".equals(ShadowToast.getTextOfLatestToast()));
    }
}
