/*
 * Loads one Alertlist record by the objectId passed in the starting intent, capitalizes each name
 * in its ingredientList and shows the names in a list. The list view and the ingredient names are
 * static fields, which showList reads after the background query fills them. Tapping a row opens
 * BrowserActivity with that row's name under ing and wiki set to true.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionListingActivity extends Activity {
    /**
     * These are static so the static showList can reach both, and they hold the view and data of
     * the most recently created instance.
     */
    public static ListView INCIlistView;
    public static List<String> IngredientList;
    private Context that = this;

    @Override
    public void onResume() {
        super.onResume();
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_listing);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The starting intent must carry extras with an objectId string; with no extras, getExtras
        // returns null and this line throws.
        String subsObjectId = getIntent().getExtras().getString("objectId");
        INCIlistView = (ListView) findViewById(R.id.listViewINCI);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Alertlist");
        query.whereEqualTo("objectId", subsObjectId);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> subsList, ParseException e) {
                if (e == null && subsList.size() > 0) {
                    // Matching on objectId gives at most one row; a deleted list gives none.
                    IngredientList = subsList.get(0).getList("ingredientList");
                    ArrayList<String> ingredientsCap = new ArrayList<String>(IngredientList.size());

                    // Each name gets its first letter in upper case and the rest in lower case, so
                    // "hYALURONIC ACID" becomes "Hyaluronic acid". Each entry needs at least one
                    // character for charAt(0).
                    for (int i = 0; i < IngredientList.size(); i++) {
                        String txt = IngredientList.get(i);
                        txt = String.valueOf(txt.charAt(0)).toUpperCase()
                                + txt.substring(1, txt.length()).toLowerCase();
                        ingredientsCap.add(txt);
                    }

                    // The field now holds the capitalized copy, so the list rows and the click
                    // lookup both use the displayed text.
                    IngredientList = ingredientsCap;

                    Log.d("list loaded!", IngredientList.toString());
                    showList();
                }
            }
        });

        INCIlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(view.getContext(), BrowserActivity.class);
                // The rows come from IngredientList, so position indexes the same capitalized name
                // the row shows.
                myIntent.putExtra("ing", IngredientList.get(position));
                myIntent.putExtra("wiki", "true");
                startActivity(myIntent);
            }
        });
    }

    public static void showList() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(INCIlistView.getContext(), android.R.layout.simple_list_item_1, IngredientList);
        INCIlistView.setAdapter(adapter);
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
