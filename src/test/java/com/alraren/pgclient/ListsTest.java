/*
 * Drives the wishlist, washbag and about screens and the push receiver under Robolectric, using a
 * newly signed-up Parse user and the local list server. The static helpers feed the tests:
 * signedUp creates the user, put stores products on that user's lists over HTTP, and grid hands
 * back a GridView adapter once it holds the expected row count. Each list test first builds its
 * screen while logged out. It then signs up, fills the list and calls ServicesTest.startMain
 * before building the screen again.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** Wishlist, washbag, about and push notifications. */
public class ListsTest extends FreshApp {

    /** Puts a product on a user's list on the API stand-in, as the app's PUT does. */
    static void put(String list, String user, String ean) throws Exception {
        // The URL path is list/user/ean, so put("wishlist", id, ean) stores one product on that
        // user's wishlist. The request is only sent when getResponseCode is read, and any status
        // other than 200 fails the test here, before any screen is checked.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/" + list + "/" + user + "/" + ean).openConnection();
        connection.setRequestMethod("PUT");
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Signs up a ParseUser with a unique name from AccountTest.unique and returns its objectId,
     * which the list paths use as the user key. After signUp, Parse treats this user as the
     * current user.
     */
    static String signedUp() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(AccountTest.unique("lists"));
        user.setPassword("secret");
        user.signUp();
        return user.getObjectId();
    }

