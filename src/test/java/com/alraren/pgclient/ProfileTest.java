/*
 * Checks the profile screen of MainActivity and the profile editor, ProfileInfoActivity. loggedIn
 * signs up a user with face, hair and scalp types, and it must run before ServicesTest.startMain
 * so that the profile fragment is built in the logged-in state. The tests read that fragment
 * through profile() and use startedBy to check which activity each tapped item starts. The editing
 * test drives ProfileInfoActivity through done and message, picks radio buttons by their label
 * with button and checked, and polls the server with ParseAdmin until the saved fields appear.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** The profile page and profile editing. */
public class ProfileTest extends FreshApp {

    /**
     * Gives each run a fresh unique username and the fixed password "secret", which SettingsTest
     * later uses to log back in. Parse's signUp also makes this user the current user, so the app
     * started afterwards sees it as logged in.
     */
    static ParseUser loggedIn(String name) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(AccountTest.unique("profile"));
        user.setPassword("secret");
        user.put("name", name);
        user.put("faceType", "face_dry");
        user.put("hairType", "hair_curly");
        user.put("scalpType", "scalp_oily");
        user.signUp();
        return user;
    }

    /**
     * Reads the fragment through MainActivity's static field, so it only means something after
     * ServicesTest.startMain has run.
     */
    static View profile() {
        return MainActivity.fragmentProfile.getView();
    }

    /**
     * Returns the short class name, with its leading dot, of the next activity that
     * MainActivity.thatActivity started. getNextStartedActivity consumes that intent, so each call
     * sees only the start its own click caused. If the click starts nothing, the returned null
     * makes the chain throw.
     */
    static String startedBy(View item) {
        item.performClick();
        return shadowOf(MainActivity.thatActivity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void loggedOutProfileOffersTheLogin() throws Exception {
        ServicesTest.startMain();
        assertEquals(View.VISIBLE, profile().findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.GONE, profile().findViewById(R.id.profileLayout).getVisibility());
        assertEquals(View.GONE, profile().findViewById(R.id.profile_actions_container).getVisibility());
        assertEquals(".LoginCenterActivity", startedBy(profile().findViewById(R.id.loginButton)));
    }

    @Test
    public void loggedInProfileShowsTheUserTypesEntriesAndNotifications() throws Exception {
        loggedIn("Ada Lovelace");
        // Pins twelve unread notifications locally. Only number 11 gets type "1" and an EAN, which
        // makes it the single product notification.
        for (int i = 1; i <= 12; i++) {
            ParseObject notification = new ParseObject("Notifications");
            notification.put("type", i == 11 ? "1" : "0");
            notification.put("read", false);
            notification.put("data", "News " + i);
            if (i == 11) {
                notification.put("EAN", ScannerTest.CLAY_MASK);
            }
            notification.pin();
        }
        ServicesTest.startMain();
        assertEquals(View.INVISIBLE, profile().findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, profile().findViewById(R.id.profileLayout).getVisibility());
        // The stored name has two words but only the first is expected, so the fragment shows just
        // the first word of the name.
        assertEquals("Ada", ((TextView) profile().findViewById(R.id.profileName)).getText().toString());
        // The stored type codes face_dry, hair_curly and scalp_oily are expected as the labels
        // "Dry face", "Curly" and "Oily scalp".
        assertEquals("Dry face", ((TextView) profile().findViewById(R.id.type1)).getText().toString());
        assertEquals("Curly", ((TextView) profile().findViewById(R.id.type2)).getText().toString());
        assertEquals("Oily scalp", ((TextView) profile().findViewById(R.id.type3)).getText().toString());

        assertEquals(".MyAlertsActivity", startedBy(profile().findViewById(R.id.itemMyAlerts)));
        assertEquals(".WashbagActivity", startedBy(profile().findViewById(R.id.itemWashBag)));
        assertEquals(".WishlistActivity", startedBy(profile().findViewById(R.id.itemWishList)));
        assertEquals(".SettingsActivity", startedBy(profile().findViewById(R.id.itemSettings)));
        assertEquals(".ProfileInfoActivity", startedBy(profile().findViewById(R.id.profileLayout)));

        // The ten newest notifications, newest first
        ListView notifications = (ListView) profile().findViewById(R.id.notifications_lv_listView);
        // Waits for exactly ten rows out of twelve notifications. Newest first, row 0 is "News 12"
        // and row 9 is "News 3", since 12 down to 3 is ten entries. Rows 1 and 2 are therefore
        // never shown.
        ListAdapter rows = Screen.rows(notifications, 10);
        assertEquals("News 12", Screen.text(rows.getView(0, null, notifications), R.id.notification_txt_label));
        assertEquals("News 3", Screen.text(rows.getView(9, null, notifications), R.id.notification_txt_label));
        // Row 1 holds "News 11", the product notification, so it alone should show the arrow and
        // the makeup icon.
        View product = rows.getView(1, null, notifications);
        assertEquals(View.VISIBLE, product.findViewById(R.id.notification_img_arrow).getVisibility());
        assertEquals(R.drawable.search_icon_makeup, Screen.icon(product, R.id.notification_img_icon));
        // Position and id are both 1. The started intent carries the product as a JSON string
        // whose EAN must be the one pinned on notification 11.
        notifications.performItemClick(product, 1, 1);
        Intent opened = UiWait.nextStarted(MainActivity.thatActivity);
        assertEquals(ScannerTest.CLAY_MASK, new JSONObject(opened.getStringExtra("product")).getString("EAN"));
    }

    static void done(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_done);
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.notificationText)).getText().toString();
    }

    @Test
    public void profileEditingChecksTheUsernameAndSavesTheProfile() throws Exception {
        // A second account already owns this username, so typing it in the editor must give the
        // "taken" message.
        String taken = AccountTest.unique("taken");
        AccountTest.existingUser(taken, taken + "@example.com");
        // Signed up after the other account, so this user is the current one the editor loads.
        ParseUser user = loggedIn("Ada Lovelace");
        final String id = user.getObjectId();
        ServicesTest.startMain();

        final ProfileInfoActivity activity = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(user.getUsername(), ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertTrue(checked(activity, "Dry face"));

        // An empty username is rejected without a server call, so the message is checked right
        // away. The taken name below needs a lookup, so its message is polled.
        AccountTest.type(activity, R.id.username, "");
        done(activity);
        assertEquals(activity.getString(R.string.activity_login_emptyusername), message(activity));
        AccountTest.type(activity, R.id.username, taken);
        done(activity);
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return message(activity).equals(activity.getString(R.string.activity_login_usernameTaken));
            }
        });

        // A new name, username, hair type and picture
        final String username = AccountTest.unique("renamed");
        AccountTest.type(activity, R.id.name, "Augusta King");
        AccountTest.type(activity, R.id.username, username);
        button(activity, "Wavy").performClick();
        // The gallery answers with a picture the device holds
        Uri uri = Uri.parse("android.resource://com.alraren.pgclient/" + R.drawable.product_safe);
        // Tapping the picture area starts an activity for result. Its intent is taken and answered
        // with RESULT_OK and the URI, which is what a gallery would return.
        activity.findViewById(R.id.profileLayout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        done(activity);
        // The profile fragment already shows the new name once the editor finishes.
        AccountTest.waitUntilFinishing(activity);
        assertEquals("Augusta King", ((TextView) profile().findViewById(R.id.profileName)).getText().toString());
        // Returns null until the server copy has both the new username and a profileImage, which
        // keeps the poll going while the save runs in the background.
        JSONObject saved = UiWait.until(new Callable<JSONObject>() {
            public JSONObject call() throws Exception {
                JSONObject stored = ParseAdmin.get("users/" + id, null);
                return username.equals(stored.optString("username")) && stored.has("profileImage") ? stored : null;
            }
        });
        assertEquals("Augusta King", saved.getString("name"));
        assertEquals("hair_wavy", saved.getString("hairType"));
        // faceType was not touched in the editor and must keep its signed-up value.
        assertEquals("face_dry", saved.getString("faceType"));
        // Parse's REST format encodes a file field as an object whose __type is "File".
        assertEquals("File", saved.getJSONObject("profileImage").getString("__type"));
    }

    /**
     * Matches the exact visible text inside R.id.container. If no view has the text, the null
     * result makes checked throw. If the text belongs to some other kind of view, the cast fails.
     */
    static RadioButton button(Activity activity, String label) {
        return (RadioButton) Screen.findText(activity.findViewById(R.id.container), label);
    }

    static boolean checked(Activity activity, String label) {
        return button(activity, label).isChecked();
    }
}
