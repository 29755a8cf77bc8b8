/*
 * Lets the user search ingredients through ApiChannel and shows the matches in a multiple-choice
 * list. Submitting a query, or typing text longer than two characters, calls executeSearch.
 * executeSearch fetches a JSON object, copies the strings of its data array into a new listFeed
 * and puts a fresh adapter on the list.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitIngredientListActivity extends Activity {

    private ListView listView;
    private ApiChannel channel = new ApiChannel();
    private final Context that = this;

    /**
     * Starts empty, and the adapter set in onCreate wraps this first list, so later searches that
     * replace the field need a new adapter.
     */
    private ArrayList<String> listFeed = new ArrayList<String>() ;

    @Override
    public void onResume(){
        super.onResume();
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_ingredient_list);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView)findViewById(R.id.listView);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(listView.getContext(), R.layout.product_list_item, listFeed);
        listView.setAdapter(arrayAdapter);


        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setFocusable(false);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {

                executeSearch(query);

                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // Live search waits for a third character: "ab" does nothing, while "abc"
                // searches. Submitting searches at any length.
                if (newText.length() >2) {
                    executeSearch(newText);
                }
                return false;
            }
        });

    }

    private void executeSearch(final String query){

        // The whole body, including the searchIngredient call, runs on the UI thread, so the list
        // updates happen on the thread that owns the views.
        runOnUiThread(new Runnable() {
            public void run() {

            JSONObject output = channel.searchIngredient(query);
            listFeed = new ArrayList<String>() ;
            // A JSONException, such as a missing data key, stops the copy, and any strings added
            // before it are still shown.
            try {
                for (int i = 0; i < output.getJSONArray("data").length(); i++) {
                    listFeed.add(output.getJSONArray("data").getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("ReCEIVED FEED", listFeed.toString());

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(listView.getContext(), android.R.layout.simple_list_item_multiple_choice, listFeed);
                // Replaces the plain single-line rows from onCreate with checkable rows.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(arrayAdapter);

            }
        });

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
