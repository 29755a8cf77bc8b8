/*
 * Shows a splash layout and, when the device reports an active network, waits one second on a
 * worker thread, then routes the user by the newest TermsAgreement row in Parse's local datastore.
 * If there is no row, or the newest row's agreedToTerms is anything but YES, it opens
 * TermsActivity with needsAgreement set to YES; a YES opens MainActivity. In every routed case the
 * splash finishes, so back does not return to it. With no active network, a dialog that cannot be
 * cancelled offers only a retry.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class SplashScreen extends Activity {
    private Activity that = this;
    @Override
    public void onResume(){
        super.onResume();
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.splash);

        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    // Splash screen pause time
                    sleep(1000);
                } catch (InterruptedException e) {
                    return;
                } finally {
                    // The query sits in finally, so it also runs when the sleep is interrupted,
                    // even though the catch returns.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("TermsAgreement");
                    // Reads only the copy stored on the device, so this check needs no server
                    // round trip.
                    query.fromLocalDatastore();
                    // Newest first, so res.get(0) is the most recent agreement record and earlier
                    // answers are ignored.
                    query.orderByDescending("createdAt");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> res, ParseException e) {
                            if (e == null) {
                                if (res.size() == 0) {
                                    Intent myIntent = new Intent(that, TermsActivity.class);
                                    myIntent.putExtra("needsAgreement", "YES"); //optional parameter
                                    startActivity(myIntent);
                                    finish();
                                } else {
                                    String agreedToTerms = (String) res.get(0).get("agreedToTerms");
                                    Log.d("TERMS AGREED IS", agreedToTerms);
                                    if (agreedToTerms.equals("YES")) {
                                        Log.d("TERMS CHECK", "proceed");
                                        startActivity(new Intent(that, MainActivity.class));
                                        finish();
                                    } else {
                                        Log.d("TERMS CHECK", "show terms");
                                        Intent myIntent = new Intent(that, TermsActivity.class);
                                        myIntent.putExtra("needsAgreement", "YES"); //optional parameter
                                        startActivity(myIntent);
                                        finish();
                                    }

                                }

                            } else {
                                // A failed query only logs; no screen is started and the splash
                                // stays up.
                                Log.d("TERMS", e.getMessage());
                            }
                        }
                    });

                }
            }
        };


        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and only then is the dialog
        // shown instead of starting the timer thread.
        if (conMgr.getActiveNetworkInfo() != null) {
            splashTread.start();

        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Network error!")
                    .setMessage("You need to be online to use Alraren")
                    .setNeutralButton("Try again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry starts a fresh SplashScreen and finishes this one, so onCreate
                            // and the network check run again from the start.
                            startActivity(new Intent(that, SplashScreen.class));
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
