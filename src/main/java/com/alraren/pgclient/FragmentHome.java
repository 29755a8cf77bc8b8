package com.alraren.pgclient;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home feed: products of the two API feeds, interleaved by ApiChannel.HomeFeedTask.
 */
public class FragmentHome extends Fragment {

    // Limit of each feed request; HomeFeedTask adds the skip of each feed.
    private static final String FEED_QUERY = "?limit=20";

    private ArrayList<JSONObject> homeList = new ArrayList<JSONObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        ProductItemAdapterHome adapter = new ProductItemAdapterHome(inflater.getContext(), R.layout.product_expanded_list_item_home, homeList, true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(view.getContext(), ProductActivity.class);
                myIntent.putExtra("product", homeList.get(position).toString());
                try {
                    myIntent.putExtra("hazards", (boolean[]) homeList.get(position).get("hazards"));
                    myIntent.putExtra("alerts", (boolean[]) homeList.get(position).get("alerts"));
                    myIntent.putExtra("allergens", (boolean[]) homeList.get(position).get("allergens"));
                    myIntent.putExtra("label", (String[]) homeList.get(position).get("label"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                view.getContext().startActivity(myIntent);
            }
        });

        ApiChannel.trackFrontPage();
        progressBar.setVisibility(View.VISIBLE);
        // The feed task retries until the alerts it checks against have loaded: on the pool it
        // does not hold up the app's other requests, which run one after another.
        new ApiChannel.HomeFeedTask(new ApiChannel.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(ArrayList<JSONObject> o) {
                progressBar.setVisibility(View.GONE);
            }
        }, adapter, homeList, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FEED_QUERY, "0", "0");
        return rootView;
    }
}
