/*
 * Fetches products, ingredients, hazards and feeds from a JSON HTTP API, flags each product's INCI
 * ingredients against shared in-memory lists, and reorders results so that products with an
 * affiliate record come first. The static lists toxinINCI, allergenINCI, readyMadeLists and
 * personalAlerts must be filled before any analysis runs; getHazardsINCI builds the first two from
 * the static hazards array. Network reads use two paths: GetRequest, an AsyncTask that every
 * caller here waits on with get(), and the blocking syncGET, which the AsyncTask subclasses call
 * from their background work. The list tasks fill a list owned by the caller on the UI thread,
 * then notify their listener and adapter. The track methods forward named events to App.mixpanel.
 */
package com.alraren.pgclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in static fields shared by every instance and task; the instance methods read
 * only those statics, so any instance behaves the same.
 */
public class ApiChannel {
    // The API host; the system property skincheck.api points it elsewhere (a local stand-in).
    public static final String address = System.getProperty("skincheck.api", "http://api.skincheck.example");
    public static ArrayAdapter adapter;
    public static ArrayList<JSONObject> categoryList;
    /**
     * Each entry needs a "name" string and, under "inci", a java.util.ArrayList of ingredient
     * names stored directly in the JSONObject; the analysis casts that value, so a JSONArray there
     * makes the whole analysis fail and return an empty list.
     */
    public static List<JSONObject> readyMadeLists;
    public static List<String> subscriptionNames;
    public static List<String> subscriptionAlerts;
    /**
     * Plain ingredient names compared ignoring case; the analysis iterates this list, so it must
     * be non-null before any product is analysed.
     */
    public static List<String> personalAlerts;
    public static List<String> personalAlertsVisible;
    public static JSONObject personalAlertsTranslation;
    public static List<String> subscriptionObjects;
    public static ArrayAdapter adapterSubs;
    /**
     * Read only by getHazardsINCI; each element is expected to hold a "types" array and an
     * "ingredients" array.
     */
    public static JSONArray hazards;
    /**
     * Starts empty and is filled by getHazardsINCI; a product ingredient matching any entry,
     * ignoring case, is flagged as a hazard.
     */
    public static List<String> toxinINCI = new ArrayList<String>();
    /**
     * Filled by getHazardsINCI from hazard entries typed "allergen"; matched the same way as
     * toxinINCI.
     */
    public static List<String> allergenINCI = new ArrayList<String>();

