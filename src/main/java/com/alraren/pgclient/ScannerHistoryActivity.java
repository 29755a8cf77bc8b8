/*
 * Lists previously scanned products stored locally as ScannerHistory records, and opens
 * ProductActivity for a tapped row. onCreate queries the Parse local datastore in the background.
 * Each record's product JSON is rebuilt with its hazards and alerts turned into boolean arrays,
 * and the list is passed through ApiChannel.reAnalyseProductAsync. The returned list backs a
 * ProductItemAdapter, and clicks read the row from that same list to fill the intent extras.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerHistoryActivity extends Activity {
    ApiChannel channel = new ApiChannel();

    @Override
    public void onResume() {
        super.onResume();
        // On every resume, the shared App.mixpanel is pointed at an instance bound to this
        // activity.
        App.mixpanel = MixpanelAPI.getInstance(this,getString(R.string.mixpanel_token));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_history);
        Log.d("Started", this.getClass().toString());
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("ScannerHistory");
        // The query reads only records pinned on this device, not the server.
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> res, ParseException e) {
                // On a query error the message is only logged and the list view gets no adapter.
                if (e == null) {

                    final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                    for (int i = 0; i<res.size();i++){
                        // Each record's product, hazards and alerts values are turned to strings
                        // and parsed back as JSON. A record that fails to parse, or has a
                        // non-boolean entry, is skipped, so the list can be shorter than res.
                        try {
                            JSONObject obj = new JSONObject(res.get(i).get("product").toString());

                            JSONArray hArr = new JSONArray(res.get(i).get("hazards").toString());

                            JSONArray aArr = new JSONArray(res.get(i).get("alerts").toString());

                            // Plain Java boolean arrays are stored in the JSONObject rather than
                            // JSONArrays, so the click handler can cast them back; for example,
                            // hazards [true,false] becomes new boolean[]{true,false}.
                            boolean[] prim = new boolean[hArr.length()];
                            for (int x =0; x<hArr.length() ;x++){
                                prim[x] = hArr.getBoolean(x);
                            }
                            obj.put("hazards",prim);
                            prim = new boolean[aArr.length()];
                            for (int x =0; x<aArr.length() ;x++){
                                prim[x] = aArr.getBoolean(x);
                            }
                            obj.put("alerts",prim);
                            list.add(obj);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    Log.d("res",list.toString());
                    final ListView listView = (ListView) findViewById(R.id.listViewHistory);


                    Context context = listView.getContext();
                    // reAnalyseProductAsync puts products with an affiliate first, so clicks
                    // read the tapped row from list2, the list the adapter shows.
                    ArrayList<JSONObject> list2 = ApiChannel.reAnalyseProductAsync(list);
                    ProductItemAdapter arrayAdapter = new ProductItemAdapter(
                            context,
                            R.layout.product_expanded_list_item,
                            list2,true);
                    listView.setAdapter(arrayAdapter);



                    // The listener is attached inside the callback, after list2 is built, so
                    // lookups use the same list the adapter shows.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            Intent myIntent = new Intent(view.getContext(),
                                    ProductActivity.class);
                            myIntent.putExtra("product",list2.get(position).toString());

                            try {
                                Log.d("typeh:",String.valueOf(list2.get(position).get("hazards").getClass()));
                                Log.d("typea:", String.valueOf(list2.get(position).get("alerts").getClass()));
                                // These casts work because hazards and alerts were stored as
                                // boolean[] when the list was built.
                                boolean[] h = (boolean[]) list2.get(position).get("hazards");
                                boolean[] a = (boolean[]) list2.get(position).get("alerts");

                                myIntent.putExtra("hazards",h);
                                myIntent.putExtra("alerts",a);
                                // If get throws for a missing key, the remaining extras and the
                                // tracking event are skipped, but the activity still starts.
                                myIntent.putExtra("allergens",(boolean[]) list2.get(position).get("allergens"));

                                // allergens and label are cast to boolean[] and String[], so the
                                // reanalysed row must hold those array types under these keys.
                                myIntent.putExtra("label",(String[]) list2.get(position).get("label"));
                                // Tracking needs EAN, brand and the USA entry of the name object,
                                // and the event is sent only after all extras are added.
                                ApiChannel.trackScannerHistoryProductTappedEvent(new JSONObject()
                                        .put("SearchEAN", list2.get(position).getString("EAN"))
                                        .put("Brand", list2.get(position).getString("brand"))
                                        .put("Name", list2.get(position).getJSONObject("name").getString("USA")));

                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            view.getContext().startActivity(myIntent);

                        }
                    });



                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scanner_history, menu);
        // Center and style the system action bar title
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        getActionBar().setDisplayHomeAsUpEnabled(true);
             // A zero identifier or a missing title view leaves the default title; otherwise the
             // title spans the full screen width in pixels, with a fixed 50-pixel right margin and
             // centered text.
             if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.CosmBrown));
                title.setTypeface(App.helveticaType, Typeface.BOLD);
                LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) title.getLayoutParams();
                txvPars.gravity = Gravity.CENTER_HORIZONTAL;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                txvPars.width = metrics.widthPixels;
                txvPars.rightMargin = 50;
                title.setLayoutParams(txvPars);
                title.setGravity(Gravity.CENTER);
                title.setWidth(metrics.widthPixels);


            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow finishes this screen, returning to whatever started it.
        if(id==android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
