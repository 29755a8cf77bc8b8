/*
 * Shows product search results and a category browser, and sends the user on to a product screen.
 * onCreate picks one of three entries from the intent extras: a text query searched at once, a
 * barcode (EAN) lookup that opens the product directly when exactly one product comes back, or,
 * with no extras, the category list. Later searches, from the action-bar SearchView or a chosen
 * subcategory, go through executeSearch, which clears the shared productList and hands it and its
 * adapter to an ApiChannel.SearchTask. Scrolling to the end asks for further pages of the same
 * query. The up button steps back from subcategories to categories before leaving the activity.
 */
package com.alraren.pgclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anonymous listeners made in onCreate, onCreateOptionsMenu and the helper methods all read and
 * write the fields below, so each field's value depends on which entry path or search ran last.
 */
public class SearchActivity extends Activity {
    /**
     * Used only for the searchAndAnalyseProduct calls in onCreate, whose result is returned
     * directly; the other ApiChannel calls here are static.
     */
    private ApiChannel channel = new ApiChannel();
    /**
     * Inside the anonymous listeners `this` is the listener, so they use this field to reach the
     * activity as a Context.
     */
    private final Context that = this;
    /**
     * The most recent search task, kept so executeSearch can cancel it before it starts another
     * one.
     */
    private ApiChannel.SearchTask sTask;
    /**
     * Rows of the product list. Click listeners read a product from it by row position, so it must
     * stay in the same order as the adapter's rows.
     */
    private ArrayList<JSONObject> productList = new ArrayList<JSONObject>();
    private CategoryItemAdapter arrayAdapterCat;
    private ProductItemAdapter arrayAdapterProd;
    private ProgressBar progressBar, progressBarScroll;
    private TextView txtNoProducts;
    private SearchView searchView;
    private ListView listViewCat, listViewProd;
    /**
     * Set by executeSearch; it selects which tap event the product click listener sends.
     */
    private boolean byCategory; //to track mixpanel
    /**
     * The path of the last search, with slashes already encoded as %2F. The endless-scroll
     * listener appends paging parameters to it.
     */
    private String query;
    /**
     * True while subcategories fill listViewCat. The up button then returns to the top-level
     * categories instead of finishing.
     */
    private Boolean backCategories = false;
    /**
     * Page size for every search request. The first page asks for limit=40, and page n of
     * scrolling skips (n-1)*40 rows, so page 3 skips 80.
     */
    private int SearchEngineLimit = 40;

