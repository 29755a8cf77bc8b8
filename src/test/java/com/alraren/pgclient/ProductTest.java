/*
 * Checks ProductActivity's content, its status text and icons, the dialogs for pending or
 * affiliate-free products, and the wishlist and washbag buttons. Products come from a real search
 * through ServicesTest.search, and open builds the screen from the extras a search result tap
 * sends. stored reads a list back from the local API server to confirm what the buttons wrote.
 * Each test calls ServicesTest.startMain first, and the button test also signs up a Parse user,
 * since logged-out taps only raise a toast.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The product screen and its wishlist and washbag buttons. */
public class ProductTest extends FreshApp {

    /** The product screen as a tap on a search result opens it. */
    static ProductActivity open(JSONObject product, Intent extras) throws Exception {
        // The search JSON holds the hazard, alert and allergen flags as boolean arrays and label
        // as a String array. open casts each into its own extra, so a product whose fields hold
        // other types fails here with a ClassCastException.
        Intent intent = extras.putExtra("product", product.toString())
                .putExtra("hazards", (boolean[]) product.get("hazards"))
                .putExtra("alerts", (boolean[]) product.get("alerts"))
                .putExtra("allergens", (boolean[]) product.get("allergens"))
                .putExtra("label", (String[]) product.get("label"));
        return Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
    }

    static JSONObject found(String query) throws Exception {
        // Adds ?limit=1 to the query and returns the first result.
        return ServicesTest.search(query + "?limit=1").get(0);
    }

    /** What the API stand-in keeps, read as a client would. */
    static JSONArray stored(String path) throws Exception {
        // Reads the whole response as one string and returns its data array. The path is
        // /wishlist/ or /washbag/ followed by a user id.
        InputStream in = new URL("http://127.0.0.1:8089" + path).openStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("data");
    }

