/*
 * Tests SettingsActivity's preference items, both logged out and logged in. find searches the
 * preference tree by title. tap runs an item's click listener directly and returns the intent that
 * the activity started next, so each item is checked through what it launches or changes.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Settings. */
public class SettingsTest extends FreshApp {

    /**
     * Depth-first over nested groups, comparing each title exactly through String.valueOf. It
     * returns the first match, or null if there is none.
     */
    static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                return p;
            }
            // A nested group is searched, and the search is repeated to return the match found
            // inside it.
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p, title) != null) {
                return find((PreferenceGroup) p, title);
            }
        }
        return null;
    }

    static Intent tap(SettingsActivity activity, String title) {
        Preference item = find(activity.getPreferenceScreen(), title);
        // Calls the listener directly instead of clicking a view. A missing item or a missing
        // listener throws here.
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        // Null when the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void generalAndFeedbackItems() throws Exception {
        SettingsActivity activity = settings();
        assertEquals(AboutUsActivity.class.getName(), tap(activity, "About us").getComponent().getClassName());
        Intent terms = tap(activity, "Terms of use");
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen opens with needsAgreement set to the string "NO".
        assertEquals("NO", terms.getStringExtra("needsAgreement"));

        // The mail intent is wrapped the way a chooser is, so the real SENDTO intent sits in
        // EXTRA_INTENT.
        Intent mail = tap(activity, "Send feedback");
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("android_feedback@vendor.example", sendTo.getData().getSchemeSpecificPart());

        // With no activity checks in place, the store's market URI is what starts.
        assertEquals("market://details?id=com.alraren.pgclient", tap(activity, "Rate the app").getDataString());
        // Without a store app the web listing opens
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alraren.pgclient"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getDataString(), tap(activity, "Rate the app").getDataString());

        // While logged out, the screen offers Log in and no Log out, and tapping Log in finishes
        // the settings screen.
        assertTrue(find(activity.getPreferenceScreen(), "Log out") == null);
        tap(activity, "Log in");
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void anExtraLargeTabletListsTheSameSettings() {
        assertTrue(find(settings().getPreferenceScreen(), "About us") != null);
    }

    @Test
    public void logoutAndDeleteMatchTheLoginState() throws Exception {
        ParseUser user = ProfileTest.loggedIn("Ada Lovelace");
        final String id = user.getObjectId();
        ServicesTest.startMain();
        SettingsActivity activity = settings();
        // Logged in, an item titled "Account " plus the username replaces Log in.
        assertTrue(find(activity.getPreferenceScreen(), "Account " + user.getUsername()) != null);
        assertNull(find(activity.getPreferenceScreen(), "Log in"));

        // Logging out must clear the current user and both alert lists, blank the profile name,
        // show the login button again and put Log in back on the same screen.
        tap(activity, "Log out");
        assertNull(ParseUser.getCurrentUser());
        assertTrue(ApiChannel.personalAlerts.isEmpty() && ApiChannel.subscriptionNames.isEmpty());
        assertEquals("", Screen.text(ProfileTest.profile(), R.id.profileName));
        assertEquals(View.VISIBLE, ProfileTest.profile().findViewById(R.id.loginButton).getVisibility());
        assertTrue(find(activity.getPreferenceScreen(), "Log in") != null);

        // Logs back in and opens a new settings screen, so that the logged-in Delete account item
        // is present.
        ParseUser.logIn(user.getUsername(), "secret");
        SettingsActivity again = settings();
        tap(again, "Delete account");
        // Deleting asks for confirmation first. Its positive button carries out the deletion.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete account?", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits until the session is gone and the server answers the user lookup with code
                // 101, Parse's object-not-found error.
                return ParseUser.getCurrentUser() == null && ParseAdmin.get("users/" + id, null).optInt("code") == 101;
            }
        });
    }
}