    @Override
    public void onResume(){
        super.onResume();
        // Fetched again on each resume and stored in the shared App.mixpanel field.
        App.mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarScroll = (ProgressBar) findViewById(R.id.progressBarScroll);
        txtNoProducts = (TextView) findViewById(R.id.txtNoProducts);
        txtNoProducts.setTypeface(App.helveticaType);
        listViewCat = (ListView) findViewById(R.id.listViewCat);
        // Touching the category list takes focus off the search field. Returning false lets the
        // list still handle the touch for scrolling and clicks. This relies on searchView, which
        // is assigned in onCreateOptionsMenu.
        listViewCat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchView.clearFocus();
                return false;
            }
        });
        listViewProd = (ListView) findViewById(R.id.listViewProd);
        // Runs before the entry-path branches, so the scroll listener and the tracking click
        // listener exist whatever path follows. Some branches later replace the adapter and the
        // click listener.
        initializeProductListView();
        ApiChannel.trackProductSearchActivityOpenedEvent();

        Log.d(getClass().toString(), "Hazards size bef");
        Log.d(getClass().toString(), "Hazards size" + ApiChannel.hazards);

        //check whether is from barcode search or normal search bar
        final Bundle extras = getIntent().getExtras();

        // Without downloaded hazard data none of the entry paths runs. The dialog only dismisses
        // itself, and the progress bar shown here stays visible.
        if (ApiChannel.hazards == null || ApiChannel.hazards.length() == 0) {
            //hazard list is empty -> db was not downloaded
            Log.d(getClass().toString(), "No hazards downloaded");
            progressBar.setVisibility(View.VISIBLE);
            new AlertDialog.Builder(that)
                    .setTitle("No network")
                    .setMessage("Data connection is required to use AlraRen. Please connect your device and try again.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (extras != null) {
            if (extras.get("query") != null) {
                // Later pages ask for the same query
                query = extras.getString("query").replace("/", "%2F");
                // The search runs synchronously here, and its returned list replaces productList.
                productList = channel.searchAndAnalyseProduct(extras.getString("query"));
                if (productList.isEmpty()) {
                    txtNoProducts.setVisibility(View.VISIBLE);
                }
                else{
                    txtNoProducts.setVisibility(View.GONE);
                }

                // Built fresh because the adapter from initializeProductListView holds the
                // previous list object, not the one just returned.
                arrayAdapterProd = new ProductItemAdapter(
                        listViewProd.getContext(),
                        R.layout.product_expanded_list_item,
                        productList,
                        true
                );
                listViewProd.setAdapter(arrayAdapterProd);
                // Replaces the click listener from initializeProductListView. This one passes the
                // same extras but sends no tap event.
                listViewProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent myIntent = new Intent(view.getContext(), ProductActivity.class);
                        // The product goes as JSON text. Its hazards, alerts and allergens are
                        // stored in the JSONObject as Java arrays, so they are fetched with get
                        // and cast. If a key is missing, the JSONException skips the remaining
                        // extras but the activity still starts.
                        myIntent.putExtra("product", productList.get(position).toString());

                        try {
                            boolean[] hazards = (boolean[])productList.get(position).get("hazards");
                            boolean[] alerts = (boolean[])productList.get(position).get("alerts");
                            myIntent.putExtra("hazards", hazards);
                            myIntent.putExtra("alerts", alerts);
                            myIntent.putExtra("allergens", (boolean[])productList.get(position).get("allergens") );
                            myIntent.putExtra("label", (String[])productList.get(position).get("label"));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        that.startActivity(myIntent);
                    }
                });
            }
            else if (extras.get("EAN") != null) {
                // A barcode lookup uses the same search call, with the EAN as the query text.
                productList = channel.searchAndAnalyseProduct(extras.getString("EAN"));
                try {
                    // isTyped chooses between the two scanner events. getBoolean gives false when
                    // the extra is absent, so that case sends the reading event.
                    if (extras.getBoolean("isTyped")){
                        ApiChannel.trackScannerSearchEvent(new JSONObject().put("ScannedEAN",extras.getString("EAN")));
                    }
                    else{
                        ApiChannel.trackScannerReadingEvent(new JSONObject().put("ScannedEAN",extras.getString("EAN")));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // With no match, the user goes to SubmissionActivity with the EAN, and this screen
                // finishes so Back does not return to an empty result.
                if (productList.isEmpty()) {
                    Intent intentSubm = new Intent(that, SubmissionActivity.class);
                    intentSubm.putExtra("EAN", extras.getString("EAN"));
                    that.startActivity(intentSubm);
                    try {
                        ApiChannel.trackScannerNoMatchEvent(new JSONObject().put("ScannedEAN", extras.getString("EAN")));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finish();
                }
                else if (productList.size() == 1){
                    try {
                        // Brand and the name under the "USA" key are read from the first product.
                        // A missing key skips the event but not the rest of the flow.
                        ApiChannel.trackScannerMatchEvent(new JSONObject().put("ScannedEAN", productList.get(0).getString("EAN")).put("Brand",productList.get(0).getString("brand")).put("Name",productList.get(0).getJSONObject("name").getString("USA")));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //store the scan in the local history unless it is already there
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("ScannerHistory");
                    query.fromLocalDatastore();
                    query.whereEqualTo("ean", extras.get("EAN"));

                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            // A null object means no stored row has this EAN, so each EAN is
                            // pinned at most once.
                            if (object == null) {
                                ParseObject history = new ParseObject("ScannerHistory");
                                history.put("ean", extras.get("EAN"));
                                history.put("product",productList.get(0).toString());
                                boolean[] prim;
                                // Parse gets the flags as text from List.toString. A hazards array
                                // {true, false} is stored as "[true, false]".
                                ArrayList<Boolean> hazardList = new ArrayList<Boolean>();
                                try {
                                    prim = (boolean[])productList.get(0).get("hazards");
                                    for (int i=0;i<prim.length;i++){
                                        hazardList.add(prim[i]);
                                    }
                                    history.put("hazards", hazardList.toString());
                                    ArrayList<Boolean> alertList = new ArrayList<Boolean>();
                                    prim = (boolean[])productList.get(0).get("alerts");
                                    for (int i=0;i<prim.length;i++){
                                        alertList.add(prim[i]);
                                    }
                                    history.put("alerts", alertList.toString());
                                }
                                catch (JSONException e1){
                                    e1.printStackTrace();
                                }
                                // Pinning keeps the row in the local datastore that the query
                                // above reads.
                                history.pinInBackground();
                            }
                        }
                    });

                    // Not inside an anonymous class, so `this` is the activity itself.
                    Intent myIntent = new Intent(this, ProductActivity.class);
                    myIntent.putExtra("product", productList.get(0).toString());

                    try {
                        myIntent.putExtra("hazards", (boolean[])productList.get(0).get("hazards"));
                        myIntent.putExtra("alerts", (boolean[])productList.get(0).get("alerts"));
                        myIntent.putExtra("allergens", (boolean[])productList.get(0).get("allergens"));
                        myIntent.putExtra("label", (String[])productList.get(0).get("label"));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // finish is called before startActivity so this screen leaves the back stack,
                    // and Back from the product skips it.
                    finish();
                    startActivity(myIntent);
                }
                else{
                    // With several matches only the first product is tracked, and the user picks
                    // one from the list below.
                    try {
                        ApiChannel.trackScannerMatchEvent(new JSONObject().put("ScannedEAN", productList.get(0).getString("EAN")).put("Brand", productList.get(0).getString("brand")).put("Name", productList.get(0).getJSONObject("name").getString("USA")));
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }

                    arrayAdapterProd = new ProductItemAdapter(
                            listViewProd.getContext(),
                            R.layout.product_expanded_list_item,
                            productList, true);
                    listViewProd.setAdapter(arrayAdapterProd);
                    listViewProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent myIntent = new Intent(view.getContext(), ProductActivity.class);
                            myIntent.putExtra("product", productList.get(position).toString());

                            try {
                                myIntent.putExtra("hazards", (boolean[])productList.get(position).get("hazards"));
                                myIntent.putExtra("alerts", (boolean[])productList.get(position).get("alerts"));
                                myIntent.putExtra("allergens", (boolean[])productList.get(position).get("allergens"));
                                myIntent.putExtra("label", (String[])productList.get(position).get("label"));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            that.startActivity(myIntent);
                        }
                    });
                }
            }
        }
        //otherwise, it is from category page
        else {
            // Categories are cached in the static ApiChannel.categoryList, so they are fetched
            // once and later openings reuse them.
            if (ApiChannel.categoryList == null) {
                // onCreate runs on the UI thread, so runOnUiThread runs this fetch call at once
                // rather than queueing it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ApiChannel.getCategoryList(new ApiChannel.OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(ArrayList<JSONObject> result) {
                                // The cache must be filled first, because
                                // feedListViewWithCategories reads the static list, not this
                                // result.
                                ApiChannel.categoryList = result;
                                feedListViewWithCategories();
                            }
                        });
                    }
                });
            }
            else{
                feedListViewWithCategories();
            }
        }
    }

    /**
     * Shows the top-level categories. A tap swaps in that category's subcategories and a new click
     * listener, and a tap on a subcategory starts a search. The up button calls this again to
     * restore the top level, and that also swaps back the first listener.
     */
    private void feedListViewWithCategories(){
        listViewCat.setVisibility(View.VISIBLE);
        listViewProd.setVisibility(View.INVISIBLE);
        arrayAdapterCat = new CategoryItemAdapter(
                that,
                R.layout.category_list_item, ApiChannel.categoryList);
        listViewCat.setAdapter(arrayAdapterCat);
        listViewCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int catPosition, long id) {
                try{
                    // Subcategory names are the keys of the "subcategories" object, and the values
                    // are not read. An empty object gives null from names(). The failure is caught
                    // below, so the category list stays as it was.
                    JSONObject sub =  ApiChannel.categoryList.get(catPosition).getJSONObject("subcategories");
                    final List<String> list = new ArrayList<String>();
                    JSONArray arr = sub.names();
                    for (int x=0;x<arr.length();x++){
                        list.add(arr.getString(x));
                    }
                    SubCategoryItemAdapter arrayAdapter = new SubCategoryItemAdapter(
                            listViewCat.getContext(),
                            R.layout.category_sub_list_item, list);
                    listViewCat.setAdapter(arrayAdapter);
                    listViewCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int subCatPosition, long id) {
                            try {
                                listViewCat.setVisibility(View.GONE);
                                listViewProd.setVisibility(View.VISIBLE);
                                // A category with _id "c1" and subcategory "Hair/Skin" gives
                                // "category/c1/Hair%2FSkin". executeSearch then adds "?limit=40".
                                executeSearch("category/" + ApiChannel.categoryList.get(catPosition).getString("_id") + "/" + list.get(subCatPosition).replace("/","%2F"),true);
                            }
                            catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // Set only after the subcategory adapter is in place, so the up button knows
                    // to return to categories.
                    backCategories = true;
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets up the product list once: the adapter over productList, focus clearing on touch, paging
     * on scroll, and opening a product with a tap event.
     */
    private void initializeProductListView(){
        arrayAdapterProd = new ProductItemAdapter(
                listViewProd.getContext(),
                R.layout.product_expanded_list_item,
                productList, true);
        listViewProd.setAdapter(arrayAdapterProd);
        listViewProd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchView.clearFocus();
                return false;
            }
        });
        // EndlessScrollListener decides when to call onLoadMore and with what page number. Here
        // that number only sets the skip value, and the task's callback only hides the scroll
        // spinner.
        listViewProd.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                sTask = new ApiChannel.SearchTask(new ApiChannel.OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(ArrayList<JSONObject> result) {
                        progressBarScroll.setVisibility(View.GONE);
                    }
                },arrayAdapterProd,productList, true);
                progressBarScroll.setVisibility(View.VISIBLE);
                // Page 2 of a search for "soap" requests "soap?limit=40&skip=40". The query field
                // must already hold the current search path.
                sTask.execute(query + "?limit=" + SearchEngineLimit + "&skip=" + (page-1)*SearchEngineLimit);
            }
        });
        listViewProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(view.getContext(), ProductActivity.class);
                myIntent.putExtra("product", productList.get(position).toString());
                try {
                    myIntent.putExtra("hazards", (boolean[])productList.get(position).get("hazards"));
                    myIntent.putExtra("alerts", (boolean[])productList.get(position).get("alerts"));
                    myIntent.putExtra("allergens", (boolean[])productList.get(position).get("allergens"));
                    myIntent.putExtra("label", (String[])productList.get(position).get("label"));
                    // Both events carry the EAN, brand and USA name. If one is missing, the
                    // JSONException comes after the extras are set, so the product still opens.
                    if (byCategory){
                        ApiChannel.trackProductSearchedByCategoryAndTappedEvent(new JSONObject().put("ScannedEAN",productList.get(position).getString("EAN")).put("Brand",productList.get(position).getString("brand")).put("Name",productList.get(position).getJSONObject("name").getString("USA")));
                    }
                    else {
                        ApiChannel.trackProductSearchedAndTappedEvent(new JSONObject().put("ScannedEAN",productList.get(position).getString("EAN")).put("Brand",productList.get(position).getString("brand")).put("Name",productList.get(position).getJSONObject("name").getString("USA")));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                that.startActivity(myIntent);
            }
        });
    }

    /**
     * Lists subcategory names, showing a string resource in their place when one matches the name.
     */
    public class SubCategoryItemAdapter extends ArrayAdapter<String> {
        int layoutResourceId;
        Context mContext;
        List<String> data = null;
        private Resources resources;

        public SubCategoryItemAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            layoutResourceId = resource;
            mContext = context;
            this.data = objects;
            resources = context.getResources();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;
            // A recycled row is reused as it is, and only its text and typeface are set again.
            if (listItem == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                listItem = inflater.inflate(layoutResourceId, parent, false);
            }
            try {
                // The subcategory name is turned into a string resource name. "Anti-Aging, Men's"
                // becomes "anti_aging__men_s". If no string has that name, the name shows as it
                // is.
                String translate = data.get(position).replaceAll(" ","_").replaceAll("/","_").replaceAll("'","_").replaceAll(",","_").replaceAll("-","_").toLowerCase();
                Log.d("translate",translate);
                // getIdentifier returns 0 when no string resource has that name, which is the case
                // checked on the next line.
                int label = resources.getIdentifier(translate,"string",mContext.getPackageName());
                ((TextView) listItem.findViewById(R.id.txtCat)).setText(label != 0 ? resources.getString(label) : data.get(position));
                ((TextView) listItem.findViewById(R.id.txtCat)).setTypeface(App.helveticaType);
            }
            catch (Exception e){
            }
            // Any failure while filling the row is caught, so a row is still returned, with
            // whatever text it already had.
            return listItem;
        }
    }

    /**
     * Starts a new first-page search. It resets the list, records the mode and the query used for
     * paging, and replaces the running task.
     */
    private void executeSearch(final String queryLocal, boolean byCategoryLocal){
        if (ApiChannel.hazards == null || ApiChannel.hazards.length() == 0){
            Log.d("Hazards","is empty");
        }
        // Cleared in place, because the adapter and the click listeners share this same list
        // object.
        productList.clear();
        // Moves the list back to its top for the new results.
        listViewProd.setSelectionAfterHeaderView();
        byCategory = byCategoryLocal;
        query = queryLocal;
        // The previous task is asked to stop before one for the new query starts.
        if (sTask != null){
            sTask.cancel(true);
        }
        progressBar.setVisibility(View.VISIBLE);
        sTask = new ApiChannel.SearchTask(new ApiChannel.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(ArrayList<JSONObject> result) {
                progressBar.setVisibility(View.GONE);
                // Runs when the task reports back. The empty-list message follows what productList
                // holds by then.
                if (productList.isEmpty()) {
                    txtNoProducts.setVisibility(View.VISIBLE);
                }
                else{
                    txtNoProducts.setVisibility(View.GONE);
                }
            }
        },arrayAdapterProd,productList, false);
        // A first request looks like "shampoo?limit=40". Later pages come from the scroll listener
        // with a skip value added.
        sTask.execute(queryLocal + "?limit=" + String.valueOf(SearchEngineLimit));
    }

    /**
     * Builds the action-bar SearchView. Every change of its text that is not empty runs a search,
     * and clearing the text brings the categories back.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        getActionBar().setDisplayShowHomeEnabled(false);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.discover_searchView).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getResources().getString(R.string.search_view_hint));
        searchView.clearFocus();
        // Looks up the platform's search_button view by resource name and removes its image.
        int closeButtonId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView closeButtonImage = (ImageView)searchView.findViewById(closeButtonId);
        closeButtonImage.setImageResource(0);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listViewCat.setVisibility(View.GONE);
                listViewProd.setVisibility(View.VISIBLE);
                // Slashes are sent as %2F, so "50/50" is searched as "50%2F50".
                executeSearch(query.replace("/", "%2F"),false);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text shows the categories and starts no search. Any other change searches
                // at once, one search per keystroke.
                if (newText.length() == 0) {
                    listViewCat.setVisibility(View.VISIBLE);
                    listViewProd.setVisibility(View.GONE);
                } else {
                    listViewCat.setVisibility(View.GONE);
                    listViewProd.setVisibility(View.VISIBLE);
                    executeSearch(newText.replace("/", "%2F"),false);
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button steps back one level. From subcategories it goes to top-level categories;
        // otherwise it closes the activity.
        if (id == android.R.id.home) {
            txtNoProducts.setVisibility(View.GONE);
            if (backCategories){
                backCategories = false;
                feedListViewWithCategories();
            }
            else{
                finish();
            }
            return true;
        }
        else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Makes a blocking GET and returns the body as a JSONArray. A body holding a single object is
     * wrapped in a one-element array. It returns null on any non-200 status or on failure. Because
     * it blocks on the network, Android requires that it not run on the main thread.
     */
    private JSONArray syncGET(String address){
        JSONArray jarray = null;
        try{
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(address);
            Log.d("syncGET",address);
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    try {
                        // readLine drops line breaks, which does not change how JSON parses.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        jarray = new JSONArray(builder.toString());
                        Log.i(MainActivity.class.getName(), builder.toString());
                    } catch (Exception e) {
                        // response is a single object
                        JSONArray single = new JSONArray();
                        // A body that is neither an array nor an object throws here. The outer
                        // catch handles it and null is returned.
                        JSONObject obj = new JSONObject(builder.toString());
                        single.put(obj);
                        jarray = single;
                    }
                } else {
                    Log.e(MainActivity.class.toString(), "Fail in JSON object");
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return jarray;
    }

}
