/*
 * Drives the search screen: a category list that drills down into subcategories, and a product
 * list filled page by page from search requests. feedListViewWithCategories shows the top-level
 * categories, fetching them into the shared ApiChannel.categoryList only when that is still null.
 * Tapping a category swaps in a subcategory adapter on the same ListView, and tapping a
 * subcategory builds a "category/..." query for executeSearch. executeSearch resets productList,
 * saves the query and mode, cancels the running SearchTask and starts a new one, while the
 * endless-scroll listener reuses the saved query with a skip offset. Tapping a product packs its
 * data into an Intent for ProductActivity.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearch extends Fragment{

    private View rootView;
    /**
     * Used here only to fetch the category list when none is cached yet.
     */
    private ApiChannel channel = new ApiChannel();
    public ListView listViewCat;
    public ListView listViewProd;
    public TextView txtNoProducts;
    /**
     * The one list bound to arrayAdapterProd and handed to every SearchTask; executeSearch clears
     * it in place, and click positions index into it, so it must never be replaced by another list
     * object.
     */
    private ArrayList<JSONObject> productList = new ArrayList<JSONObject>();
    private CategoryItemAdapter arrayAdapterCat;
    private ProductItemAdapter arrayAdapterProd;
    private Activity thatActivity;
    /**
     * Set to true once a subcategory list has replaced the categories in listViewCat.
     */
    private Boolean backCategories = false;
    /**
     * Page size for every request; scroll page n skips (n - 1) * 50 results, so page 3 skips 100.
     */
    private int SearchEngineLimit = 50;
    /**
     * Most recent search task, whether started by executeSearch or by scrolling; executeSearch
     * cancels it before starting a new one.
     */
    private ApiChannel.SearchTask sTask;
    /**
     * Search path without parameters; scroll requests append limit and skip to it, so it must be
     * set by executeSearch before any scroll loading.
     */
    private String query;
    ProgressBar progressBar;
    private ProgressBar progressBarScroll;

    /**
     * Chooses which tracking event a product tap sends.
     */
    boolean byCategory;

    private ViewPager mViewPager;

    /**
     * Copies MainActivity's static references at creation time, so they must already be set there
     * when this fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = MainActivity.mViewPager;
        thatActivity = MainActivity.thatActivity;
    }

    /**
     * Creates the fragment with an empty arguments bundle; the Resources argument is not read.
     */
    public static FragmentSearch newInstance(Resources res) {
        FragmentSearch myFragment = new FragmentSearch();
        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * initializeProductListView runs only after listViewProd and txtNoProducts are found, because
     * it uses both; the category list is filled later by feedListViewWithCategories, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_search, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBarScroll = (ProgressBar) rootView.findViewById(R.id.progressBarScroll);
        txtNoProducts = (TextView) rootView.findViewById(R.id.txtNoProducts);
        txtNoProducts.setTypeface(App.helveticaType);
        listViewCat = (ListView) rootView.findViewById(R.id.listViewCat);

        // Touching the category list drops focus from the search box; returning false leaves
        // scrolling and item clicks to the list itself.
        listViewCat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MainActivity.searchView != null) {
                    MainActivity.searchView.clearFocus();
                }
                return false;
            }
        });

        listViewProd = (ListView) rootView.findViewById(R.id.listViewProd);

        initializeProductListView();

        ApiChannel.trackProductSearchActivityOpenedEvent();

        Log.d(this.getClass().toString(), "Hazards size bef");
        Log.d(this.getClass().toString(), "Hazards size" + ApiChannel.hazards);
        return rootView;
    }

    /**
     * ListView with a list of all Categories
     */
    public void feedListViewWithCategories() {
        // Returns the screen to the top level: categories visible, products hidden and no up
        // arrow, then installs the category adapter and the category click listener.
        Log.d("function", "feedListViewWithCategories");
        txtNoProducts.setVisibility(View.GONE);
        listViewCat.setVisibility(View.VISIBLE);
        listViewProd.setVisibility(View.INVISIBLE);
        MainActivity.actionBar.setDisplayHomeAsUpEnabled(false);
        if (MainActivity.thatActivity == null) {Log.d("Context is", "null");}
        // The category list is fetched at most once per process; later calls reuse the static
        // cache, and on the first call the adapter is set only when the asynchronous load
        // finishes.
        if(ApiChannel.categoryList == null) {
            channel.getCategoryList(new ApiChannel.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(ArrayList<JSONObject> result) {
                    ApiChannel.categoryList = result;

                    Log.e("Category", "Success! Loaded " + String.valueOf(result.size()));

                    arrayAdapterCat = new CategoryItemAdapter(MainActivity.thatActivity, R.layout.category_list_item, ApiChannel.categoryList);

                    listViewCat.setAdapter(arrayAdapterCat);
                }
            });
        } else {
            arrayAdapterCat = new CategoryItemAdapter(MainActivity.thatActivity, R.layout.category_list_item, ApiChannel.categoryList);

                    listViewCat.setAdapter(arrayAdapterCat);
        }
        // A category tap reads that category's "subcategories" object, uses its key names as the
        // subcategory list, and replaces both the adapter and this click listener on the same
        // ListView; the top-level listener comes back only when this method runs again.
        listViewCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int catPosition, long id) {
                try {
                    JSONObject sub = ApiChannel.categoryList.get(catPosition).getJSONObject("subcategories");
                    final List<String> list = new ArrayList<String>();

                    // For an empty "subcategories" object org.json's names() returns null, so
                    // arr.length() throws, the catch below prints it, and the categories stay
                    // shown.
                    JSONArray arr = sub.names();
                    for (int x = 0; x < arr.length(); x++)
                        list.add(arr.getString(x));
                    //name category SubCategoriesList
                    SubCategoryItemAdapter arrayAdapter = new SubCategoryItemAdapter(listViewCat.getContext(), R.layout.category_sub_list_item, list);

                    listViewCat.setAdapter(arrayAdapter);
                    MainActivity.actionBar.setDisplayHomeAsUpEnabled(true);
                    listViewCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int subCatPosition, long id) {
                            try {
                                listViewCat.setVisibility(View.INVISIBLE);
                                listViewProd.setVisibility(View.VISIBLE);
                                // Builds "category/<_id>/<subcategory>", encoding slashes in the
                                // subcategory name as %2F so it stays one path segment, e.g.
                                // "Hair/Scalp" becomes "Hair%2FScalp"; catPosition is the category
                                // tapped before this list was shown.
                                executeSearch("category/" + ApiChannel.categoryList.get(catPosition).getString("_id") + "/" + list.get(subCatPosition).replace("/","%2F"), true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    backCategories = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds the adapter to productList once; later searches change that same list instead of
     * creating new adapters.
     */
    private void initializeProductListView() {
        txtNoProducts.setVisibility(View.GONE);
        arrayAdapterProd = new ProductItemAdapter(listViewProd.getContext(), R.layout.product_expanded_list_item, productList, true);

        listViewProd.setAdapter(arrayAdapterProd);

        // Same focus handling as for the category list, so scrolling products closes the keyboard.
        listViewProd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MainActivity.searchView != null) {
                    MainActivity.searchView.clearFocus();
                }
                return false;
            }
        });

        // Each further page starts a task flagged true (executeSearch passes false) and shows the
        // small scroll spinner, which the completion callback hides; earlier tasks are not
        // cancelled here, only replaced in sTask.
        listViewProd.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sTask = new ApiChannel.SearchTask(new ApiChannel.OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(ArrayList<JSONObject> result) {
                        progressBarScroll.setVisibility(View.GONE);
                    }
                }, arrayAdapterProd, productList, true);
                progressBarScroll.setVisibility(View.VISIBLE);
                // E.g. query "category/abc/Face" and page 2 give
                // "category/abc/Face?limit=50&skip=50".
                sTask.execute(query + "?limit=" + SearchEngineLimit + "&skip=" + (page -1) * SearchEngineLimit);
            }
        });

        // Opens ProductActivity with the tapped product's JSON text plus its flag and label
        // arrays.
        listViewProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(view.getContext(), ProductActivity.class);
                myIntent.putExtra("product", productList.get(position).toString());
                try {
                    // Expects these keys to hold Java boolean[] and String[] objects stored
                    // directly in the JSONObject; only JSONException is caught, so a value of
                    // another type would throw a ClassCastException out of this handler.
                    myIntent.putExtra("hazards", (boolean[]) productList.get(position).get("hazards"));
                    myIntent.putExtra("alerts", (boolean[]) productList.get(position).get("alerts"));
                    myIntent.putExtra("allergens", (boolean[]) productList.get(position).get("allergens"));
                    myIntent.putExtra("label", (String[]) productList.get(position).get("label"));
                    // The tracking payload needs "EAN", "brand" and name.USA; if any is missing
                    // the JSONException is printed and the activity still starts, because
                    // startActivity comes after the catch.
                    if(byCategory)
                        ApiChannel.trackProductSearchedByCategoryAndTappedEvent(new JSONObject().put("ScannedEAN", productList.get(position).getString("EAN")).put("Brand", productList.get(position).getString("brand")).put("Name", productList.get(position).getJSONObject("name").getString("USA")));
                    else
                        ApiChannel.trackProductSearchedAndTappedEvent(new JSONObject().put("ScannedEAN", productList.get(position).getString("EAN")).put("Brand", productList.get(position).getString("brand")).put("Name", productList.get(position).getJSONObject("name").getString("USA")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Started through MainActivity's static activity rather than the tapped view's
                // context.
                MainActivity.thatActivity.startActivity(myIntent);

            }
        });
    }

    /**
     * class SubCategoryItemAdapter
     * <p>Special array adapter with content from the String resource file</p>
     */
    public class SubCategoryItemAdapter extends ArrayAdapter<String> {

        Context mContext;
        int layoutResourceId;
        List<String> data = null;
        private Resources resources;

        /**
         * Keeps the Resources so getView can look up a string resource for each subcategory name.
         */
        public SubCategoryItemAdapter(Context mContext, int layoutResourceId, List<String> data) {
            super(mContext, layoutResourceId, data);

            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
            resources = mContext.getResources();
        }

        /**
         * Reuses convertView when the list hands one back; inflating goes through an Activity, so
         * mContext must be one, as it is when the ListView's context is passed in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

            }

            try {
		// Builds a string-resource name, e.g. "Anti-Aging Face" becomes "anti_aging_face"; if no
		// such resource exists, the name shows as it is.
		String translate = data.get(position).replaceAll(" ", "_").replaceAll("/", "_").replaceAll("'", "_").replaceAll(",", "_").replaceAll("-", "_").toLowerCase();
                int label = resources.getIdentifier(translate, "string", mContext.getPackageName());
                ((TextView) convertView.findViewById(R.id.txtCat)).setText(label != 0 ? resources.getString(label) : data.get(position));
                ((TextView) convertView.findViewById(R.id.txtCat)).setTypeface(App.helveticaType);
            } catch (Exception e) {

            }
            // Any failure in the lookup is swallowed, leaving the row as it was inflated or
            // recycled.
            return convertView;
        }

    }

    /**
     * Starts a fresh search, e.g. executeSearch("category/abc/Face", true) requests
     * "category/abc/Face?limit=50" with no skip; clearing productList and scrolling to the top
     * keep old results from showing under the new ones.
     */
    public void executeSearch(String query, boolean byCategory) {
        //Empty product list
        productList.clear();
        listViewProd.setSelectionAfterHeaderView();
        // And make sure the search is by category or query
        this.byCategory = byCategory;
        //First search, save the query
        this.query = query;

        // The previous task, whether from an earlier search or from scrolling, is cancelled before
        // the new one is created.
        if (sTask != null) {
            sTask.cancel(true);
        }
        progressBar.setVisibility(View.VISIBLE);
        sTask = new ApiChannel.SearchTask(new ApiChannel.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(ArrayList<JSONObject> result) {
                progressBar.setVisibility(View.GONE);

                // Whether to show "no products" is decided from productList, not from the result
                // passed to this callback.
                if(productList.isEmpty()) {
                    txtNoProducts.setVisibility(View.VISIBLE);
                } else {
                    txtNoProducts.setVisibility(View.GONE);
                }
            }
        }, arrayAdapterProd, productList, false);
        sTask.execute(query + "?limit=" + SearchEngineLimit);
    }
}
