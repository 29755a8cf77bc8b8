/*
 * Checks IngredientsViewActivity and BrowserActivity under Robolectric, using products that
 * ProductTest.found returns once ServicesTest.startMain has loaded the app's data. ingredientsOf
 * copies a product's name, its INCI array and the matching hazards, alerts, allergens and label
 * arrays into the extras the product screen sends. browser builds a BrowserActivity from an
 * intent, and loaded reads the last URL its WebView loaded. The tests cover row icons and alert
 * labels, the intents a tapped row starts, the Chinese locale, and the browser's page, store,
 * document and hazard-detail modes.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The ingredient list and the browser with its hazard details. */
public class IngredientsTest extends FreshApp {

    /** The ingredients screen as the product screen opens it. */
    static IngredientsViewActivity ingredientsOf(JSONObject product) throws Exception {
        // The arrays are put into the intent as they are, so any change a test makes to the
        // product's arrays beforehand shows on screen.
        Intent intent = new Intent().putExtra("name", product.getJSONObject("name").getString("USA"))
                .putExtra("list", product.getJSONArray("INCI").toString())
                .putExtra("hazards", (boolean[]) product.get("hazards"))
                .putExtra("alerts", (boolean[]) product.get("alerts"))
                .putExtra("allergens", (boolean[]) product.get("allergens"))
                .putExtra("label", (String[]) product.get("label"));
        return Robolectric.buildActivity(IngredientsViewActivity.class, intent).setup().get();
    }