    static String statusOf(ProductActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    @Test
    public void productScreenShowsTheProductAndLeadsOn() throws Exception {
        ServicesTest.startMain();
        JSONObject clayMask = found("Clay Mask");
        final ProductActivity activity = open(clayMask, new Intent());
        // Title and name come from the product's USA name. With no flag set, the status is "No
        // hazards found" with the safe icon, and the price is formatted as in the search rows.
        assertEquals("Clay Mask", activity.getTitle());
        assertEquals("Clay Mask", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Dunehill", ((TextView) activity.findViewById(R.id.txtBrand)).getText().toString());
        assertEquals("No hazards found", statusOf(activity));
        assertEquals(R.drawable.product_safe, Screen.icon(activity.getWindow().getDecorView(), R.id.imgProductStatus));
        assertEquals("8,50 EUR", ((TextView) activity.findViewById(R.id.txtPrice)).getText().toString());
        // The product image is checked by polling until the image view has a drawable.
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) activity.findViewById(R.id.prodImageView)).getDrawable() != null;
            }
        });

        // Buy opens BrowserActivity in store mode with the affiliate URL for this EAN.
        activity.findViewById(R.id.buyLayout).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getBooleanExtra("store", false));
        assertEquals("http://shop.skincheck.example/p/4001234500041", store.getStringExtra("url"));

        // Share sends text ending in ? and the EAN, so the shared link names this product.
        activity.findViewById(R.id.shareLayout).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?4001234500041"));

        // Ingredients opens IngredientsViewActivity with the product's INCI array as a JSON
        // string.
        activity.findViewById(R.id.inciLayout).performClick();
        Intent ingredients = shadowOf(activity).getNextStartedActivity();
        assertEquals(IngredientsViewActivity.class.getName(), ingredients.getComponent().getClassName());
        assertEquals(clayMask.getJSONArray("INCI").toString(), ingredients.getStringExtra("list"));

        // Recommendations: the rest of the subcategory "Masks", flagged ones left out
        final ListView related = (ListView) activity.findViewById(R.id.listViewRelated);
        // The callable yields the adapter only once the progress bar is GONE, so the related list
        // is complete before it is counted.
        ListAdapter adapter = UiWait.until(new Callable<ListAdapter>() {
            public ListAdapter call() {
                return activity.findViewById(R.id.progressBar).getVisibility() == View.GONE ? related.getAdapter() : null;
            }
        });
        assertEquals(2, adapter.getCount()); // the header and "Clay Mask Mini"; "Clay Mask Plus" holds an allergen
        assertEquals("Clay Mask Mini", ((JSONObject) adapter.getItem(1)).getJSONObject("name").getString("USA"));
    }

    @Test
    public void statusFollowsPendingAndTheFlags() throws Exception {
        ServicesTest.startMain();
        JSONObject product = found("Clay Mask");
        // Each case sets h, a and allg on the same product JSON and opens a fresh screen. h stands
        // for toxins, allg for allergens and a for personal alerts, giving eight status texts and
        // icons.
        Object[][] cases = {
                // h, a, allg, status text, icon
                {true, false, false, "Contains toxins", R.drawable.product_toxic},
                {true, true, false, "Toxins and personal alerts", R.drawable.product_toxic_personal},
                {true, false, true, "Toxins and allergens", R.drawable.product_toxic_allergen},
                {true, true, true, "Toxins, allergens and personal alerts", R.drawable.product_toxic_allergen_personal},
                {false, false, true, "Contains allergens", R.drawable.product_allergen},
                {false, true, true, "Allergens and personal alerts", R.drawable.product_allergen_personal},
                {false, true, false, "Contains personal alerts", R.drawable.product_personal},
                {false, false, false, "No hazards found", R.drawable.product_safe},
        };
        for (Object[] c : cases) {
            product.put("h", c[0]).put("a", c[1]).put("allg", c[2]);
            ProductActivity activity = open(product, new Intent());
            assertEquals(c[3], statusOf(activity));
            // The case's text is the failure message. The big status button's background must come
            // from the same drawable as the small icon.
            assertEquals(c[3].toString(), c[4], Screen.icon(activity.getWindow().getDecorView(), R.id.imgProductStatus));
            assertEquals(c[4], shadowOf(((Button) activity.findViewById(R.id.bigImgProductStatus)).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void pendingProductAndMissingAffiliateShowDialogs() throws Exception {
        ServicesTest.startMain();
        JSONObject pending = found("Rose Toner");
        // This product has an empty INCI list, which the screen shows as pending analysis.
        // Removing affiliate leaves buy with no URL to open.
        assertEquals(0, pending.getJSONArray("INCI").length());
        pending.remove("affiliate");
        ProductActivity activity = open(pending, new Intent());
        assertEquals("Analysis pending", statusOf(activity));

        activity.findViewById(R.id.inciLayout).performClick();
        // While the product is pending, the ingredients and big status buttons show dialogs
        // instead of starting an activity.
        assertEquals("Pending", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
        activity.findViewById(R.id.bigImgProductStatus).performClick();
        assertEquals("Product in analysis", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.buyLayout).performClick();
        // Without affiliate data, buy shows a Coming soon dialog and starts nothing.
        assertEquals("Coming soon!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wishlistAndWashbagButtonsNeedALoginAndStoreOnTheApi() throws Exception {
        ServicesTest.startMain();
        JSONObject product = found("Olive Soap");
        String ean = product.getString("EAN");
        ProductActivity loggedOut = open(product, new Intent());
        ImageButton wish = (ImageButton) loggedOut.findViewById(R.id.btnWish);
        // Logged out, a wish tap only shows a toast and sets no drawable.
        wish.performClick();
        assertEquals("Please, log in first.", ShadowToast.getTextOfLatestToast());
        assertNull(wish.getDrawable());

        ParseUser user = new ParseUser();
        // The nanoTime suffix keeps the username unique. signUp makes this the current user for
        // the screen opened next.
        user.setUsername("wisher" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        final String id = user.getObjectId();

        ProductActivity activity = open(product, new Intent());
        wish = (ImageButton) activity.findViewById(R.id.btnWish);
        ImageButton wash = (ImageButton) activity.findViewById(R.id.btnWash);
        // Both buttons are tapped and the wish icon fills at once. Both lists on the server are
        // then polled until each holds the product.
        wish.performClick();
        wash.performClick();
        assertEquals(R.drawable.added_wishlist, shadowOf(wish.getDrawable()).getCreatedFromResId());
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stored("/wishlist/" + id).length() == 1 && stored("/washbag/" + id).length() == 1;
            }
        });
        assertEquals(ean, stored("/wishlist/" + id).getJSONObject(0).getString("EAN"));

        // A second wish tap toggles back: the icon empties and the wishlist entry is removed,
        // while the washbag keeps its product.
        wish.performClick();
        assertEquals(R.drawable.add_wishlist, shadowOf(wish.getDrawable()).getCreatedFromResId());
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stored("/wishlist/" + id).length() == 0;
            }
        });
        assertEquals(1, stored("/washbag/" + id).length());

        // Opened from the wishlist, the button starts filled
        ImageButton fromWishlist = (ImageButton) open(product, new Intent().putExtra("isWishlist", true)).findViewById(R.id.btnWish);
        assertEquals(R.drawable.added_wishlist, shadowOf(fromWishlist.getDrawable()).getCreatedFromResId());
    }
}
