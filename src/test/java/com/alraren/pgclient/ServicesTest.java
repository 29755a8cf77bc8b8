/*
 * Checks that the app's ApiChannel requests and its Parse connection work. startMain is the shared
 * entry point for other tests: it builds MainActivity and blocks until the static ApiChannel
 * fields are loaded. search runs ApiChannel.SearchTask, waits for its completion callback and
 * returns the list that the task filled.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The app reaches the API stand-in and parse-server through its own settings. */
public class ServicesTest extends FreshApp {

    /** Starts MainActivity and waits until it has loaded the hazards and both alert lists. */
    static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                // The toxin list must be non-empty. The alert and category lists only need to be
                // non-null, since a logged-out user may have no alerts.
                return ApiChannel.toxinINCI.size() > 0 && ApiChannel.personalAlerts != null
                        && ApiChannel.subscriptionNames != null && ApiChannel.categoryList != null;
            }
        });
        return main;
    }

    static ArrayList<JSONObject> search(String query) throws Exception {
        final ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        // A one-element array lets the anonymous callback set a flag that the enclosing method can
        // read.
        final boolean[] done = {false};
        new ApiChannel.SearchTask(new ApiChannel.OnTaskCompleted() {
            public void onTaskCompleted(ArrayList<JSONObject> o) {
                done[0] = true;
            }
        }, null, found, false).execute(query);
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        return found;
    }

    @Test
    public void productSearchIsAnalysedAgainstTheHazardsOfTheApi() throws Exception {
        startMain();
        // The query string carries a limit of 10, and exactly three products must match.
        ArrayList<JSONObject> found = search("Gentle Cleanser?limit=10");
        assertEquals(3, found.size());
        for (JSONObject product : found) {
            // Only "Gentle Cleanser Mini" holds a hazard: METHYLPARABEN, a toxin, third in its INCI
            boolean mini = product.getJSONObject("name").getString("USA").equals("Gentle Cleanser Mini");
            // Only the mini's "h" flag is set, and its hazards array marks index 2, its third INCI
            // entry.
            assertEquals(mini, product.getBoolean("h"));
            assertEquals(mini, ((boolean[]) product.get("hazards"))[2]);
            assertFalse(product.getBoolean("allg"));
            assertFalse(product.getBoolean("a"));
        }

        // This product is flagged as an allergen ("allg") but not as a hazard.
        JSONObject allergen = search("Clay Mask Plus").get(0);
        assertTrue(allergen.getBoolean("allg"));
        assertFalse(allergen.getBoolean("h"));
    }

    @Test
    public void userSignsUpAndLogsInOnParseServer() throws Exception {
        // nanoTime makes collisions with names from earlier runs unlikely.
        String name = "user" + System.nanoTime();
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret");
        user.setEmail(name + "@example.com");
        user.signUp();
        assertNotNull(user.getObjectId());
        // After logging out, logIn has to check the credentials with the server. It returns the
        // same object id and email.
        ParseUser.logOut();

        ParseUser again = ParseUser.logIn(name, "secret");
        assertEquals(user.getObjectId(), again.getObjectId());
        assertEquals(name + "@example.com", again.getEmail());
    }
}