    /**
     * GetRequest passes the parsed list, which is empty rather than null on failure, while the
     * product list tasks call this with null once their list has been updated.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted(ArrayList<JSONObject> o);
    }

    /**
     * Returns the products in the user's washbag with their ingredient flags set and affiliate
     * products first; if anything fails before analysis, the items collected so far are returned
     * unanalysed, usually none.
     */
    public ArrayList<JSONObject> getWashbag (String userid) {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        try {
            // get() blocks until the request ends; a failed request yields null, so the next line
            // throws and the empty list is returned.
            JSONArray array = new GetRequest(null).execute(address + "/washbag/" + userid).get();
            // Calling toString on "data" and parsing again accepts either a nested JSON array or a
            // string that holds one.
            JSONArray response = new JSONArray(array.getJSONObject(0).get("data").toString());
            for (int i = 0; i < response.length(); i++) {
                list.add(response.getJSONObject(i));
            }

            // reAnalyseProduct fetches affiliates through syncGET, so this call also blocks the
            // calling thread on the network.
            list = reAnalyseProduct(list);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Searches products by free text, flags each product's ingredients, attaches affiliate data
     * and returns them in four ordered groups; any failure gives an empty list, because newList is
     * filled only at the very end.
     */
    public ArrayList<JSONObject> searchAndAnalyseProduct (String query) {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        ArrayList<JSONObject> newList = new ArrayList<JSONObject>();

        try {
            // Uri.encode percent-encodes the trimmed query, spaces and slashes included, so the
            // whole query stays one path segment.
            JSONArray array = new GetRequest(null).execute(address+"/search/product/"+Uri.encode(query.trim())).get();
            JSONArray response = new JSONArray(array.getJSONObject(0).get("data").toString());

            String eanQuery = "";

            for (int i = 0; i < response.length(); i++) {
                //mark if any ing is in harzard list
                JSONArray inci = response.getJSONObject(i).getJSONArray("INCI");
                Boolean containHazards = false;
                // Parallel to the INCI array: hzds[h] is true when entry h equals any toxinINCI
                // name ignoring case; for INCI [Aqua, X] with X listed as a toxin this gives
                // [false, true] and containHazards true.
                boolean[] hzds = new boolean[inci.length()];
                for (int h = 0; h < inci.length(); h++) {
                    for (String ing : toxinINCI) {
                        if (ing.equalsIgnoreCase(inci.getString(h))) {
                            hzds[h] = true;
                            containHazards = true;
                            break;
                        }
                    }
                }

                Boolean containAllergen = false;
                // Same test against allergenINCI, giving a second parallel array plus the
                // product-level allergen flag.
                boolean[] allg = new boolean[inci.length()];
                for (int a = 0; a < inci.length(); a++) {
                    for (String ing : allergenINCI) {
                        if (ing.equalsIgnoreCase(inci.getString(a))) {
                            allg[a] = true;
                            containAllergen = true;
                            break;
                        }
                    }
                }

                //mark if any ing is in one of alert lists
                Boolean containAlerts = false;
                // alerts[b] is set by a ready-made list match or, failing that, a personal alert
                // match; ingredientAlertLabel[b] names only the ready-made lists that matched.
                boolean[] alerts = new boolean[inci.length()];
                String[] ingredientAlertLabel = new String[inci.length()];
                // One buffer reused for every ingredient; it is cleared at the start of each pass
                // so labels never carry over from the previous ingredient.
                ArrayList<String> readyMadeListMatches = new ArrayList<>();
                for (int b = 0; b < inci.length(); b++) {
                    readyMadeListMatches.clear();
                    for (JSONObject j:readyMadeLists) {
                        // The cast needs the "inci" value to be an ArrayList<String>; a
                        // ClassCastException falls through to the outer catch and the search
                        // returns an empty list.
                        for (String ing : (ArrayList<String>)j.get("inci")) {
                            if (ing.equalsIgnoreCase(inci.getString(b))) {
                                alerts[b] = true;
                                containAlerts = true;
                                readyMadeListMatches.add(j.getString("name"));
                                // break leaves only this list's loop, so each list name is added
                                // at most once per ingredient while the remaining lists are still
                                // checked.
                                break;
                            }
                        }
                    }
                    // ArrayList.toString gives "[]" when no list matched and "[L1, L2]" when two
                    // lists did.
                    ingredientAlertLabel[b] = readyMadeListMatches.toString();
                    // Personal alerts are checked only when no ready-made list matched, and a
                    // personal match never adds to the label.
                    if (!alerts[b]) {
                        for (String ing : personalAlerts) {
                            if(ing.equalsIgnoreCase(inci.getString(b))) {
                                alerts[b] = true;
                                containAlerts = true;
                                break;
                            }
                        }
                    }
                }
                // JSONObject.put returns the same object, so the response objects themselves gain
                // keys hazards, h, allergens, allg, alerts, a and label before being collected.
                list.add(response.getJSONObject(i).put("hazards", hzds).put("h", containHazards).put("allergens", allg).put("allg", containAllergen).put("alerts", alerts).put("a", containAlerts).put("label",ingredientAlertLabel));
                // Builds a comma-joined EAN list with a trailing comma: products with EANs 111 and
                // 222 give "111,222,"; a product without an EAN throws and empties the whole
                // result.
                eanQuery += response.getJSONObject(i).getString("EAN")+",";
            }

            //getAffiliates;

            JSONArray affs = new GetRequest(null).execute(address + "/affiliates/" + eanQuery).get();
            // A failed request answers null, which counts as no affiliates
            if (affs == null) {affs = new JSONArray();}

            ArrayList<String> affiliatesEAN = new ArrayList<>();
            JSONObject affiliateMap = new JSONObject();

            // If the first element carries an "error" object, no exception occurs and the map
            // stays empty; if it has none, or the array is empty so index 0 throws, the catch
            // fills the map.
            try {affs.getJSONObject(0).getJSONObject("error");} catch (JSONException f) {
                for (int l=0; l<affs.length(); l++) {
                    affiliatesEAN.add(affs.getJSONObject(l).getString("_id"));
                    // Affiliate records are keyed by their "_id", which is matched against each
                    // product's EAN below.
                    affiliateMap.put(affs.getJSONObject(l).getString("_id"),affs.getJSONObject(l));
                }
            }



            ArrayList<JSONObject> priorityProducts = new ArrayList<>();
            ArrayList<JSONObject> restOfProducts = new ArrayList<>();
            ArrayList<JSONObject> pendingProducts = new ArrayList<>();
            ArrayList<JSONObject> pendingProductsPriority = new ArrayList<>();

            //sort products so that affiliate items will be at the top
            for (JSONObject prod:list) {
                // A product whose INCI array is empty is treated as pending and goes into one of
                // the two lower groups.
                if (prod.getJSONArray("INCI").length() == 0) {
                    Log.d("peinding product", prod.toString());
                    // getJSONObject throws JSONException when the map has no entry for the EAN,
                    // which picks the non-affiliate group; put with a null value removes any
                    // existing "affiliate" key.
                    try {pendingProductsPriority.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {pendingProducts.add(prod.put("affiliate",null));}
                }
                else {
                    // For products A (affiliate), B (none), C (pending, affiliate) and D (pending,
                    // none) in any input order, the result is A, B, C, D; within a group the
                    // search order is kept.
                    try {priorityProducts.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {restOfProducts.add(prod.put("affiliate",null));}
                }
            }

            // Order of the groups: analysed with affiliate, analysed without, pending with
            // affiliate, pending without.
            newList.addAll(priorityProducts);
            newList.addAll(restOfProducts);
            newList.addAll(pendingProductsPriority);
            newList.addAll(pendingProducts);

        } catch (Exception e) {
            // The query is logged on any failure, including a missing "INCI" array or a failed
            // request.
            Log.d("No products found for",query);
            e.printStackTrace();
        }

        return newList;
    }

    /**
     * Same marking and grouping as searchAndAnalyseProduct, but for products already in hand: it
     * changes the passed objects in place and returns them in a new, reordered list, or an empty
     * list on any failure.
     */
    public static ArrayList<JSONObject> reAnalyseProduct (ArrayList<JSONObject> prodList) {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        ArrayList<JSONObject> newList = new ArrayList<JSONObject>();

        try {

            String eanQuery = "";

            //mark hzd and inci
            for (int i = 0; i < prodList.size(); i++) {
                //mark if any ing is in harzard list
                JSONArray inci = prodList.get(i).getJSONArray("INCI");
                Boolean containHazards = false;
                boolean[] hzds = new boolean[inci.length()];
                for (int h = 0; h < inci.length(); h++) {
                    for (String ing : toxinINCI) {
                        if (ing.equalsIgnoreCase(inci.getString(h))) {
                            hzds[h] = true;
                            containHazards = true;
                            break;
                        }
                    }
                }

                Boolean containAllergen = false;
                boolean[] allg = new boolean[inci.length()];
                for (int a = 0; a < inci.length(); a++) {
                    for (String ing : allergenINCI) {
                        if (ing.equalsIgnoreCase(inci.getString(a))) {
                            allg[a] = true;
                            containAllergen = true;
                            break;
                        }
                    }
                }

                //mark if any ing is in one of alert lists
                Boolean containAlerts = false;
                boolean[] alerts = new boolean[inci.length()];
                String[] ingredientAlertLabel = new String[inci.length()];
                ArrayList<String> readyMadeListMatches = new ArrayList<>();
                for (int b = 0; b < inci.length(); b++) {
                    readyMadeListMatches.clear();
                    for (JSONObject j:readyMadeLists) {
                        for (String ing : (ArrayList<String>)j.get("inci")) {

                            if (ing.equalsIgnoreCase(inci.getString(b))) {
                                alerts[b] = true;
                                containAlerts = true;
                                readyMadeListMatches.add(j.getString("name"));
                                break;
                            }
                        }
                    }
                    ingredientAlertLabel[b] = readyMadeListMatches.toString();
                    if (!alerts[b]) {
                        for (String ing : personalAlerts) {
                            if(ing.equalsIgnoreCase(inci.getString(b))) {
                                alerts[b] = true;
                                containAlerts = true;
                                break;
                            }
                        }
                    }
                }
                // The objects inside prodList get the flag keys too, so the caller's input list
                // also sees the new keys.
                list.add(prodList.get(i).put("hazards", hzds).put("h", containHazards).put("allergens", allg).put("allg", containAllergen).put("alerts", alerts).put("a", containAlerts).put("label",ingredientAlertLabel));
                eanQuery += prodList.get(i).getString("EAN")+",";
            }

            //getAffiliates;

            JSONArray affs = syncGET(address+"/affiliates/"+eanQuery);

            ArrayList<String> affiliatesEAN = new ArrayList<>();
            JSONObject affiliateMap = new JSONObject();

            // affs comes from syncGET, which answers an empty array instead of null on failure, so
            // no null check is needed before this lookup.
            try {affs.getJSONObject(0).getJSONObject("error");} catch (JSONException f) {
                for (int l=0; l<affs.length(); l++) {
                    affiliatesEAN.add(affs.getJSONObject(l).getString("_id"));
                    affiliateMap.put(affs.getJSONObject(l).getString("_id"),affs.getJSONObject(l));
                }
            }

            ArrayList<JSONObject> priorityProducts = new ArrayList<JSONObject>();
            ArrayList<JSONObject> restOfProducts = new ArrayList<JSONObject>();
            ArrayList<JSONObject> pendingProducts = new ArrayList<JSONObject>();
            ArrayList<JSONObject> pendingProductsPriority = new ArrayList<JSONObject>();

            //sort products so that affiliate items will be at the top
            for (JSONObject prod:list) {
                // Grouping as in searchAndAnalyseProduct; a product missing "INCI" throws here and
                // the method returns an empty list.
                if (prod.getJSONArray("INCI").length() == 0) {
                    try {pendingProductsPriority.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {pendingProducts.add(prod.put("affiliate",null));}
                }
                else {
                    try {priorityProducts.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {restOfProducts.add(prod.put("affiliate",null));}
                }
            }

            newList.addAll(priorityProducts);
            newList.addAll(restOfProducts);
            newList.addAll(pendingProductsPriority);
            newList.addAll(pendingProducts);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return newList;
    }

    /**
     * Identical to reAnalyseProduct except that affiliates are fetched with a GetRequest and
     * waited on through get(); the caller still blocks until that request finishes.
     */
    public static ArrayList<JSONObject> reAnalyseProductAsync (ArrayList<JSONObject> prodList) {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        ArrayList<JSONObject> newList = new ArrayList<JSONObject>();

        try {

            String eanQuery = "";

            //mark hzd and inci
            for (int i = 0; i < prodList.size(); i++) {
                //mark if any ing is in harzard list
                JSONArray inci = prodList.get(i).getJSONArray("INCI");
                Boolean containHazards = false;
                boolean[] hzds = new boolean[inci.length()];
                for (int h = 0; h < inci.length(); h++) {
                    for (String ing : toxinINCI) {
                        if (ing.equalsIgnoreCase(inci.getString(h))) {
                            hzds[h] = true;
                            containHazards = true;
                            break;
                        }
                    }
                }

                Boolean containAllergen = false;
                boolean[] allg = new boolean[inci.length()];
                for (int a = 0; a < inci.length(); a++) {
                    for (String ing : allergenINCI) {
                        if (ing.equalsIgnoreCase(inci.getString(a))) {
                            allg[a] = true;
                            containAllergen = true;
                            break;
                        }
                    }
                }

                //mark if any ing is in one of alert lists
                Boolean containAlerts = false;
                boolean[] alerts = new boolean[inci.length()];
                String[] ingredientAlertLabel = new String[inci.length()];
                ArrayList<String> readyMadeListMatches = new ArrayList<>();
                for (int b = 0; b < inci.length(); b++) {
                    readyMadeListMatches.clear();
                    for (JSONObject j:readyMadeLists) {
                        for (String ing : (ArrayList<String>)j.get("inci")) {

                            if (ing.equalsIgnoreCase(inci.getString(b))) {
                                alerts[b] = true;
                                containAlerts = true;
                                readyMadeListMatches.add(j.getString("name"));
                                break;
                            }
                        }
                    }
                    ingredientAlertLabel[b] = readyMadeListMatches.toString();
                    if (!alerts[b]) {
                        for (String ing : personalAlerts) {
                            if(ing.equalsIgnoreCase(inci.getString(b))) {
                                alerts[b] = true;
                                containAlerts = true;
                                break;
                            }
                        }
                    }
                }
                list.add(prodList.get(i).put("hazards", hzds).put("h", containHazards).put("allergens", allg).put("allg", containAllergen).put("alerts", alerts).put("a", containAlerts).put("label",ingredientAlertLabel));
                eanQuery += prodList.get(i).getString("EAN")+",";
            }

            //getAffiliates;

            JSONArray affs = new GetRequest(null).execute(address + "/affiliates/" + eanQuery).get();
            // A failed request answers null, which counts as no affiliates
            if (affs == null) {affs = new JSONArray();}

            // As in the other variants, affs is the GetRequest answer with null replaced by an
            // empty array.
            ArrayList<String> affiliatesEAN = new ArrayList<>();
            JSONObject affiliateMap = new JSONObject();

            try {affs.getJSONObject(0).getJSONObject("error");} catch (JSONException f) {
                for (int l=0; l<affs.length(); l++) {
                    affiliatesEAN.add(affs.getJSONObject(l).getString("_id"));
                    affiliateMap.put(affs.getJSONObject(l).getString("_id"),affs.getJSONObject(l));
                }
            }

            ArrayList<JSONObject> priorityProducts = new ArrayList<JSONObject>();
            ArrayList<JSONObject> restOfProducts = new ArrayList<JSONObject>();
            ArrayList<JSONObject> pendingProducts = new ArrayList<JSONObject>();
            ArrayList<JSONObject> pendingProductsPriority = new ArrayList<JSONObject>();

            //sort products so that affiliate items will be at the top
            for (JSONObject prod:list) {
                if (prod.getJSONArray("INCI").length() == 0) {
                    try {pendingProductsPriority.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {pendingProducts.add(prod.put("affiliate",null));}
                }
                else {
                    try {priorityProducts.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {restOfProducts.add(prod.put("affiliate",null));}
                }
            }

            newList.addAll(priorityProducts);
            newList.addAll(restOfProducts);
            newList.addAll(pendingProductsPriority);
            newList.addAll(pendingProducts);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return newList;
    }

    /**
     * Returns the raw objects from /affiliate/ plus the trimmed query, which is sent without
     * encoding; a failed request gives null, so an empty list is returned.
     */
    public ArrayList<JSONObject> getAffiliate (String query) {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        try {
            JSONArray array = new GetRequest(null).execute(address + "/affiliate/" + query.trim()).get();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Blocks while loading the category objects, then hands the same list to the listener before
     * returning it; on failure the listener is not called and the list may be empty.
     */
    public static ArrayList<JSONObject> getCategoryList (final OnTaskCompleted listener) {
        Log.e("GET","Category List");
        final ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        try {
            JSONArray array = new GetRequest(null).execute(address + "/category").get();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            Log.e("GET","Success! Category List loaded "+String.valueOf(array.length()));
            // The listener must be non-null: a null listener throws here, is logged as a failure,
            // and the already filled list is still returned.
            listener.onTaskCompleted(list);
        } catch (Exception e) {
            Log.e("GET","Failed! Category List "+e.toString());
            e.printStackTrace();
        }

        return list;
    }

   public JSONObject searchIngredient (String query) {
       JSONObject o;
        try {
            // Only spaces and slashes are escaped; limit=100 is passed to the server as a query
            // parameter.
            JSONArray array = new GetRequest(null).execute(address+"/search/ingredients/"+query.trim().replaceAll(" ","%20").replace("/","%2F")+"?limit=100").get();
            JSONArray list = new JSONArray(array.getJSONObject(0).get("data").toString());

            // Result shape: {"data": <matched ingredients array>, "dict": <the server's dict
            // value>}.
            o = new JSONObject().put("data", list).put("dict",array.getJSONObject(0).get("dict"));

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the result is an empty object, so callers find neither "data" nor "dict".
            o = new JSONObject();
        }


        return o;

    }

    /**
     * Fetches the hazard array and returns it, or null if the request failed; the listener then
     * runs later on the UI thread and either rebuilds the toxin and allergen lists or asks the
     * user to restart.
     */
    public static JSONArray getHazards() {
        Log.d("Hazards", "getHazardsAsync init");
        JSONArray o = new JSONArray();
        String addHazard = "/hazard";
        try {
            // get() returns the result of doInBackground right away, while the listener below runs
            // afterwards in onPostExecute on the main thread.
            o = new GetRequest(
                new OnTaskCompleted() {
                    @Override
                        public void onTaskCompleted(ArrayList<JSONObject> list){
                            // GetRequest passes an empty list when the request failed or the
                            // server sent an empty array, which leads to the retry dialog.
                            if (list == null || list.size() == 0) {


                                MainActivity.thatActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(MainActivity.thatActivity)
                                                .setTitle("No network")
                                                .setMessage("Some resources couldn't be loaded properly. Please check your internet connection and try again.")
                                                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // "Try again" relaunches SplashScreen and finishes
                                                        // MainActivity.thatActivity, so loading starts again
                                                        // from the splash screen.
                                                        MainActivity.thatActivity.startActivity(new Intent(MainActivity.thatActivity,SplashScreen.class));
                                                        MainActivity.thatActivity.finish();
                                                        dialog.dismiss();
                                                    }
                                                }).show();

                                    }
                                });


                            }
                            else {
                                // getHazardsINCI reads the static hazards field, not the list
                                // passed to this callback.
                                getHazardsINCI();
                                Log.d("ToxinINCI loaded", String.valueOf(toxinINCI.size()));
                                Log.d("AllergenINCI loaded", String.valueOf(allergenINCI.size()));
                                Log.e("Hazards", "Success! Loaded with " + String.valueOf(list.size()));
                            }
                        }
                }).execute(address + addHazard).get();
        } catch (Exception e) {
            Log.e("Hazards", "Failed " + e.toString());
            e.printStackTrace();
        }
        // o is null here when the request failed or the body could not be parsed.
        if (o != null) {
            Log.e("Hazards", "Success! Returning " + o.toString());
        }
        else {
            Log.e("Hazards", "Failed! Returning null");
        }
        return o;
    }

    /**
     * Blocks on one GET to the hazard path, logs the response, rebuilds the INCI lists from the
     * static hazards field and returns the empty array created at the start; it returns null only
     * when an unexpected exception occurs while building or sending the request.
     */
    public static JSONArray getHazardsSync() {
        Log.d("Hazards", "getHazardsSync init");
        JSONArray o = new JSONArray();
        try {
            // This local variable hides the static address, so this request always goes to this
            // fixed URL and ignores the skincheck.api property.
            String address = "http://api.skincheck.example/hazard";
            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(address);
                Log.d("syncGET",address);

                try {
                    // The response is only logged; its body is not read.
                    HttpResponse response = client.execute(httpGet);
                    Log.e("Hazards", "Response " + response.toString());
                } catch (ClientProtocolException e) {
                    Log.e("Hazards", "Failed ClientProtocolException" + e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("Hazards", "Failed IOException" + e.toString());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("Hazards", "Failed Exception" + e.toString());
                e.printStackTrace();
                // Reached only by exceptions other than the ClientProtocolException and
                // IOException handled inside.
                return null;
            }

            // The INCI lists are rebuilt whether or not the request succeeded.
            getHazardsINCI();
            Log.d("ToxinINCI loaded", String.valueOf(toxinINCI.size()));
            Log.d("AllergenINCI loaded", String.valueOf(allergenINCI.size()));
            Log.e("Hazards", "Success! Loaded with " + String.valueOf(o.length()));

        } catch (Exception e) {
            Log.e("Hazards", "Failed " + e.toString());
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Sends a product submission as a url-encoded form and blocks until the POST ends; returns
     * true only on status 200, false on any failure or interruption.
     */
    public boolean postSubmission (byte[] pic1, ArrayList<byte[]> backPictures, String installationId, String EAN) {

        // 4 is only the initial capacity; the list grows with one entry per back picture.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        // Base64.DEFAULT inserts line breaks into the encoded image; the form entity
        // percent-encodes them along with the other characters.
        nameValuePairs.add(new BasicNameValuePair("image_front", Base64.encodeToString(pic1,Base64.DEFAULT)));

        for (int i=0; i<backPictures.size(); i++) {
            // Every back picture is sent under the same image_ingredients[] field name, in list
            // order.
            nameValuePairs.add(new BasicNameValuePair("image_ingredients[]",Base64.encodeToString(backPictures.get(i),Base64.DEFAULT)));
        }
        nameValuePairs.add(new BasicNameValuePair("barcode",EAN));
        nameValuePairs.add(new BasicNameValuePair("userid",installationId));

        try {
            // get() returns the Boolean from PostRequest.doInBackground once the request
            // completes.
            return new PostRequest().execute(nameValuePairs).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs one GET for urls[0] off the main thread and yields a JSONArray, or null when the status
     * is not 200 or the body is neither an array nor an object.
     */
    public static class GetRequest extends AsyncTask<String, Void, JSONArray> {
        private OnTaskCompleted listener;
        /**
         * Records the exception that reached the outer catch in doInBackground.
         */
        private Exception exception;

        public GetRequest(OnTaskCompleted listener) {
            this.listener=listener;
        }

        /**
         * Only the first URL is used; further arguments are ignored.
         */
        protected JSONArray doInBackground(String... urls) {
            Log.e("GET",urls[0]);
                JSONArray jsonObject = null;
                try {
                    StringBuilder builder = new StringBuilder();
                    HttpClient client = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(urls[0]);
                    try {
                        HttpResponse response = client.execute(httpGet);
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        // Any status other than 200 leaves jsonObject null.
                        if (statusCode == 200) {
                            HttpEntity entity = response.getEntity();
                            InputStream content = entity.getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                            String line;
                            try {
                                // Lines are joined without separators, which keeps JSON intact
                                // since line breaks are only whitespace there.
                                while ((line = reader.readLine()) != null) {
                                    builder.append(line);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The body is first parsed as an array; a single object answer
                                // such as {"data": ...} is handled in the catch.
                                jsonObject = new JSONArray(builder.toString());

                                try{
                                    Log.i(MainActivity.class.getName(), builder.toString());

                                }catch (Exception e){
                                    // a failed log line is ignored
                                }
                            } catch (Exception e) {
                                // the answer is a single object, so it is wrapped into an array
                                JSONObject singleObj = new JSONObject(builder.toString());
                                // If the body is not an object either, the constructor above
                                // throws into the outer catch and the result stays null.
                                jsonObject = new JSONArray();
                                jsonObject.put(singleObj);
                                Log.i(MainActivity.class.getName(), "SINGLE OBJECT ANSWERED" + builder.toString());
                            }

                        } else {
                            Log.e(MainActivity.class.toString(), "Fail in JSON object");
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    this.exception=e;
                    e.printStackTrace();
                }
            return jsonObject;
        }

        /**
         * Runs on the main thread and turns the array into a list; null becomes an empty list, so
         * the listener never receives null.
         */
        protected void onPostExecute(JSONArray o) {
            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            if (o != null) {
                for (int i = 0; i < o.length(); i++) {
                    try {
                        // Elements that are not objects are logged and skipped, so the list can be
                        // shorter than the array.
                        list.add(o.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (listener != null) {
                listener.onTaskCompleted(list);
            }
        }
    }

    /**
     * url[0] is a path appended to address, and the request goes out as an HTTP DELETE; the
     * response is discarded and IO failures are only logged.
     */
    public static class DeleteRequest extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... url) {

            HttpClient httpclient = new DefaultHttpClient();
            Log.d("DELETE",address+url[0]);
            HttpDelete httppost = new HttpDelete(address+url[0]);
            try {
                httpclient.execute(httppost);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * Sends an HTTP PUT to address plus url[0] with an empty form body; the response is discarded.
     */
    public static class PutRequest extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... url) {

            HttpClient httpclient = new DefaultHttpClient();
            Log.d("PUT",address+url[0]);
            HttpPut httppost = new HttpPut(address+url[0]);
            try {
                List<NameValuePair> pair=new ArrayList<>();
                // An empty pair list gives a zero-length url-encoded body with the form content
                // type.
                httppost.setEntity(new UrlEncodedFormEntity(pair));
            try {
                // Execute HTTP Put Request
                httpclient.execute(httppost);
            } catch (IOException e) {
                e.printStackTrace();
            }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }



            return null;
        }

    }

    /** Answers whether the API took the product (status 200). */
    public static class PostRequest extends AsyncTask<List<NameValuePair>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<NameValuePair>... params) {

            // Posts params[0] as a url-encoded form to address plus /product; IO or encoding
            // failures return false.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(address+"/product");
            try {
                httppost.setEntity(new UrlEncodedFormEntity(params[0]));
                try {
                    // Execute HTTP Post Request
                    return httpclient.execute(httppost).getStatusLine().getStatusCode() == 200;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }



            return false;
        }

    }

    /**
     * Downloads an image from urls[0], decodes it and re-encodes it as JPEG bytes; it yields null
     * when the download fails or the content does not decode as an image.
     */
    public static class getBitmapFromURL extends AsyncTask<String, Void, byte[]> {
        private Exception exception;

        @Override
        protected byte[] doInBackground(String... urls) {

            byte[] imagebyte;

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // setDoInput(true) makes the connection readable before connect opens it.
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                // Content that is no image gives no bytes, as a failed download does
                if (myBitmap == null) {
                    return null;
                }
                ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
                // Quality 80 re-encodes the decoded bitmap, so the bytes differ in size and format
                // from the downloaded file.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bOutputStream);
                imagebyte = bOutputStream.toByteArray();
                bOutputStream.close();
                return imagebyte;
            } catch (IOException e) {
                // MalformedURLException is an IOException, so a bad URL also ends here with null.
                return null;
            }
        }
    }

    /**
     * Loads the washbag for the user id in its first argument on a background thread, then puts
     * the analysed products into the caller's list on the main thread.
     */
    public static class WashbagTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        private OnTaskCompleted listener;
        private Exception exception;
        private ArrayAdapter<JSONObject> adapter;
        private ArrayList<JSONObject> productList;
        private boolean loadMore;

        /**
         * list is the caller's list, usually the adapter's data; it is changed in onPostExecute
         * and the adapter is then told about the change.
         */
        public WashbagTask(OnTaskCompleted listener, ArrayAdapter<JSONObject> adap, ArrayList<JSONObject> list, boolean loadMore) {
            this.listener=listener;
            this.adapter = adap;
            this.productList = list;
            this.loadMore = loadMore;
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... address) {
            // The parameter named address hides the static field, so the API host must be written
            // as ApiChannel.address throughout this method.
            Log.d("washbag task starts for", ApiChannel.address+"/washbag/"+address[0]);
            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            try {
                Log.d("getWashbag",ApiChannel.address+"/washbag/"+address[0]);
                // syncGET blocks, which is why it is called only here in the background; on
                // failure it answers an empty array, getJSONObject(0) throws and the task yields
                // an empty list.
                JSONArray array = ApiChannel.syncGET(ApiChannel.address+"/washbag/"+address[0]);
                JSONArray response = new JSONArray(array.getJSONObject(0).get("data").toString());
                for (int i = 0; i < response.length(); i++) {
                    list.add(response.getJSONObject(i));
                }

                // The objects are analysed and reordered; the affiliate lookup makes a second
                // blocking request.
                list = ApiChannel.reAnalyseProduct(list);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * When loadMore is false the old items are dropped first, so the result replaces the list;
         * when true it is appended, giving paging.
         */
        @Override
        protected void onPostExecute(ArrayList<JSONObject> o) {
            Log.d("onPostExewashbagtask","Execute!");
            if (!loadMore) {productList.clear();}
            productList.addAll(o);
            // The listener receives null, not the list; it is only a signal that productList has
            // been updated.
            if (listener != null) {listener.onTaskCompleted(null);}
            // adapter must be non-null here, unlike in SearchTask and HomeFeedTask.
            adapter.notifyDataSetChanged(); }

        /**
         * A cancelled task leaves productList and the adapter unchanged.
         */
        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Same flow as WashbagTask, but for the wishlist of the user id in its first argument.
     */
    public static class WishlistTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        private OnTaskCompleted listener;
        private Exception exception;
        private ArrayAdapter<JSONObject> adapter;
        private ArrayList<JSONObject> productList;
        private boolean loadMore;

        public WishlistTask(OnTaskCompleted listener, ArrayAdapter<JSONObject> adap, ArrayList<JSONObject> list, boolean loadMore) {
            this.listener=listener;
            this.adapter = adap;
            this.productList = list;
            this.loadMore = loadMore;
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... address) {
            Log.d("wishlist starts for", ApiChannel.address+"/wishlist/"+address[0]);
            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            try {
                // On a failed request syncGET answers an empty array, so the next line throws and
                // the result is an empty list.
                JSONArray array = ApiChannel.syncGET(ApiChannel.address+"/wishlist/"+address[0]);
                JSONArray response = new JSONArray(array.getJSONObject(0).get("data").toString());
                for (int i = 0; i < response.length(); i++) {
                    list.add(response.getJSONObject(i));
                }

                list = ApiChannel.reAnalyseProduct(list);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> o) {
            Log.d("onPostExeWishlistTask","Execute!");
            // Replaces or appends exactly as WashbagTask does, under the same loadMore rule.
            if (!loadMore) {productList.clear();}
            productList.addAll(o);
            if (listener != null) {listener.onTaskCompleted(null);}
            adapter.notifyDataSetChanged(); }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Background product search with the same marking and grouping as searchAndAnalyseProduct, but
     * it checks for cancellation inside each loop and appends its results to the caller's list.
     */
    public static class SearchTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        private OnTaskCompleted listener;
        private Exception exception;
        private ArrayAdapter<JSONObject> adapter;
        private ArrayList<JSONObject> productList;
        private boolean loadMore;

        public SearchTask(OnTaskCompleted listener, ArrayAdapter<JSONObject> adap, ArrayList<JSONObject> list, boolean loadMore) {
            this.listener=listener;
            this.adapter = adap;
            this.productList = list;
            this.loadMore = loadMore;
            // list must be non-null when the task is built, since its size is read here.
            Log.d("SearchTask listSize", String.valueOf(list.size()));
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... address) {

            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            ArrayList<JSONObject> newList = new ArrayList<JSONObject>();

            try {
                Log.d("Searchtask", address[0]);

                // Only spaces are escaped here, unlike searchAndAnalyseProduct, which encodes the
                // whole query with Uri.encode.
                JSONArray array = ApiChannel.syncGET(ApiChannel.address+"/search/product/"+address[0].trim().replaceAll(" ","%20"));
                JSONArray response = new JSONArray(array.getJSONObject(0).get("data").toString());

                String eanQuery = "";

                for (int i = 0; i < response.length(); i++) {
                    //mark if any ing is in harzard list
                    JSONArray inci = response.getJSONObject(i).getJSONArray("INCI");
                    Boolean containHazards = false;
                    boolean[] hzds = new boolean[inci.length()];
                    for (int h = 0; h < inci.length(); h++) {
                        for (String ing : ApiChannel.toxinINCI) {
                            // Returning null is possible only after cancel(); AsyncTask then calls
                            // onCancelled instead of onPostExecute, so the null never reaches
                            // productList.addAll.
                            if (isCancelled()) {
                                return null;
                            }
                            if (ing.equalsIgnoreCase(inci.getString(h))) {
                                hzds[h] = true;
                                containHazards = true;
                                break;
                            }
                        }
                    }

                    Boolean containAllergen = false;
                    boolean[] allg = new boolean[inci.length()];
                    for (int a = 0; a < inci.length(); a++) {
                        for (String ing : ApiChannel.allergenINCI) {
                            if (isCancelled()) {
                                return null;
                            }
                            if (ing.equalsIgnoreCase(inci.getString(a))) {
                                allg[a] = true;
                                containAllergen = true;
                                break;
                            }
                        }
                    }

                    //mark if any ing is in one of alert lists
                    Boolean containAlerts = false;
                    boolean[] alerts = new boolean[inci.length()];
                    String[] ingredientAlertLabel = new String[inci.length()];
                    ArrayList<String> readyMadeListMatches = new ArrayList<>();
                    for (int b = 0; b < inci.length(); b++) {
                        readyMadeListMatches.clear();
                        for (JSONObject j : ApiChannel.readyMadeLists) {
                            for (String ing : (ArrayList<String>)j.get("inci")) {
                                if (isCancelled()) {
                                    return null;
                                }
                                if (ing.equalsIgnoreCase(inci.getString(b))) {
                                    alerts[b] = true;
                                    containAlerts = true;
                                    readyMadeListMatches.add(j.getString("name"));
                                    break;
                                }
                            }
                        }
                        ingredientAlertLabel[b] = readyMadeListMatches.toString();
                        if (!alerts[b]) {
                            for (String ing : ApiChannel.personalAlerts) {
                                if (isCancelled()) {
                                    return null;
                                }
                                if (ing.equalsIgnoreCase(inci.getString(b))) {
                                    alerts[b] = true;
                                    containAlerts = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Same keys as the other analysis paths, label included.
                    list.add(response.getJSONObject(i).put("hazards", hzds).put("h", containHazards).put("allergens", allg).put("allg", containAllergen).put("alerts", alerts).put("a", containAlerts).put("label",ingredientAlertLabel));
                    eanQuery += response.getJSONObject(i).getString("EAN")+",";
                }

                //getAffiliates;

                JSONArray affs = ApiChannel.syncGET(ApiChannel.address+"/affiliates/"+eanQuery);

                ArrayList<String> affiliatesEAN = new ArrayList<>();
                JSONObject affiliateMap = new JSONObject();

                // Same error check as searchAndAnalyseProduct; the cancellation check inside the
                // loop lets a long affiliate list stop early.
                try {affs.getJSONObject(0).getJSONObject("error");} catch (JSONException f) {
                    for (int l=0; l<affs.length(); l++) {
                        if (isCancelled()) {
                            return null;
                        }
                        affiliatesEAN.add(affs.getJSONObject(l).getString("_id"));
                        affiliateMap.put(affs.getJSONObject(l).getString("_id"),affs.getJSONObject(l));
                    }
                }



                ArrayList<JSONObject> priorityProducts = new ArrayList<>();
                ArrayList<JSONObject> restOfProducts = new ArrayList<>();
                ArrayList<JSONObject> pendingProducts = new ArrayList<>();
                ArrayList<JSONObject> pendingProductsPriority = new ArrayList<>();

                //sort products so that affiliate items will be at the top
                for (JSONObject prod:list) {
                    // A last cancellation check for each product before grouping.
                    if (isCancelled()) {
                        return null;
                    }
                    if (prod.getJSONArray("INCI").length() == 0) {
                        try {pendingProductsPriority.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {pendingProducts.add(prod.put("affiliate",null));}
                    }
                    else {
                        try {priorityProducts.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {restOfProducts.add(prod.put("affiliate",null));}
                    }
                }

                newList.addAll(priorityProducts);
                newList.addAll(restOfProducts);
                newList.addAll(pendingProductsPriority);
                newList.addAll(pendingProducts);

            } catch (Exception e) {
                // Any failure, such as an empty answer or a missing INCI array, ends here with an
                // empty result and no stack trace.
                Log.d("No products found for",address[0]);
            }

            return newList;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> o) {
                    // Results are always appended here, since loadMore is not read; an adapter may
                    // be null.
                    productList.addAll(o);
                    if (listener != null) {listener.onTaskCompleted(null);}
                    if (adapter != null) {adapter.notifyDataSetChanged();}
                }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Fetches up to 100 products for a query (first argument) and keeps only those with no hazard,
     * allergen or alert flag, leaving out the product whose EAN is the second argument, then
     * groups them by affiliate like the other paths.
     */
    public static class getRecommendationsTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        private OnTaskCompleted listener;
        private Exception exception;
        private ArrayAdapter<JSONObject> adapter;
        private ArrayList<JSONObject> productList;
        private boolean loadMore;

        public getRecommendationsTask(OnTaskCompleted listener, ArrayAdapter<JSONObject> adap, ArrayList<JSONObject> list, boolean loadMore) {
            this.listener=listener;
            this.adapter = adap;
            this.productList = list;
            this.loadMore = loadMore;
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... address) {
            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            ArrayList<JSONObject> newList = new ArrayList<JSONObject>();
            Log.d("getRecommendationTask", "start");
            // A second argument is required; it is read outside the try, so a missing one throws
            // ArrayIndexOutOfBoundsException from the task.
            String excludeEAN = address[1];
            try {
                JSONArray array = ApiChannel.syncGET(ApiChannel.address+"/search/product/"+address[0].trim().replaceAll(" ","%20")+"?limit=100");
                JSONArray response = new JSONArray(array.getJSONObject(0).get("data").toString());

                String eanQuery = "";

                for (int i = 0; i < response.length(); i++) {
                    //mark if any ing is in harzard list
                    JSONArray inci = response.getJSONObject(i).getJSONArray("INCI");
                    Boolean containHazards = false;
                    boolean[] hzds = new boolean[inci.length()];
                    // Cancellation is checked only in the allergen loop and the grouping loop, not
                    // in this toxin loop or the alert loops.
                    for (int h = 0; h < inci.length(); h++) {
                        for (String ing : ApiChannel.toxinINCI) {
                            if (ing.equalsIgnoreCase(inci.getString(h))) {
                                hzds[h] = true;
                                containHazards = true;
                                break;
                            }
                        }
                    }

                    Boolean containAllergen = false;
                    boolean[] allg = new boolean[inci.length()];
                    for (int a = 0; a < inci.length(); a++) {
                        for (String ing : ApiChannel.allergenINCI) {
                            if (isCancelled()) {
                                return null;
                            }
                            if (ing.equalsIgnoreCase(inci.getString(a))) {
                                allg[a] = true;
                                containAllergen = true;
                                break;
                            }
                        }
                    }

                    //mark if any ing is in one of alert lists
                    Boolean containAlerts = false;
                    boolean[] alerts = new boolean[inci.length()];
                    String[] ingredientAlertLabel = new String[inci.length()];
                    ArrayList<String> readyMadeListMatches = new ArrayList<>();
                    for (int b = 0; b < inci.length(); b++) {
                        readyMadeListMatches.clear();
                        for (JSONObject j : ApiChannel.readyMadeLists) {
                            for (String ing : (ArrayList<String>)j.get("inci")) {
                                if (ing.equalsIgnoreCase(inci.getString(b))) {
                                    alerts[b] = true;
                                    containAlerts = true;
                                    readyMadeListMatches.add(j.getString("name"));
                                    break;
                                }
                            }
                        }
                        ingredientAlertLabel[b] = readyMadeListMatches.toString();
                        if (!alerts[b]) {
                            for (String ing : ApiChannel.personalAlerts) {
                                if(ing.equalsIgnoreCase(inci.getString(b))) {
                                    alerts[b] = true;
                                    containAlerts = true;
                                    break;
                                }
                            }
                        }
                    }
                    // The excluded EAN is compared exactly, so the product currently shown never
                    // appears among its own recommendations.
                    if (!response.getJSONObject(i).getString("EAN").equals(excludeEAN)) {
                        if (!containAlerts && !containHazards && !containAllergen) {
                            // Only products with no flag of any kind are kept, and unlike the
                            // other paths no "label" key is added.
                            list.add(response.getJSONObject(i).put("hazards", hzds).put("h", containHazards).put("allergens", allg).put("allg", containAllergen).put("alerts", alerts).put("a", containAlerts));
                        }
                        // EANs of flagged products are still added to the affiliate query,
                        // although those products are not in list.
                        eanQuery += response.getJSONObject(i).getString("EAN") + ",";
                    }
                }

                //getAffiliates;

                JSONArray affs = ApiChannel.syncGET(ApiChannel.address+"/affiliates/"+eanQuery);

                ArrayList<String> affiliatesEAN = new ArrayList<>();
                JSONObject affiliateMap = new JSONObject();

                try {affs.getJSONObject(0).getJSONObject("error");} catch (JSONException f) {
                    for (int l=0; l<affs.length(); l++) {
                        affiliatesEAN.add(affs.getJSONObject(l).getString("_id"));
                        affiliateMap.put(affs.getJSONObject(l).getString("_id"),affs.getJSONObject(l));
                    }
                }



                ArrayList<JSONObject> priorityProducts = new ArrayList<>();
                ArrayList<JSONObject> restOfProducts = new ArrayList<>();
                ArrayList<JSONObject> pendingProducts = new ArrayList<>();
                ArrayList<JSONObject> pendingProductsPriority = new ArrayList<>();

                //sort products so that affiliate items will be at the top
                for (JSONObject prod:list) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (prod.getJSONArray("INCI").length() == 0) {
                        try {pendingProductsPriority.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {pendingProducts.add(prod.put("affiliate",null));}
                    }
                    else {
                        try {priorityProducts.add(prod.put("affiliate", affiliateMap.getJSONObject(prod.getString("EAN"))));} catch (JSONException h) {restOfProducts.add(prod.put("affiliate",null));}
                    }
                }

                newList.addAll(priorityProducts);
                newList.addAll(restOfProducts);
                newList.addAll(pendingProductsPriority);
                newList.addAll(pendingProducts);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("return products", newList.toString());
            return newList;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> o) {
                    // Appends to productList without regard to loadMore; adapter must be non-null
                    // here.
                    productList.addAll(o);
                    if (listener != null) {listener.onTaskCompleted(null);}
                    adapter.notifyDataSetChanged(); }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Builds a home feed from two server feeds by mixing their items that have no flags, advancing
     * the skip offsets when a fetch yields nothing.
     */
    public static class HomeFeedTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        private OnTaskCompleted listener;
        private Exception exception;
        private ArrayAdapter<JSONObject> adapter;
        private ArrayList<JSONObject> productList;
        private boolean loadMore;

        public HomeFeedTask(OnTaskCompleted listener, ArrayAdapter<JSONObject> adap, ArrayList<JSONObject> list, boolean loadMore) {
            this.listener=listener;
            this.adapter = adap;
            this.productList = list;
            this.loadMore = loadMore;
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... address) {

            // Arguments: a category string and the integer skip offsets for feed 0 and feed 1;
            // non-numeric offsets throw NumberFormatException.
            String category = address[0];
            int limit0 = Integer.parseInt(address[1]);
            int limit1 = Integer.parseInt(address[2]);

            // An empty result can mean a failed request or that every item was flagged or pending;
            // both cause the offsets to advance.
            ArrayList<JSONObject> feed = getFeed(category, address[1], address[2]);

            while (feed.size() == 0) {

                // App.conMgr reports no active network when the device is offline.
                if (App.conMgr.getActiveNetworkInfo() == null) {
                    // offline: give up with an empty feed
                    feed = new ArrayList<>();
                    break;
                }
                else {
                    //Continue to skip
                    if (limit0+1000 > 28000) {
                        // Offsets step by 1000 and wrap to 0 once a step would pass 28000:
                        // starting from 0 the sequence is 1000, 2000, …, 28000, 0.
                        limit0 = 0;
                    }
                    else {
                        limit0 += 1000;
                    }
                    if (limit1+1000 > 28000) {
                        limit1 = 0;
                    }
                    else {
                        limit1 += 1000;
                    }
                    // Both skips are back where they started: every skip gave an empty feed
                    if (limit0 == Integer.parseInt(address[1]) && limit1 == Integer.parseInt(address[2])) {
                        // With both offsets starting at 0 this exit comes after 29 empty fetches,
                        // at offsets 0 through 28000, and the task then yields an empty feed.
                        break;
                    }
                }

                // Each retry fetches both feeds again with the new offsets.
                feed = getFeed(category, String.valueOf(limit0), String.valueOf(limit1));

            }
            return feed;
        }

        /**
         * Fetches feeds 0 and 1 at the given skip offsets, analyses each, and interleaves their
         * clean items two at a time; any JSONException gives the items gathered so far.
         */
        private ArrayList<JSONObject> getFeed(String category, String limit0, String limit1) {
            ArrayList<JSONObject> analysedFeed = new ArrayList<>();
            try {
                // The category is appended right after the feed digit, with spaces as %20, and the
                // skip offset follows as &skip=<offset>.
                JSONArray array0 = ApiChannel.syncGET(ApiChannel.address+"/feed/0"+category.trim().replaceAll(" ","%20")+"&skip="+limit0);
                // syncGET answers an empty array on failure, so getJSONObject(0) throws a
                // JSONException, the catch below runs and the feed is empty, which makes
                // doInBackground retry.
                JSONArray response0 = new JSONArray(array0.getJSONObject(0).get("data").toString());

                JSONArray array1 = ApiChannel.syncGET(ApiChannel.address+"/feed/1"+category.trim().replaceAll(" ","%20")+"&skip="+limit1);
                JSONArray response1 = new JSONArray(array1.getJSONObject(0).get("data").toString());



                ArrayList<JSONObject> rawFeed0 = new ArrayList<>();
                for (int i = 0; i < response0.length(); i++) {
                    rawFeed0.add(response0.getJSONObject(i));
                }

                ArrayList<JSONObject> rawFeed1 = new ArrayList<>();
                for (int i = 0; i < response1.length(); i++) {
                    rawFeed1.add(response1.getJSONObject(i));
                }

                // Each reAnalyseProduct call makes its own blocking affiliate request and returns
                // its feed regrouped with affiliate products first.
                ArrayList<JSONObject> analysedFeed0 = reAnalyseProduct(rawFeed0);
                ArrayList<JSONObject> analysedFeed1 = reAnalyseProduct(rawFeed1);

                Log.d("size0", String.valueOf(analysedFeed0.size()));
                Log.d("size1", String.valueOf(analysedFeed1.size()));

                int feedCounter0 = 0;
                int feedCounter1 = 0;

                // last usable index of the shorter feed
                int feedNumber = analysedFeed0.size()-1;

                // feedNumber ends as the smaller size minus one; with fewer than two items in
                // either feed the loop below runs no rounds.
                if ((analysedFeed1.size()-1) < feedNumber) {feedNumber = analysedFeed1.size()-1;}

                // take two clean items from feed 0, then two from feed 1, skipping flagged or pending ones
                for (int i=0; i<(feedNumber/2) && feedCounter0 < feedNumber; i++) {
                    // Each round takes up to two clean items from feed 0, then two from feed 1;
                    // with two fully clean feeds of 10 items, feedNumber is 9 and four rounds give
                    // 0,1 of feed 0, 0,1 of feed 1, 2,3 of feed 0, and so on, 16 items in all.
                    JSONObject currItem0 = analysedFeed0.get(feedCounter0);
                    int nextCounter0 = feedCounter0 + 1;
                    // Flagged or pending items are skipped; after this loop currItem0 sits at
                    // index nextCounter0 − 1.
                    while ((currItem0.getBoolean("h") || currItem0.getBoolean("a") || currItem0.getBoolean("allg") || (currItem0.getJSONArray("INCI").length() == 0)) && nextCounter0 < feedNumber) {
                        currItem0 = analysedFeed0.get(nextCounter0);
                        nextCounter0++;
                    }
                    // Once the scan reaches feedNumber, the items gathered so far are returned and
                    // later indices are not used.
                    if (nextCounter0 >= feedNumber) {return analysedFeed;}

                    // The item is re-tested because the scan can stop on a flagged item when it
                    // reaches the bound.
                    if (!currItem0.getBoolean("h") && !currItem0.getBoolean("a") && !currItem0.getBoolean("allg") && currItem0.getJSONArray("INCI").length() != 0) {analysedFeed.add(currItem0);}
                    // Skips the index read next as the second candidate, so the following round
                    // starts after it.
                    feedCounter0 = nextCounter0 + 1;

                    // The second candidate is the item right after the first pick.
                    currItem0 = analysedFeed0.get(nextCounter0);

                    while ((currItem0.getBoolean("h") || currItem0.getBoolean("a") || currItem0.getBoolean("allg") || (currItem0.getJSONArray("INCI").length() == 0)) && feedCounter0 < feedNumber) {
                        currItem0 = analysedFeed0.get(feedCounter0);
                        feedCounter0++;
                    }

                    if (!currItem0.getBoolean("h") && !currItem0.getBoolean("a") && !currItem0.getBoolean("allg") && currItem0.getJSONArray("INCI").length() != 0) {analysedFeed.add(currItem0);}
                    if (feedCounter0 >= feedNumber) {return analysedFeed;}


                    // Feed 1 follows the same two-pick pattern with its own counters.
                    JSONObject currItem1 = analysedFeed1.get(feedCounter1);
                    int nextCounter1 = feedCounter1 + 1;
                    while ((currItem1.getBoolean("h") || currItem1.getBoolean("a") || currItem1.getBoolean("allg") || (currItem1.getJSONArray("INCI").length() == 0)) && nextCounter1 < feedNumber) {
                        currItem1 = analysedFeed1.get(nextCounter1);
                        nextCounter1++;
                    }

                    if (!currItem1.getBoolean("h") && !currItem1.getBoolean("a") && !currItem1.getBoolean("allg") && currItem1.getJSONArray("INCI").length() != 0) {analysedFeed.add(currItem1);}
                    // Unlike feed 0, the bound is checked after the first pick is added and before
                    // feedCounter1 moves on.
                    if (nextCounter1 >= feedNumber) {return analysedFeed;}
                    feedCounter1 = nextCounter1 + 1;

                    currItem1 = analysedFeed1.get(nextCounter1);

                    while ((currItem1.getBoolean("h") || currItem1.getBoolean("a") || currItem1.getBoolean("allg") || (currItem1.getJSONArray("INCI").length() == 0)) && feedCounter1 < feedNumber) {
                        currItem1 = analysedFeed1.get(feedCounter1);
                        feedCounter1++;
                    }

                    if (!currItem1.getBoolean("h") && !currItem1.getBoolean("a") && !currItem1.getBoolean("allg") && currItem1.getJSONArray("INCI").length() != 0) {analysedFeed.add(currItem1);}
                    // Ends the feed as soon as feed 1 has been scanned up to feedNumber, even
                    // within a round.
                    if (feedCounter1 >= feedNumber) {return analysedFeed;}

                }

            } catch (JSONException e) {
                // Only JSONException is caught; items added before the failure are still returned.
                Log.e("Feed","Failed! getFeed couldnt fetch data "+e.toString());
            }

            return analysedFeed;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> o) {
            // Appends to the caller's list whatever the loadMore flag holds; the adapter may be
            // null.
            productList.addAll(o);
            if (listener != null) {listener.onTaskCompleted(null);}
            if (adapter != null) {adapter.notifyDataSetChanged();}
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Splits the static hazards array into toxinINCI and allergenINCI; a null hazards array swaps
     * both for new empty lists.
     */
    public static void getHazardsINCI () {

        // Replacing the lists rather than clearing them means code holding the old list objects
        // keeps their old contents.
        if (hazards==null) {
            toxinINCI = new ArrayList<String>();
            allergenINCI = new ArrayList<String>();
            return;
        }

        for (int h=0; h<hazards.length(); h++) {
            try {
                JSONArray hazard_types = hazards.getJSONObject(h).getJSONArray("types");
                boolean isToxin = false;
                boolean isAllergen = false;
                for (int i=0; i<hazard_types.length(); i++) {
                    // A hazard entry whose types include both "allergen" and "toxin" adds its
                    // ingredients to both lists.
                    if (hazard_types.getString(i).equals("allergen")) {
                        isAllergen = true;
                    }
                    else if (hazard_types.getString(i).equals("toxin")){
                        isToxin = true;
                    }

                }
                JSONArray list = hazards.getJSONObject(h).getJSONArray("ingredients");
                // Names are appended to the current lists without clearing them, so calling this
                // twice with the same hazards adds every name a second time.
                if (isToxin) {for (int i=0; i<list.length(); i++) {toxinINCI.add(list.getString(i));}}
                if (isAllergen) {for (int i=0; i<list.length(); i++) {allergenINCI.add(list.getString(i));}}

            } catch (JSONException e) {e.printStackTrace();}
        }
    }

    /**
     * Blocking GET that yields the body as a JSONArray, wrapping a single object in an array; it
     * must run off the main thread, and on any failure it answers an empty array.
     */
    private static JSONArray syncGET(final String addr){
        JSONArray jsonObject = null;

        // Offline: a non-cancelable dialog on MainActivity.thatActivity offers only a relaunch
        // through SplashScreen, and the caller gets an empty array at once.
        if (App.conMgr.getActiveNetworkInfo() == null) {
            MainActivity.thatActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.thatActivity)
                            .setTitle("Network error!")
                            .setMessage("You need to be online to use SkinCheck")
                            .setNeutralButton("Try again", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.thatActivity.startActivity(new Intent(MainActivity.thatActivity,SplashScreen.class));
                                    MainActivity.thatActivity.finish();
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();
                }
            });
            jsonObject = new JSONArray();
        }
        else {
            // This empty array stays the result when the status is not 200 or the request throws.
            jsonObject = new JSONArray();
            try {
                StringBuilder builder = new StringBuilder();
                HttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(addr);
                Log.d("syncGET",addr);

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
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            jsonObject = new JSONArray(builder.toString());

                            try{
                                Log.i(MainActivity.class.getName(), builder.toString());

                            }catch (Exception e){
                                // a failed log line is ignored
                            }
                        } catch (Exception e) {
                            // the answer is a single object, so it is wrapped into an array
                            JSONObject singleObj = new JSONObject(builder.toString());
                            // If the body is not an object either, the constructor above throws
                            // and the empty array set before the request is returned.
                            jsonObject = new JSONArray();
                            jsonObject.put(singleObj);
                        }

                    } else {
                        Log.e(MainActivity.class.toString(), "Fail in JSON object");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Never null, so callers go straight to getJSONObject(0), which throws a JSONException on
        // an empty answer.
        return jsonObject;
    }

    /**
     * Each track method sends one named event to App.mixpanel, with an empty property object where
     * no data is passed.
     */
    public static void trackSubmissionEvent () {
        App.mixpanel.track("Submission Started", new JSONObject());
    }
    public static void trackSubmissionFinishedEvent () {App.mixpanel.track("Submission Finished", new JSONObject());}

    public static void trackSettingsEvent () {
        App.mixpanel.track("SettingsPage", new JSONObject());
    }

    public static void trackProfileEvent () {
        App.mixpanel.track("Alerts opened", new JSONObject());
    }

    public static void trackIngredientsViewEvent () {
        App.mixpanel.track("Ingredient Shown", new JSONObject());
    }

    public static void trackReadPDFHazardeousIngredientEvent () {
        App.mixpanel.track("Opened PDF INCI", new JSONObject());
    }

    public static void trackReadDetailsSafeIngredientEvent () {
        App.mixpanel.track("Opened Details Safe Ingredient", new JSONObject());
    }

    public static void trackReadDetailsHazardeousIngredientEvent () {
        App.mixpanel.track("Opened Details Toxic Ingredient", new JSONObject());
    }

    /**
     * The product JSON is passed as the event's properties as it stands, so every key it holds is
     * sent with the event.
     */
    public static void trackProductSearchedAndTappedEvent (JSONObject product) {
        App.mixpanel.track("Searched Product", product);
    }

    public static void trackScannerHistoryProductTappedEvent (JSONObject product) {
        App.mixpanel.track("Scanned History", product);
    }

    public static void trackProductShownEvent (JSONObject product) {
        App.mixpanel.track("Product Shown", product);
    }

    public static void trackRecommendationsScrolledEvent (JSONObject product) {
        App.mixpanel.track("Scrolled To Recommendation", product);
    }

    public static void trackAboutUsViewEvent () { App.mixpanel.track("AboutUsPage", new JSONObject());}

    public static void trackProductSearchActivityOpenedEvent () {
        App.mixpanel.track("Product Search Opened", new JSONObject());
    }

    public static void trackProductSearchedByCategoryAndTappedEvent (JSONObject query) {
        App.mixpanel.track("Searched Product by Category", query);
    }

    /**
     * The scanner methods pass their JSON argument through unchanged as event properties.
     */
    public static void trackScannerSearchEvent (JSONObject productArray) {
        App.mixpanel.track("Scanner Search", productArray);
    }

    public static void trackScannerOpenEvent () {
        App.mixpanel.track("Scanner Opened", new JSONObject());
    }

    public static void trackScannerReadingEvent (JSONObject barcodeData) {
        App.mixpanel.track("Scanner Activated", barcodeData);
    }

    public static void trackScannerNoMatchEvent (JSONObject noMatch) {
        App.mixpanel.track("No Scanner Match", noMatch);
    }

    public static void trackScannerMatchEvent (JSONObject match) {
        App.mixpanel.track("Scanner Match", match);
    }

    public static void trackProductAffiliateClickEvent (JSONObject product) {
        App.mixpanel.track("Affiliate Tapped", product);
    }

    public static void trackProductRecommendationTappedEvent (JSONObject product) {
        App.mixpanel.track("Recommendation Tapped", product);
    }

    /**
     * Records that the front page was opened, with no properties.
     */
    public static void trackFrontPage () {App.mixpanel.track("Frontpage", new JSONObject());}

}
