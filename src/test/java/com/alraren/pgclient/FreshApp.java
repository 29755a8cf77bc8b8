package com.alraren.pgclient;

import android.os.AsyncTask;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: each test runs in a new app process. Robolectric keeps static fields
 * from one test to the next, so they are cleared here as the end of the process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FreshApp {

    @After
    public void endProcess() throws Exception {
        // The home feed retries until the alerts have loaded; a test that ended before lets it end.
        if (ApiChannel.personalAlerts == null) {
            ApiChannel.personalAlerts = new ArrayList<String>();
        }
        if (ApiChannel.readyMadeLists == null) {
            ApiChannel.readyMadeLists = new ArrayList<org.json.JSONObject>();
        }
        // The app's AsyncTasks run one after another: this one ends when the test's tasks have.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute().get(60, TimeUnit.SECONDS);
        ParseReset.reset();
        ApiChannel.categoryList = null;
        ApiChannel.hazards = null;
        ApiChannel.toxinINCI = new ArrayList<String>();
        ApiChannel.allergenINCI = new ArrayList<String>();
        ApiChannel.readyMadeLists = null;
        ApiChannel.personalAlerts = null;
        ApiChannel.personalAlertsVisible = null;
        ApiChannel.personalAlertsTranslation = null;
        ApiChannel.subscriptionNames = null;
        ApiChannel.subscriptionAlerts = null;
        ApiChannel.subscriptionObjects = null;
        MainActivity.thatActivity = null;
        MainActivity.fragmentProfile = null;
        MainActivity.searchView = null;
        MyAlertsActivity.alertlistView = null;
        MyAlertsActivity.alertlistViewFooter = null;
        MyAlertsActivity.userEdited = false;
    }
}
