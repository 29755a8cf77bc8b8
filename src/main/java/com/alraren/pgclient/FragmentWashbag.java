/*
 * Shows the signed-in Parse user's washbag products in a grid and opens ProductActivity for a
 * tapped item. onCreateView creates an empty washbagList and binds it to a ProductItemAdapter;
 * refreshFragment later starts a WashbagTask with the current user's object id, handing it that
 * adapter and list, and hides the progress bar when the task completes. The click listener reads
 * products from washbagList by position, so the list, the adapter and the grid must keep referring
 * to the same objects.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.parse.ParseUser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWashbag extends Fragment {

    private View rootView;
    private ViewPager mViewPager;
    private Activity thatActivity;
    private GridView washbagGridView;
    private ArrayList<JSONObject> washbagList;
    private ProductItemAdapter washbagAdapter;
    private ProgressBar progressBar;
    private ProgressBar progressBarScroll;

    /**
     * Copies MainActivity's static references, which must already be set when this fragment is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = MainActivity.mViewPager;
        thatActivity = MainActivity.thatActivity;

    }

    public static FragmentWashbag newInstance(){
        FragmentWashbag myFragment = new FragmentWashbag();
        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * refreshFragment uses progressBar, washbagAdapter and washbagList, so it must not run before
     * this method has set them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_washbag, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBarScroll = (ProgressBar) rootView.findViewById(R.id.progressBarScroll);
        washbagGridView = (GridView) rootView.findViewById(R.id.mainGridView);
        // A tapped item never stays selected.
        washbagGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        washbagGridView.setSelector(R.drawable.bg_noblur);
        // A new, empty list each time the view is created; the adapter and the click listener both
        // work from it.
        washbagList = new ArrayList<JSONObject>();
        washbagAdapter = new ProductItemAdapter(washbagGridView.getContext(), R.layout.product_expanded_list_item, washbagList, true);
        washbagGridView.setAdapter(washbagAdapter);

        washbagGridView.setOnItemClickListener(washbagClickListener);
        return rootView;
    }

    /**
     * Does nothing but log when no Parse user is signed in, so the progress bar keeps whatever
     * visibility it had.
     */
    protected void refreshFragment() {
        Log.d("Refresh Fragment", this.getClass().toString());
        if(ParseUser.getCurrentUser() != null) {
            ApiChannel.WashbagTask sTask = new ApiChannel.WashbagTask(new ApiChannel.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(ArrayList<JSONObject> result) {
                    progressBar.setVisibility(View.GONE);
                }
            }, washbagAdapter, washbagList, false);
            // The washbag is requested by the current user's Parse object id.
            sTask.execute(ParseUser.getCurrentUser().getObjectId());
        } else
            Log.d(this.getClass().toString(), "No user found!");
    }

    /**
     * Passes the product's JSON text, its boolean[] flag arrays, its String[] labels and isWashbag
     * true; the casts expect those exact Java array types stored in the JSONObject.
     */
    private class OnItemClickClass implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Log.d("Item click", String.valueOf(position));
            Intent myIntent = new Intent(v.getContext(), ProductActivity.class);
            myIntent.putExtra("product", washbagList.get(position).toString());
            try {
                boolean[] h = (boolean[]) washbagList.get(position).get("hazards");
                boolean[] a = (boolean[]) washbagList.get(position).get("alerts");
                boolean[] allg = (boolean[]) washbagList.get(position).get("allergens");
                myIntent.putExtra("hazards", h);
                myIntent.putExtra("alerts", a);
                myIntent.putExtra("allergens", allg);
                myIntent.putExtra("isWashbag", true);
                myIntent.putExtra("label", (String[]) washbagList.get(position).get("label"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Started from the tapped view's context.
            v.getContext().startActivity(myIntent);
        }
    }

    /**
     * Created once with the fragment and registered on the grid each time onCreateView runs.
     */
    private AdapterView.OnItemClickListener washbagClickListener = new OnItemClickClass();
}