    static BrowserActivity browser(Intent intent) {
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /**
     * Reads the URL through the WebView's shadow, since nothing is actually fetched under
     * Robolectric.
     */
    static String loaded(BrowserActivity browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Rows carry alert labels and status icons. Tapping a hazardous ingredient opens its hazard
     * details, and tapping any other ingredient opens a wiki search.
     */
    @Test
    public void ingredientsAreMarkedAndOpenTheirDetails() throws Exception {
        ServicesTest.startMain();
        // "Gentle Cleanser Mini": CITRIC ACID, XANTHAN GUM, METHYLPARABEN (a toxin), ...
        JSONObject product = ProductTest.found("Gentle Cleanser Mini");
        String[] label = (String[]) product.get("label");
        // Setting label[0] and alerts[0] marks the first ingredient, CITRIC ACID, as personally
        // alerted. Its row then shows the label without brackets, with a leading space and "
        // Alert!" after it, together with the personal icon.
        label[0] = "[Citrus list]";
        ((boolean[]) product.get("alerts"))[0] = true;
        IngredientsViewActivity activity = ingredientsOf(product);
        assertEquals("Gentle Cleanser Mini", activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.INCIlistView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(6, adapter.getCount());

        View alerted = adapter.getView(0, null, list);
        assertEquals("CITRIC ACID", Screen.text(alerted, R.id.txtIngredient));
        assertEquals(" Citrus list Alert!", ((TextView) ((LinearLayout) alerted.findViewById(R.id.labelContainer)).getChildAt(0)).getText().toString());
        assertEquals(R.drawable.product_personal, Screen.icon(alerted, R.id.imgIngredientStatus));
        // METHYLPARABEN at index 2 gets the toxic icon and no label rows; XANTHAN GUM at index 1
        // gets no icon at all.
        View toxic = adapter.getView(2, null, list);
        assertEquals("METHYLPARABEN", Screen.text(toxic, R.id.txtIngredient));
        assertEquals(R.drawable.product_toxic, Screen.icon(toxic, R.id.imgIngredientStatus));
        assertEquals(0, ((ViewGroup) toxic.findViewById(R.id.labelContainer)).getChildCount());
        assertNull(((ImageView) adapter.getView(1, null, list).findViewById(R.id.imgIngredientStatus)).getDrawable());

        // Row 2 is a hazard ingredient, so the intent carries hazardIndex, which defaults to -2
        // when absent. Row 1 gets the wiki flag instead.
        Screen.click(list, 2);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, details.getIntExtra("hazardIndex", -2)); // Parabens, the first hazard
        assertEquals("METHYLPARABEN", details.getStringExtra("ing"));
        Screen.click(list, 1);
        Intent wiki = shadowOf(activity).getNextStartedActivity();
        assertEquals("true", wiki.getStringExtra("wiki"));
        assertEquals("XANTHAN GUM", wiki.getStringExtra("ing"));

        // A pending product's "[]" list shows nothing
        IngredientsViewActivity empty = Robolectric.buildActivity(IngredientsViewActivity.class,
                new Intent().putExtra("name", "Rose Toner").putExtra("list", "[]")).setup().get();
        // A "[]" list leaves the list view without an adapter.
        assertNull(((ListView) empty.findViewById(R.id.INCIlistView)).getAdapter());
    }

    /**
     * Under zh, a row shows the translation where one exists and falls back to the INCI name
     * otherwise. The wiki search uses the zh site, with the name lowercased and spaces turned into
     * underscores.
     */
    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleTranslatesNamesAndWiki() throws Exception {
        ServicesTest.startMain();
        IngredientsViewActivity activity = ingredientsOf(ProductTest.found("Gentle Cleanser"));
        ListView list = (ListView) activity.findViewById(R.id.INCIlistView);
        ListAdapter adapter = Screen.rows(list, 5);
        // AQUA, GLYCERIN, CETEARYL ALCOHOL (no translation), TOCOPHEROL, PANTHENOL
        assertEquals("水", Screen.text(adapter.getView(0, null, list), R.id.txtIngredient));
        assertEquals("甘油", Screen.text(adapter.getView(1, null, list), R.id.txtIngredient));
        assertEquals("CETEARYL ALCOHOL", Screen.text(adapter.getView(2, null, list), R.id.txtIngredient));

        BrowserActivity wiki = browser(new Intent().putExtra("wiki", "true").putExtra("ing", "Sodium Chloride"));
        assertEquals("http://zh.wikipedia.org/wiki/Special:Search/sodium_chloride", loaded(wiki));
    }

    @Test
    public void browserOpensPagesAndHazardDetails() throws Exception {
        ServicesTest.startMain();
        // Under the default locale, the same name yields the en site search with
        // "sodium_chloride".
        assertEquals("http://en.wikipedia.org/wiki/Special:Search/sodium_chloride",
                loaded(browser(new Intent().putExtra("wiki", "true").putExtra("ing", "Sodium Chloride"))));

        // In store mode the URL is loaded as given, and a visible back button finishes the screen.
        BrowserActivity store = browser(new Intent().putExtra("url", "http://shop.skincheck.example/p/1.pdf").putExtra("store", true));
        assertEquals("http://shop.skincheck.example/p/1.pdf", loaded(store));
        Button back = (Button) store.findViewById(R.id.btn_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(store.isFinishing());

        // A .pdf URL outside store mode goes through the document viewer, with the URL
        // percent-encoded as its url parameter. The back button stays hidden there and for any
        // other URL.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fdocs.skincheck.example%2Fparabens.pdf",
                loaded(browser(new Intent().putExtra("url", "http://docs.skincheck.example/parabens.pdf"))));
        assertEquals(View.GONE, browser(new Intent().putExtra("url", "http://docs.skincheck.example/x")).findViewById(R.id.btn_back).getVisibility());

        // hazardIndex 0 gives the "Parabens" details, with a background text free of "\r\n" and
        // two citations that each open their URL. It also shows the metadata of the ingredient
        // named in "ing", with tappable sources.
        BrowserActivity details = browser(new Intent().putExtra("hazardIndex", 0).putExtra("ing", "Methylparaben"));
        assertEquals("Parabens", ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        assertFalse(((TextView) details.findViewById(R.id.txtBackground)).getText().toString().contains("\r\n"));
        LinearLayout citations = (LinearLayout) details.findViewById(R.id.citations);
        assertEquals(2, citations.getChildCount());
        citations.getChildAt(0).performClick();
        assertEquals("http://docs.skincheck.example/parabens.pdf", shadowOf(details).getNextStartedActivity().getStringExtra("url"));
        assertEquals("Methylparaben", ((TextView) details.findViewById(R.id.hazard_txt_inciName)).getText().toString());
        assertEquals("Methylparaben is the most common paraben.", ((TextView) details.findViewById(R.id.hazard_txt_inciInfo)).getText().toString());
        LinearLayout sources = (LinearLayout) details.findViewById(R.id.hazard_container_inciSources);
        sources.getChildAt(0).performClick();
        assertEquals("http://docs.skincheck.example/methylparaben", shadowOf(details).getNextStartedActivity().getStringExtra("url"));

        // Metadata without sources hides only their heading; no metadata hides the section
        BrowserActivity noSources = browser(new Intent().putExtra("hazardIndex", 0).putExtra("ing", "Propylparaben"));
        assertEquals(View.GONE, noSources.findViewById(R.id.hazard_txt_inciSources).getVisibility());
        assertEquals(View.VISIBLE, noSources.findViewById(R.id.hazard_container_inciInfo).getVisibility());
        BrowserActivity noMetadata = browser(new Intent().putExtra("hazardIndex", 1).putExtra("ing", "Limonene"));
        assertEquals(View.GONE, noMetadata.findViewById(R.id.hazard_container_inciInfo).getVisibility());

        // A citation or source without a url opens nothing
        BrowserActivity noUrls = browser(new Intent().putExtra("hazardIndex", 2).putExtra("ing", "DMDM Hydantoin"));
        ((LinearLayout) noUrls.findViewById(R.id.citations)).getChildAt(0).performClick();
        ((LinearLayout) noUrls.findViewById(R.id.hazard_container_inciSources)).getChildAt(0).performClick();
        assertNull(shadowOf(noUrls).getNextStartedActivity());

        // An index past the hazard list leaves the empty browser screen
        BrowserActivity outOfRange = browser(new Intent().putExtra("hazardIndex", 7).putExtra("ing", "Aqua"));
        // The browser layout stays in place, but none of the hazard-detail views such as txtTitle
        // exist.
        assertTrue(outOfRange.findViewById(R.id.webView) != null);
        assertNull(outOfRange.findViewById(R.id.txtTitle));
    }
}
