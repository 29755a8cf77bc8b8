/*
 * Builds a single-list settings screen in code on top of an XML preference resource, then restyles
 * the platform action bar title. onPostCreate calls setupSimplePreferencesScreen, which adds
 * General and Feedback categories of link items and then keeps one of two account categories,
 * chosen by whether Parse has a current user. The logout and delete handlers reuse the same
 * category swap, empty the shared ApiChannel collections and refresh the profile fragment held by
 * MainActivity. The delete handler deletes the Parse user before logging out.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseException;
import com.parse.ParseUser;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets. There are no two-pane headers, so it is true.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;
    /**
     * Both fields hold this activity so the anonymous listeners below can reach it, since inside
     * them a bare this would be the listener object.
     */
    private Context that = this;
    private Activity activity = this;
    @Override
    public void onResume(){
        super.onResume();
        // Each time the screen comes to the front, the Mixpanel instance for the token in
        // resources is stored in the shared App.mixpanel field.
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The preference list is built here, after onCreate, once per activity instance.
        setupSimplePreferencesScreen();

        // getIdentifier returns 0 when the platform has no view id by this name, so the check
        // below skips the styling rather than looking up id 0.
        final int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            // findViewById can still return null when the action bar in use does not contain a
            // view with that id.
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.CosmBrown));
                title.setTypeface(App.helveticaType, Typeface.BOLD);
                // The cast requires the title's parent to lay it out with LinearLayout parameters;
                // a parent of any other type makes this line throw ClassCastException.
                LinearLayout.LayoutParams txvPars= (LinearLayout.LayoutParams) title.getLayoutParams();
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The title is stretched to the full screen width in pixels with a fixed right
                // margin of 50 pixels, and its text is centred within that width.
                txvPars.width = metrics.widthPixels;
                txvPars.rightMargin = 50;
                title.setLayoutParams(txvPars);
                title.setGravity(Gravity.CENTER);
                title.setWidth(metrics.widthPixels);
            }
        }
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    private void setupSimplePreferencesScreen() {
        // ALWAYS_SIMPLE_PREFS is true, so every device builds these items.
        if (!isSimplePreferences(this)) {
            return;
        }

        // Fires the settings tracking event each time the list is built, which is once per
        // activity creation.
        ApiChannel.trackSettingsEvent();

        // Loading the XML creates the root PreferenceScreen, and the calls to getPreferenceScreen
        // below depend on this call having run first.
        addPreferencesFromResource(R.xml.pref_general);


        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(getResources().getString(R.string.activity_settings_label_general));

        final PreferenceScreen screen = getPreferenceScreen();
        // Each category is attached to the screen before items are added to it, so the items join
        // a group that is already bound to the screen's preference manager.
        getPreferenceScreen().addPreference(fakeHeader);

        Preference about = new Preference(this);
        about.setTitle(getResources().getString(R.string.fragment_more_btn_about));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(that, AboutUsActivity.class));
                // Returning false leaves the click unconsumed; these items have no intent of their
                // own, so nothing further follows.
                return false;
            }
        });
        fakeHeader.addPreference(about);



        Preference terms = new Preference(this);
        terms.setTitle(getResources().getString(R.string.activity_settings_btn_terms));
        terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(that, TermsActivity.class);
                // Passes the string NO under needsAgreement, where the splash screen passes YES
                // when no agreement is stored.
                myIntent.putExtra("needsAgreement", "NO"); //optional parameter
                startActivity(myIntent);
                return false;
            }
        });
        fakeHeader.addPreference(terms);

        PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
        fakeHeader1.setTitle(getResources().getString(R.string.activity_settings_label_feedback));

        getPreferenceScreen().addPreference(fakeHeader1);

        Preference email = new Preference(this);
        email.setTitle(getResources().getString(R.string.activity_settings_btn_email));
        email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SENDTO with a mailto URI limits the choices to apps that handle that
                // scheme, and the chooser lets the user pick one each time.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","android_feedback@vendor.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android user feedback");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                return false;
            }
        });
        fakeHeader1.addPreference(email);

        Preference rate = new Preference(this);
        rate.setTitle(getResources().getString(R.string.activity_settings_btn_rate));
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Tries the market scheme first; if no installed app handles it,
                    // ActivityNotFoundException sends the user to the same listing's https page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alraren.pgclient")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alraren.pgclient")));
                }
                return false;
            }
        });
        fakeHeader1.addPreference(rate);


        PreferenceCategory fakeHeaderOut = new PreferenceCategory(this);
        fakeHeaderOut.setTitle(getResources().getString(R.string.activity_settings_label_notlogged));

        getPreferenceScreen().addPreference(fakeHeaderOut);

        Preference login = new Preference(this);
        login.setTitle(getResources().getString(R.string.activity_login_Login));
        // Login has no listener yet; its click handler is attached at the end of this method,
        // after both account categories exist.
        fakeHeaderOut.addPreference(login);


        PreferenceCategory fakeHeaderIn = new PreferenceCategory(this);
        if (ParseUser.getCurrentUser() != null)
            fakeHeaderIn.setTitle(getResources().getString(R.string.activity_settings_label_logged) + " " + ParseUser.getCurrentUser().get("username"));
        else
            fakeHeaderIn.setTitle(getResources().getString(R.string.activity_settings_label_notlogged));

        getPreferenceScreen().addPreference(fakeHeaderIn);

        Preference logout = new Preference(this);
        logout.setTitle(getResources().getString(R.string.activity_settings_btn_logout));
        fakeHeaderIn.addPreference(logout);

        Preference deleteacc = new Preference(this);
        deleteacc.setTitle(getResources().getString(R.string.activity_settings_btn_delete));
        fakeHeaderIn.addPreference(deleteacc);

        // Both account categories had to be attached while their items were added, and now the one
        // that does not match the session is dropped. Removing both and adding one back also
        // leaves the kept category last on the screen. When signed in, only the category titled
        // with the username remains, holding logout and delete; when signed out, only the one
        // holding login remains.
        if (ParseUser.getCurrentUser() != null){
            screen.removePreference(fakeHeaderOut);
            screen.removePreference(fakeHeaderIn);
            screen.addPreference(fakeHeaderIn);
        }
        else {
            screen.removePreference(fakeHeaderOut);
            screen.removePreference(fakeHeaderIn);
            screen.addPreference(fakeHeaderOut);
        }

        // Deletion runs only after the user confirms in a dialog, and the item is reachable only
        // while the signed-in category is on screen.
        deleteacc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                new AlertDialog.Builder(that)
                        .setTitle(getResources().getString(R.string.activity_settings_alertdialog_title))
                        .setMessage(getResources().getString(R.string.activity_settings_alertdialog_message))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(that, getResources().getString(R.string.activity_settings_alertdialog_title), Toast.LENGTH_LONG).show();
                                // The delete must finish before logOut, which clears the current
                                // user and ends the session that the delete uses.
                                try {
                                    // delete() blocks until the server answers, and it runs on the
                                    // UI thread inside the dialog's click handler.
                                    ParseUser.getCurrentUser().delete();
                                } catch (ParseException e) {
                                    // A failed delete keeps the user signed in and says why
                                    e.printStackTrace();
                                    Toast.makeText(that, e.getMessage(), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                ParseUser.logOut();
                                // Empties the four shared ApiChannel collections so that none of
                                // their entries outlive the ended session.
                                ApiChannel.personalAlerts.clear();
                                ApiChannel.subscriptionAlerts.clear();
                                ApiChannel.subscriptionNames.clear();
                                ApiChannel.subscriptionObjects.clear();
                                // Same swap as in the initial setup: both account categories are
                                // removed, then only the signed-out one is added back.
                                screen.removePreference(fakeHeaderOut);
                                screen.removePreference(fakeHeaderIn);
                                screen.addPreference(fakeHeaderOut);
                                // MainActivity.fragmentProfile is a static reference, so this call
                                // assumes that fragment exists while settings is open.
                                MainActivity.fragmentProfile.refreshFragment();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();

                return false;
            }
        });

        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Unlike delete, nothing is sent to remove the account: the session is ended, the
                // same ApiChannel collections are emptied and the screen swaps to the signed-out
                // category without closing.
                ParseUser.logOut();
                ApiChannel.personalAlerts.clear();
                ApiChannel.subscriptionAlerts.clear();
                ApiChannel.subscriptionNames.clear();
                ApiChannel.subscriptionObjects.clear();
                screen.removePreference(fakeHeaderOut);
                screen.removePreference(fakeHeaderIn);
                screen.addPreference(fakeHeaderOut);
                MainActivity.fragmentProfile.clearUser();
                MainActivity.fragmentProfile.refreshFragment();
                return false;
            }
        });


        login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(that, "Logging in", Toast.LENGTH_LONG).show();
                // Finishing settings right after starting the login screen takes it off the back
                // stack, so pressing back from login does not return here.
                activity.startActivity(new Intent(activity, LoginCenterActivity.class));
                activity.finish();
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow enabled in onPostCreate closes this screen instead of navigating to a
        // parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onIsMultiPane() {
        // Because isSimplePreferences is always true, this always returns false and headers are
        // never shown in two panes.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // SCREENLAYOUT_SIZE_MASK isolates the size bits of screenLayout; only xlarge, value 4,
        // passes the comparison, while small 1, normal 2 and large 3 fail.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the API version is older than Honeycomb or the device is not an
     * extra-large tablet.
     */
    private static boolean isSimplePreferences(Context context) {
        // With ALWAYS_SIMPLE_PREFS true, this is true on every platform version and screen size.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }
}
