/*
 * Exercises MainActivity's tabs and pager, the home feed, category and product browsing in
 * FragmentSearch and SearchActivity, the product row adapters and search paging under Robolectric.
 * Most tests call ServicesTest.startMain first. The first case of searchErrorsAndPaging shows that
 * a search opened before it raises a "No network" dialog instead of listing products. Screen's
 * rows, names, text, icon, click and find helpers read the lists and views, fragment picks pages
 * out of the FragmentManager, and UiWait handles the waiting.
 */
package com.alraren.pgclient;

import static com.alraren.pgclient.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The main screen, the home feed, category browsing and product search. */
public class MainScreenTest extends FreshApp {

    /**
     * Returns the first attached support fragment that is an instance of type. When none is, it
     * fails the test with an AssertionError naming the class.
     */
    static <T> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void mainScreenHoldsItsPagesAndSearchesFromTheActionBar() throws Exception {
        // Before the hazards have loaded, their ingredient lists are just empty
        ApiChannel.hazards = null;
        // With hazards null, getHazardsINCI leaves toxinINCI empty instead of throwing. startMain
        // then loads the three hazards counted below.
        ApiChannel.getHazardsINCI();
        assertTrue(ApiChannel.toxinINCI.isEmpty());
        final MainActivity main = ServicesTest.startMain();
        assertSame(main, MainActivity.thatActivity);
        // Four action bar tabs, with Profile at index 2. The static fragmentProfile must be the
        // very instance the FragmentManager holds.
        assertEquals(4, main.getActionBar().getTabCount());
        assertEquals("Profile", main.getActionBar().getTabAt(2).getText());
        assertSame(MainActivity.fragmentProfile, fragment(main, FragmentProfile.class));
        assertEquals(3, ApiChannel.hazards.length());

        FragmentSearch search = fragment(main, FragmentSearch.class);
        // The category list must reach its four top-level rows before the search view is used.
        rows(search.listViewCat, 4);

        // MainActivity.searchView can still be null at this point, so the test waits for it before
        // typing.
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.searchView != null;
            }
        });
        // Submitting a query moves the pager to page 1 and hides the category list as GONE. It
        // shows product results, which must include "Volume Mascara Plus".
        MainActivity.searchView.setQuery("Mascara", true);
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());
        assertEquals(View.GONE, search.listViewCat.getVisibility());
        assertEquals(View.VISIBLE, search.listViewProd.getVisibility());
        assertTrue(names(rows(search.listViewProd, 3)).contains("Volume Mascara Plus"));

        // Home shows the categories again and sets the products to INVISIBLE, not GONE as the
        // categories were during search.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, search.listViewCat.getVisibility());
        assertEquals(View.INVISIBLE, search.listViewProd.getVisibility());

        // The scan button shows the scanner loading view and starts ScannerActivity.
        main.findViewById(R.id.btnScan).performClick();
        assertEquals(View.VISIBLE, MainActivity.loadingScanner.getVisibility());
        assertEquals(ScannerActivity.class.getName(), UiWait.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void homeFeedInterleavesCleanProductsOfBothFeeds() throws Exception {
        MainActivity main = ServicesTest.startMain();
        ListView home = (ListView) fragment(main, FragmentHome.class).getView().findViewById(R.id.listView);
        // The callable yields the adapter as soon as it has any rows, so the loop below reads the
        // feed after its first load.
        final ListAdapter adapter = UiWait.until(new Callable<ListAdapter>() {
            public ListAdapter call() {
                return home.getAdapter().getCount() > 0 ? home.getAdapter() : null;
            }
        });
        List<Integer> feeds = new ArrayList<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject product = (JSONObject) adapter.getItem(i);
            // Every home item must have none of the three flags h, a and allg set, and a non-empty
            // INCI list. Each item also records which feed it came from.
            assertFalse(product.getBoolean("h") || product.getBoolean("a") || product.getBoolean("allg"));
            assertTrue(product.getJSONArray("INCI").length() > 0);
            feeds.add(product.getInt("feed"));
        }
        // The first item must come from feed 0 and at least one from feed 1, so both feeds appear
        // with feed 0 leading. The list of feed numbers serves as the failure message.
        assertEquals(0, (int) feeds.get(0));
        assertTrue(feeds.toString(), feeds.contains(1));

        // Tapping row 0 starts ProductActivity with that item's JSON under product.
        home.performItemClick(home.getChildAt(0), 0, 0);
        Intent product = UiWait.nextStarted(main);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(((JSONObject) adapter.getItem(0)).getString("EAN"), new JSONObject(product.getStringExtra("product")).getString("EAN"));

        // Feeds that stay empty at every skip end the task with nothing
        final ArrayList<JSONObject> none = new ArrayList<JSONObject>();
        final boolean[] done = {false};
        // The listener only flips done. Done is held in a one-element array because the anonymous
        // class can capture only final locals, and the list handed in must still be empty
        // afterwards.
        new ApiChannel.HomeFeedTask(new ApiChannel.OnTaskCompleted() {
            public void onTaskCompleted(ArrayList<JSONObject> o) {
                done[0] = true;
            }
        }, null, none, false).execute("?limit=0", "0", "0");
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        assertTrue(none.isEmpty());
    }

    @Test
    public void categoriesLeadToSubcategoriesAndTheirProducts() throws Exception {
        MainActivity main = ServicesTest.startMain();
        FragmentSearch search = fragment(main, FragmentSearch.class);
        ListView categories = search.listViewCat;
        rows(categories, 4);
        // Top-level rows are labelled from the category data, with Facial care at index 0.
        assertEquals("Facial care", text(categories.getAdapter().getView(0, null, categories), R.id.txtCat));

        // Clicking a category refills the same list with its five subcategories instead of opening
        // products.
        click(categories, 0);
        ListAdapter subs = rows(categories, 5);
        View cleansers = subs.getView(0, null, categories);
        assertEquals("Cleansers", text(cleansers, R.id.txtCat));
        assertEquals("Anti-age cream", text(subs.getView(2, null, categories), R.id.txtCat));
        // "Eye Care" has no string resource: the row shows the name as it is
        assertEquals("Eye Care", text(subs.getView(4, cleansers, categories), R.id.txtCat));
        // So does a category, and one without an image shows none
        ArrayList<JSONObject> sunCare = new ArrayList<JSONObject>(ApiChannel.categoryList.subList(0, 1));
        // A hand-built list: the first real category plus a Sun Care entry that has only a name
        // and no image.
        sunCare.add(new JSONObject().put("name", "Sun Care"));
        CategoryItemAdapter sunRows = new CategoryItemAdapter(main, R.layout.category_list_item, sunCare);
        // Row 0's view is passed back as convertView for row 1. The adapter must therefore
        // overwrite the recycled text and clear the old image, and the null drawable proves
        // nothing is left over.
        View sunRow = sunRows.getView(1, sunRows.getView(0, null, categories), categories);
        assertEquals("Sun Care", text(sunRow, R.id.txtCat));
        assertNull(((android.widget.ImageView) sunRow.findViewById(R.id.categoryImageView)).getDrawable());

        // Clicking subcategory 1 switches to products: the product list becomes VISIBLE and the
        // categories INVISIBLE.
        click(categories, 1);
        ListAdapter products = rows(search.listViewProd, 3);
        assertEquals(View.VISIBLE, search.listViewProd.getVisibility());
        assertEquals(View.INVISIBLE, categories.getVisibility());
        View first = products.getView(0, null, search.listViewProd);
        assertEquals("Clay Mask", text(first, R.id.txtNameMax));
        assertEquals("Dunehill", text(first, R.id.txtBrandMax));
        // The price is shown with a comma decimal and the currency after it. The first row, which
        // has no flags, shows product_safe.
        assertEquals("8,50 EUR", text(first, R.id.txtProdPrice));
        assertEquals(R.drawable.product_safe, icon(first, R.id.prodStatusImageView));
        // The Plus variant is looked up by name, not by position. It has no price text and shows
        // the allergen icon.
        View plus = products.getView(names(products).indexOf("Clay Mask Plus"), null, search.listViewProd);
        assertEquals("", text(plus, R.id.txtProdPrice));
        assertEquals(R.drawable.product_allergen, icon(plus, R.id.prodStatusImageView));

        // Home from the products goes back to the top-level categories, not the subcategories,
        // since row 0 is Facial care again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals("Facial care", text(rows(categories, 4).getView(0, null, categories), R.id.txtCat));

        // SearchActivity without extras: Make Up > Mascara, then Up shows the categories again
        SearchActivity browse = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView browseCategories = (ListView) browse.findViewById(R.id.listViewCat);
        ListView browseProducts = (ListView) browse.findViewById(R.id.listViewProd);
        rows(browseCategories, 4);
        assertFalse(browseProducts.isShown());
        // Index 2 opens a category with three subcategories. Clicking index 0 of those lists that
        // subcategory's products.
        click(browseCategories, 2);
        rows(browseCategories, 3);
        click(browseCategories, 0);
        assertTrue(names(rows(browseProducts, 3)).contains("Volume Mascara Plus"));
        assertTrue(browseProducts.isShown());
        shadowOf(browse).clickMenuItem(android.R.id.home);
        rows(browseCategories, 4);
        assertTrue(browseCategories.isShown());
        assertFalse(browseProducts.isShown());
        // In SearchActivity, Up only steps back to the categories and leaves the activity running.
        assertFalse(browse.isFinishing());
    }

    @Test
    public void searchActivityListsTheResultsOfItsQuery() throws Exception {
        ServicesTest.startMain();
        // A query extra makes SearchActivity search at once, show the results and set the
        // no-products text to GONE.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("query", "Matte Lipstick")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewProd);
        ListAdapter products = rows(list, 3);
        assertTrue(list.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoProducts).getVisibility());
        assertTrue(names(products).containsAll(java.util.Arrays.asList("Matte Lipstick", "Matte Lipstick Plus", "Matte Lipstick Mini")));
        // The end of the list asks for the next page of the same query
        String nextPage = UiWait.until(new Callable<String>() {
            public String call() {
                return org.robolectric.shadows.ShadowLog.getLogsForTag("Searchtask").isEmpty() ? null
                        : org.robolectric.shadows.ShadowLog.getLogsForTag("Searchtask").get(0).msg;
            }
        });
        // The next page request appends ?limit=40&skip=40 to the raw query, so it starts right
        // after the first 40 results. The message is read from the first Searchtask log entry.
        assertEquals("Matte Lipstick?limit=40&skip=40", nextPage);

        // Tapping row 1 passes that product's JSON and a hazards boolean array to the product
        // screen.
        click(list, 1);
        Intent product = UiWait.nextStarted(activity);
        assertEquals(((JSONObject) products.getItem(1)).getString("EAN"), new JSONObject(product.getStringExtra("product")).getString("EAN"));
        assertNotNull(product.getBooleanArrayExtra("hazards"));
    }

    /**
     * Builds a minimal product with a USA name, one INCI entry, the three flags and a main
     * affiliate price in EUR, so the adapters can be tested without the server.
     */
    static JSONObject flagged(boolean h, boolean allg, boolean a, String price) throws Exception {
        return new JSONObject().put("name", new JSONObject().put("USA", "Flagged")).put("brand", "Aurelia")
                .put("image", "http://127.0.0.1:8089/img/p.png").put("INCI", new org.json.JSONArray().put("AQUA"))
                .put("h", h).put("allg", allg).put("a", a)
                .put("affiliate", new JSONObject().put("main", new JSONObject().put("price", price).put("cur", "EUR")));
    }

    @Test
    public void productRowsShowTheirOwnPriceAndEveryFlag() throws Exception {
        // A bare Activity gives the adapters a context without any app screen around them.
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ArrayList<JSONObject> products = new ArrayList<JSONObject>();
        products.add(flagged(true, true, true, "5"));
        products.add(flagged(true, true, false, ""));
        ListView list = new ListView(screen);
        ProductItemAdapter rows = new ProductItemAdapter(screen, R.layout.product_expanded_list_item, products, true);
        View row = rows.getView(0, null, list);
        // ProductItemAdapter shows the price followed by the currency. A product with all three
        // flags gets the toxic-allergen-personal icon.
        assertEquals("5 EUR", text(row, R.id.txtProdPrice));
        assertEquals(R.drawable.product_toxic_allergen_personal, icon(row, R.id.prodStatusImageView));
        // Row 0's view is recycled for row 1. The empty price must give empty text with no
        // currency, and the h plus allg flags must give the toxic-allergen icon.
        row = rows.getView(1, row, list);
        assertEquals("", text(row, R.id.txtProdPrice));
        assertEquals(R.drawable.product_toxic_allergen, icon(row, R.id.prodStatusImageView));

        // The home adapter shows the bare price without EUR but picks the same icons from the same
        // flags.
        ProductItemAdapterHome home = new ProductItemAdapterHome(screen, R.layout.product_expanded_list_item_home, products, true);
        row = home.getView(0, null, list);
        assertEquals("5", text(row, R.id.txtProdPrice));
        assertEquals(R.drawable.product_toxic_allergen_personal, icon(row, R.id.prodStatusImageView));
        assertEquals(R.drawable.product_toxic_allergen, icon(home.getView(1, null, list), R.id.prodStatusImageView));
    }

    @Test
    public void searchErrorsAndPaging() throws Exception {
        // Without the hazard list nothing is searched: a dialog asks for a connection
        SearchActivity offline = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("query", "Matte Lipstick")).setup().get();
        // A search started before startMain shows a dialog titled No network and leaves the
        // progress bar visible.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No network", shadowOf(dialog).getTitle());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.progressBar).getVisibility());

        ServicesTest.startMain();
        SearchActivity empty = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("query", "nothing like this")).setup().get();
        // A query with no matches makes txtNoProducts visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtNoProducts).getVisibility());

        // Typing "e" matches 42 products: 40 on the first page, the next page when scrolled down
        SearchActivity browse = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final ListView list = (ListView) browse.findViewById(R.id.listViewProd);
        // Once the categories have loaded, the SearchView is looked up in the window's view tree;
        // find yields null until one is there.
        rows((ListView) browse.findViewById(R.id.listViewCat), 4);
        android.widget.SearchView field = UiWait.until(new Callable<android.widget.SearchView>() {
            public android.widget.SearchView call() {
                return find(browse.getWindow().getDecorView(), android.widget.SearchView.class);
            }
        });
        // setQuery with submit set to false still fills the list, so typing alone triggers the
        // search.
        field.setQuery("e", false);
        List<String> firstPage = names(rows(list, 40));
        // Selecting row 39, the last row of page one, brings in page two and takes the count to
        // 42.
        list.setSelection(39);
        List<String> all = names(rows(list, 42));
        // Each page is asked for once: scrolling on adds no repeated rows
        list.setSelection(41);
        UiWait.settle(500);
        assertEquals(42, list.getAdapter().getCount());
        assertEquals(firstPage, all.subList(0, 40));
        // Within a page, products with an affiliate come first
        assertEquals(java.util.Arrays.asList("Fresh Deodorant Mini", "Fresh Deodorant Plus"), all.subList(40, 42));
    }
}
