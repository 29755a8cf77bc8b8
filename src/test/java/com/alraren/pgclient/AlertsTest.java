/*
 * Exercises the alert screens against a Parse backend. Helpers seed ready-made Alertlist records
 * through ParseAdmin, and subscriptions and personal Alertlist records through the signed-in
 * ParseUser. The tests then open MyAlertsActivity, AddAlertActivity, SubscriptionListingActivity
 * and SubmitIngredientListActivity under Robolectric. Each test checks both what the screen shows
 * and what Parse stores afterwards, polling with UiWait.until because saves and loads finish in
 * the background. fragranceId and glycerinId stay null until readyMadeLists has run, so tests call
 * it before subscribing. Static state in ApiChannel and MyAlertsActivity, such as personalAlerts
 * and alertlistViewFooter, is read directly once ServicesTest.startMain or myAlerts has loaded it.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** My alerts, adding alerts, subscriptions and the ingredient list search. */
public class AlertsTest extends FreshApp {

    /**
     * The names are built once per test instance and then matched exactly, both in adapter rows
     * and in product labels, where the label must equal the name wrapped in brackets.
     */
    String fragranceFree = AccountTest.unique("Fragrance free ");
    String glycerinFree = AccountTest.unique("Glycerin free ");
    /**
     * Object ids of the two ready-made lists; null until readyMadeLists posts them.
     */
    String fragranceId;
    String glycerinId;

    /** Two ready-made lists, as the data's editors publish them. */
    void readyMadeLists() throws Exception {
        // The editor account is created through ParseAdmin, not through the app's sign-up, so the
        // user a test signs up later owns neither list. Its display name is what AddAlertActivity
        // shows after "by " on each row.
        String editor = ParseAdmin.post("users", new JSONObject().put("username", AccountTest.unique("editor"))
                .put("password", "secret").put("name", "Skin Editors"));
        // Both lists have Type "readymade", English and _zh names and warning labels, and a
        // fromUser pointer to the editor. The fragrance list holds LIMONENE and LINALOOL; the
        // glycerin list holds only GLYCERIN.
        fragranceId = ParseAdmin.post("classes/Alertlist", new JSONObject().put("Type", "readymade").put("name", fragranceFree)
                .put("name_zh", "无香料").put("warningLabel", "Avoid fragrance allergens").put("warningLabel_zh", "避免香料")
                .put("ingredientList", new JSONArray(Arrays.asList("LIMONENE", "LINALOOL"))).put("fromUser", ParseAdmin.pointer("_User", editor)));
        glycerinId = ParseAdmin.post("classes/Alertlist", new JSONObject().put("Type", "readymade").put("name", glycerinFree)
                .put("name_zh", "无甘油").put("warningLabel", "No glycerin").put("warningLabel_zh", "无甘油")
                .put("ingredientList", new JSONArray(Arrays.asList("GLYCERIN"))).put("fromUser", ParseAdmin.pointer("_User", editor)));
    }

    /**
     * Links the current ParseUser to an Alertlist by id and saves the record with the blocking
     * save(). Callers sign up first through ListsTest.signedUp, so the user field is set.
     */
    static void subscribe(String listId) throws Exception {
        ParseObject subscription = new ParseObject("ListSubscriptions");
        subscription.put("user", ParseUser.getCurrentUser());
        subscription.put("list", ParseObject.createWithoutData("Alertlist", listId));
        subscription.save();
    }

    /**
     * Creates the current user's personal Alertlist with the given INCI names in order, plus a
     * translation map from each name to a one-element array. AQUA gets one fixed translation and
     * every other name gets the other, so only AQUA and GLYCERIN receive fitting entries. Returns
     * the new object id, which the share text must end with.
     */
    static String personalAlerts(String... names) throws Exception {
        ParseObject list = new ParseObject("Alertlist");
        list.put("Type", "personal");
        list.put("fromUser", ParseUser.getCurrentUser());
        list.put("ingredientList", Arrays.asList(names));
        JSONObject translations = new JSONObject();
        for (String name : names) {
            translations.put(name, new JSONArray(Arrays.asList(name.equals("AQUA") ? "水" : "甘油")));
        }
        list.put("ingredientList_translations", translations);
        list.save();
        return list.getObjectId();
    }

    /**
     * Fully starts MyAlertsActivity, then settles for 200 ms so its background loads can fill the
     * list views before callers read them.
     */
    static MyAlertsActivity myAlerts() throws Exception {
        MyAlertsActivity activity = Robolectric.buildActivity(MyAlertsActivity.class).setup().get();
        UiWait.settle(200);
        return activity;
    }