    /**
     * The callable yields null until the grid has an adapter holding exactly count rows. A grid
     * that settles on a different count therefore never yields an adapter.
     */
    static ListAdapter grid(final GridView grid, final int count) throws Exception {
        return UiWait.until(new Callable<ListAdapter>() {
            public ListAdapter call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count ? grid.getAdapter() : null;
            }
        });
    }

    @Test
    public void wishlistOpensAndDeletesItsProducts() throws Exception {
        // Logged out, the wishlist grid gets no adapter at all, and tapping edit on it must not
        // throw.
        WishlistActivity loggedOut = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        assertNull(((GridView) loggedOut.findViewById(R.id.wishlistGridView)).getAdapter());
        shadowOf(loggedOut).clickMenuItem(R.id.action_edit);

        // Three products go onto the new user's wishlist before the screen is built, so the grid
        // is expected to show exactly three.
        final String user = signedUp();
        for (String ean : new String[]{ScannerTest.CLAY_MASK, "4001234500027", "4001234500010"}) {
            put("wishlist", user, ean);
        }
        ServicesTest.startMain();
        WishlistActivity activity = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.wishlistGridView);
        ListAdapter items = grid(grid, 3);
        // A tap before edit mode opens the product screen. It sets isWishlist and passes the
        // tapped row's JSON under product, compared here by EAN.
        grid.performItemClick(items.getView(0, null, grid), 0, 0);
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertTrue(product.getBooleanExtra("isWishlist", false));
        assertEquals(((JSONObject) items.getItem(0)).getString("EAN"), new JSONObject(product.getStringExtra("product")).getString("EAN"));

        // After edit is tapped, taps toggle rows in the selection, as the "2 Selected" title below
        // confirms.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Three selected, then one of them unselected
        grid.performItemClick(items.getView(0, null, grid), 0, 0);
        grid.performItemClick(items.getView(1, null, grid), 1, 1);
        grid.performItemClick(items.getView(2, null, grid), 2, 2);
        grid.performItemClick(items.getView(1, null, grid), 1, 1);
        // Row 1 was tapped twice and so left unselected, which makes its EAN the one expected to
        // survive the delete.
        String kept = ((JSONObject) items.getItem(1)).getString("EAN");
        // AbsListView keeps its multi-choice ActionMode in the private field mChoiceActionMode.
        // Reflection reads it so the test can check the title and fire the delete item directly.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        ActionMode selection = (ActionMode) mode.get(grid);
        assertEquals("2 Selected", selection.getTitle().toString());
        // Delete removes both checked rows from the adapter, leaving one row. The server's copy is
        // checked separately below.
        selection.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(kept, ((JSONObject) grid.getAdapter().getItem(0)).getString("EAN"));
        // The server's wishlist is read over HTTP and polled until it holds one product, then that
        // product is checked to be the kept EAN.
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ProductTest.stored("/wishlist/" + user).length() == 1;
            }
        });
        assertEquals(kept, ProductTest.stored("/wishlist/" + user).getJSONObject(0).getString("EAN"));
    }

    @Test
    public void washbagFromTheProfileShowsTheUsersProducts() throws Exception {
        // Logged out, the washbag grid does get an adapter, but after UiWait.settle(300) it is
        // still empty.
        WashbagActivity loggedOut = Robolectric.buildActivity(WashbagActivity.class).setup().get();
        UiWait.settle(300);
        assertEquals(0, ((GridView) loggedOut.findViewById(R.id.mainGridView)).getAdapter().getCount());

        String user = signedUp();
        put("washbag", user, "4001234500072");
        ServicesTest.startMain();
        // The washbag is opened through the profile's washbag item. The intent MainActivity starts
        // is reused to build WashbagActivity, so any extras it carries reach the screen.
        ProfileTest.profile().findViewById(R.id.itemWashBag).performClick();
        Intent opened = shadowOf(MainActivity.thatActivity).getNextStartedActivity();
        WashbagActivity activity = Robolectric.buildActivity(WashbagActivity.class, opened).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.mainGridView);
        ListAdapter items = grid(grid, 1);
        // The single row shows the name of the stored product. A tap passes isWashbag and the
        // product JSON on to the product screen.
        assertEquals("Renewal Night Cream", Screen.text(items.getView(0, null, grid), R.id.txtNameMax));
        grid.performItemClick(items.getView(0, null, grid), 0, 0);
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertTrue(product.getBooleanExtra("isWashbag", false));
        assertEquals("4001234500072", new JSONObject(product.getStringExtra("product")).getString("EAN"));
    }

    /**
     * Builds the broadcast that Parse push delivery uses, limited to this app's package, with the
     * JSON payload under com.parse.Data.
     */
    static Intent push(String data) {
        return new Intent("com.parse.push.intent.RECEIVE").setPackage("com.alraren.pgclient").putExtra("com.parse.Data", data);
    }

    /**
     * Queries Notifications only from Parse's local datastore, so it sees what the app pinned, not
     * what is on the server.
     */
    static List<ParseObject> pinnedNotifications() throws Exception {
        return ParseQuery.getQuery("Notifications").fromLocalDatastore().find();
    }

    @Test
    public void pushPostsANotificationAndPinsIt() throws Exception {
        ServicesTest.startMain();
        Context app = MainActivity.thatActivity.getApplicationContext();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push with only an alert posts a notification with that text and pins nothing, so the
        // pinned count stays 0.
        app.sendBroadcast(push("{\"alert\":\"Hello\"}"));
        UiWait.settle(200);
        Notification plain = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", shadowOf(plain).getContentText());
        assertEquals(0, pinnedNotifications().size());

        // A push with type "1" carries its text under data, plus an EAN. It is both posted and
        // pinned, and the test polls until the pin appears.
        app.sendBroadcast(push("{\"type\":\"1\",\"data\":\"Clay Mask is back\",\"EAN\":\"" + ScannerTest.CLAY_MASK + "\"}"));
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pinnedNotifications().size() == 1;
            }
        });
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Clay Mask is back", shadowOf(posted).getContentText());
        // The notification's PendingIntent wraps an intent for SplashScreen, read back through its
        // saved intent.
        assertEquals(SplashScreen.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(ScannerTest.CLAY_MASK, pinnedNotifications().get(0).getString("EAN"));

        // The profile lists it when it is shown again
        ServicesTest.startMain();
        // The profile's notification list, built after the second startMain, shows one row whose
        // label is the pinned text.
        ListView list = (ListView) ProfileTest.profile().findViewById(R.id.notifications_lv_listView);
        assertEquals("Clay Mask is back", Screen.text(Screen.rows(list, 1).getView(0, null, list), R.id.notification_txt_label));
    }

    @Test
    public void aboutShowsThreeSlidesAndReadsMore() {
        // The about screen fills aboutUsContainer with three slide views, and read more fires an
        // ACTION_VIEW intent for the brand site.
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.aboutUsContainer)).getChildCount());
        activity.findViewById(R.id.btnReadMore).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.brand.example"), browser.getData());
    }
}