    /** Whether the action bar shows the menu item with this title. */
    static boolean menuShows(android.app.Activity activity, String title) {
        // Returns false when no view in the window carries that text, and also when the view found
        // is not shown.
        View item = Screen.findText(activity.getWindow().getDecorView(), title);
        return item != null && item.isShown();
    }

    static JSONObject storedAlertlist(String userId) throws Exception {
        // Finds Alertlist records by a fromUser pointer to the user. Only the first match is
        // returned, and null when there is none, which lets the polls below wait for the first
        // save.
        JSONArray found = ParseAdmin.get("classes/Alertlist", "{\"fromUser\":" + ParseAdmin.pointer("_User", userId) + "}").getJSONArray("results");
        return found.length() == 0 ? null : found.getJSONObject(0);
    }

    /**
     * A subscription to the fragrance list plus a personal GLYCERIN/AQUA list must mark products,
     * appear in My Alerts, and let a personal entry be deleted together with its translation.
     */
    @Test
    public void myAlertsListsSubscriptionsAndPersonalAlertsThatMarkProducts() throws Exception {
        readyMadeLists();
        ListsTest.signedUp();
        subscribe(fragranceId);
        final String alertlist = personalAlerts("GLYCERIN", "AQUA");
        final String user = ParseUser.getCurrentUser().getObjectId();
        ServicesTest.startMain();

        // The alerts mark products: LIMONENE through the ready-made list, GLYCERIN personally
        JSONObject withLimonene = ProductTest.found("Clay Mask Plus");
        // Clay Mask Plus is flagged through its LIMONENE, and its label at index 2 names the
        // subscribed list in brackets.
        assertTrue(withLimonene.getBoolean("a"));
        assertEquals("[" + fragranceFree + "]", ((String[]) withLimonene.get("label"))[2]);
        assertTrue(((boolean[]) ProductTest.found("Gentle Cleanser Plus").get("alerts"))[0] == false);
        assertTrue(ProductTest.found("Gentle Cleanser").getBoolean("a"));
        // The personal GLYCERIN entry reaches ApiChannel.personalAlerts as its translation, not as
        // the INCI name.
        assertTrue(ApiChannel.personalAlerts.contains("甘油"));

        MyAlertsActivity activity = myAlerts();
        ListView lists = (ListView) activity.findViewById(R.id.listViewAlerts);
        // Screen.rows is given an expected count of 3; row 1 holds the subscribed list's name, and
        // tapping it is checked next.
        assertEquals(fragranceFree, Screen.rows(lists, 3).getItem(1));
        // The tap must open IngredientsViewActivity with the list's name, its ingredients as a
        // JSON array string, and a hazards array with one entry per ingredient (here 2).
        lists.performItemClick(lists.getAdapter().getView(1, null, lists), 1, 1);
        Intent ingredients = shadowOf(activity).getNextStartedActivity();
        assertEquals(IngredientsViewActivity.class.getName(), ingredients.getComponent().getClassName());
        assertEquals(fragranceFree, ingredients.getStringExtra("name"));
        assertEquals("[\"LIMONENE\",\"LINALOOL\"]", ingredients.getStringExtra("list"));
        assertEquals(2, ingredients.getBooleanArrayExtra("hazards").length);

        ListView personal = MyAlertsActivity.alertlistViewFooter;
        // The personal alerts sit in the static alertlistViewFooter in the order they were saved:
        // GLYCERIN, then AQUA.
        assertEquals(Arrays.asList("GLYCERIN", "AQUA"), Arrays.asList(personal.getAdapter().getItem(0), personal.getAdapter().getItem(1)));

        activity.findViewById(R.id.btnShare).performClick();
        // Sharing puts text ending in "?" plus the personal Alertlist id into EXTRA_TEXT; New
        // Alert opens AddAlertActivity.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("?" + alertlist));
        activity.findViewById(R.id.btnNewAlert).performClick();
        assertEquals(AddAlertActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Edit, select AQUA and delete it: Parse keeps GLYCERIN and its translation
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Position 1 is AQUA. The poll waits until Parse holds a one-entry ingredientList, then
        // checks that the translation map lost the AQUA key and that the shared personalAlerts no
        // longer holds AQUA's translation.
        personal.setItemChecked(1, true);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        JSONObject saved = UiWait.until(new Callable<JSONObject>() {
            public JSONObject call() throws Exception {
                JSONObject stored = storedAlertlist(user);
                return stored.getJSONArray("ingredientList").length() == 1 ? stored : null;
            }
        });
        assertEquals("GLYCERIN", saved.getJSONArray("ingredientList").getString(0));
        assertFalse(saved.getJSONObject("ingredientList_translations").has("AQUA"));
        assertFalse(ApiChannel.personalAlerts.contains("水"));
    }

    /**
     * AddAlertActivity pre-checks subscribed lists and turns checkbox taps into subscription
     * changes. It saves a selected search result into a personal Alertlist, creating the list on
     * the first save and appending to it on the next.
     */
    @Test
    public void addAlertsSubscribesAndSavesCheckedIngredients() throws Exception {
        readyMadeLists();
        final String user = ListsTest.signedUp();
        subscribe(glycerinId);
        ServicesTest.startMain();
        myAlerts();
        // Submitted before the ready-made lists have loaded, the screen just closes
        AddAlertActivity early = Robolectric.buildActivity(AddAlertActivity.class).setup().get();
        // The early screen's submit finishes it at once, because its ready-made lists have not
        // loaded yet.
        early.findViewById(R.id.submitButton).performClick();
        assertTrue(early.isFinishing());
        AddAlertActivity activity = Robolectric.buildActivity(AddAlertActivity.class).setup().get();
        final ListView lists = (ListView) activity.findViewById(R.id.listView);
        // Polls until the fragrance list appears; returning null while position gives -1 keeps the
        // poll going, and the found index becomes the result.
        final int fragrance = UiWait.until(new Callable<Integer>() {
            public Integer call() {
                int found = position(lists, fragranceFree);
                return found < 0 ? null : found;
            }
        });
        View fragranceRow = lists.getAdapter().getView(fragrance, null, lists);
        View glycerinRow = lists.getAdapter().getView(position(lists, glycerinFree), null, lists);
        // Each row shows "by " plus the editor's display name and the English warning label. Only
        // the glycerin list, subscribed above, starts checked.
        assertEquals("by Skin Editors", Screen.text(fragranceRow, R.id.txtFromUser));
        assertEquals("Avoid fragrance allergens", Screen.text(fragranceRow, R.id.txtInfo));
        assertFalse(((CheckBox) fragranceRow.findViewById(R.id.checkbox1)).isChecked());
        assertTrue(((CheckBox) glycerinRow.findViewById(R.id.checkbox1)).isChecked());

        // Installing the app granted its permissions; Parse's deleteEventually checks this one
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Subscribed meanwhile, e.g. on another device: subscribing keeps that one record
        subscribe(fragranceId);
        // Checking fragrance and unchecking glycerin must leave exactly one subscription, to the
        // fragrance list. The record added just before by subscribe is therefore not duplicated,
        // and the glycerin record is removed.
        fragranceRow.findViewById(R.id.checkbox1).performClick();
        glycerinRow.findViewById(R.id.checkbox1).performClick();
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray subscriptions = ParseAdmin.get("classes/ListSubscriptions",
                        "{\"user\":" + ParseAdmin.pointer("_User", user) + "}").getJSONArray("results");
                return subscriptions.length() == 1 && subscriptions.getJSONObject(0).getJSONObject("list").getString("objectId").equals(fragranceId);
            }
        });

        // A new Alertlist, then an existing one, with the checked ingredients
        addIngredient(activity, "linal", "LINALOOL");
        // The user has no Alertlist yet, so the first submit creates one, holding LINALOOL and its
        // _zh translation.
        JSONObject created = UiWait.until(new Callable<JSONObject>() {
            public JSONObject call() throws Exception {
                return storedAlertlist(user);
            }
        });
        assertEquals("[\"LINALOOL\"]", created.getJSONArray("ingredientList").toString());
        assertEquals("芳樟醇", created.getJSONObject("ingredientList_translations").getJSONArray("LINALOOL").getString(0));
        // A fresh AddAlertActivity appends GLYCERIN to that same record; the poll waits for two
        // entries and then checks order and both translations.
        addIngredient(Robolectric.buildActivity(AddAlertActivity.class).setup().get(), "glycer", "GLYCERIN");
        JSONObject saved = UiWait.until(new Callable<JSONObject>() {
            public JSONObject call() throws Exception {
                JSONObject stored = storedAlertlist(user);
                return stored.getJSONArray("ingredientList").length() == 2 ? stored : null;
            }
        });
        assertEquals("[\"LINALOOL\",\"GLYCERIN\"]", saved.getJSONArray("ingredientList").toString());
        assertEquals("甘油", saved.getJSONObject("ingredientList_translations").getJSONArray("GLYCERIN").getString(0));
        assertEquals("芳樟醇", saved.getJSONObject("ingredientList_translations").getJSONArray("LINALOOL").getString(0));
    }

    /**
     * Returns the index of the first ParseObject row whose "name" equals the given name. Returns
     * -1 when the adapter is null or no row matches; rows of other types, such as plain
     * search-result strings, are skipped.
     */
    static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ParseObject && name.equals(((ParseObject) item).getString("name"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expects the typed text to give exactly one result row, counted with the footer views added,
     * and that row must equal the INCI name. It then checks the row, submits, and waits for the
     * screen to finish.
     */
    static void addIngredient(AddAlertActivity activity, String typed, String name) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // The ready-made lists load first; a search typed before would be replaced by them
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                // More than one row with a ParseObject at 0 means the ready-made lists are
                // showing.
                return list.getAdapter() != null && list.getAdapter().getCount() > 1 && list.getAdapter().getItem(0) instanceof ParseObject;
            }
        });
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(typed, false);
        assertEquals(name, Screen.rows(list, 1 + list.getFooterViewsCount()).getItem(0));
        list.setItemChecked(0, true);
        activity.findViewById(R.id.submitButton).performClick();
        AccountTest.waitUntilFinishing(activity);
    }

    /**
     * Signed out, New Alert shows a "Notice!" dialog and starts nothing. Signed up with no
     * personal list, the footer is empty and Edit is hidden. Deleting the only entry hides Edit
     * and Delete again.
     */
    @Test
    public void alertsWithoutAListAndAfterTheLastDelete() throws Exception {
        MyAlertsActivity loggedOut = myAlerts();
        loggedOut.findViewById(R.id.btnNewAlert).performClick();
        assertEquals("Notice!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
        assertNull(shadowOf(loggedOut).getNextStartedActivity());

        ListsTest.signedUp();
        ServicesTest.startMain();
        MyAlertsActivity empty = myAlerts();
        assertEquals(0, MyAlertsActivity.alertlistViewFooter.getAdapter().getCount());
        assertFalse(menuShows(empty, "Edit"));

        personalAlerts("AQUA");
        // The poll waits until the reload has put the single AQUA entry into personalAlertsVisible
        // before a new screen is opened to read it.
        MyAlertsActivity.loadPersonalAlerts();
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return ApiChannel.personalAlertsVisible.size() == 1;
            }
        });
        final MyAlertsActivity one = myAlerts();
        assertTrue(menuShows(one, "Edit"));
        shadowOf(one).clickMenuItem(R.id.action_edit);
        MyAlertsActivity.alertlistViewFooter.setItemChecked(0, true);
        shadowOf(one).clickMenuItem(R.id.action_delete);
        // Right after the tap, Delete is still shown; the poll then waits for the list to empty
        // and for both menu items to disappear.
        assertTrue(menuShows(one, "Delete"));
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return MyAlertsActivity.alertlistViewFooter.getAdapter().getCount() == 0 && !menuShows(one, "Edit") && !menuShows(one, "Delete");
            }
        });
    }

    /**
     * The subscription listing shows ingredients in title case and opens a wiki search for a
     * tapped one. The ingredient search ignores a two-letter query and matches from three letters
     * on.
     */
    @Test
    public void subscriptionListingAndIngredientSearch() throws Exception {
        readyMadeLists();
        SubscriptionListingActivity listing = Robolectric.buildActivity(SubscriptionListingActivity.class,
                new Intent().putExtra("objectId", fragranceId)).setup().get();
        ListView ingredients = (ListView) listing.findViewById(R.id.listViewINCI);
        // LIMONENE shows as "Limonene". Tapping row 1 must start a browser intent with "Linalool"
        // and wiki "true".
        ListAdapter rows = Screen.rows(ingredients, 2);
        assertEquals("Limonene", rows.getItem(0));
        ingredients.performItemClick(rows.getView(1, null, ingredients), 1, 1);
        Intent wiki = shadowOf(listing).getNextStartedActivity();
        assertEquals("Linalool", wiki.getStringExtra("ing"));
        assertEquals("true", wiki.getStringExtra("wiki"));

        SubmitIngredientListActivity search = Robolectric.buildActivity(SubmitIngredientListActivity.class).setup().get();
        SearchView field = (SearchView) search.findViewById(R.id.searchView);
        ListView found = (ListView) search.findViewById(R.id.listView);
        ListAdapter before = found.getAdapter();
        field.setQuery("gl", false);
        // After "gl" the adapter is the same empty one. "gly" also finds CAPRYLYL GLYCOL, so a
        // match is not limited to the start of a name; the result list allows multiple choices.
        assertEquals(before, found.getAdapter());
        assertEquals(0, found.getAdapter().getCount());
        field.setQuery("gly", false);
        assertEquals(Arrays.asList("CAPRYLYL GLYCOL", "GLYCERIN"), Screen.names(Screen.rows(found, 2)));
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, found.getChoiceMode());
    }
}
